// Stand-in for Create's BearingContraption: the structure a bearing turns, facing out of the bearing.
package com.simibubi.create.content.contraptions.bearing;

import com.simibubi.create.content.contraptions.Contraption;

import net.minecraft.core.Direction;

public class BearingContraption extends Contraption {
    protected Direction facing;
    protected boolean isWindmill;

    public BearingContraption(boolean isWindmill, Direction facing) {
        this.isWindmill = isWindmill;
        this.facing = facing;
    }
}
