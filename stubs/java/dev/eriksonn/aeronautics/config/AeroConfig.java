// Stand-in for Aeronautics' server config: the physics settings the mod reads.
package dev.eriksonn.aeronautics.config;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class AeroConfig {
    private static Server server;

    private AeroConfig() {}

    public static synchronized Server server() {
        if (server == null) server = new Server(new ModConfigSpec.Builder());
        return server;
    }

    public static final class Server {
        public final Physics physics;

        Server(ModConfigSpec.Builder builder) {
            builder.push("physics");
            physics = new Physics(builder);
            builder.pop();
            builder.build();
        }
    }

    public static final class Physics {
        /** Thrust per sail power^1.5 per rpm, in newtons, at full air pressure. */
        public final ModConfigSpec.DoubleValue propellerBearingThrust;

        Physics(ModConfigSpec.Builder builder) {
            propellerBearingThrust = builder.comment("Thrust of a propeller bearing per sail power^1.5 and rpm")
                    .defineInRange("propellerBearingThrust", 0.5, 0.0, 100.0);
        }
    }
}
