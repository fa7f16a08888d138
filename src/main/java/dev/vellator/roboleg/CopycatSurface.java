/*
 * Builds textured quads for a leg's shell in the leg's local frame, reusing the sprites and tint
 * of the shell block state. The constructor reads one sprite and colour per side from the block
 * model and inverts the pose it is given. Each face call picks the skin of the side nearest its
 * normal and splits the face wherever it crosses a texture-block boundary, so each cell samples
 * one repeat of the sprite; it then shades and lights the face from its world position. The
 * inverted matrices turn each face back into the frame of the constructor's pose, whose origin is
 * treated as the leg's block corner, and a client sub-level's render pose then carries it into the
 * world. All faces go to one cutout-mipped buffer fetched on first use.
 */
package dev.vellator.roboleg;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.EnumMap;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Emits faces in the leg's local frame, textured with the sprites of the leg's
 *  shell block. */
final class CopycatSurface {
    /** Sprite and tint colour of one side, read from the shell state's model. */
    private record Skin(TextureAtlasSprite sprite, int color) {}

    /**
     * One entry per direction, filled by the constructor for all six sides, so a lookup by nearest
     * direction always finds a skin.
     */
    private final EnumMap<Direction, Skin> skins = new EnumMap<>(Direction.class);
    private VertexConsumer out; // fetched lazily on the first face
    private final MultiBufferSource buffers;
    private final LegEntity leg;
    /**
     * Inverses of the pose at construction; applied after the current pose in face, they leave
     * coordinates relative to the constructor's pose.
     */
    private final Matrix3f toLocalNormal;
    private final Matrix4f toLocalPosition;
    /**
     * Partial tick used to interpolate the sub-level's render pose.
     */
    private final float partial;

    CopycatSurface(LegEntity leg, MultiBufferSource buffers, PoseStack pose, float partial) {
        this.buffers = buffers;
        this.leg = leg;
        this.partial = partial;
        this.toLocalNormal = new Matrix3f(pose.last().normal()).invert();
        this.toLocalPosition = new Matrix4f(pose.last().pose()).invert();

        Minecraft mc = Minecraft.getInstance();
        BlockState state = leg.shellState();
        BakedModel model = mc.getBlockRenderer().getBlockModel(state);
        // A fixed seed keeps the chosen quad, and so the sprite, the same each time a surface is
        // built.
        RandomSource random = RandomSource.create(42);

        for (Direction side : Direction.values()) {
            List<BakedQuad> quads = model.getQuads(state, side, random);
            // Culled quads for this side come first; if there are none, the unculled quads are
            // searched for ones facing this side.
            if (quads.isEmpty()) {
                quads = model.getQuads(state, null, random).stream()
                        .filter(q -> q.getDirection() == side).toList();
            }
            BakedQuad quad = quads.isEmpty() ? null : quads.getFirst();
            // A side with no quad at all falls back to the model's particle sprite and untinted
            // white.
            TextureAtlasSprite sprite = quad == null ? model.getParticleIcon() : quad.getSprite();
            int tint = quad != null && quad.isTinted()
                    ? mc.getBlockColors().getColor(state, leg.getLevel(), leg.getBlockPos(), quad.getTintIndex())
                    : 0xFFFFFF;
            // Alpha is forced to opaque whatever the block colour returns.
            skins.put(side, new Skin(sprite, 0xFF000000 | tint));
        }
    }

    /** Emits one face, textured around its own centre. */
    void face(Vec3[] corners, Vec3 normal, PoseStack pose, int light) {
        // The midpoint of the diagonal from corner 0 to corner 2 is the centre of a parallelogram
        // face.
        face(corners, normal, pose, light, corners[0].add(corners[2]).scale(0.5));
    }

    /** Emits one face. The texture is laid out around {@code texCenter} rather than the
     *  face's own centre. The shade follows the face's own normal. */
    void face(Vec3[] corners, Vec3 normal, PoseStack pose, int light, Vec3 texCenter) {
        if (out == null) out = buffers.getBuffer(RenderType.cutoutMipped());
        // The skin comes from the axis direction nearest the normal, so a tilted face uses the
        // sprite of whichever side it mostly faces.
        Skin skin = skins.get(Direction.getNearest(normal.x, normal.y, normal.z));

        // Face edges from the first corner; degenerate faces are skipped.
        Vec3 origin = corners[0];
        Vec3 a = corners[1].subtract(origin);
        Vec3 b = corners[3].subtract(origin);
        if (a.lengthSqr() < 1e-10 || b.lengthSqr() < 1e-10) return;
        Vec3 uAxis = CopycatVisuals.uAxis(normal), vAxis = CopycatVisuals.vAxis(normal);
        // Texture coordinates are measured in blocks, with texCenter at 0.5, so one block of face
        // length covers one whole sprite. Example: a face two blocks wide along uAxis and centred
        // on texCenter has u0 = -0.5 and au = 2.
        double u0 = 0.5 + origin.subtract(texCenter).dot(uAxis);
        double v0 = 0.5 + origin.subtract(texCenter).dot(vAxis);
        double au = a.dot(uAxis), av = a.dot(vAxis);
        double bu = b.dot(uAxis), bv = b.dot(vAxis);
        // Each edge is split where it crosses a texture block boundary.
        double[] alongA = CopycatVisuals.cuts(Math.abs(au) > 1e-8 ? u0 : v0, Math.abs(au) > 1e-8 ? u0 + au : v0 + av);
        double[] alongB = CopycatVisuals.cuts(Math.abs(bu) > 1e-8 ? u0 : v0, Math.abs(bu) > 1e-8 ? u0 + bu : v0 + bv);

        // Shade and light at the world position of the face centre, following the
        // render pose of the sub-level the leg is on, if any.
        Vector3f n = pose.last().normal().transform(new Vector3f((float) normal.x, (float) normal.y, (float) normal.z));
        // Applying the current pose and then the inverse of the construction pose leaves the
        // normal in the constructor's frame; the centre below gets the same treatment.
        toLocalNormal.transform(n);
        Vec3 centerRender = corners[0].add(corners[2]).scale(0.5);
        Vector3f center = pose.last().pose().transformPosition(
                new Vector3f((float) centerRender.x, (float) centerRender.y, (float) centerRender.z));
        toLocalPosition.transformPosition(center);
        Vec3 worldNormal = new Vec3(n.x, n.y, n.z).normalize();
        // That frame is taken to start at the leg's block corner, so adding the block position
        // gives a level position.
        Vec3 worldPos = Vec3.atLowerCornerOf(leg.getBlockPos()).add(center.x, center.y, center.z);
        SubLevel subLevel = Sable.HELPER.getContaining(leg);
        // Only a client sub-level has a render pose; otherwise the level position is used as is.
        if (subLevel instanceof ClientSubLevel live) {
            Pose3dc rp = live.renderPose(partial);
            worldNormal = rp.transformNormal(worldNormal).normalize();
            worldPos = rp.transformPosition(worldPos);
        }
        Level level = leg.getLevel();
        // Directional shade weighted by the squared components of the world normal.
        double shade = CopycatVisuals.shade(worldNormal,
                level.getShade(Direction.EAST, true),
                level.getShade(Direction.SOUTH, true),
                level.getShade(worldNormal.y < 0 ? Direction.DOWN : Direction.UP, true));
        // Each channel of the skin colour is scaled by the shade, with alpha kept opaque; a red of
        // 200 under a shade of 0.8 becomes 160.
        int color = 0xFF000000
                | ((int) (((skin.color >> 16) & 255) * shade)) << 16
                | ((int) (((skin.color >> 8) & 255) * shade)) << 8
                | (int) ((skin.color & 255) * shade);
        // Light is sampled in the block just off the face, 0.05 along the world normal from the
        // centre, rather than in the block the face lies in.
        BlockPos air = BlockPos.containing(worldPos.add(worldNormal.scale(0.05)));
        // In an unloaded chunk the light passed by the caller is used instead.
        int lit = level.hasChunkAt(air) ? LevelRenderer.getLightColor(level, air) : light;
        int emittedLight = leg.shellState().getLightEmission();
        // Block light is raised to at least the shell state's emission while sky light is kept;
        // block light 3 with emission 10 gives 10.
        lit = LightTexture.pack(Math.max(LightTexture.block(lit), emittedLight),
                LightTexture.sky(lit));

        for (int i = 0; i < alongA.length - 1; i++) {
            for (int j = 0; j < alongB.length - 1; j++) {
                double mu = (alongA[i] + alongA[i + 1]) * 0.5;
                double mv = (alongB[j] + alongB[j + 1]) * 0.5;
                // The cell's texture block is chosen at its midpoint so corners lying exactly on a
                // boundary cannot throw off the floor. In the example, the middle cell's midpoint
                // is t = 0.5, u = 0.5, so blockU = 0.
                double blockU = Math.floor(u0 + mu * au + mv * bu);
                double blockV = Math.floor(v0 + mu * av + mv * bv);
                // The four corners of this cell, in winding order.
                for (double[] c : new double[][]{
                        {alongA[i], alongB[j]}, {alongA[i + 1], alongB[j]},
                        {alongA[i + 1], alongB[j + 1]}, {alongA[i], alongB[j + 1]}}) {
                    Vec3 p = origin.add(a.scale(c[0])).add(b.scale(c[1]));
                    // Coordinates within the texture block, clamped to 0..1 against rounding; the
                    // middle cell runs from u 0 to 1 and covers the whole sprite.
                    float ix = (float) Math.clamp(u0 + c[0] * au + c[1] * bu - blockU, 0, 1);
                    float iy = (float) Math.clamp(v0 + c[0] * av + c[1] * bv - blockV, 0, 1);
                    // Positions and the normal are given in the face's own frame and transformed
                    // by the current pose.
                    out.addVertex(pose.last(), (float) p.x, (float) p.y, (float) p.z)
                            .setColor(color)
                            .setUv(skin.sprite.getU(ix), skin.sprite.getV(iy))
                            .setOverlay(OverlayTexture.NO_OVERLAY)
                            .setLight(lit)
                            .setNormal(pose.last(), (float) normal.x, (float) normal.y, (float) normal.z);
                }
            }
        }
    }

}
