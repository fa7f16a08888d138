/*
 * Loads a block-model JSON through the client resource manager and turns the side faces of its
 * boxes into quads in block units. It also records the lowest and highest y the boxes reach.
 * Construction reads the whole file at once. A missing resource or a malformed entry aborts it
 * with IllegalStateException. Callers then read sides, minY and maxY directly.
 */
package dev.vellator.roboleg;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

final class HoseMidModel {
    record Face(Vec3[] vertices, float[][] uv, Vec3 normal) {}

    final List<Face> sides = new ArrayList<>();
    double minY = Double.POSITIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;

    HoseMidModel() {
        // Defaults to the roboleg block model item_hose_mid.
        this("item_hose_mid");
    }

    HoseMidModel(String modelName) {
        var id = ResourceLocation.fromNamespaceAndPath("roboleg", "models/block/" + modelName + ".json");
        try (var reader = new InputStreamReader(Minecraft.getInstance().getResourceManager()
                .getResourceOrThrow(id).open(), StandardCharsets.UTF_8)) {
            for (JsonElement e : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("elements")) {
                JsonObject box = e.getAsJsonObject();
                Vec3 from = point(box.getAsJsonArray("from")), to = point(box.getAsJsonArray("to"));
                // from is taken as each box's low corner and to as its high corner.
                minY = Math.min(minY, from.y); maxY = Math.max(maxY, to.y);
                for (var entry : box.getAsJsonObject("faces").entrySet()) {
                    if (entry.getKey().equals("up") || entry.getKey().equals("down")) continue;
                    // Vertices run top, bottom, bottom, top around each face, matching the uv
                    // corners below. Any key besides north, south and east is built as the west
                    // face.
                    Vec3[] vertices = switch (entry.getKey()) {
                        case "north" -> new Vec3[]{new Vec3(to.x, to.y, from.z), new Vec3(to.x, from.y, from.z),
                                from, new Vec3(from.x, to.y, from.z)};
                        case "south" -> new Vec3[]{new Vec3(from.x, to.y, to.z), new Vec3(from.x, from.y, to.z),
                                new Vec3(to.x, from.y, to.z), to};
                        case "east" -> new Vec3[]{to, new Vec3(to.x, from.y, to.z), new Vec3(to.x, from.y, from.z),
                                new Vec3(to.x, to.y, from.z)};
                        default -> new Vec3[]{new Vec3(from.x, to.y, from.z), from,
                                new Vec3(from.x, from.y, to.z), new Vec3(from.x, to.y, to.z)};
                    };
                    JsonArray uv = entry.getValue().getAsJsonObject().getAsJsonArray("uv");
                    // uv values are divided by 16 into the 0–1 range; a face without a uv array
                    // fails the load.
                    float u0 = uv.get(0).getAsFloat() / 16, v0 = uv.get(1).getAsFloat() / 16;
                    float u1 = uv.get(2).getAsFloat() / 16, v1 = uv.get(3).getAsFloat() / 16;
                    Vec3 normal = switch (entry.getKey()) {
                        case "north" -> new Vec3(0, 0, -1); case "south" -> new Vec3(0, 0, 1);
                        case "east" -> new Vec3(1, 0, 0); default -> new Vec3(-1, 0, 0);};
                    sides.add(new Face(vertices, new float[][]{{u0, v0}, {u0, v1}, {u1, v1}, {u1, v0}}, normal));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Unable to load Item Hose mid model", e);
        }
    }

    private static Vec3 point(JsonArray p) {
        // Model coordinates are in sixteenths of a block; for example, 8 becomes 0.5.
        return new Vec3(p.get(0).getAsDouble() / 16, p.get(1).getAsDouble() / 16, p.get(2).getAsDouble() / 16);
    }
}
