// Stand-in for one step of a Ponder scene: its name and the arguments it was given.
package net.createmod.ponder.foundation;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no behaviour; Ponder's instructions tick and report when they are complete.
 */
public final class PonderInstruction {
    private final String name;
    private final List<Object> args = new ArrayList<>();

    public PonderInstruction(String name, Object... args) {
        this.name = name;
        this.args.addAll(List.of(args));
    }

    public String name() { return name; }

    public List<Object> args() { return args; }

    @Override
    public String toString() { return name + args; }
}
