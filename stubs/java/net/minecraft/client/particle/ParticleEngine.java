// Stand-in for Minecraft's ParticleEngine: makes particles from the registered providers and keeps them, ticking each.
package net.minecraft.client.particle;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

public class ParticleEngine {
    private static final ResourceLocation PARTICLES_ATLAS = ResourceLocation.withDefaultNamespace("textures/atlas/particles.png");
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    /** Every live particle, in the order made; a test can read it. */
    public final List<Particle> particles = new ArrayList<>();

    /** Registers a provider made from the type's sprites, listed in assets/<ns>/particles/<id>.json. */
    public <T extends ParticleOptions> void register(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        providers.put(type, registration.create(sprites(BuiltInRegistries.PARTICLE_TYPE.getKey(type))));
    }

    @SuppressWarnings("unchecked")
    public <T extends ParticleOptions> Particle createParticle(T options, double x, double y, double z, double xd, double yd, double zd) {
        ParticleProvider<T> provider = (ParticleProvider<T>) providers.get(options.getType());
        if (provider == null) return null;
        Particle particle = provider.createParticle(options, Minecraft.getInstance().level, x, y, z, xd, yd, zd);
        // The particle joins one uncapped list at once and is ticked from the next tick call.
        // Minecraft queues new particles until its next tick and keeps them grouped by render
        // type, at most 16384 in each group.
        if (particle != null) particles.add(particle);
        return particle;
    }

    public void tick() {
        for (Particle particle : List.copyOf(particles)) particle.tick();
        particles.removeIf(particle -> !particle.isAlive());
    }

    private static SpriteSet sprites(ResourceLocation id) {
        List<TextureAtlasSprite> list = new ArrayList<>();
        String path = "/assets/" + id.getNamespace() + "/particles/" + id.getPath() + ".json";
        try (InputStream in = ParticleEngine.class.getResourceAsStream(path)) {
            if (in == null) throw new IllegalStateException("Missing particle definition " + path);
            for (JsonElement texture : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("textures"))
                list.add(new TextureAtlasSprite(PARTICLES_ATLAS, ResourceLocation.parse(texture.getAsString()), 0, 1, 0, 1));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + path, e);
        }
        return new SpriteSet() {
            @Override
            public TextureAtlasSprite get(int age, int lifetime) {
                // A lifetime of 0 counts as 1 here, where Minecraft's sprite set divides by the
                // lifetime itself; with 4 sprites, age 5 and lifetime 10, this picks index 5 * 3 /
                // 10 = 1.
                return list.get(age * (list.size() - 1) / Math.max(1, lifetime));
            }

            @Override
            public TextureAtlasSprite get(RandomSource random) {
                return list.get(random.nextInt(list.size()));
            }
        };
    }

    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }
}
