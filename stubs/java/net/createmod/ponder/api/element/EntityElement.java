// Stand-in for Ponder's EntityElement: an entity shown in a scene.
package net.createmod.ponder.api.element;

public interface EntityElement {
}
