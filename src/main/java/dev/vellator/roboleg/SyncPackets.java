/*
 * Defines every network payload used by the synchronizer GUI, the bearings, the tuner and the
 * footfall effects, each as a record with its own stream codec, and registers them all with their
 * handlers. The server builds an Open snapshot from a live synchronizer, sometimes wrapped in
 * OpenModule, and sends it to the client. Client packets such as Configure, Input, Aim,
 * ModuleInput, ModuleConfigure and ControlKeys carry edits and held input back, each tagged with
 * the synchronizer position and a session UUID. Shared helpers write and read the rows, modules
 * and key lists with a count prefix, and the readers throw DecoderException when a count is out of
 * range. Server handlers first resolve their target through brain or joint and drop the packet
 * when either returns null.
 */
package dev.vellator.roboleg;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Every packet of the synchronizer GUI, plus the bearing, tuner and footfall packets.
 * The whole GUI datum travels in {@link Open}.
 */
public final class SyncPackets {
    /**
     * Holds only static members and nested records, so the class is never instantiated.
     */
    private SyncPackets() {}

    /**
     * Builds a payload type id in the roboleg namespace from the given path. Each record's TYPE is
     * the key its codec and handler are registered under in register, so the paths must differ
     * between records.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> type(String path) {
        return new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("roboleg", path));
    }

    /**
     * Upper bound on leg rows. readRows rejects a larger count, and snapshot truncates the leg
     * list to this size so that any Open built here stays decodable.
     */
    private static final int MAX_LEGS = 64;

    /** One linked leg, in the fixed GUI order: its layout position, group, side and hip block.
     * The short form uses {@code pos} as the hip. */
    public record Row(BlockPos pos, int group, boolean left, BlockPos hip) {
        /**
         * Both positions are still written on the wire, so this form costs the same bytes as the
         * full one.
         */
        public Row(BlockPos pos, int group, boolean left) {
            this(pos, group, left, pos);
        }
    }

    /**
     * Writes a VarInt count, then for each row its pos, its group as one byte, its side flag and
     * its hip, in the order readRows expects. Only the low eight bits of group survive, and
     * readRows returns it in 0 to 255, so a group of 256 arrives as 0 and a group of -1 arrives as
     * 255.
     */
    private static void writeRows(RegistryFriendlyByteBuf b, List<Row> rows) {
        b.writeVarInt(rows.size());
        for (Row r : rows) {
            b.writeBlockPos(r.pos);
            b.writeByte(r.group);
            b.writeBoolean(r.left);
            b.writeBlockPos(r.hip);
        }
    }

    /**
     * Mirrors writeRows field for field, so any change to the row layout must be made in both
     * methods at once.
     */
    private static List<Row> readRows(RegistryFriendlyByteBuf b) {
        int n = b.readVarInt();
        // Checks the count before allocating, so a corrupt count cannot size a huge list, and a
        // negative VarInt is refused as well.
        if (n < 0 || n > MAX_LEGS) throw new DecoderException("Too many legs");
        var rows = new ArrayList<Row>(n);
        for (int i = 0; i < n; i++)
            rows.add(new Row(b.readBlockPos(), b.readUnsignedByte(), b.readBoolean(), b.readBlockPos()));
        // Returns an unmodifiable copy, so records built from it cannot have their rows changed
        // afterwards.
        return List.copyOf(rows);
    }

    /**
     * The only non-empty size a control key list may have on the wire. readControls accepts
     * exactly 0 or this many entries.
     */
    private static final int MAX_CONTROLS = 17;

    /** Control key lists: either empty or exactly the full control set. */
    private static void writeControls(RegistryFriendlyByteBuf b, List<Integer> keys) {
        // This writer sends the list at whatever size it has. Because readControls throws for any
        // count other than 0 or MAX_CONTROLS, callers must pass an empty list or a full one.
        b.writeVarInt(keys.size());
        for (int k : keys) b.writeInt(k);
    }

    private static List<Integer> readControls(RegistryFriendlyByteBuf b) {
        int n = b.readVarInt();
        // Testing against both allowed values also rejects negative counts, so no separate lower
        // bound is needed.
        if (n != 0 && n != MAX_CONTROLS) throw new DecoderException("Bad control key count");
        var keys = new ArrayList<Integer>(n);
        for (int i = 0; i < n; i++) keys.add(b.readInt());
        return List.copyOf(keys);
    }

    /**
     * Uses the same VarInt count and int layout as writeControls, but readKeys allows any count
     * from 0 to 8 instead of the fixed control size.
     */
    private static void writeKeys(RegistryFriendlyByteBuf b, List<Integer> keys) {
        b.writeVarInt(keys.size());
        for (int k : keys) b.writeInt(k);
    }

    private static List<Integer> readKeys(RegistryFriendlyByteBuf b) {
        int n = b.readVarInt();
        // Caps activation keys at eight per module row or ModuleConfigure. A ninth key makes
        // decoding of the whole packet fail, not just that list.
        if (n < 0 || n > 8) throw new DecoderException("Too many activation keys");
        var keys = new ArrayList<Integer>();
        for (int i = 0; i < n; i++) keys.add(b.readInt());
        return List.copyOf(keys);
    }

    /** One field-module row: identity, settings, and shown state. */
    public record ModuleRow(java.util.UUID id, BlockPos pos, String kind, String name, int key, int mode,
                            List<Integer> keys) {
        // Single-key form: keys follow {@code key}, none when it is -1.
        public ModuleRow(java.util.UUID id, BlockPos pos, String kind, String name, int key, int mode) {
            // For example, key 42 gives keys [42] and key -1 gives an empty list, so this form
            // never puts -1 into keys.
            this(id, pos, kind, name, key, mode, key == -1 ? List.of() : List.of(key));
        }
    }

    /**
     * Writes each module as its UUID and position, kind capped at 16 characters, name capped at
     * 40, the primary key as a full int, mode as one byte, then its key list through writeKeys.
     * writeUtf throws on the sending side when a string exceeds its cap, so names must be at most
     * 40 characters before they reach here.
     */
    private static void writeModules(RegistryFriendlyByteBuf b, List<ModuleRow> rows) {
        b.writeVarInt(rows.size());
        for (var m : rows) {
            b.writeUUID(m.id);
            b.writeBlockPos(m.pos);
            b.writeUtf(m.kind, 16);
            b.writeUtf(m.name, 40);
            b.writeInt(m.key);
            b.writeByte(m.mode);
            writeKeys(b, m.keys);
        }
    }

    /**
     * Reads fields in the same order as writeModules. The readUtf caps must match the writer's,
     * and mode comes back in 0 to 255.
     */
    private static java.util.List<ModuleRow> readModules(RegistryFriendlyByteBuf b) {
        int n = b.readVarInt();
        // Allows at most 64 modules on read. The count is checked before any UUID or string is
        // read.
        if (n < 0 || n > 64) throw new DecoderException("Too many modules");
        var rows = new java.util.ArrayList<ModuleRow>();
        for (int i = 0; i < n; i++)
            rows.add(new ModuleRow(b.readUUID(), b.readBlockPos(), b.readUtf(16), b.readUtf(40),
                    b.readInt(), b.readUnsignedByte(), readKeys(b)));
        // Returns an unmodifiable copy, as the other list readers do.
        return java.util.List.copyOf(rows);
    }

    /** The full server-built GUI datum. */
    public record Open(BlockPos brain, UUID session, boolean control, float height, float maxYaw,
                       Direction facing, List<Row> rows, boolean assembled, boolean slopeSlowdown,
                       List<ModuleRow> modules, boolean autoAmplitude, int flightResponseMs,
                       boolean autoBrake, boolean autoGroups, List<Integer> controlKeys)
            implements CustomPacketPayload {
        /**
         * Channel sync_open, which register binds to the client direction only.
         */
        public static final CustomPacketPayload.Type<Open> TYPE = SyncPackets.type("sync_open");
        /**
         * The decoder's constructor arguments must follow the encoder's write order one to one.
         * Java evaluates arguments left to right, which makes the nested reads consume the buffer
         * in wire order. flightResponseMs travels as a VarInt, so small values take one or two
         * bytes.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Open> CODEC = StreamCodec.of(
                (b, p) -> { b.writeBlockPos(p.brain); b.writeUUID(p.session); b.writeBoolean(p.control);
                    b.writeFloat(p.height); b.writeFloat(p.maxYaw);
                    // writeEnum sends the ordinal of facing, so both sides need the same Direction
                    // constants in the same order.
                    b.writeEnum(p.facing); writeRows(b, p.rows); b.writeBoolean(p.assembled);
                    b.writeBoolean(p.slopeSlowdown); writeModules(b, p.modules);
                    b.writeBoolean(p.autoAmplitude); b.writeVarInt(p.flightResponseMs);
                    b.writeBoolean(p.autoBrake); b.writeBoolean(p.autoGroups);
                    writeControls(b, p.controlKeys); },
                b -> new Open(b.readBlockPos(), b.readUUID(), b.readBoolean(),
                        b.readFloat(), b.readFloat(),
                        b.readEnum(Direction.class), readRows(b), b.readBoolean(), b.readBoolean(),
                        readModules(b), b.readBoolean(), b.readVarInt(), b.readBoolean(),
                        b.readBoolean(), readControls(b)));

        /**
         * Builds the packet from the live synchronizer. Each leg row uses the leg's layout
         * position, its group index and its mirrored flag as the side, with the leg block's own
         * position as the hip. Legs past MAX_LEGS are dropped to stay within readRows' limit.
         * assembled is true exactly when subLevel() is non-null. Each member of ModuleNetwork
         * yields one module row, with its kind taken from ModuleNetwork.kind of its block entity.
         * maxYaw is narrowed to float here.
         */
        public static Open snapshot(SynchronizerEntity brain, java.util.UUID token, boolean control) {
            return new Open(brain.getBlockPos(), token, control, brain.shownHeight(),
                    (float) brain.maxYaw, brain.getBlockState().getValue(SynchronizerBlock.FACING),
                    brain.legs().stream().limit(MAX_LEGS)
                            .map(l -> new Row(l.layoutPos(), l.groupIndex, l.mirrored, l.getBlockPos())).toList(),
                    brain.subLevel() != null, brain.slopeSlowdown,
                    ModuleNetwork.members(brain).stream()
                            .map(m -> new ModuleRow(m.id, m.getPos(),
                                ModuleNetwork.kind(m.blockEntity), m.name, m.key, m.mode,
                                m.keys()))
                            .toList(), brain.autoAmplitude, brain.flightResponseMs, brain.autoBrake,
                    brain.autoGroups, brain.controlKeys);
        }

        /**
         * Returns the shared TYPE constant, which the network layer uses to find the codec and
         * handler registered for this payload.
         */
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** A GUI snapshot together with the module whose screen should open. */
    public record OpenModule(Open data, java.util.UUID module) implements CustomPacketPayload {
        /**
         * Channel module_open, which is handled on the client by ClientSynchronizer.openModule.
         */
        public static final CustomPacketPayload.Type<OpenModule> TYPE = SyncPackets.type("module_open");
        /**
         * Embeds a complete Open encoding and then appends the module UUID. The same list caps
         * apply, plus sixteen bytes for the two longs of the UUID.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenModule> CODEC = StreamCodec.of(
                (b, p) -> { Open.CODEC.encode(b, p.data); b.writeUUID(p.module); },
                b -> new OpenModule(Open.CODEC.decode(b), b.readUUID()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Held control input as a bit mask. */
    public record Input(BlockPos brain, UUID session, int mask) implements CustomPacketPayload {
        /**
         * Channel sync_input, which goes from client to server.
         */
        public static final CustomPacketPayload.Type<Input> TYPE = SyncPackets.type("sync_input");
        /**
         * The mask goes as a VarInt, so a mask from 0 to 127 takes one byte, while any negative
         * mask takes five. It is handed to acceptInput as decoded.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Input> CODEC = StreamCodec.of(
                (b, p) -> { b.writeBlockPos(p.brain); b.writeUUID(p.session); b.writeVarInt(p.mask); },
                b -> new Input(b.readBlockPos(), b.readUUID(), b.readVarInt()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Mouse-aim: the client's eye ray. */
    public record Aim(BlockPos brain, UUID session, net.minecraft.world.phys.Vec3 origin,
                      net.minecraft.world.phys.Vec3 direction) implements CustomPacketPayload {
        /**
         * Channel sync_aim, which the handler passes on to acceptAim.
         */
        public static final CustomPacketPayload.Type<Aim> TYPE = SyncPackets.type("sync_aim");

        /**
         * Sends each vector as three doubles, 24 bytes per vector. The codec neither normalises
         * nor bounds them, so direction reaches acceptAim exactly as the client sent it.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Aim> CODEC = StreamCodec.of(
                (b, p) -> { b.writeBlockPos(p.brain); b.writeUUID(p.session);
                    b.writeDouble(p.origin.x); b.writeDouble(p.origin.y); b.writeDouble(p.origin.z);
                    b.writeDouble(p.direction.x); b.writeDouble(p.direction.y); b.writeDouble(p.direction.z); },
                b -> new Aim(b.readBlockPos(), b.readUUID(),
                        new net.minecraft.world.phys.Vec3(b.readDouble(), b.readDouble(), b.readDouble()),
                        new net.minecraft.world.phys.Vec3(b.readDouble(), b.readDouble(), b.readDouble())));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Atomic held-key set for the field: the modules whose keys are down right now. */
    public record ModuleInput(BlockPos brain, UUID session,
                              java.util.List<java.util.UUID> active) implements CustomPacketPayload {
        /**
         * Channel module_input. Each packet carries the whole held set rather than a single
         * change.
         */
        public static final CustomPacketPayload.Type<ModuleInput> TYPE = SyncPackets.type("module_input");
        /**
         * Writes the count and then the UUIDs in list order. The decoder keeps that order and any
         * duplicates.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ModuleInput> CODEC = StreamCodec.of(
                (b, p) -> { b.writeBlockPos(p.brain); b.writeUUID(p.session);
                    b.writeVarInt(p.active.size());
                    for (var id : p.active) b.writeUUID(id); },
                b -> {
                    BlockPos brain = b.readBlockPos();
                    UUID session = b.readUUID();
                    int n = b.readVarInt();
                    // Allows up to 64 ids, the same bound as the module list. A larger or negative
                    // count fails before any UUID is read.
                    if (n < 0 || n > 64)
                        throw new io.netty.handler.codec.DecoderException("Too many active modules");
                    var active = new java.util.ArrayList<java.util.UUID>();
                    for (int i = 0; i < n; i++) active.add(b.readUUID());
                    return new ModuleInput(brain, session, java.util.List.copyOf(active));
                });

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** One module surface's settings commit: name, keybinds, and mode. */
    public record ModuleConfigure(BlockPos brain, UUID session, UUID module, String name,
                                  int key, int mode, List<Integer> keys) implements CustomPacketPayload {
        /**
         * Channel module_configure, which is handed field by field to moduleConfigure.
         */
        public static final CustomPacketPayload.Type<ModuleConfigure> TYPE = SyncPackets.type("module_configure");
        /**
         * Uses the module row layout without position and kind: name capped at 40 characters, key
         * as an int, mode as one byte read back in 0 to 255, then a key list limited to eight by
         * readKeys.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ModuleConfigure> CODEC = StreamCodec.of(
                (b, p) -> { b.writeBlockPos(p.brain); b.writeUUID(p.session); b.writeUUID(p.module);
                    b.writeUtf(p.name, 40); b.writeInt(p.key); b.writeByte(p.mode);
                    writeKeys(b, p.keys); },
                b -> new ModuleConfigure(b.readBlockPos(), b.readUUID(), b.readUUID(),
                        b.readUtf(40), b.readInt(), b.readUnsignedByte(), readKeys(b)));

        // The single-key constructor: keys follow {@code key}.
        public ModuleConfigure(BlockPos brain, UUID session, UUID module, String name, int key, int mode) {
            // For example, key 7 sends keys [7] and key -1 sends an empty list, which matches the
            // ModuleRow short form.
            this(brain, session, module, name, key, mode, key == -1 ? java.util.List.of() : java.util.List.of(key));
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Autoflight settings. */
    public record FlightConfigure(BlockPos brain, UUID session, boolean automatic,
                                  int responseMs, boolean autoBrake) implements CustomPacketPayload {
        /**
         * Channel flight_configure, which carries the same three settings that Open reports as
         * autoAmplitude, flightResponseMs and autoBrake.
         */
        public static final CustomPacketPayload.Type<FlightConfigure> TYPE = SyncPackets.type("flight_configure");
        /**
         * responseMs travels as a VarInt, and the codec puts no range on it.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, FlightConfigure> CODEC = StreamCodec.of(
                (b, p) -> { b.writeBlockPos(p.brain); b.writeUUID(p.session); b.writeBoolean(p.automatic);
                    b.writeVarInt(p.responseMs); b.writeBoolean(p.autoBrake); },
                b -> new FlightConfigure(b.readBlockPos(), b.readUUID(), b.readBoolean(), b.readVarInt(),
                        b.readBoolean()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Active-camera choice: null id = no camera. */
    public record CameraSelect(BlockPos brain, UUID session, UUID camera)
            implements CustomPacketPayload {
        /**
         * Channel camera_select, which is handed to selectCamera with the player and session.
         */
        public static final CustomPacketPayload.Type<CameraSelect> TYPE = SyncPackets.type("camera_select");
        /**
         * A presence flag comes before the UUID, so a null camera costs one byte and decodes back
         * to null. The flag is what lets null make the round trip.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, CameraSelect> CODEC = StreamCodec.of(
                (b, p) -> { b.writeBlockPos(p.brain); b.writeUUID(p.session); b.writeBoolean(p.camera != null);
                    if (p.camera != null) b.writeUUID(p.camera); },
                b -> new CameraSelect(b.readBlockPos(), b.readUUID(), b.readBoolean() ? b.readUUID() : null));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Assist state sent from the host to the client. */
    public record AssistStatus(BlockPos brain, UUID session, boolean active, float targetHeight,
            boolean sprinting, UUID seatBody, UUID hullBody) implements CustomPacketPayload {
        /**
         * Channel assist_status, which is handled on the client by ClientControls.assistStatus.
         */
        public static final CustomPacketPayload.Type<AssistStatus> TYPE = SyncPackets.type("assist_status");
        /**
         * seatBody and hullBody are written with writeUUID and no presence flag, unlike the camera
         * in CameraSelect. Both must therefore be non-null whenever this packet is encoded.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, AssistStatus> CODEC = StreamCodec.of(
                (b, p) -> {
                    b.writeBlockPos(p.brain);
                    b.writeUUID(p.session);
                    b.writeBoolean(p.active);
                    b.writeFloat(p.targetHeight);
                    b.writeBoolean(p.sprinting);
                    b.writeUUID(p.seatBody);
                    b.writeUUID(p.hullBody);
                },
                b -> new AssistStatus(b.readBlockPos(), b.readUUID(), b.readBoolean(),
                        b.readFloat(), b.readBoolean(), b.readUUID(), b.readUUID()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * A client request that carries two block positions. The handler passes them with the sending
     * player to SwitchingKeyItem.link.
     */
    public record TunerLink(BlockPos from, BlockPos to) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<TunerLink> TYPE = SyncPackets.type("tuner_link");
        /**
         * Two block positions in from and to order. Swapping them changes which position the
         * handler receives as from.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, TunerLink> CODEC = StreamCodec.of(
                (b, p) -> { b.writeBlockPos(p.from); b.writeBlockPos(p.to); },
                b -> new TunerLink(b.readBlockPos(), b.readBlockPos()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** A footfall effect for clients to play. */
    public record Footfall(net.minecraft.world.phys.Vec3 pos, int state, float strength, boolean light)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Footfall> TYPE = SyncPackets.type("footfall");
        /**
         * Writes the position as three doubles, state as a full int, then strength and the light
         * flag. Nothing is bounded on decode.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Footfall> CODEC = StreamCodec.of(
                (b, p) -> { b.writeDouble(p.pos.x); b.writeDouble(p.pos.y); b.writeDouble(p.pos.z);
                    b.writeInt(p.state); b.writeFloat(p.strength); b.writeBoolean(p.light); },
                b -> new Footfall(new net.minecraft.world.phys.Vec3(b.readDouble(), b.readDouble(), b.readDouble()),
                        b.readInt(), b.readFloat(), b.readBoolean()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Bearing rest angles, one to three, each sent as a short. */
    public record JointRest(BlockPos pos, List<Integer> angles) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<JointRest> TYPE = SyncPackets.type("joint_rest");
        /**
         * Sends the count as one byte and each angle as a short, so an angle outside -32768 to
         * 32767 wraps. For example, 40000 arrives as -25536.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, JointRest> CODEC = StreamCodec.of(
                (b, p) -> { b.writeBlockPos(p.pos); b.writeByte(p.angles.size());
                    for (int a : p.angles) b.writeShort(a); },
                b -> {
                    BlockPos pos = b.readBlockPos();
                    int n = b.readUnsignedByte();
                    // Requires one to three angles, so an empty list or one longer than three
                    // fails decoding.
                    if (n < 1 || n > 3)
                        throw new io.netty.handler.codec.DecoderException("Bad joint angle count");
                    var angles = new ArrayList<Integer>(n);
                    // readShort sign-extends, so negative angles survive the round trip unchanged.
                    for (int i = 0; i < n; i++) angles.add((int) b.readShort());
                    return new JointRest(pos, List.copyOf(angles));
                });

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Open the joint settings screen for a bearing. */
    public record JointMenu(BlockPos pos) implements CustomPacketPayload {
        /**
         * Channel joint_menu, which the server sends to make the client open the joint screen.
         */
        public static final CustomPacketPayload.Type<JointMenu> TYPE = SyncPackets.type("joint_menu");
        public static final StreamCodec<RegistryFriendlyByteBuf, JointMenu> CODEC = StreamCodec.of(
                (b, p) -> b.writeBlockPos(p.pos), b -> new JointMenu(b.readBlockPos()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Request to disassemble an assembled bearing. */
    public record JointDisassemble(BlockPos pos) implements CustomPacketPayload {
        /**
         * Channel joint_disassemble, which goes from client to server.
         */
        public static final CustomPacketPayload.Type<JointDisassemble> TYPE = SyncPackets.type("joint_disassemble");
        public static final StreamCodec<RegistryFriendlyByteBuf, JointDisassemble> CODEC = StreamCodec.of(
                (b, p) -> b.writeBlockPos(p.pos), b -> new JointDisassemble(b.readBlockPos()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Aim settings commit for a bearing. */
    public record AimSettings(BlockPos pos, int minimum, int maximum, int speed, int idle)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<AimSettings> TYPE = SyncPackets.type("aim_settings");
        /**
         * Sends four VarInts with no range check or ordering rule between minimum and maximum.
         * configureAim receives the whole record.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, AimSettings> CODEC = StreamCodec.of(
                (b, p) -> { b.writeBlockPos(p.pos); b.writeVarInt(p.minimum); b.writeVarInt(p.maximum);
                    b.writeVarInt(p.speed); b.writeVarInt(p.idle); },
                b -> new AimSettings(b.readBlockPos(), b.readVarInt(), b.readVarInt(), b.readVarInt(),
                        b.readVarInt()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Control key bindings for a session: empty or the full control set. */
    public record ControlKeys(BlockPos brain, UUID session, List<Integer> keys)
            implements CustomPacketPayload {
        /**
         * Channel control_keys, which is handed to configureKeys with the player and session.
         */
        public static final CustomPacketPayload.Type<ControlKeys> TYPE = SyncPackets.type("control_keys");
        /**
         * Shares writeControls and readControls with Open, so the rule of zero entries or exactly
         * MAX_CONTROLS entries applies here as well.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ControlKeys> CODEC = StreamCodec.of(
                (b, p) -> { b.writeBlockPos(p.brain); b.writeUUID(p.session); writeControls(b, p.keys); },
                b -> new ControlKeys(b.readBlockPos(), b.readUUID(), readControls(b)));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Close notice, both ways: the client's own GUI closed, or the host ended the session. */
    public record Close(BlockPos brain, UUID session) implements CustomPacketPayload {
        /**
         * Channel sync_close, the only channel registered in both directions.
         */
        public static final CustomPacketPayload.Type<Close> TYPE = SyncPackets.type("sync_close");
        public static final StreamCodec<RegistryFriendlyByteBuf, Close> CODEC = StreamCodec.of(
                (b, p) -> { b.writeBlockPos(p.brain); b.writeUUID(p.session); },
                b -> new Close(b.readBlockPos(), b.readUUID()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Full configuration, client to host, in one packet. */
    public record Configure(BlockPos brain, UUID session, float height, float maxYaw,
                            List<Row> rows, boolean slopeSlowdown, boolean autoGroups)
            implements CustomPacketPayload {
        /**
         * Channel sync_configure, which carries the whole edited layout in one packet.
         */
        public static final CustomPacketPayload.Type<Configure> TYPE = SyncPackets.type("sync_configure");
        /**
         * The rows go through writeRows, so the 64-leg cap and the one-byte group apply here just
         * as in Open.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Configure> CODEC = StreamCodec.of(
                (b, p) -> { b.writeBlockPos(p.brain); b.writeUUID(p.session); b.writeFloat(p.height);
                    b.writeFloat(p.maxYaw); writeRows(b, p.rows); b.writeBoolean(p.slopeSlowdown);
                    b.writeBoolean(p.autoGroups); },
                b -> new Configure(b.readBlockPos(), b.readUUID(), b.readFloat(),
                        b.readFloat(), readRows(b), b.readBoolean(), b.readBoolean()));

        // Shorter forms: max yaw defaults to 60, slope slowdown and auto groups to off.
        public Configure(BlockPos brain, UUID session, float height, List<Row> rows) {
            // For example, new Configure(pos, id, 2.5f, rows) sends height 2.5 and maxYaw 60, with
            // both flags false.
            this(brain, session, height, 60f, rows, false, false);
        }

        public Configure(BlockPos brain, UUID session, float height, float maxYaw,
                List<Row> rows) {
            // Keeps the given maxYaw and sets only the two flags to false.
            this(brain, session, height, maxYaw, rows, false, false);
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Register all channels. */
    public static void register(RegisterPayloadHandlersEvent event) {
        // The version string given to the registrar applies to every channel registered below.
        PayloadRegistrar r = event.registrar("27");
        r.playToServer(ControlKeys.TYPE, ControlKeys.CODEC,
            (p, c) -> {
                // Every synchronizer handler follows this pattern. The sender must be a
                // ServerPlayer, and brain must find a SynchronizerEntity at the packet's position;
                // otherwise the packet is dropped without a reply. The session UUID is passed on
                // with the player.
                if (c.player() instanceof ServerPlayer sp && brain(sp, p.brain) instanceof SynchronizerEntity be)
                    be.configureKeys(sp, p.session, p.keys);
            });
        // Client-bound: opens the joint screen for the position without any further check.
        r.playToClient(JointMenu.TYPE, JointMenu.CODEC,
            (p, c) -> JointSettingsScreen.open(p.pos));
        r.playToServer(JointDisassemble.TYPE, JointDisassemble.CODEC,
            (p, c) -> {
                // Acts only when joint passes its spectator, build-permission and reach checks and
                // the bearing reports isAssembled. The handler just sets the entity's
                // assembleNextTick flag and calls no other method.
                if (c.player() instanceof ServerPlayer sp && joint(sp, p.pos) instanceof TurretBearingEntity be && be.isAssembled())
                    be.assembleNextTick = true;
            });
        r.playToServer(AimSettings.TYPE, AimSettings.CODEC, (p, c) -> {
            // Goes through joint, so the same permission and reach gates apply as for disassembly,
            // and configureAim receives the raw record.
            if (c.player() instanceof ServerPlayer sp && joint(sp, p.pos) instanceof TurretBearingEntity be)
                be.configureAim(p);
        });
        r.playToServer(JointRest.TYPE, JointRest.CODEC, (p, c) -> {
            // Checks only the sender type here. The position goes unresolved to
            // BearingRestBehaviour.apply, together with the player and the decoded angles.
            if (c.player() instanceof ServerPlayer sp)
                BearingRestBehaviour.apply(sp, p.pos, p.angles);
        });
        r.playToClient(Footfall.TYPE, Footfall.CODEC,
            (p, c) -> FootfallEffects.play(p));
        r.playToServer(TunerLink.TYPE, TunerLink.CODEC,
            (p, c) -> { if (c.player() instanceof ServerPlayer sp) SwitchingKeyItem.link(sp, p.from, p.to); });
        r.playToServer(FlightConfigure.TYPE, FlightConfigure.CODEC, (p, c) -> {
            if (c.player() instanceof ServerPlayer sp && brain(sp, p.brain) instanceof SynchronizerEntity be)
                be.configureFlight(sp, p.session, p.automatic, p.responseMs, p.autoBrake);
        });
        r.playToServer(CameraSelect.TYPE, CameraSelect.CODEC, (p, c) -> {
            if (c.player() instanceof ServerPlayer sp && brain(sp, p.brain) instanceof SynchronizerEntity be)
                be.selectCamera(sp, p.session, p.camera);
        });
        r.playToServer(ModuleInput.TYPE, ModuleInput.CODEC, (p, c) -> {
            if (c.player() instanceof ServerPlayer sp && brain(sp, p.brain) instanceof SynchronizerEntity be)
                be.moduleInput(sp, p.session, p.active);
        });
        r.playToServer(ModuleConfigure.TYPE, ModuleConfigure.CODEC, (p, c) -> {
            if (c.player() instanceof ServerPlayer sp && brain(sp, p.brain) instanceof SynchronizerEntity be)
                be.moduleConfigure(sp, p.session, p.module, p.name, p.key, p.mode, p.keys);
        });
        r.playToServer(Aim.TYPE, Aim.CODEC,
            (p, c) -> { if (c.player() instanceof ServerPlayer sp && brain(sp, p.brain) instanceof SynchronizerEntity be) be.acceptAim(sp, p.session, p.origin, p.direction); });
        r.playToClient(AssistStatus.TYPE, AssistStatus.CODEC,
                (p, c) -> ClientControls.assistStatus(p));
        r.playToClient(OpenModule.TYPE, OpenModule.CODEC,
                (p, c) -> ClientSynchronizer.openModule(p));
        r.playToClient(Open.TYPE, Open.CODEC,
            (p, c) -> ClientSynchronizer.open(p));
        r.playToServer(Input.TYPE, Input.CODEC,
            (p, c) -> { if (c.player() instanceof ServerPlayer sp && brain(sp, p.brain) instanceof SynchronizerEntity be) be.acceptInput(sp, p.session, p.mask); });
        r.playToServer(Configure.TYPE, Configure.CODEC,
            (p, c) -> { if (c.player() instanceof ServerPlayer sp && brain(sp, p.brain) instanceof SynchronizerEntity be) be.configure(sp, p); });
        r.playBidirectional(Close.TYPE, Close.CODEC, (p, c) -> {
            // The two directions are told apart by the player type. Only on the server is the
            // context player a ServerPlayer, so on the client the else branch runs.
            if (c.player() instanceof ServerPlayer sp) {
                if (brain(sp, p.brain) instanceof SynchronizerEntity be)
                    be.release(sp, p.session);
            } else // the host ended the session: close our own GUI
                ClientSynchronizer.close(p);
        });
    }

    /** The bearing behind a GUI packet, held only for a non-spectator who may build, within reach. */
    static TurretBearingEntity joint(ServerPlayer sp, BlockPos pos) {
        // Returns the bearing only when every check passes, and null otherwise, so callers test
        // the result with instanceof.
        var level = sp.level();
        // Refuses spectators, players who may not build and positions whose chunk is not loaded,
        // so getBlockEntity only runs on a loaded chunk.
        if (sp.isSpectator() || !sp.mayBuild() || !level.hasChunkAt(pos)) return null;
        var be = level.getBlockEntity(pos);
        if (!(be instanceof TurretBearingEntity joint)) return null;
        // Reach is the player's block interaction range plus four, measured from the eye to
        // ModuleNetwork.center of the bearing. For example, a range of 4.5 gives 8.5, which is
        // compared squared as 72.25 against the squared distance.
        double reach = sp.blockInteractionRange() + 4;
        if (ModuleNetwork.center(be).distanceToSqr(sp.getEyePosition()) > reach * reach) return null;
        return joint;
    }

    /** The synchronizer behind a GUI packet, if its chunk is loaded. */
    private static SynchronizerEntity brain(ServerPlayer player, BlockPos pos) {
        // Requires only a loaded chunk and a SynchronizerEntity at pos, and returns null
        // otherwise. The handlers then pass the player and session on to the entity method they
        // call.
        if (!player.level().hasChunkAt(pos) || !(player.level().getBlockEntity(pos) instanceof SynchronizerEntity be)) return null;
        return be;
    }
}
