/*
 * Keeps a module's link state inside ModuleNetwork: it registers itself on initialize, on every
 * tick and after read, and removes itself on unload. On the server, tick runs every 10 game ticks.
 * It checks whether the owner that ModuleNetwork finds is still connected and pushes that flag to
 * clients. For a locomotion module owned by a synchronizer, it drops the owner after 40 ticks
 * without a connection. press records key input, which active turns into an on or off state. write
 * and read store the id, owner, key settings and up to 64 source ids under one ModuleLink tag.
 */
package dev.vellator.roboleg;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class ModuleLinkBehaviour extends BlockEntityBehaviour {
    public static final BehaviourType<ModuleLinkBehaviour> TYPE = new BehaviourType<>("ModuleLink");
    /**
     * Random for each new instance until read replaces it with the saved id.
     */
    UUID id = UUID.randomUUID();
    UUID owner;
    boolean ownerConnected;
    private int disconnectedTicks;
    final Set<UUID> sources = new LinkedHashSet<>();
    List<Integer> extraKeys = List.of();

    /**
     * The primary key comes first unless it is -1, then the extra keys with -1 and repeats
     * dropped, capped at 8 in total; the returned list cannot be modified.
     */
    List<Integer> keys() {
        ArrayList<Integer> result = new ArrayList<>();
        if (key != -1) result.add(key);
        for (int k : extraKeys)
            if (k != -1 && !result.contains(k) && result.size() < 8) result.add(k);
        return List.copyOf(result);
    }
    String name = "";
    int key = -100;
    int mode;
    int riseTicks;
    private boolean pressed;
    private boolean toggled;
    private long lastInput = Long.MIN_VALUE;

    ModuleLinkBehaviour(SmartBlockEntity be) {
        super(be);
        // The listed module types start with key -1, which keys() skips; any other block entity
        // keeps -100.
        if (be instanceof OrnithopterBearingEntity
                || be instanceof TurretBearingEntity
                || be instanceof LegEntity
                || be instanceof HoverEntity
                || be instanceof EngineControllerEntity
                || be instanceof SynchronizerEntity
                || be instanceof AdvancedLinkEntity
                || be instanceof CameraEntity) key = -1;
    }

    @Override
    public BehaviourType<?> getType() {
        return TYPE;
    }

    @Override
    public void initialize() {
        ModuleNetwork.register(this);
    }

    @Override
    public void tick() {
        ModuleNetwork.register(this);
        // Only the server checks the link, and only on every tenth game tick, so the counter below
        // moves in steps of 10.
        if (getWorld().isClientSide || getWorld().getGameTime() % 10L != 0) return;
        ModuleLinkBehaviour source = ModuleNetwork.find(getWorld(), owner);
        boolean connected = source != null && ModuleNetwork.connected(this, source);
        // Clients learn the new flag only through changed(), since read takes OwnerConnected only
        // on the client.
        if (ownerConnected != connected) {
            ownerConnected = connected;
            changed();
        }
        // Four failed checks in a row (10, 20, 30, 40) release a locomotion module from a
        // synchronizer it can no longer reach; any other outcome resets the count.
        if (source != null && source.blockEntity instanceof SynchronizerEntity && ModuleNetwork.locomotion(blockEntity)
                && !connected) {
            if ((disconnectedTicks += 10) >= 40) {
                owner = null;
                disconnectedTicks = 0;
                clear();
                changed();
                if (blockEntity instanceof LegEntity leg) {
                    leg.resetContact();
                    leg.resetTerrainReference();
                }
            }
        } else disconnectedTicks = 0;
    }

    @Override
    public void unload() {
        ModuleNetwork.remove(this);
        clear();
        if (blockEntity instanceof AdvancedLinkEntity link) link.forceClearOutput();
    }

    void clear() {
        if (blockEntity instanceof AdvancedLinkEntity link) link.clearOutput();
        pressed = toggled = false;
        lastInput = Long.MIN_VALUE;
    }

    /**
     * Only a rising edge (down while not already pressed) flips the mode 1 toggle or an engine
     * controller's switch, so holding the key repeats neither.
     */
    void press(boolean down, long now) {
        if (down && !pressed && mode == 1) toggled = !toggled;
        if (down && !pressed && blockEntity instanceof EngineControllerEntity engine) engine.toggleSwitch();
        pressed = down;
        lastInput = now;
    }

    boolean active(SynchronizerEntity brain) {
        // Basic modules stay usable without shaft power: their controlling pilot is enough.
        if (brain == null || brain.pilotPlayer() == null && !(SynchronizerEntity.basicModule(blockEntity) && brain.controlled())) return false;
        // A turret bearing with no key counts as active whenever the pilot check above passes.
        if (blockEntity instanceof TurretBearingEntity && key == -1) return true;
        long now = getWorld().getGameTime();
        // Input expires after 10 ticks: a press at tick 100 still counts at 110 but not at 111, so
        // callers must keep calling press. Mode 1 reports the latched toggle and other modes the
        // live key state.
        return now - lastInput <= 10 && (mode == 1 ? toggled : pressed);
    }

    void changed() {
        blockEntity.setChanged();
        blockEntity.sendData();
    }

    @Override
    public void write(CompoundTag tag, HolderLookup.Provider provider, boolean client) {
        CompoundTag data = new CompoundTag();
        data.putUUID("Id", id);
        if (owner != null) data.putUUID("Owner", owner);
        data.putBoolean("OwnerConnected", ownerConnected);
        data.putString("Name", name);
        data.putInt("Key", key);
        data.putInt("Mode", mode);
        data.putInt("RiseTicks", riseTicks);
        data.putIntArray("ExtraKeys", extraKeys);
        ListTag sourcesTag = new ListTag();
        for (UUID source : sources) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Id", source);
            sourcesTag.add(entry);
        }
        data.put("Sources", sourcesTag);
        tag.put("ModuleLink", data);
    }

    @Override
    public void read(CompoundTag tag, HolderLookup.Provider provider, boolean client) {
        // Out of the network while id and sources are replaced, then registered again at the end.
        ModuleNetwork.remove(this);
        CompoundTag data = tag.getCompound("ModuleLink");
        if (data.hasUUID("Id")) id = data.getUUID("Id");
        owner = data.hasUUID("Owner") ? data.getUUID("Owner") : null;
        // The server keeps the flag it computes in tick; only clients take the saved value.
        if (client) ownerConnected = data.getBoolean("OwnerConnected");
        disconnectedTicks = 0;
        name = data.getString("Name");
        // An absent key leaves the current value; an invalid saved key becomes -1.
        if (data.contains("Key")) key = ModuleNetwork.validKey(data.getInt("Key")) ? data.getInt("Key") : -1;
        mode = data.getInt("Mode") == 1 ? 1 : 0;
        riseTicks = Math.clamp(data.getInt("RiseTicks"), 0, 200);
        // At most 7 extras are kept, so together with the primary key, keys() stays within 8.
        extraKeys = Arrays.stream(data.getIntArray("ExtraKeys"))
                .filter(k -> k != -1 && ModuleNetwork.validKey(k))
                .distinct()
                .limit(7L)
                .boxed()
                .toList();
        sources.clear();
        for (Tag entry : data.getList("Sources", 10))
            if (entry instanceof CompoundTag source && source.hasUUID("Id") && sources.size() < 64) sources.add(source.getUUID("Id"));
        ModuleNetwork.register(this);
    }
}
