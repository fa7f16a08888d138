// Stand-in for NeoForge's InputEvent: mouse buttons, and key mappings that trigger an interaction.
package net.neoforged.neoforge.client.event;

import net.minecraft.world.InteractionHand;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class InputEvent extends Event {
    public abstract static class MouseButton extends InputEvent {
        private final int button, action;

        protected MouseButton(int button, int action) {
            this.button = button;
            this.action = action;
        }

        /** A GLFW mouse button code. */
        public int getButton() { return button; }

        /** GLFW_PRESS or GLFW_RELEASE. */
        public int getAction() { return action; }

        public static class Pre extends MouseButton implements ICancellableEvent {
            public Pre(int button, int action) { super(button, action); }
        }
    }

    public static class InteractionKeyMappingTriggered extends InputEvent implements ICancellableEvent {
        private final InteractionHand hand;
        private final boolean useItem;
        private boolean swingHand = true;

        public InteractionKeyMappingTriggered(InteractionHand hand, boolean useItem) {
            this.hand = hand;
            this.useItem = useItem;
        }

        public InteractionHand getHand() { return hand; }

        public boolean isUseItem() { return useItem; }

        public void setSwingHand(boolean swingHand) { this.swingHand = swingHand; }

        public boolean shouldSwingHand() { return swingHand; }
    }
}
