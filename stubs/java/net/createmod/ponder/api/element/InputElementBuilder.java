// Stand-in for Ponder's InputElementBuilder: adds the click, item and sneak of a shown input to its instruction.
package net.createmod.ponder.api.element;

import net.createmod.ponder.foundation.PonderInstruction;
import net.minecraft.world.item.ItemStack;

public class InputElementBuilder {
    private final PonderInstruction instruction;

    public InputElementBuilder(PonderInstruction instruction) { this.instruction = instruction; }

    public InputElementBuilder rightClick() {
        instruction.args().add("rightClick");
        return this;
    }

    public InputElementBuilder withItem(ItemStack stack) {
        instruction.args().add(stack);
        return this;
    }

    public InputElementBuilder whileSneaking() {
        instruction.args().add("sneaking");
        return this;
    }
}
