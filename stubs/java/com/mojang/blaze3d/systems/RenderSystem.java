// Stand-in for Mojang's RenderSystem: keeps the render state it is set to and draws nothing; once the window has a GL
// context, the depth test is set in GL too.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.opengl.GL11;

public final class RenderSystem {
    public static boolean depthTest = true;
    public static boolean blend;
    private static boolean gl;
    public static final ResourceLocation[] SHADER_TEXTURES = new ResourceLocation[12];
    public static ShaderInstance shader;

    private RenderSystem() {
    }

    /** The window's GL context is current: GL takes the state kept so far. */
    public static void initRenderer() {
        gl = true;
        if (depthTest) enableDepthTest();
        else disableDepthTest();
    }

    public static void enableDepthTest() {
        depthTest = true;
        if (gl) GL11.glEnable(GL11.GL_DEPTH_TEST);
    }

    public static void disableDepthTest() {
        depthTest = false;
        if (gl) GL11.glDisable(GL11.GL_DEPTH_TEST);
    }

    public static void enableBlend() {
        blend = true;
    }

    /**
     * Empty here; Mojang's sets the blend function to source alpha over one minus source alpha.
     */
    public static void defaultBlendFunc() {
    }

    public static void setShaderTexture(int unit, ResourceLocation texture) {
        // A unit outside 0 to 11 throws here, where Mojang's ignores it.
        SHADER_TEXTURES[unit] = texture;
    }

    public static void setShader(Supplier<ShaderInstance> supplier) {
        shader = supplier.get();
    }
}
