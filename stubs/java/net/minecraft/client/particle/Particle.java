// Stand-in for Minecraft's Particle: a point that moves by its velocity and gravity each tick until its lifetime ends.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.RandomSource;

public abstract class Particle {
    protected final ClientLevel level;
    protected final RandomSource random = RandomSource.create();
    protected double xo, yo, zo;
    protected double x, y, z;
    protected double xd, yd, zd;
    protected boolean hasPhysics = true;
    protected boolean removed;
    protected int age;
    protected int lifetime;
    protected float gravity;
    protected float friction = 0.98F;
    protected float rCol = 1, gCol = 1, bCol = 1, alpha = 1;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        setPos(x, y, z);
        this.xo = x;
        this.yo = y;
        this.zo = z;
        this.lifetime = (int) (4.0F / (random.nextFloat() * 0.9F + 0.1F));
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setColor(float red, float green, float blue) {
        rCol = red;
        gCol = green;
        bCol = blue;
    }

    protected void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        if (age++ >= lifetime) {
            remove();
            return;
        }
        yd -= 0.04 * gravity;
        // Moves straight by its velocity, with no block collision or ground slowing even when
        // hasPhysics is set; Minecraft's particle collides with blocks and slows on the ground.
        setPos(x + xd, y + yd, z + zd);
        xd *= friction;
        yd *= friction;
        zd *= friction;
    }

    public abstract void render(VertexConsumer buffer, Camera camera, float partialTicks);

    public abstract ParticleRenderType getRenderType();

    public void remove() {
        removed = true;
    }

    public boolean isAlive() {
        return !removed;
    }
}
