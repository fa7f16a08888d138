// Stand-in for the loader's mixin step: applies a mod's mixin config with the real Mixin library to classes as the JVM defines them.
package net.neoforged.fml.launch.mixin;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import net.bytebuddy.agent.ByteBuddyAgent;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class MixinLoader {
    private static IMixinTransformer transformer;
    /** Each class a mixin changed, as it was defined. */
    private static final List<String> TRANSFORMED = Collections.synchronizedList(new ArrayList<>());
    /** What failed while transforming, by class. */
    private static final List<String> FAILURES = Collections.synchronizedList(new ArrayList<>());

    private MixinLoader() {}

    /** Boots Mixin once, adds the config and transforms every class defined from now on. */
    public static synchronized void apply(String config) {
        if (transformer != null) return;
        MixinBootstrap.init();
        Mixins.addConfiguration(config);
        transformer = ((LaunchMixinService) MixinService.getService()).transformerFactory().createTransformer();
        MixinExtrasBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        try {
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot enter the default mixin phase", e);
        }
        Instrumentation instrumentation = ByteBuddyAgent.install();
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String internalName, Class<?> redefined,
                                    ProtectionDomain domain, byte[] bytes) {
                if (internalName == null || redefined != null) return null;
                String name = internalName.replace('/', '.');
                try {
                    byte[] out = transformer.transformClassBytes(name, name, bytes);
                    if (out == bytes || out == null) return null;
                    TRANSFORMED.add(name);
                    return out;
                } catch (Throwable t) {
                    FAILURES.add(name + ": " + t);
                    return null;
                }
            }
        });
    }

    public static List<String> transformed() { return List.copyOf(TRANSFORMED); }

    public static List<String> failures() { return List.copyOf(FAILURES); }
}
