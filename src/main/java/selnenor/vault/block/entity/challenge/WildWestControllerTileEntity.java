/*
 * Keeps the setup for a challenge controller block and turns it into a WildWestChallengeManager on
 * request. The setup covers the zone, round limit, countdown, multipliers, rounds, veil, spawn
 * positions, gate rotations and proxy action lists. The writing method flattens every field into a
 * CompoundTag, and the reading method rebuilds them from one. Missing keys fall back to the same
 * defaults the field initializers use. createManager reads only the current field values, so a
 * manager built after a read reflects the loaded data.
 */
package selnenor.vault.block.entity.challenge;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.array.ArrayAdapter;
import selnenor.vault.core.data.serializable.INbtSerializable;
import selnenor.vault.core.vault.challenge.raid.ChallengeActionEntry;
import selnenor.vault.core.vault.challenge.wildwest.BillyRound;
import selnenor.vault.core.vault.challenge.wildwest.WildWestChallengeManager;
import selnenor.vault.core.vault.challenge.wildwest.WildWestVeil;
import selnenor.vault.core.world.storage.BlockCuboid;
import selnenor.vault.init.ModBlocks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Data;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

public class WildWestControllerTileEntity extends ChallengeControllerBlockEntity<WildWestChallengeManager> {

    private BlockCuboid zone = null;
    /**
     * Each key is a group of offsets that share one list of action entries; the linked map keeps
     * insertion order, so the tag and the manager see proxies in the same order.
     */
    private final Map<List<BlockPos>, List<ChallengeActionEntry>> proxies = new LinkedHashMap<>();
    private final List<BlockPos> spawnPositions = new ArrayList<>();
    private final List<Multiplier> multipliers = new ArrayList<>();
    private final List<BillyRound> rounds = new ArrayList<>();
    @Nullable
    private WildWestVeil veil = null;
    /**
     * Gate offsets mapped to their rotation, kept in insertion order for the same reason as
     * proxies.
     */
    private final Map<BlockPos, Rotation> gates = new LinkedHashMap<>();
    private int maxRounds = 5;
    /**
     * 100 ticks, which is five seconds at the game's 20 ticks per second; the reader falls back to
     * the same value.
     */
    private int countdownTicks = 5 * 20;

    public WildWestControllerTileEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.WILD_WEST_CONTROLLER_TILE_ENTITY, pos, state);
    }

    @Override
    public WildWestChallengeManager createManager() {
        // The manager is built from this block's uuid, level key and position, then given every
        // configured field.
        WildWestChallengeManager manager = new WildWestChallengeManager(this.uuid, this.f_58857_.m_46472_(), this.m_58899_());
        manager.setZone(this.zone);
        manager.setMaxRounds(this.maxRounds);
        manager.setCountdownTicks(this.countdownTicks);
        manager.setMultipliers(this.multipliers);
        manager.setRounds(this.rounds);
        manager.setVeil(this.veil);
        // Spawn positions are passed as a fresh list, so changes the manager makes to its list do
        // not reach this entity's list.
        manager.setSpawnPositions(new ArrayList<>(this.spawnPositions));
        // Gates are registered one by one on the manager's animation rather than handed over as a
        // map.
        this.gates.forEach((offset, rotation) -> manager.getAnimation().addGate(offset, rotation));
        // Each proxy gets a new offset list and copied entries, so a running challenge cannot
        // alter the stored proxy setup.
        this.proxies.forEach((offsets, entries) -> {
            List<BlockPos> copyOffsets = new ArrayList<>(offsets);
            List<ChallengeActionEntry> copyEntries = entries.stream()
                    .map(entry -> entry.<ChallengeActionEntry>copy())
                    .collect(Collectors.toList());
            manager.getProxies().put(copyOffsets, copyEntries);
        });
        return manager;
    }

    @Override
    protected void m_183515_(CompoundTag nbt) {
        super.m_183515_(nbt);
        Adapters.BLOCK_CUBOID.writeNbt(this.zone).ifPresent(tag -> nbt.m_128365_("zone", tag));
        Adapters.INT.writeNbt(this.maxRounds).ifPresent(tag -> nbt.m_128365_("maxRounds", tag));
        Adapters.INT.writeNbt(this.countdownTicks).ifPresent(tag -> nbt.m_128365_("countdownTicks", tag));
        ListTag multipliers = new ListTag();
        // A multiplier whose writeNbt returns empty is skipped, so the stored list can be shorter
        // than the field.
        this.multipliers.forEach(multiplier -> multiplier.writeNbt().ifPresent(multipliers::add));
        nbt.m_128365_("multipliers", multipliers);
        ListTag rounds = new ListTag();
        this.rounds.forEach(round -> rounds.add(round.writeNbt()));
        nbt.m_128365_("rounds", rounds);
        if (this.veil != null) {
            nbt.m_128365_("veil", this.veil.writeNbt());
        }
        ListTag spawnPositions = new ListTag();
        this.spawnPositions.forEach(pos -> Adapters.BLOCK_POS.writeNbt(pos).ifPresent(spawnPositions::add));
        nbt.m_128365_("spawnPositions", spawnPositions);
        ListTag gatesTag = new ListTag();
        this.gates.forEach((offset, rotation) -> {
            CompoundTag gateEntry = new CompoundTag();
            Adapters.BLOCK_POS.writeNbt(offset).ifPresent(tag -> gateEntry.m_128365_("pos", tag));
            // Rotation is stored by ordinal, and the reader maps it back through
            // Rotation.values().
            Adapters.INT.writeNbt(rotation.ordinal()).ifPresent(tag -> gateEntry.m_128365_("rotation", tag));
            gatesTag.add(gateEntry);
        });
        nbt.m_128365_("gates", gatesTag);
        ListTag proxies = new ListTag();
        this.proxies.forEach((pos, entries) -> {
            CompoundTag entry = new CompoundTag();
            // A single position is stored directly, several as a list
            if (pos.size() == 1) {
                // A group of one, for example [(1,0,2)], stores just that position under pos; a
                // group of two or more stores a list tag instead.
                Adapters.BLOCK_POS.writeNbt(pos.get(0)).ifPresent(tag -> entry.m_128365_("pos", tag));
            } else {
                ListTag positions = new ListTag();
                pos.forEach(p -> Adapters.BLOCK_POS.writeNbt(p).ifPresent(positions::add));
                entry.m_128365_("pos", positions);
            }
            // Entries are written through the shared ENTRIES array adapter, which the reader also
            // uses.
            ENTRIES.writeNbt(entries.toArray(ChallengeActionEntry[]::new)).ifPresent(tag -> entry.m_128365_("entries", tag));
            proxies.add(entry);
        });
        nbt.m_128365_("proxies", proxies);
    }

    @Override
    public void m_142466_(CompoundTag nbt) {
        super.m_142466_(nbt);
        this.zone = Adapters.BLOCK_CUBOID.readNbt(nbt.m_128423_("zone")).orElse(null);
        this.maxRounds = Adapters.INT.readNbt(nbt.m_128423_("maxRounds")).orElse(5);
        this.countdownTicks = Adapters.INT.readNbt(nbt.m_128423_("countdownTicks")).orElse(5 * 20);
        // Multipliers and spawn positions are only replaced when their key exists, so a tag
        // without them leaves the current lists untouched.
        if (nbt.m_128441_("multipliers")) {
            this.multipliers.clear();
            ListTag multipliers = nbt.m_128437_("multipliers", Tag.TAG_COMPOUND);
            for (int i = 0; i < multipliers.size(); i++) {
                CompoundTag tag = multipliers.m_128728_(i);
                // The 0.25 values only fill the constructor and are overwritten by readNbt, which
                // applies its own 0.25 fallback per missing field.
                Multiplier multiplier = new Multiplier(0.25F, 0.25F);
                multiplier.readNbt(tag);
                this.multipliers.add(multiplier);
            }
        }
        // Rounds are cleared whatever the tag holds, unlike multipliers, so stale rounds never
        // survive a read.
        rounds.clear();
        ListTag roundsTag = nbt.m_128437_("rounds", Tag.TAG_COMPOUND);
        for (int i = 0; i < roundsTag.size(); i++) {
            rounds.add(BillyRound.readNbt(roundsTag.m_128728_(i)));
        }
        // The veil is only rebuilt when a compound is stored under veil; otherwise it becomes
        // null, matching the writer, which omits the key for a null veil.
        this.veil = nbt.m_128425_("veil", Tag.TAG_COMPOUND)
                ? WildWestVeil.readNbt(nbt.m_128469_("veil"))
                : null;
        if (nbt.m_128441_("spawnPositions")) {
            this.spawnPositions.clear();
            ListTag spawnPositions = nbt.m_128423_("spawnPositions") instanceof ListTag list ? list : new ListTag();
            for (Tag tag : spawnPositions) {
                Adapters.BLOCK_POS.readNbt(tag).ifPresent(this.spawnPositions::add);
            }
        }
        // Gates are cleared before the key check, so a tag without gates leaves none.
        this.gates.clear();
        if (nbt.m_128441_("gates")) {
            ListTag gatesTag = nbt.m_128437_("gates", Tag.TAG_COMPOUND);
            for (int i = 0; i < gatesTag.size(); i++) {
                CompoundTag gateEntry = gatesTag.m_128728_(i);
                BlockPos gatePos = Adapters.BLOCK_POS.readNbt(gateEntry.m_128423_("pos")).orElse(null);
                int rotationOrdinal = Adapters.INT.readNbt(gateEntry.m_128423_("rotation")).orElse(0);
                if (gatePos != null) {
                    // The modulo wraps an out-of-range ordinal into the enum, for example 5 with
                    // four rotations gives index 1. Entries without a readable pos are dropped.
                    this.gates.put(gatePos, Rotation.values()[rotationOrdinal % Rotation.values().length]);
                }
            }
        }
        if (nbt.m_128441_("proxies")) {
            ListTag proxies = nbt.m_128437_("proxies", Tag.TAG_COMPOUND);
            this.proxies.clear();
            for (int i = 0; i < proxies.size(); i++) {
                CompoundTag entry = proxies.m_128728_(i);
                List<BlockPos> positions = new ArrayList<>();
                // When pos is a list whose element type is list or long, each element becomes one
                // offset; anything else is read as a single position. This mirrors the one-or-many
                // layout written above.
                if (entry.m_128423_("pos") instanceof ListTag list && (list.m_7264_() == Tag.TAG_LIST || list.m_7264_() == Tag.TAG_LONG)) {
                    list.forEach(tag -> Adapters.BLOCK_POS.readNbt(tag).ifPresent(positions::add));
                }
                else {
                    Adapters.BLOCK_POS.readNbt(entry.m_128423_("pos")).ifPresent(positions::add);
                }
                // A proxy whose entries cannot be read makes orElseThrow throw, ending the read at
                // that entry.
                this.proxies.put(positions, Arrays.stream(ENTRIES.readNbt(entry.m_128423_("entries")).orElseThrow()).collect(Collectors.toList()));
            }
        }
    }

    /**
     * Shared adapter that writes and reads a proxy's action entries as an array; elements are
     * built with the ChallengeActionEntry constructor.
     */
    public static ArrayAdapter<ChallengeActionEntry> ENTRIES = Adapters.ofArray(ChallengeActionEntry[]::new, Adapters.of(ChallengeActionEntry::new, false));

    /**
     * Per-entry accuracy and speed pair handed to the manager; lombok generates accessors and an
     * all-fields constructor.
     */
    @Data
    @AllArgsConstructor
    public static class Multiplier implements INbtSerializable<CompoundTag> {
        private float accuracy;
        private float speed;

        @Override
        public Optional<CompoundTag> writeNbt() {
            CompoundTag tag = new CompoundTag();
            Adapters.FLOAT.writeNbt(this.accuracy).ifPresent(nbt -> tag.m_128365_("accuracy", nbt));
            Adapters.FLOAT.writeNbt(this.speed).ifPresent(nbt -> tag.m_128365_("speed", nbt));
            // Always returns a present tag, so the writer above never drops a multiplier.
            return Optional.of(tag);
        }

        @Override
        public void readNbt(CompoundTag nbt) {
            // Each field falls back to 0.25 on its own, so a tag missing only speed still keeps
            // its stored accuracy.
            this.accuracy = Adapters.FLOAT.readNbt(nbt.m_128423_("accuracy")).orElse(0.25F);
            this.speed = Adapters.FLOAT.readNbt(nbt.m_128423_("speed")).orElse(0.25F);
        }
    }
}
