// Stand-in for Mojang's RenderSystem: keeps the render state it is set to and draws nothing.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

public final class RenderSystem {
    public static boolean depthTest = true;
    public static boolean blend;
    public static final ResourceLocation[] SHADER_TEXTURES = new ResourceLocation[12];
    public static ShaderInstance shader;

    private RenderSystem() {
    }

    public static void enableDepthTest() {
        depthTest = true;
    }

    public static void disableDepthTest() {
        depthTest = false;
    }

    public static void enableBlend() {
        blend = true;
    }

    public static void defaultBlendFunc() {
    }

    public static void setShaderTexture(int unit, ResourceLocation texture) {
        SHADER_TEXTURES[unit] = texture;
    }

    public static void setShader(Supplier<ShaderInstance> supplier) {
        shader = supplier.get();
    }
}
