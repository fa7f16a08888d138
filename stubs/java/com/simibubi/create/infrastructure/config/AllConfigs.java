// Stand-in for Create's AllConfigs: the server config values the mod reads.
package com.simibubi.create.infrastructure.config;

public final class AllConfigs {
    private static final Server SERVER = new Server();

    private AllConfigs() {}

    public static Server server() { return SERVER; }

    public static final class Server {
        public final Logistics logistics = new Logistics();
    }

    public static final class Logistics {
        /** Reach of redstone links, in blocks. */
        public final Value linkRange = new Value(256);
    }

    public static final class Value {
        private int value;

        Value(int value) { this.value = value; }

        public Integer get() { return value; }

        public void set(int value) { this.value = value; }
    }
}
