// Stand-in for the loader's mixin step: applies mods' mixin configs with the real Mixin library to classes as the JVM defines them.
package net.neoforged.fml.launch.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import net.bytebuddy.agent.ByteBuddyAgent;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

/**
 * Applies mixins through a Byte Buddy Java agent that sees classes from every class loader,
 * whereas NeoForge transforms them in its own mod class loader. Classes defined before apply get
 * no mixins, since later passes over them are redefinitions and are skipped, so apply must run
 * before any target loads.
 */
public final class MixinLoader {
    private static IMixinTransformer transformer;
    /** What failed while transforming, by class. */
    private static final List<String> FAILURES = Collections.synchronizedList(new ArrayList<>());
    /** Each mixin merged into a class as it was defined, with those classes. */
    private static final Map<String, List<String>> MERGED = new ConcurrentHashMap<>();

    private MixinLoader() {}

    /** Boots Mixin once with the given configs; every class defined from then on passes through it. */
    public static synchronized void apply(List<String> configs) {
        if (transformer != null) return;
        MixinBootstrap.init();
        configs.forEach(Mixins::addConfiguration);
        transformer = ((LaunchMixinService) MixinService.getService()).transformerFactory().createTransformer();
        MixinExtrasBootstrap.init();
        // The launcher runs the client and its integrated server in one JVM, so client mixins apply too.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        try {
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot enter the default mixin phase", e);
        }
        ByteBuddyAgent.install().addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String internalName, Class<?> redefined,
                                    ProtectionDomain domain, byte[] bytes) {
                if (internalName == null || redefined != null) return null;
                String name = internalName.replace('/', '.');
                try {
                    byte[] out = transformer.transformClassBytes(name, name, bytes);
                    if (out == bytes) return null;
                    merged(name, out);
                    return out;
                } catch (Throwable t) {
                    // Any throwable is recorded and the class loads unchanged; in NeoForge a
                    // failure in a required mixin config stops the launch.
                    FAILURES.add(name + ": " + t);
                    return null;
                }
            }
        });
    }

    /**
     * Loads every target of each mixin the configs list and tells, per mixin, the targets it was
     * applied to (an empty list: not applied).
     */
    public static Map<String, List<String>> applied(List<String> configs) {
        Map<String, List<String>> applied = new LinkedHashMap<>();
        ClassLoader loader = MixinLoader.class.getClassLoader();
        for (String config : configs) {
            JsonObject json = JsonParser.parseReader(new InputStreamReader(open(loader, config), StandardCharsets.UTF_8)).getAsJsonObject();
            String pkg = json.get("package").getAsString();
            for (String list : List.of("mixins", "client", "server")) {
                if (!json.has(list)) continue;
                for (JsonElement entry : json.getAsJsonArray(list)) {
                    String mixin = pkg + "." + entry.getAsString();
                    List<String> done = new ArrayList<>();
                    for (String target : targets(loader, mixin)) {
                        try {
                            Class.forName(target, false, loader);
                        } catch (ClassNotFoundException e) {
                            FAILURES.add(mixin + ": no target " + target);
                            continue;
                        }
                        if (MERGED.getOrDefault(mixin, List.of()).contains(target)) done.add(target);
                    }
                    applied.put(mixin, done);
                }
            }
        }
        return applied;
    }

    public static List<String> failures() { return List.copyOf(FAILURES); }

    /** Notes the mixins whose members the transformed class now carries (Mixin marks each with @MixinMerged). */
    private static void merged(String target, byte[] bytes) {
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, ClassReader.SKIP_CODE);
        List<List<AnnotationNode>> annotated = new ArrayList<>();
        node.methods.forEach(m -> annotated.add(m.visibleAnnotations));
        node.fields.forEach(f -> annotated.add(f.visibleAnnotations));
        for (List<AnnotationNode> annotations : annotated) {
            if (annotations == null) continue;
            for (AnnotationNode annotation : annotations) {
                if (!annotation.desc.equals("Lorg/spongepowered/asm/mixin/transformer/meta/MixinMerged;")) continue;
                for (int i = 0; i < annotation.values.size(); i += 2)
                    if (annotation.values.get(i).equals("mixin")) {
                        List<String> targets = MERGED.computeIfAbsent((String) annotation.values.get(i + 1), k -> new CopyOnWriteArrayList<>());
                        if (!targets.contains(target)) targets.add(target);
                    }
            }
        }
    }

    /** The classes a mixin's @Mixin annotation names. */
    private static List<String> targets(ClassLoader loader, String mixin) {
        List<String> targets = new ArrayList<>();
        try {
            ClassNode node = ((LaunchMixinService) MixinService.getService()).getClassNode(mixin);
            for (AnnotationNode annotation : node.invisibleAnnotations == null ? List.<AnnotationNode>of() : node.invisibleAnnotations) {
                if (!annotation.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;") || annotation.values == null) continue;
                for (int i = 0; i < annotation.values.size(); i += 2) {
                    Object value = annotation.values.get(i + 1);
                    if (!(value instanceof List<?> items)) continue;
                    for (Object item : items)
                        targets.add(item instanceof Type type ? type.getClassName() : item.toString().replace('/', '.'));
                }
            }
        } catch (ClassNotFoundException | IOException e) {
            FAILURES.add(mixin + ": " + e);
        }
        return targets;
    }

    private static InputStream open(ClassLoader loader, String resource) {
        InputStream in = loader.getResourceAsStream(resource);
        if (in == null) throw new IllegalStateException(resource + " is not on the class path");
        return in;
    }
}
