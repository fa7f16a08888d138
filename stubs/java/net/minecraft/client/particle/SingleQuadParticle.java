// Stand-in for Minecraft's SingleQuadParticle: a particle drawn as one square quad.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public abstract class SingleQuadParticle extends Particle {
    protected float quadSize = 0.1F * (random.nextFloat() * 0.5F + 0.5F) * 2.0F;

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    public float getQuadSize(float partialTicks) {
        return quadSize;
    }

    protected abstract float getU0();

    protected abstract float getU1();

    protected abstract float getV0();

    protected abstract float getV1();

    @Override
    public void render(VertexConsumer buffer, Camera camera, float partialTicks) {
        renderRotatedQuad(buffer, camera, camera.rotation(), partialTicks);
    }

    /** One quad of half-size getQuadSize around the particle, turned by the rotation, relative to the camera. */
    protected void renderRotatedQuad(VertexConsumer buffer, Camera camera, Quaternionf rotation, float partialTicks) {
        Vec3 eye = camera.getPosition();
        float px = (float) (xo + (x - xo) * partialTicks - eye.x);
        float py = (float) (yo + (y - yo) * partialTicks - eye.y);
        float pz = (float) (zo + (z - zo) * partialTicks - eye.z);
        float size = getQuadSize(partialTicks);
        // Light comes straight from the level, with no loaded-chunk check, and no light method for
        // a subclass to override. Minecraft's particle gets it through getLightColor, which gives
        // 0 where the chunk is not loaded.
        int light = LevelRenderer.getLightColor(level, BlockPos.containing(x, y, z));
        float[][] corners = {{1, -1}, {1, 1}, {-1, 1}, {-1, -1}};
        float[][] uvs = {{getU1(), getV1()}, {getU1(), getV0()}, {getU0(), getV0()}, {getU0(), getV1()}};
        for (int i = 0; i < 4; i++) {
            Vector3f corner = new Vector3f(corners[i][0], corners[i][1], 0).rotate(rotation).mul(size).add(px, py, pz);
            buffer.addVertex(corner.x(), corner.y(), corner.z()).setUv(uvs[i][0], uvs[i][1])
                    .setColor(rCol, gCol, bCol, alpha).setLight(light);
        }
    }
}
