// Stand-in for Sable's helper giving an entity (or the camera) the orientation of the sub-level it rides in.
package dev.ryanhcode.sable.mixinhelpers.camera.camera_rotation;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.function.Function;

import net.minecraft.world.entity.Entity;

import org.joml.Quaterniond;

public final class EntitySubLevelRotationHelper {
    public enum Type { ENTITY, CAMERA }

    /** Whether the camera turns with the sub-level it rides in. */
    private static final boolean CAMERA_ROTATES = true;

    private EntitySubLevelRotationHelper() {}

    public static boolean shouldCameraRotate() { return CAMERA_ROTATES; }

    /** The orientation of the sub-level holding the entity or its vehicle, by {@code poseGetter}; null in none. */
    public static Quaterniond getSubLevelInheritedOrientation(Entity entity, Function<SubLevel, Pose3dc> poseGetter, Type type) {
        if (type == Type.CAMERA && !shouldCameraRotate()) return null;
        SubLevel sub = Sable.HELPER.getContaining(entity);
        if (sub == null && entity.getVehicle() != null) sub = Sable.HELPER.getContaining(entity.getVehicle());
        return sub == null ? null : new Quaterniond(poseGetter.apply(sub).orientation());
    }
}
