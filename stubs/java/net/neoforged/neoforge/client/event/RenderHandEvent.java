// Stand-in for NeoForge's RenderHandEvent: posted before the first-person hand is drawn; cancelling hides it.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class RenderHandEvent extends Event implements ICancellableEvent {
    private final float partialTick;

    public RenderHandEvent(float partialTick) { this.partialTick = partialTick; }

    public float getPartialTick() { return partialTick; }
}
