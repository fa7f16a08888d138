/*
 * Shows the transition time of the module link behind an advanced link block as a scroll-value
 * dial. The time itself lives on the ModuleLinkBehaviour found through ModuleNetwork.link. Edits
 * reach it through the callback, and the dial copies it back on each tick and whenever its
 * settings or board are read. Read and write are empty, so the module link holds the only copy.
 * Values run from 0 to 200 ticks on a single row.
 */
package dev.vellator.roboleg;

import com.simibubi.create.foundation.blockEntity.behaviour.ValueBoxTransform;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueSettingsBoard;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueSettingsFormatter;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The transition time, in ticks, of the module link behind an {@link AdvancedLinkEntity}. The value
 * lives on the {@link ModuleLinkBehaviour}, so this behaviour saves nothing itself.
 */
public final class LinkSignalBehaviour extends ScrollValueBehaviour {

    private final AdvancedLinkEntity link;

    LinkSignalBehaviour(AdvancedLinkEntity link) {
        super(Component.translatable("gui.roboleg.link_transition"), link, new TopBox());
        this.link = link;
        between(0, 200);
        withFormatter(LinkSignalBehaviour::format);
        // With no module link found the edit is dropped, and the next synchronize sets the dial
        // back to 0.
        withCallback(v -> {
            ModuleLinkBehaviour module = ModuleNetwork.link(link);
            if (module == null) return;
            module.riseTicks = v;
            module.changed();
        });
    }

    private static String format(int ticks) {
        // Ticks are shown as seconds at 20 per second, so 30 ticks reads as 1.50; 0 gets the
        // instant label.
        return ticks == 0
                ? Component.translatable("gui.roboleg.instant").getString()
                : Component.translatable("gui.roboleg.seconds",
                        String.format(Locale.ROOT, "%.2f", ticks / 20d)).getString();
    }

    /** Mirror the module link's transition time, or 0 when there is none. */
    private void synchronizeValue() {
        ModuleLinkBehaviour module = ModuleNetwork.link(link);
        value = module == null ? 0 : module.riseTicks;
    }

    @Override
    public void tick() {
        super.tick();
        // Copying after the base tick keeps the dial matching the module link even when the link
        // was changed from elsewhere.
        synchronizeValue();
    }

    /**
     * Saving or loading here could disagree with the module link, which owns the value.
     */
    @Override
    public void read(CompoundTag nbt, HolderLookup.Provider registries, boolean clientPacket) {}

    @Override
    public void write(CompoundTag nbt, HolderLookup.Provider registries, boolean clientPacket) {}

    @Override
    public ValueSettings getValueSettings() {
        synchronizeValue();
        return new ValueSettings(0, value);
    }

    @Override
    public ValueSettingsBoard createBoard(Player player, BlockHitResult hit) {
        synchronizeValue();
        // Matches the 0 to 200 range, on one row, with the interval argument set to 20.
        return new ValueSettingsBoard(label, 200, 20,
                List.of(Component.translatable("gui.roboleg.link_transition_time")),
                new ValueSettingsFormatter(s -> Component.literal(format(s.value()))));
    }

    @Override
    public void setValueSettings(Player player, ValueSettings settings, boolean ctrlDown) {
        if (player.isSpectator() || !player.mayBuild()) return;
        // Rejects any row but 0 and any value outside the board's 0 to 200 range.
        if (settings.row() != 0 || settings.value() < 0 || settings.value() > 200) return;
        // Refreshes the value from the module link before the new one is set.
        synchronizeValue();
        setValue(settings.value());
        playFeedbackSound(this);
    }

    /** The value box on the link's facing side, set back from the block centre against that side. */
    static final class TopBox extends ValueBoxTransform.Sided {
        @Override
        protected Vec3 getSouthLocation() {
            return new Vec3(0.5, 0.5, 1.01);
        }

        @Override
        protected boolean isSideActive(BlockState state, Direction direction) {
            return direction == state.getValue(AdvancedLinkBlock.FACING);
        }

        @Override
        public Vec3 getLocalOffset(LevelAccessor level, BlockPos pos, BlockState state) {
            // For a link facing north, normal (0,0,-1), the offset is (0.5, 0.5, 0.74), set back
            // from the facing side.
            Direction facing = state.getValue(AdvancedLinkBlock.FACING);
            return new Vec3(0.5, 0.5, 0.5)
                    .add(Vec3.atLowerCornerOf(facing.getNormal()).scale(-0.24));
        }
    }
}
