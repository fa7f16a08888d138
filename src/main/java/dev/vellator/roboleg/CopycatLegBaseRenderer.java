/*
 * Draws the copycat leg's connector geometry. The constructor reads a list of quads from a JSON
 * resource once, and render turns the pose to the block's facing and passes each quad with its
 * normal to CopycatSurface.
 */
package dev.vellator.roboleg;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/** Renders the copycat connector faces, rotated to the leg's facing. */
final class CopycatLegBaseRenderer {
	private record Face(Vec3[] vertices, Vec3 normal) {}

	private final List<Face> faces = new ArrayList<>();

	CopycatLegBaseRenderer() {
		try (var reader = new InputStreamReader(Minecraft.getInstance().getResourceManager()
				.getResourceOrThrow(ResourceLocation.fromNamespaceAndPath("roboleg", "geometry/copycat_leg_base.json"))
				.open(), StandardCharsets.UTF_8)) {
			// The resource is an array of faces, each with a vertices array, of which the first
			// four points are used, and a normal. Each point is three numbers.
			for (var element : JsonParser.parseReader(reader).getAsJsonArray()) {
				JsonObject face = element.getAsJsonObject();
				var vertices = new Vec3[4];
				for (int i = 0; i < 4; i++) vertices[i] = point(face.getAsJsonArray("vertices").get(i));
				faces.add(new Face(vertices, point(face.get("normal"))));
			}
		} catch (Exception e) {
			// A missing resource or any malformed entry fails construction outright.
			throw new IllegalStateException("Cannot load copycat connector", e);
		}
	}

	private static Vec3 point(JsonElement element) {
		JsonArray array = element.getAsJsonArray();
		return new Vec3(array.get(0).getAsDouble(), array.get(1).getAsDouble(), array.get(2).getAsDouble());
	}

	void render(LegEntity leg, PoseStack pose, MultiBufferSource buffers, int light, float partial) {
		var material = new CopycatSurface(leg, buffers, pose, partial);
		// Push and pop keep the rotation from leaking into the caller's later drawing.
		pose.pushPose();
		// Rotating between the two translations turns the geometry about the block centre rather
		// than its corner; north and any other facing keep 0 degrees.
		pose.translate(0.5, 0.5, 0.5);
		pose.mulPose(Axis.YP.rotationDegrees(switch (leg.getBlockState().getValue(LegBlock.FACING)) {
			case SOUTH -> 180;
			case WEST -> 90;
			case EAST -> -90;
			default -> 0;
		}));
		pose.translate(-0.5, -0.5, -0.5);
		for (var face : faces) material.face(face.vertices, face.normal, pose, light, new Vec3(0.5, 0.5, 0.5));
		pose.popPose();
	}
}
