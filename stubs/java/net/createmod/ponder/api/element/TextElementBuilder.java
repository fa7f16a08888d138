// Stand-in for Ponder's TextElementBuilder: adds a caption's text and target to its instruction.
package net.createmod.ponder.api.element;

import net.createmod.ponder.foundation.PonderInstruction;
import net.createmod.ponder.foundation.PonderScene;
import net.minecraft.world.phys.Vec3;

/**
 * Each call appends its text, target or placement tag to the instruction's argument list.
 * attachKeyFrame only raises the scene's keyframe count.
 */
public class TextElementBuilder {
    private final PonderScene scene;
    private final PonderInstruction instruction;

    public TextElementBuilder(PonderScene scene, PonderInstruction instruction) {
        this.scene = scene;
        this.instruction = instruction;
    }

    public TextElementBuilder text(String text) {
        instruction.args().add(text);
        return this;
    }

    public TextElementBuilder pointAt(Vec3 vec) {
        instruction.args().add(vec);
        return this;
    }

    public TextElementBuilder placeNearTarget() {
        instruction.args().add("nearTarget");
        return this;
    }

    public TextElementBuilder attachKeyFrame() {
        scene.keyframes++;
        return this;
    }
}
