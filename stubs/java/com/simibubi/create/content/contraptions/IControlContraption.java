// Stand-in for Create's IControlContraption: a block entity that drives a contraption entity.
package com.simibubi.create.content.contraptions;

public interface IControlContraption {
    void attach(ControlledContraptionEntity contraption);

    boolean isAttachedTo(ControlledContraptionEntity contraption);
}
