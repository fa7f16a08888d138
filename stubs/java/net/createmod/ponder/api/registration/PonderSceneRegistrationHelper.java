// Stand-in for Ponder's PonderSceneRegistrationHelper: ties storyboards to the components (items) that show them.
package net.createmod.ponder.api.registration;

public interface PonderSceneRegistrationHelper<T> {
    void addStoryBoard(T component, String schematicPath, PonderStoryBoard storyBoard);

    MultiSceneBuilder forComponents(T... components);

    /** Adds storyboards to several components at once. */
    interface MultiSceneBuilder {
        MultiSceneBuilder addStoryBoard(String schematicPath, PonderStoryBoard storyBoard);
    }
}
