// Stand-in for Ponder's PonderScene: the instructions a storyboard gave, in order, with its title and keyframes.
package net.createmod.ponder.foundation;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;

/**
 * Has no level or scene time; its counters only total what SceneBuilder recorded.
 */
public class PonderScene {
    public final List<PonderInstruction> instructions = new ArrayList<>();
    public final HolderLookup.Provider registries;
    public String id;
    public String title;
    public int keyframes;
    public int idleTicks;
    public boolean finished;

    public PonderScene(HolderLookup.Provider registries) { this.registries = registries; }

    public PonderInstruction add(String name, Object... args) {
        PonderInstruction instruction = new PonderInstruction(name, args);
        instructions.add(instruction);
        return instruction;
    }
}
