// Stand-in for Sable's handle on a free constraint (no locked axis; joins two bodies, e.g. to switch contacts off).
package dev.ryanhcode.sable.api.physics.constraint;

public interface FreeConstraintHandle extends PhysicsConstraintHandle {
}
