// Stand-in for Minecraft's LocalPlayer: the player this client controls, moved by the movement keys.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.common.NeoForge;

public class LocalPlayer extends Player {
    public Input input = new Input();

    public LocalPlayer(ClientLevel level) {
        super(level);
    }

    /** Reads the movement keys into the input, lets mods change it, then sneaks as the input says. */
    @Override
    public void tick() {
        Options options = Minecraft.getInstance().options;
        input.up = options.keyUp.isDown();
        input.down = options.keyDown.isDown();
        input.left = options.keyLeft.isDown();
        input.right = options.keyRight.isDown();
        input.jumping = options.keyJump.isDown();
        input.shiftKeyDown = options.keyShift.isDown();
        // Each impulse is a whole 1, 0 or -1 here; Minecraft's keyboard input also scales both
        // impulses down while sneaking, which this stub skips.
        input.forwardImpulse = input.up == input.down ? 0 : input.up ? 1 : -1;
        input.leftImpulse = input.left == input.right ? 0 : input.left ? 1 : -1;
        NeoForge.EVENT_BUS.post(new MovementInputUpdateEvent(this, input));
        setShiftKeyDown(input.shiftKeyDown);
        super.tick();
    }
}
