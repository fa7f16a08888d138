// Stand-in for Sable's kind of force (propulsion, ...), by name.
package dev.ryanhcode.sable.api.physics.force;

public record ForceGroup(String name) {
}
