// Stand-in for Sable's body in the physics pipeline; a server sub-level is one, anything else is the static world.
package dev.ryanhcode.sable.api.physics;

public interface PhysicsPipelineBody {
    /** The unmoving world, for constraints to a body outside any sub-level. */
    PhysicsPipelineBody WORLD = new PhysicsPipelineBody() {};
}
