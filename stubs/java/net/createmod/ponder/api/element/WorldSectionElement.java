// Stand-in for Ponder's WorldSectionElement: a section of the scene's world shown on its own.
package net.createmod.ponder.api.element;

public interface WorldSectionElement {
}
