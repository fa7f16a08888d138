// Stand-in for NeoForge's mod loader: boots the mods named in META-INF/neoforge.mods.toml on the class path, posts the
// loading events in NeoForge's order, and makes a server level, a client level and a player to play in.
package net.neoforged.fml.launch;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlParser;
import com.simibubi.create.foundation.events.ClientEvents;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import net.createmod.ponder.foundation.PonderIndex;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.fml.launch.mixin.MixinLoader;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

public final class Launcher {
    static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    /** The host mods that the stand-ins in stubs/ provide, present beside the mods of the toml. */
    static final List<String> HOSTED = List.of("neoforge", "minecraft", "create", "ponder", "flywheel", "sable",
            "simulated", "aeronautics", "absolute_kinematics");
    private static final String MOD = "Lnet/neoforged/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/neoforged/fml/common/EventBusSubscriber;";

    private static Launcher instance;

    public final Path gameDir;
    public final Dist dist;
    public final List<String> mixinConfigs = new ArrayList<>();
    public final List<ModContainer> containers = new ArrayList<>();
    public final List<Class<?>> subscribers = new ArrayList<>();
    public final Set<String> additionalModels = new LinkedHashSet<>();
    public final List<String> renderers = new ArrayList<>();
    /** Each mixin of the mod's configs with the targets it was applied to. */
    public final Map<String, List<String>> mixins = new LinkedHashMap<>();
    public MinecraftServer server;
    public ServerLevel serverLevel;
    public ServerPlayer player;
    public ClientLevel clientLevel;

    private Launcher(Path gameDir, Dist dist) {
        this.gameDir = gameDir;
        this.dist = dist;
    }

    /** Boots the mods once per JVM, as a client with its integrated server; configs go to gameDir/config. */
    public static synchronized Launcher boot(Path gameDir) {
        if (instance == null) {
            Launcher launcher = new Launcher(gameDir.toAbsolutePath(), Dist.CLIENT);
            launcher.run();
            instance = launcher;
        }
        return instance;
    }

    private void run() {
        FMLEnvironment.dist = dist;
        FMLPaths.GAMEDIR.set(gameDir);
        FMLPaths.CONFIGDIR.set(gameDir.resolve("config"));
        // getResource returns only the first toml on the class path, so only one mod file is
        // booted, whereas FML reads the toml of every mod file it discovers.
        URL tomlUrl = Thread.currentThread().getContextClassLoader().getResource(MODS_TOML);
        if (tomlUrl == null) throw new IllegalStateException(MODS_TOML + " is not on the class path");
        CommentedConfig toml = readToml(tomlUrl);
        List<String> modIds = new ArrayList<>();
        for (Config mod : toml.<List<Config>>get("mods")) modIds.add(mod.get("modId"));
        List<Config> mixins = toml.getOrElse("mixins", List.of());
        for (Config mixin : mixins) mixinConfigs.add(mixin.get("config"));
        checkDependencies(toml, modIds);

        // The mixin configs named in the toml apply from here on, before any class of a mod or a target loads.
        MixinLoader.apply(mixinConfigs);

        // The hosted ids count as present without being found anywhere, unlike FML, whose mod list
        // holds only the mods it discovered.
        Set<String> present = new LinkedHashSet<>(HOSTED);
        present.addAll(modIds);
        ModList modList = ModList.setup(present);
        Map<String, ScannedClass> scanned = new LinkedHashMap<>();
        for (Path root : roots(tomlUrl)) scanned.putAll(scan(root));
        for (String modId : modIds) {
            ScannedClass modClass = scanned.values().stream().filter(c -> modId.equals(c.modId)).findFirst()
                    .orElseThrow(() -> new IllegalStateException("No @Mod class for mod " + modId));
            ModContainer container = new ModContainer(modId, BusBuilder.builder().build());
            modList.add(container);
            containers.add(container);
            construct(load(modClass.name), container);
            // As FML does after construction: each subscriber class in the mod's package joins its bus on its sides.
            String pkg = modClass.name.substring(0, modClass.name.lastIndexOf('.') + 1);
            for (ScannedClass c : scanned.values())
                if (c.subscriber && c.name.startsWith(pkg) && (c.subscriberModId.isEmpty() || c.subscriberModId.equals(modId))
                        && (c.dists.isEmpty() || c.dists.contains(dist.name()))) {
                    Class<?> type = load(c.name);
                    (c.modBus ? container.getEventBus() : NeoForge.EVENT_BUS).register(type);
                    subscribers.add(type);
                }
        }

        for (Registry<?> registry : BuiltInRegistries.REGISTRY) postAll(new RegisterEvent(registry.key(), registry));
        // The hosted Simulated registers its sounds beside the mod's (the mod plays them by id).
        dev.simulated_team.simulated.index.SimSoundEvents.register();
        dev.eriksonn.aeronautics.index.AeroSoundEvents.register();
        postAll(new RegisterCapabilitiesEvent());
        postAll(new RegisterPayloadHandlersEvent());
        loadConfigs(FMLPaths.CONFIGDIR.get());
        // Posted to each mod's bus in turn on this thread, whereas FML dispatches common setup to
        // the mods in parallel.
        postAll(new FMLCommonSetupEvent());
        if (dist.isClient()) clientSetup();
        makeWorlds();
        this.mixins.putAll(MixinLoader.applied(mixinConfigs));
    }

    /** The integrated server with its level and the player, and the client's level with the local player. */
    private void makeWorlds() {
        server = new MinecraftServer();
        serverLevel = new ServerLevel(server);
        player = new ServerPlayer(server, serverLevel);
        server.getPlayerList().placeNewPlayer(player);
        if (!dist.isClient()) return;
        Minecraft minecraft = Minecraft.getInstance();
        clientLevel = new ClientLevel();
        minecraft.level = clientLevel;
        minecraft.player = new LocalPlayer(clientLevel);
        clientLevel.addFreshEntity(minecraft.player);
        minecraft.connection = new ClientPacketListener();
        NetworkRegistry.connect(player, minecraft.player, serverLevel.registryAccess());
    }

    /**
     * One game tick: the server and its level, then what changed goes to the client (Sable's sub-levels in the tick
     * event, then the blocks), then the client and its level, with the tick events around them.
     */
    public void tick() {
        server.tickServer();
        serverLevel.tick();
        // Only the Post server tick event is posted, and no level tick events; NeoForge also posts
        // ServerTickEvent.Pre before the server ticks and LevelTickEvent around each level's tick.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        serverLevel.broadcastChanges();
        if (clientLevel == null) return;
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        Minecraft.getInstance().tick();
        clientLevel.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** Stops the server: its stopping event, the levels unload, then its stopped event. */
    public void stopServer() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        NeoForge.EVENT_BUS.post(new LevelEvent.Unload(serverLevel));
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
    }

    private void clientSetup() {
        Minecraft minecraft = Minecraft.getInstance();
        FMLClientSetupEvent setup = new FMLClientSetupEvent();
        postAll(setup);
        setup.runQueuedWork();
        // What the hosted Ponder and Create do once client setup is done: Ponder asks its plugins for their scenes,
        // and Create's client game-bus subscriber joins (its item tooltip hook).
        PonderIndex.registerAll();
        NeoForge.EVENT_BUS.register(ClientEvents.class);
        postAll(new RegisterClientExtensionsEvent());
        ModelEvent.RegisterAdditional models = postAll(new ModelEvent.RegisterAdditional());
        models.getModels().forEach(model -> additionalModels.add(String.valueOf(model)));
        postAll(new RegisterParticleProvidersEvent(minecraft.particleEngine));
        EntityRenderersEvent.RegisterRenderers renderers = postAll(
                new EntityRenderersEvent.RegisterRenderers(minecraft.getBlockEntityRenderDispatcher()));
        renderers.getRegistered().forEach(type -> this.renderers.add(String.valueOf(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type))));
    }

    /** Loads each config file from the config folder (writing defaults where it is new) and posts its loading event. */
    public void loadConfigs(Path configDir) {
        try {
            Files.createDirectories(configDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (ModContainer container : containers)
            for (ModConfig config : container.getConfigs()) {
                CommentedFileConfig file = CommentedFileConfig.builder(configDir.resolve(config.getFileName()))
                        .sync().preserveInsertionOrder().build();
                file.load();
                config.getSpec().acceptConfig(file);
                container.getEventBus().post(new ModConfigEvent.Loading(config));
            }
    }

    private <T extends Event> T postAll(T event) {
        for (ModContainer container : containers) container.getEventBus().post(event);
        return event;
    }

    /** Calls the mod's constructor, handing it the mod bus, its container and the dist for parameters of those types. */
    private static void construct(Class<?> modClass, ModContainer container) {
        Constructor<?> constructor = modClass.getDeclaredConstructors()[0];
        Object[] args = new Object[constructor.getParameterCount()];
        Class<?>[] types = constructor.getParameterTypes();
        for (int i = 0; i < args.length; i++) {
            if (types[i] == IEventBus.class) args[i] = container.getEventBus();
            else if (types[i] == ModContainer.class) args[i] = container;
            else if (types[i] == Dist.class) args[i] = FMLEnvironment.dist;
            else throw new IllegalStateException("Unsupported constructor parameter " + types[i] + " of " + modClass);
        }
        try {
            constructor.setAccessible(true);
            constructor.newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to construct mod " + container.getModId(), e.getCause() != null ? e.getCause() : e);
        }
    }

    private static void checkDependencies(CommentedConfig toml, List<String> modIds) {
        Set<String> present = new LinkedHashSet<>(HOSTED);
        present.addAll(modIds);
        for (String modId : modIds) {
            List<Config> dependencies = toml.getOrElse(List.of("dependencies", modId), List.of());
            // Only required entries are checked, and only for presence: versionRange, side and
            // incompatible entries are not looked at, while FML enforces all three.
            for (Config dependency : dependencies)
                if ("required".equals(dependency.getOrElse("type", "required")) && !present.contains(dependency.<String>get("modId")))
                    throw new IllegalStateException("Mod " + modId + " requires " + dependency.get("modId") + ", which is absent");
        }
    }

    private static CommentedConfig readToml(URL url) {
        try (InputStream in = url.openStream()) {
            return new TomlParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Class<?> load(String name) {
        try {
            return Class.forName(name, true, Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Where the mod's classes may be: the directory or jar that holds the toml, and each directory on the class path. */
    private static Set<Path> roots(URL tomlUrl) {
        Set<Path> roots = new LinkedHashSet<>();
        roots.add(rootOf(tomlUrl));
        for (String entry : System.getProperty("java.class.path").split(java.io.File.pathSeparator))
            if (!entry.isEmpty() && Files.isDirectory(Path.of(entry))) roots.add(Path.of(entry).toAbsolutePath());
        return roots;
    }

    /** The class path directory or jar that holds the toml. */
    private static Path rootOf(URL tomlUrl) {
        try {
            if (tomlUrl.getProtocol().equals("jar")) {
                String jar = tomlUrl.getPath().substring(0, tomlUrl.getPath().indexOf("!/"));
                return Path.of(new URL(jar).toURI());
            }
            return Path.of(tomlUrl.toURI()).getParent().getParent();
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What the class files under the root declare: @Mod and @EventBusSubscriber, read without loading the classes. */
    private static final class ScannedClass {
        String name, modId, subscriberModId = "";
        boolean subscriber, modBus;
        final Set<String> dists = new LinkedHashSet<>();
    }

    private static Map<String, ScannedClass> scan(Path root) {
        Map<String, ScannedClass> found = new LinkedHashMap<>();
        try {
            if (Files.isDirectory(root)) scanTree(root, found);
            else try (FileSystem jar = FileSystems.newFileSystem(root)) {
                scanTree(jar.getPath("/"), found);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return found;
    }

    private static void scanTree(Path root, Map<String, ScannedClass> found) throws IOException {
        List<Path> classes;
        try (Stream<Path> walk = Files.walk(root)) {
            classes = walk.filter(p -> p.toString().endsWith(".class")).sorted().toList();
        }
        for (Path file : classes) {
            ScannedClass scanned = new ScannedClass();
            new ClassReader(Files.readAllBytes(file)).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                    scanned.name = name.replace('/', '.');
                }

                @Override
                public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    if (MOD.equals(descriptor)) return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override public void visit(String name, Object value) { scanned.modId = (String) value; }
                    };
                    if (!SUBSCRIBER.equals(descriptor)) return null;
                    scanned.subscriber = true;
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override public void visit(String name, Object value) {
                            if (name.equals("modid")) scanned.subscriberModId = (String) value;
                        }

                        @Override public void visitEnum(String name, String descriptor, String value) {
                            if (name.equals("bus")) scanned.modBus = value.equals("MOD");
                        }

                        @Override public AnnotationVisitor visitArray(String name) {
                            return new AnnotationVisitor(Opcodes.ASM9) {
                                @Override public void visitEnum(String n, String descriptor, String value) { scanned.dists.add(value); }
                            };
                        }
                    };
                }
            }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            if (scanned.modId != null || scanned.subscriber) found.put(scanned.name, scanned);
        }
    }

    /** Boots the mod with its game folder (first argument, else ./run) and prints what it registered. */
    public static void main(String[] args) {
        Launcher launcher = boot(Path.of(args.length > 0 ? args[0] : "run"));
        for (ModContainer container : launcher.containers) {
            String id = container.getModId();
            System.out.println("Mod " + id + " (" + launcher.dist + "), mixin configs " + launcher.mixinConfigs);
            print("Blocks", ids(BuiltInRegistries.BLOCK, id));
            print("Items", ids(BuiltInRegistries.ITEM, id));
            print("Block entity types", ids(BuiltInRegistries.BLOCK_ENTITY_TYPE, id));
            print("Sounds", ids(BuiltInRegistries.SOUND_EVENT, id));
            print("Particles", ids(BuiltInRegistries.PARTICLE_TYPE, id));
            print("Creative tabs", ids(BuiltInRegistries.CREATIVE_MODE_TAB, id));
            print("Payloads", NetworkRegistry.payloads().stream().map(p -> p.type().id().toString()).toList());
            print("Configs", container.getConfigs().stream()
                    .map(c -> c.getType() + " " + FMLPaths.CONFIGDIR.get().resolve(c.getFileName())).toList());
            print("Item handler capabilities", types(Capabilities.ItemHandler.BLOCK, id));
            print("Fluid handler capabilities", types(Capabilities.FluidHandler.BLOCK, id));
            print("Client extensions", RegisterClientExtensionsEvent.registeredItems().keySet().stream()
                    .map(item -> String.valueOf(BuiltInRegistries.ITEM.getKey(item))).toList());
            print("Additional models", List.copyOf(launcher.additionalModels));
            print("Block entity renderers", launcher.renderers);
            print("Event subscribers", launcher.subscribers.stream().map(Class::getSimpleName).toList());
            print("Mixins applied", launcher.mixins.entrySet().stream().filter(e -> !e.getValue().isEmpty())
                    .map(e -> e.getKey().substring(e.getKey().lastIndexOf('.') + 1) + " -> " + e.getValue()).toList());
            print("Mixins not applied", launcher.mixins.entrySet().stream().filter(e -> e.getValue().isEmpty())
                    .map(Map.Entry::getKey).toList());
            print("Mixin failures", MixinLoader.failures());
        }
    }

    private static List<String> ids(Registry<?> registry, String namespace) {
        return registry.keySet().stream().filter(k -> k.getNamespace().equals(namespace)).map(ResourceLocation::getPath).toList();
    }

    private static List<String> types(BlockCapability<?, ?> capability, String namespace) {
        return capability.registeredTypes().stream().map(BuiltInRegistries.BLOCK_ENTITY_TYPE::getKey)
                .filter(k -> k.getNamespace().equals(namespace)).map(ResourceLocation::getPath).toList();
    }

    private static void print(String what, List<String> entries) {
        System.out.println(what + " (" + entries.size() + "): " + String.join(", ", entries));
    }
}
