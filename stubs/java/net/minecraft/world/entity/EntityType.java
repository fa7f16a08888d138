// Stand-in for Minecraft's EntityType: makes entities of one kind and holds their size.
package net.minecraft.world.entity;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<ItemEntity> ITEM = new EntityType<>(ItemEntity::new, 0.25f, 0.25f, 0.2125f);
    public static final EntityType<Player> PLAYER = new EntityType<>(null, 0.6f, 1.8f, 1.62f);

    private final EntityFactory<T> factory;
    private final float width;
    private final float height;
    private final float eyeHeight;

    public EntityType(EntityFactory<T> factory, float width, float height) {
        this(factory, width, height, height * 0.85f);
    }

    public EntityType(EntityFactory<T> factory, float width, float height, float eyeHeight) {
        this.factory = factory;
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
    }

    /** A new entity of this type, or null for types that are not made this way (players). */
    public T create(Level level) {
        return factory == null ? null : factory.create(this, level);
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public float getEyeHeight() {
        return eyeHeight;
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
