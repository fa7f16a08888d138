// Stand-in for Minecraft's CollisionContext: who asks for a collision shape (nobody, or an entity).
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    CollisionContext EMPTY = new CollisionContext() {};

    static CollisionContext empty() { return EMPTY; }

    static CollisionContext of(Entity entity) { return new EntityCollisionContext(entity); }

    record EntityCollisionContext(Entity entity) implements CollisionContext {}
}
