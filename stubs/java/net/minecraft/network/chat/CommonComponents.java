// Stand-in for Minecraft's CommonComponents: shared button texts.
package net.minecraft.network.chat;

/**
 * Only GUI_CANCEL is here of Minecraft's shared texts.
 */
public final class CommonComponents {
    public static final Component GUI_CANCEL = Component.translatable("gui.cancel");

    private CommonComponents() {}
}
