// Stand-in for Minecraft's Camera: the eye position and view rotation taken from the viewing entity.
package net.minecraft.client;

import dev.ryanhcode.sable.mixinhelpers.camera.camera_rotation.EntitySubLevelRotationHelper;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Takes only the interpolated angles and eye position. level, detached and mirrored are ignored,
 * so there is no third-person pull-back or mirrored front view as in Minecraft.
 */
public class Camera {
    private Vec3 position = Vec3.ZERO;
    private float yRot, xRot;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(0, 0, 1);
    /** The orientation of the sub-level the view turns with, kept from setup until the rotation is set anew; null for none. */
    private Quaternionf subLevelOrientation;

    /** Places the camera at the entity's eye and turns it to the entity's view, at the partial tick. */
    public void setup(BlockGetter level, Entity entity, boolean detached, boolean mirrored, float partialTick) {
        float yaw = entity.yRotO + (entity.getYRot() - entity.yRotO) * partialTick;
        float pitch = entity.xRotO + (entity.getXRot() - entity.xRotO) * partialTick;
        setRotation(yaw, pitch);
        // As Sable does: the view of an entity riding in a sub-level turns with that sub-level.
        Quaterniond inherited = EntitySubLevelRotationHelper.getSubLevelInheritedOrientation(entity,
                sub -> sub instanceof ClientSubLevel client ? client.renderPose(partialTick) : sub.logicalPose(),
                EntitySubLevelRotationHelper.Type.CAMERA);
        if (inherited != null) turnWith(new Quaternionf(inherited));
        setPosition(entity.getEyePosition(partialTick));
    }

    /** Turns the view, whose angles are taken in the sub-level's frame, by the sub-level's orientation. */
    private void turnWith(Quaternionf orientation) {
        subLevelOrientation = orientation;
        rotation.premul(orientation);
        forwards.set(0, 0, -1).rotate(rotation);
    }

    protected void setRotation(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
        subLevelOrientation = null;
        // Yaw 0 looks along +Z and pitch 90 looks down; the view looks along the rotated -Z.
        rotation.rotationYXZ((float) Math.PI - (float) Math.toRadians(yRot), (float) -Math.toRadians(xRot), 0);
        forwards.set(0, 0, -1).rotate(rotation);
    }

    protected void setPosition(Vec3 position) {
        this.position = position;
    }

    public Vec3 getPosition() {
        return position;
    }

    public Quaternionf rotation() {
        return rotation;
    }

    public Vector3f getLookVector() {
        return forwards;
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    /** Turns the camera to the angles the camera-angles event left, after setup. */
    public void setAnglesInternal(float yRot, float xRot) {
        Quaternionf kept = subLevelOrientation;
        setRotation(yRot, xRot);
        if (kept != null) turnWith(kept);
    }
}
