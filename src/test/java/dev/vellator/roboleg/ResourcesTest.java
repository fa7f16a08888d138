/*
 * Checks that the mod's resources match what its code uses. Every geometry file must appear among
 * the locations the client's resource manager recorded. Every translation key the code names must
 * be present in the English lang file. Keys come from string constants found by scanning the
 * compiled classes with ASM, plus keys built at run time from registries, config specs, control
 * actions and creative sections.
 */
package dev.vellator.roboleg;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.common.ModConfigSpec;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/** The resources the code reads: geometry through its renderers, and every translation key it names. */
class ResourcesTest {
    /** A whole translation key of the mod written in the code, e.g. gui.roboleg.aim.speed (not a prefix to build on). */
    private static final Pattern KEY = Pattern.compile("[A-Za-z]+\\.roboleg\\.[A-Za-z0-9_.]*[A-Za-z0-9]");

    private static Path resource(String path) throws URISyntaxException {
        // Turns a classpath resource into a file-system path, which needs the resource to sit in a
        // directory; a missing resource fails here with a null URL.
        return Path.of(ResourcesTest.class.getResource(path).toURI());
    }

    @Test
    void everyGeometryFileIsReadByARendererThatWasBuilt() throws Exception {
        Game.boot();
        // The item renderers are built when an item is first drawn.
        for (var item : List.of(RoboLeg.ENGINE_CONTROLLER_ITEM, RoboLeg.EXPANDING_LENS_ITEM, RoboLeg.ANALOG_REMOTE))
            assertNotNull(IClientItemExtensions.of(item.get()).getCustomRenderer());
        // Read after the renderers above were built, so the geometry they load is already
        // recorded.
        Set<ResourceLocation> read = ((ReloadableResourceManager) Minecraft.getInstance().getResourceManager()).found;
        List<String> files;
        try (Stream<Path> list = Files.list(resource("/assets/roboleg/geometry"))) {
            files = list.map(p -> p.getFileName().toString()).sorted().toList();
        }
        // Keeps an empty or misplaced directory from letting the loop below pass with nothing
        // checked.
        assertFalse(files.isEmpty());
        for (String file : files)
            assertTrue(read.contains(ResourceLocation.fromNamespaceAndPath(RoboLeg.ID, "geometry/" + file)), file + " is read by no renderer");
    }

    @Test
    void everyTranslationKeyTheCodeNamesIsInTheLangFile() throws Exception {
        Game.boot();
        JsonObject lang;
        try (var in = new InputStreamReader(getClass().getResourceAsStream("/assets/roboleg/lang/en_us.json"), StandardCharsets.UTF_8)) {
            lang = JsonParser.parseReader(in).getAsJsonObject();
        }
        // Scans the whole directory holding RoboLeg.class, subpackages included.
        Set<String> keys = literals(resource("/" + RoboLeg.class.getName().replace('.', '/') + ".class").getParent());
        // A count above 100 shows the scan reached the compiled classes rather than returning an
        // empty set.
        assertTrue(keys.size() > 100, "the code's keys were found");
        // Keys the code builds at run time rather than writing as literals are added here,
        // starting with the description ids of the mod's blocks and items.
        BuiltInRegistries.BLOCK.keySet().stream().filter(id -> id.getNamespace().equals(RoboLeg.ID))
                .forEach(id -> keys.add(BuiltInRegistries.BLOCK.get(id).getDescriptionId()));
        BuiltInRegistries.ITEM.keySet().stream().filter(id -> id.getNamespace().equals(RoboLeg.ID))
                .forEach(id -> keys.add(BuiltInRegistries.ITEM.get(id).getDescriptionId()));
        for (ModConfigSpec spec : List.of(LegConfig.SPEC, ClientConfig.SPEC))
            for (var value : spec.getValues()) keys.add(spec.getTranslation(value.getPath()));
        // Every control action except "reserved" needs a key-binding name.
        for (String action : ControlBindings.ACTIONS) if (!action.equals("reserved")) keys.add("key.roboleg." + action);
        CreativeSections.sections().forEach(section -> keys.add(section.title()));
        List<String> missing = new ArrayList<>();
        for (String key : keys) if (!lang.has(key)) missing.add(key);
        // Comparing with an empty list reports every missing key at once, in sorted order since
        // keys is a TreeSet.
        assertEquals(List.of(), missing);
    }

    /** The whole keys among the string constants of the mod's classes. */
    private static Set<String> literals(Path classes) throws IOException {
        // A TreeSet, so keys come out sorted and without duplicates.
        Set<String> keys = new TreeSet<>();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(classes)) {
            files = walk.filter(p -> p.toString().endsWith(".class")).toList();
        }
        for (Path file : files)
            try (InputStream in = Files.newInputStream(file)) {
                // Only method bodies are visited, so a string counts only where some method loads
                // it as a constant; debug data and frames are skipped because the scan needs
                // neither.
                new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                    @Override
                    public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                        return new MethodVisitor(Opcodes.ASM9) {
                            @Override
                            public void visitLdcInsn(Object value) {
                                // Only whole matches count, so a prefix such as gui.roboleg. is
                                // left out by the final letter or digit the pattern requires.
                                if (value instanceof String text && KEY.matcher(text).matches()) keys.add(text);
                            }
                        };
                    }
                }, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            }
        return keys;
    }
}
