// Stand-in for Sable's integer block box (inclusive corners), as a plot reports its extent.
package dev.ryanhcode.sable.companion.math;

public record BoundingBox3i(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
}
