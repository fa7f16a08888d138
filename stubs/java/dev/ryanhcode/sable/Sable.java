// Stand-in for Sable's entry point: the helper that finds the sub-level holding a thing.
package dev.ryanhcode.sable;

public final class Sable {
    private Sable() {}

    public static final SableHelper HELPER = new SableHelper();
}
