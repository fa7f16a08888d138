// Stand-in for NeoForge's Dist: which distribution (client or dedicated server) is running.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT, DEDICATED_SERVER;

    public boolean isClient() { return this == CLIENT; }

    public boolean isDedicatedServer() { return this == DEDICATED_SERVER; }
}
