// Stand-in for Create's CreateSceneBuilder: a scene builder that also sets kinetic speeds, writing into the same scene.
package com.simibubi.create.foundation.ponder;

import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.Selection;

public class CreateSceneBuilder extends SceneBuilder {
    private final WorldInstructions world = new WorldInstructions();

    public CreateSceneBuilder(SceneBuilder baseSceneBuilder) { super(baseSceneBuilder.getScene()); }

    @Override
    public WorldInstructions world() { return world; }

    public class WorldInstructions extends SceneBuilder.WorldInstructions {
        public void setKineticSpeed(Selection selection, float speed) { scene.add("setKineticSpeed", selection, speed); }
    }
}
