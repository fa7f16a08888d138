// Stand-in for Minecraft's Player: a living entity with an inventory, abilities and chat messages.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;

import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    /** Every message shown to this player, in order; a test reads them here. */
    public final List<Component> messages = new ArrayList<>();
    /** Whether each entry of messages went to the action bar. */
    public final List<Boolean> messageOverlays = new ArrayList<>();
    public AbstractContainerMenu containerMenu;
    private boolean spectator;
    private int containerCounter;

    protected Player(Level level) {
        super(EntityType.PLAYER, level);
    }

    @Override
    public void tick() {
        super.tick();
        // The ride tick: on the server a sneaking rider gets off.
        if (!level().isClientSide && isShiftKeyDown() && getVehicle() != null) {
            stopRiding();
            setShiftKeyDown(false);
        }
        inventory.tick();
        cooldowns.tick();
        if (containerMenu != null && !containerMenu.stillValid(this)) closeContainer();
    }

    /** Invulnerable players (creative, spectator) take no damage. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        return !abilities.invulnerable && super.hurt(source, amount);
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public ItemCooldowns getCooldowns() {
        return cooldowns;
    }

    public boolean isCreative() {
        return abilities.instabuild;
    }

    @Override
    public boolean isSpectator() {
        return spectator;
    }

    public void setSpectator(boolean spectator) {
        this.spectator = spectator;
    }

    public boolean mayBuild() {
        return abilities.mayBuild && !spectator;
    }

    public boolean isSecondaryUseActive() {
        return isShiftKeyDown();
    }

    public double blockInteractionRange() {
        return isCreative() ? 5.0 : 4.5;
    }

    public void displayClientMessage(Component message, boolean overlay) {
        // Only records the message in this stub. Minecraft shows it in chat or on the action bar.
        messages.add(message);
        messageOverlays.add(overlay);
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            default -> inventory.armor.get(slot.ordinal() - 2);
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.items.set(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            default -> inventory.armor.set(slot.ordinal() - 2, stack);
        }
    }

    /** Opens the menu the provider makes; the client side opens nothing here. */
    public OptionalInt openMenu(MenuProvider provider) {
        // Opens a menu for any player not on the client here. Minecraft's base Player opens
        // nothing, and only the server player opens menus.
        if (level() != null && level().isClientSide) return OptionalInt.empty();
        if (containerMenu != null) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, inventory, this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        return OptionalInt.of(containerCounter);
    }

    public void closeContainer() {
        if (containerMenu != null) containerMenu.removed(this);
        containerMenu = null;
    }

    /** Throws the stack from the player's eyes into the level; returns the item entity. */
    public ItemEntity drop(ItemStack stack, boolean randomly) {
        if (stack.isEmpty() || level() == null) return null;
        // The randomly flag is ignored here. Minecraft throws the item in a random direction when
        // it is set.
        ItemEntity entity = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        entity.setPickUpDelay(40);
        entity.setDeltaMovement(getViewVector(1.0f).scale(0.3));
        level().addFreshEntity(entity);
        return entity;
    }
}
