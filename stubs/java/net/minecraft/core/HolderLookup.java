// Stand-in for Minecraft's HolderLookup: registry lookups handed to saving and loading code.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {}
}
