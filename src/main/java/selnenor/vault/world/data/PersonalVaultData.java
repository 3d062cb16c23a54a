package selnenor.vault.world.data;

import com.google.gson.JsonObject;

import selnenor.vault.VaultMod;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.serializable.ISerializable;
import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.vault.VaultRegistry;
import selnenor.vault.core.vault.modifier.VaultModifierStack;
import selnenor.vault.core.vault.modifier.registry.VaultModifierRegistry;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.core.world.generator.layout.ArchitectRoomEntry;
import selnenor.vault.core.world.generator.layout.VaultLayout;
import selnenor.vault.core.world.template.data.DirectTemplateEntry;
import selnenor.vault.core.world.template.data.TemplatePool;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.item.InfusedCatalystItem;
import selnenor.vault.item.crystal.layout.preset.PoolKeyTemplatePreset;
import selnenor.vault.item.crystal.layout.preset.PoolTemplatePreset;
import selnenor.vault.item.crystal.layout.preset.RoomTypeTemplatePreset;
import selnenor.vault.item.crystal.layout.preset.StructurePreset;
import selnenor.vault.item.crystal.layout.preset.TemplatePreset;
import selnenor.vault.item.data.InscriptionData;
import selnenor.vault.network.message.UpdatePersonalVaultDataMessage;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Queue;
import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.util.thread.EffectiveSide;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public class PersonalVaultData extends SavedData {
    private static final String DATA_NAME = "the_vault_PersonalVault";
    public static PersonalVaultData CLIENT = new PersonalVaultData();

    private final Map<UUID, Entry> entries;

    private PersonalVaultData() {
        this.entries = new HashMap<UUID, Entry>();
    }

    private PersonalVaultData(CompoundTag tag) {
        this.entries = new HashMap<UUID, Entry>();
        this.load(tag);
    }

    @Override
    public boolean m_77764_() {
        return true;
    }

    public Entry getOrCreate(UUID playerId) {
        return this.entries.computeIfAbsent(playerId, id -> new Entry());
    }

    /**
     * Merges into the existing map; players absent from data keep their current entries.
     */
    public void putAll(Map<UUID, Entry> data) {
        this.entries.putAll(data);
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player) {
            PersonalVaultData serverData = get(player.m_20194_());
            // A joining player receives every entry, not only flagged ones, so CLIENT starts from
            // the full server state.
            UpdatePersonalVaultDataMessage message = new UpdatePersonalVaultDataMessage(serverData.entries);
            ModNetwork.CHANNEL.sendTo(message, player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // The tick event fires for both phases; handling only END keeps this to one broadcast per
        // tick.
        if (event.phase != TickEvent.Phase.END) return;

        PersonalVaultData serverData = get(getCurrentServer());
        // Only entries flagged since the last tick are sent, and to every player; clients merge
        // them into CLIENT through putAll. Nothing is sent when no entry changed.
        Map<UUID, Entry> updatedEntries = new HashMap<>();

        for (var e : serverData.entries.entrySet()) {
            Entry entry = e.getValue();
            if (entry.changed) {
                updatedEntries.put(e.getKey(), entry);
                entry.changed = false; // reset after collecting
            }
        }

        if (!updatedEntries.isEmpty()) {
            ModNetwork.CHANNEL.send(PacketDistributor.ALL.noArg(), new UpdatePersonalVaultDataMessage(updatedEntries));
        }
    }

    private static MinecraftServer getCurrentServer() {
        return ServerLifecycleHooks.getCurrentServer();
    }

    // Current data version for migration
    private static final int CURRENT_VERSION = 1;

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("version", CURRENT_VERSION);

        // Entries are keyed by their UUID string, which load parses back with UUID.fromString.
        this.entries.forEach((id, entry) -> entry.writeNbt().ifPresent(nbt -> tag.m_128365_(id.toString(), nbt)));

        return tag;
    }

    private void load(CompoundTag tag) {
        int version = tag.m_128451_("version");

        this.entries.clear();

        for (String key : tag.m_128431_()) {
            // The version int sits among the per-player compounds; skipping it keeps
            // UUID.fromString from failing on this key.
            if (key.equals("version")) continue; // Skip version marker

            CompoundTag entryTag = tag.m_128469_(key);
            Entry entry = new Entry();
            entry.readNbt(entryTag);

            // Migration: reset data written before version 1
            if (version < 1) {
                // reset() flags the entry, so migrated entries are broadcast on the first tick.
                entry.reset();
            }

            this.entries.put(UUID.fromString(key), entry);
        }
    }

    public static Entry getEntry(UUID playerId) {
        // On the logical server this reads the saved data, elsewhere the CLIENT mirror; either way
        // an unknown player gets a fresh entry added.
        if (EffectiveSide.get() == LogicalSide.SERVER)
            return get(getCurrentServer()).getOrCreate(playerId);

        return CLIENT.getOrCreate(playerId);
    }

    public static PersonalVaultData get(ServerLevel level) {
        return get(level.m_142572_());
    }

    public static PersonalVaultData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(PersonalVaultData::new, PersonalVaultData::new, DATA_NAME);
    }

    public static class Entry implements ISerializable<CompoundTag, JsonObject> {
        // Grid constants, 9x9
        public static final int GRID_SIZE = 9;
        public static final int TOTAL_SLOTS = GRID_SIZE * GRID_SIZE; // 81 slots
        /**
         * (81 - 1) / 2 = 40, which is row 4, col 4; GRID_SIZE must stay odd for a true center.
         */
        public static final int CENTER_SLOT = (TOTAL_SLOTS - 1) / 2; // Center slot in middle

        // Infused catalyst bar constants
        public static final int CATALYST_COLS = 9;
        public static final int CATALYST_ROWS = 4;
        public static final int CATALYST_SLOTS = CATALYST_COLS * CATALYST_ROWS; // 36
        public static final int CRAFTING_SLOTS = 3;

        // Slot status constants
        public static final byte LOCKED = 0;
        public static final byte UNLOCKED = 1;
        public static final byte FILLED = 2;
        public static final byte ROCK = 3; // Used for the start room

        public long unlockTime;
        public boolean changed;

        // Grid-based system
        private byte[] slotStatus; // 0=locked, 1=unlocked, 2=filled, 3=rock
        public StructurePreset preset;
        private List<ItemStack> infusedCatalysts; // 36 slots for infused catalysts
        private Map<Integer, ItemStack> slotItems; // Items in filled slots (slot index -> item)

        // Computed modifiers
        public List<VaultModifierStack> modifiers = new ArrayList<>();

        // Count slots that are currently UNLOCKED
        public int getUnlockedSlots() {
            int unlocked = 0;
            for (byte status : this.slotStatus) {
                if (status == UNLOCKED) {
                    unlocked++;
                }
            }
            return unlocked;
        }

        public enum SlotStatus {
            LOCKED, UNLOCKED, FILLED, ROCK
        }

        public Entry() {
            this.infusedCatalysts = new ArrayList<>(Collections.nCopies(CATALYST_SLOTS, ItemStack.f_41583_));
            // slotStatus must exist before reset(), which fills the array in place instead of
            // allocating it.
            this.slotStatus = new byte[TOTAL_SLOTS];
            this.slotItems = new HashMap<>();
            this.reset();
        }

        public void reset() {
            this.unlockTime = 0;
            this.preset = new StructurePreset();
            this.infusedCatalysts = new ArrayList<>(Collections.nCopies(CATALYST_SLOTS, ItemStack.f_41583_));
            this.slotItems = new HashMap<>();

            // Initialize slot status - all locked except center which is ROCK (start room)
            Arrays.fill(this.slotStatus, LOCKED);
            this.slotStatus[CENTER_SLOT] = ROCK;

            // Initialize the start room in the preset
            initializeStartRoom();
            // A new or reset entry is flagged, so the next server tick broadcasts it.
            this.changed = true;
        }

        public Map<Integer, ItemStack> getSlotItems() {
            return slotItems;
        }

        // Get slot status by index
        public SlotStatus getSlotStatus(int slot) {
            if (slot < 0 || slot >= TOTAL_SLOTS) return null;
            // The byte value is used as the enum ordinal, so SlotStatus order must match LOCKED=0
            // through ROCK=3.
            return SlotStatus.values()[slotStatus[slot]];
        }

        // Unlock slots adjacent to the center room
        // Center room is at slot 40 (row 4, col 4) in the 9x9 grid
        private void unlockAdjacentSlots() {
            // Covers slots 30-32, 39, 41 and 48-50 around center slot 40.
            int centerRow = GRID_SIZE / 2;  // 4
            int centerCol = GRID_SIZE / 2;  // 4

            // Unlock all 8 adjacent slots (including diagonals)
            for (int dr = -1; dr <= 1; dr++) {
                for (int dc = -1; dc <= 1; dc++) {
                    if (dr == 0 && dc == 0) continue; // Skip center

                    int newRow = centerRow + dr;
                    int newCol = centerCol + dc;
                    if (isValidSlot(newRow, newCol)) {
                        int adjacentSlot = newRow * GRID_SIZE + newCol;
                        this.slotStatus[adjacentSlot] = UNLOCKED;
                    }
                }
            }
        }

        // Put the start room into the structure preset
        private void initializeStartRoom() {
            this.preset = new StructurePreset()
                    .put(RegionPos.ORIGIN, new PoolTemplatePreset(
                            VaultLayout.PieceType.ROOM,
                            new TemplatePool().addLeaf(
                                new DirectTemplateEntry(VaultMod.id("vault/starts/personal_vault_start1"), List.of()),
                                1.0
                            )
                    ));
        }

        // Check if slot is valid (within bounds)
        private boolean isValidSlot(int row, int col) {
            return row >= 0 && col >= 0 && row < GRID_SIZE && col < GRID_SIZE;
        }

        // Find first valid slot adjacent to existing structure
        public java.util.OptionalInt findFirstValidSlot() {
            // Find first slot that is UNLOCKED and adjacent to FILLED or ROCK
            for (int i = 0; i < TOTAL_SLOTS; i++) {
                if (this.slotStatus[i] == UNLOCKED) {
                    int row = i / GRID_SIZE;
                    int col = i % GRID_SIZE;

                    // Check adjacency to FILLED or ROCK slot
                    for (Direction dir : Direction.Plane.HORIZONTAL) {
                        int nr = row + dir.m_122431_();
                        int nc = col + dir.m_122429_();
                        if (isValidSlot(nr, nc)) {
                            int neighbour = nr * GRID_SIZE + nc;
                            if (this.slotStatus[neighbour] == FILLED || this.slotStatus[neighbour] == ROCK) {
                                return java.util.OptionalInt.of(i);
                            }
                        }
                    }
                }
            }
            return java.util.OptionalInt.empty();
        }

        // Convert slot index to region position
        // Center slot is at (0,0,0,0) with RegionPos in X and Z for 2D grid
        public RegionPos slotToRegionPos(int slot) {
            int row = slot / GRID_SIZE;
            int col = slot % GRID_SIZE;

            // Convert to region coordinates relative to center
            int centerRow = GRID_SIZE / 2;
            int centerCol = GRID_SIZE / 2;

            // Grid offset from center
            int gridX = col - centerCol;
            int gridZ = row - centerRow;

            // Account for region spacing (tunnels between rooms)
            int tunnelSpan = 1; // Single tunnel between regions
            // Rooms sit two region units apart so the odd coordinate between them is left for a
            // tunnel; slot 0 (row 0, col 0) maps to (-8, -8) and slot 41 maps to (2, 0).
            int x = gridX * (tunnelSpan + 1);
            int z = gridZ * (tunnelSpan + 1);

            return RegionPos.of(x, z, 0, 0);
        }

        // Convert region position back to slot index
        public int regionPosToSlot(int x, int z) {
            int centerRow = GRID_SIZE / 2;
            int centerCol = GRID_SIZE / 2;
            // x and z are halved back to grid offsets and added to the center row and column;
            // (2, 0) gives row 4, col 5, slot 41.
            int row = centerRow + z / 2;
            int col = centerCol + x / 2;
            return row * GRID_SIZE + col;
        }

        // Check if a locked slot can be unlocked (is adjacent to a slot that is not locked)
        public boolean canUnlockSlot(int slot) {
            if (slot < 0 || slot >= TOTAL_SLOTS) return false;
            if (this.slotStatus[slot] != LOCKED) return false;

            int row = slot / GRID_SIZE;
            int col = slot % GRID_SIZE;

            // Check if any neighbor is UNLOCKED, FILLED or ROCK
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                int neighborRow = row + dir.m_122431_();
                int neighborCol = col + dir.m_122429_();

                if (isValidSlot(neighborRow, neighborCol)) {
                    int neighborSlot = neighborRow * GRID_SIZE + neighborCol;
                    // Relies on LOCKED being 0 and every other status being positive.
                    if (this.slotStatus[neighborSlot] > LOCKED) {
                        return true;
                    }
                }
            }
            return false;
        }

        // Check if removing an inscription would disconnect other FILLED slots from the center
        public boolean wouldDisconnectIfRemoved(int slot) {
            // Slots out of range or not FILLED report false instead of throwing.
            if (slot < 0 || slot >= TOTAL_SLOTS) return false;
            if (this.slotStatus[slot] != FILLED) return false;

            // Check if there are other filled slots that would become disconnected
            // We'll do a BFS to see if the center can still reach all filled slots
            int totalFilled = 0;
            for (int i = 0; i < TOTAL_SLOTS; i++) {
                if (i != slot && this.slotStatus[i] == FILLED) {
                    totalFilled++;
                }
            }

            if (totalFilled == 0) return false; // No other filled slots, removal is safe

            // BFS from center to count reachable filled slots
            boolean[] visited = new boolean[TOTAL_SLOTS];
            Queue<Integer> queue = new ArrayDeque<>();
            queue.add(CENTER_SLOT);
            visited[CENTER_SLOT] = true;
            int reachableFilled = 0;

            while (!queue.isEmpty()) {
                int current = queue.poll();
                int row = current / GRID_SIZE;
                int col = current % GRID_SIZE;

                for (Direction dir : Direction.Plane.HORIZONTAL) {
                    int nr = row + dir.m_122431_();
                    int nc = col + dir.m_122429_();

                    if (!isValidSlot(nr, nc)) continue;
                    int neighbor = nr * GRID_SIZE + nc;

                    if (visited[neighbor]) continue;
                    // The slot under test is treated as already empty, so paths through it do not
                    // count.
                    if (neighbor == slot) continue; // Skip the slot we're removing

                    // Can traverse through rock and filled slots
                    if (this.slotStatus[neighbor] == FILLED || this.slotStatus[neighbor] == ROCK) {
                        visited[neighbor] = true;
                        if (this.slotStatus[neighbor] == FILLED) {
                            reachableFilled++;
                        }
                        queue.add(neighbor);
                    }
                }
            }

            // If reachable filled slots < total filled slots, removal would disconnect
            return reachableFilled < totalFilled;
        }

        // Check if there's already a room or rock adjacent to this slot
        public boolean hasAdjacentRoomOrRock(int slot) {
            if (slot < 0 || slot >= TOTAL_SLOTS) return false;

            int row = slot / GRID_SIZE;
            int col = slot % GRID_SIZE;

            // Unlike canUnlockSlot, UNLOCKED neighbours do not count here; only FILLED or ROCK.
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                int nr = row + dir.m_122431_();
                int nc = col + dir.m_122429_();

                if (isValidSlot(nr, nc)) {
                    int neighbour = nr * GRID_SIZE + nc;
                    if (this.slotStatus[neighbour] == FILLED || this.slotStatus[neighbour] == ROCK) {
                        return true;
                    }
                }
            }
            return false;
        }

        // Unlock a single adjacent slot (by dragging)
        public boolean unlockSlot(int slot) {
            // Only a LOCKED slot beside a non-locked orthogonal neighbour can be unlocked.
            if (!canUnlockSlot(slot)) return false;

            this.slotStatus[slot] = UNLOCKED;
            this.changed = true;
            return true;
        }

        // Ring index of a slot; the first ring around the center (and the center itself) is ring 0
        public static int getRing(int slot) {
            int row = slot / GRID_SIZE;
            int col = slot % GRID_SIZE;

            int centerRow = GRID_SIZE / 2;
            int centerCol = GRID_SIZE / 2;

            int rowDist = Math.abs(row - centerRow);
            int colDist = Math.abs(col - centerCol);

            // Chebyshev distance
            int dist = Math.max(rowDist, colDist);

            // Chebyshev distance from slot 40 with 0 and 1 merged: slot 40 and its eight
            // neighbours are ring 0, slot 20 (row 2, col 2) is ring 1, and corner slot 0 is ring
            // 3.
            if (dist <= 1) return 0;
            return dist - 1;
        }

        // Auto-unlock all slots that the player has enough greed to reach (based on ring config)
        // Uses fixpoint iteration since unlocking in an inner ring allows outer rings to become reachable
        public void autoUnlockSlotsForGreedLevel(int greedTier) {
            if (ModConfigs.PERSONAL_VAULT == null) return;

            boolean anyChanged = false;

            // A single pass in index order only sees unlocks from earlier indices; a slot whose
            // only open neighbour has a higher index waits for the fixpoint rounds below.
            for (int i = 0; i < TOTAL_SLOTS; i++) {
                if (this.slotStatus[i] == LOCKED) {
                    int ring = getRing(i);
                    // Ring 0 always needs greed tier 1 and outer rings take their level from
                    // config, so a tier of 0 unlocks nothing in ring 0.
                    int requiredGreed = ring == 0 ? 1 : ModConfigs.PERSONAL_VAULT.getRingRequiredLevel(ring);

                    if (greedTier >= requiredGreed && canUnlockSlot(i)) {
                        this.slotStatus[i] = UNLOCKED;
                        anyChanged = true;
                    }
                }
            }

            // Fixpoint: each round may unlock slots that connect to the rest of the structure,
            // allowing previously-blocked greed-appropriate slots to be unlocked in the next round
            if (anyChanged) {
                boolean madeProgress = true;
                // Repeats until a full pass unlocks nothing; every pass that continues has
                // unlocked at least one of the 81 slots, so the loop ends.
                while (madeProgress) {
                    madeProgress = false;
                    for (int i = 0; i < TOTAL_SLOTS; i++) {
                        if (this.slotStatus[i] == LOCKED) {
                            int ring = getRing(i);
                            int requiredGreed = ring == 0 ? 1 : ModConfigs.PERSONAL_VAULT.getRingRequiredLevel(ring);
                            if (greedTier >= requiredGreed && canUnlockSlot(i)) {
                                this.slotStatus[i] = UNLOCKED;
                                madeProgress = true;
                            }
                        }
                    }
                }
                this.changed = true;
            }
        }

        // Get neighbor slot in a direction
        private int getNeighborSlot(int slot, Direction dir) {
            int row = slot / GRID_SIZE;
            int col = slot % GRID_SIZE;

            int newRow = row + dir.m_122431_();
            int newCol = col + dir.m_122429_();

            // Returns -1 off the grid; callers test for >= 0.
            if (newRow < 0 || newRow >= GRID_SIZE || newCol < 0 || newCol >= GRID_SIZE) return -1;
            return newRow * GRID_SIZE + newCol;
        }

        // Place an inscription in a slot - also adds room to StructurePreset
        public boolean placeInscription(int slot, ItemStack stack) {
            if (slot < 0 || slot >= TOTAL_SLOTS) return false;
            if (this.slotStatus[slot] != UNLOCKED) return false;

            // Store item
            this.slotItems.put(slot, stack);
            this.slotStatus[slot] = FILLED;

            // Calculate modifiers from this inscription
            if (!InscriptionData.from(stack).getModifiers().isEmpty()) {
                this.calculateModifiers();
            }
            this.changed = true;

            // Create template preset from inscription and add to structure
            TemplatePreset tpl = this.createTemplatePresetFromInscription(stack);
            // A stack with no pool or type still fills the slot and keeps its item, but adds no
            // room or tunnel.
            if (tpl != null) {
                RegionPos roomPos = slotToRegionPos(slot);
                this.preset.put(roomPos, tpl);

                this.addTunnels(slot, roomPos);
            }

            return true;
        }

        // Add tunnels from a placed room to its adjacent rooms
        private void addTunnels(int slot, RegionPos roomPos) {
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                int neighborSlot = getNeighborSlot(slot, dir);
                // Tunnels go only toward built rooms and the start room; an UNLOCKED neighbour
                // gets its tunnel when it is filled later.
                if (neighborSlot >= 0 && (this.slotStatus[neighborSlot] == FILLED || this.slotStatus[neighborSlot] == ROCK)) {
                    RegionPos neighborPos = slotToRegionPos(neighborSlot);

                    // Add tunnel piece between rooms
                    // For X-axis tunnels (horizontal in grid) - vault is Y-up, so horizontal = X or Z
                    if (dir.m_122434_() == Direction.Axis.X) {
                        // Both room coordinates are even, so the halved sum is exact: a room
                        // at x 2 beside the start room at x 0 gets its tunnel at x 1.
                        RegionPos tunnelPos = RegionPos.of((roomPos.m_123341_() + neighborPos.m_123341_()) / 2, roomPos.m_123343_(), 0, 0);
                        this.preset.put(tunnelPos, new PoolKeyTemplatePreset(
                            VaultLayout.PieceType.TUNNEL_X, VaultRegistry.TEMPLATE_POOL.getKey(VaultMod.id("vault/tunnels/default"))
                        ));
                    } else { // Z-axis tunnels
                        RegionPos tunnelPos = RegionPos.of(roomPos.m_123341_(), (roomPos.m_123343_() + neighborPos.m_123343_()) / 2, 0, 0);
                        this.preset.put(tunnelPos, new PoolKeyTemplatePreset(
                            VaultLayout.PieceType.TUNNEL_Z, VaultRegistry.TEMPLATE_POOL.getKey(VaultMod.id("vault/tunnels/default"))
                        ));
                    }
                }
            }
        }

        // Remove an inscription from a slot - also removes from StructurePreset
        public boolean removeInscription(int slot) {
            // Presence is judged by slotItems, not slotStatus. Connectivity is not checked here;
            // wouldDisconnectIfRemoved answers that separately.
            if (!this.slotItems.containsKey(slot)) return false;

            this.slotItems.remove(slot);
            this.slotStatus[slot] = UNLOCKED; // Back to unlocked, not locked

            // Remove room from structure
            RegionPos roomPos = slotToRegionPos(slot);
            this.preset.remove(roomPos);

            // Remove adjacent tunnels that are now invalid
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                RegionPos tunnelPos;
                if (dir.m_122434_() == Direction.Axis.X) {
                    // The tunnel toward each neighbour sits one region unit from the room, the
                    // same odd coordinate that placeInscription computes as the midpoint.
                    tunnelPos = RegionPos.of(roomPos.m_123341_() + dir.m_122429_(), roomPos.m_123343_(), 0, 0);
                } else {
                    tunnelPos = RegionPos.of(roomPos.m_123341_(), roomPos.m_123343_() + dir.m_122431_(), 0, 0);
                }
                if (this.preset.contains(tunnelPos)) {
                    this.preset.getAll().remove(tunnelPos);
                }
            }

            // Recalculate modifiers
            this.calculateModifiers();
            this.changed = true;
            return true;
        }

        // Generate the entire structure preset from inscribed slots (for bulk operations)
        // Note: Usually placeInscription handles incremental updates, but this can rebuild from scratch
        public void generateStructurePreset() {
            // Reset to start room only
            this.initializeStartRoom();

            // Add each inscribed room and its tunnels
            for (Map.Entry<Integer, ItemStack> entry : this.slotItems.entrySet()) {
                int slot = entry.getKey();
                ItemStack stack = entry.getValue();
                TemplatePreset tpl = this.createTemplatePresetFromInscription(stack);
                if (tpl != null) {
                    RegionPos roomPos = slotToRegionPos(slot);
                    this.preset.put(roomPos, tpl);
                    this.addTunnels(slot, roomPos);
                }
            }
            this.changed = true;
        }

        // Get infused catalyst at slot
        public ItemStack getInfusedCatalyst(int slot) {
            // An index outside 0..35 yields EMPTY instead of throwing.
            if (slot < 0 || slot >= CATALYST_SLOTS) return ItemStack.f_41583_;
            return this.infusedCatalysts.get(slot);
        }

        // Get all infused catalysts
        public List<ItemStack> getInfusedCatalysts() {
            // Returns the backing list; changes made through it skip calculateModifiers and the
            // changed flag.
            return this.infusedCatalysts;
        }

        // Place infused catalyst in slot
        public void placeInfusedCatalyst(int slot, ItemStack stack) {
            // Out-of-range indexes are ignored; calculateModifiers then flags the entry for
            // broadcast.
            if (slot < 0 || slot >= CATALYST_SLOTS) return;
            this.infusedCatalysts.set(slot, stack);
            this.calculateModifiers();
        }

        // Remove infused catalyst from slot
        public void removeInfusedCatalyst(int slot) {
            if (slot < 0 || slot >= CATALYST_SLOTS) return;
            this.infusedCatalysts.set(slot, ItemStack.f_41583_);
            this.calculateModifiers();
        }

        // Calculate total modifiers from infused catalysts and room inscriptions
        private void calculateModifiers() {
            // Insertion order makes ties in the count-descending sort keep first-seen order,
            // catalysts before inscriptions.
            Map<VaultModifier<?>, Integer> counts = new LinkedHashMap<>();

            // From infused catalysts
            for (ItemStack catalyst : this.infusedCatalysts) {
                if (catalyst.m_41619_()) continue;
                for (ResourceLocation modId : InfusedCatalystItem.getModifiers(catalyst)) {
                    VaultModifier<?> mod = VaultModifierRegistry.get(modId);
                    if (mod != null) {
                        counts.merge(mod, 1, Integer::sum);
                    }
                }
            }

            // From room inscriptions
            for (ItemStack inscription : this.slotItems.values()) {
                if (inscription.m_41619_()) continue;
                InscriptionData data = InscriptionData.from(inscription);
                for (ResourceLocation modId : data.getModifiers()) {
                    VaultModifier<?> mod = VaultModifierRegistry.get(modId);
                    if (mod != null) {
                        counts.merge(mod, 1, Integer::sum);
                    }
                }
            }

            this.modifiers.clear();
            // Two catalysts with modifier A and one inscription with B give A×2 then B×1; ids
            // missing from the registry are not counted.
            counts.entrySet().stream()
                    .sorted((a, b) -> Integer.compare(b.getValue(), a.getValue()))
                    .forEach(e -> this.modifiers.add(VaultModifierStack.of(e.getKey(), e.getValue())));

            this.changed = true;
        }

        // Create a TemplatePreset from an inscription's room entry
        // Returns null if inscription has no template/type
        public TemplatePreset createTemplatePresetFromInscription(ItemStack stack) {
            if (stack.m_41619_()) return null;

            InscriptionData data = InscriptionData.from(stack);
            if (data.getEntries().isEmpty()) return null;

            // Get room data from entries
            for (InscriptionData.Entry entry : data.getEntries()) {
                ArchitectRoomEntry room = entry.toRoomEntry();

                // Try to create template from pool or type
                if (room.has(ArchitectRoomEntry.POOL)) {
                    ResourceLocation poolId = room.get(ArchitectRoomEntry.POOL);
                    return new PoolKeyTemplatePreset(VaultLayout.PieceType.ROOM,
                            VaultRegistry.TEMPLATE_POOL.getKey(poolId));
                } else if (room.has(ArchitectRoomEntry.TYPE)) {
                    return new RoomTypeTemplatePreset(VaultLayout.PieceType.ROOM, room.get(ArchitectRoomEntry.TYPE));
                }
            }

            return null;
        }

        @Override
        public Optional<CompoundTag> writeNbt() {
            CompoundTag tag = new CompoundTag();

            tag.m_128356_("unlockTime", this.unlockTime);
            Adapters.STRUCTURE_PRESET.writeNbt(this.preset).ifPresent(p -> tag.m_128365_("preset", p));

            // Serialize infused catalysts
            ListTag catTag = new ListTag();
            // All 36 slots are written, empty ones too, so list position keeps the slot index.
            for (ItemStack st : this.infusedCatalysts) {
                CompoundTag ct = new CompoundTag();
                st.m_41739_(ct);
                catTag.add(ct);
            }
            tag.m_128365_("infusedCatalysts", catTag);

            // Serialize slot status
            CompoundTag statusTag = new CompoundTag();
            for (int i = 0; i < this.slotStatus.length; i++) {
                // LOCKED slots are left out; on read, missing keys stay 0, which is LOCKED.
                if (this.slotStatus[i] != LOCKED) {
                    statusTag.m_128344_(String.valueOf(i), this.slotStatus[i]);
                }
            }
            tag.m_128365_("slotStatus", statusTag);

            // Serialize slot items
            CompoundTag itemsTag = new CompoundTag();
            for (var e : this.slotItems.entrySet()) {
                CompoundTag itemTag = new CompoundTag();
                e.getValue().m_41739_(itemTag);
                itemsTag.m_128365_(String.valueOf(e.getKey()), itemTag);
            }
            tag.m_128365_("slotItems", itemsTag);

            return Optional.of(tag);
        }

        @Override
        public void readNbt(CompoundTag tag) {
            this.unlockTime = tag.m_128454_("unlockTime");
            this.preset = Adapters.STRUCTURE_PRESET.readNbt(tag.m_128469_("preset")).orElse(new StructurePreset());

            // Read infused catalysts (10 = compound tag type)
            this.infusedCatalysts = new ArrayList<>(Collections.nCopies(CATALYST_SLOTS, ItemStack.f_41583_));
            ListTag catTag = tag.m_128437_("infusedCatalysts", 10);
            // List elements past 36 are ignored; a shorter list leaves the remaining slots empty.
            for (int i = 0; i < Math.min(catTag.size(), CATALYST_SLOTS); i++) {
                this.infusedCatalysts.set(i, ItemStack.m_41712_(catTag.m_128728_(i)));
            }

            // Read slot status
            this.slotStatus = new byte[TOTAL_SLOTS];

            CompoundTag statusTag = tag.m_128469_("slotStatus");
            for (String key : statusTag.m_128431_()) {
                this.slotStatus[Integer.parseInt(key)] = statusTag.m_128445_(key);
            }

            // Read slot items
            this.slotItems.clear();
            CompoundTag itemsTag = tag.m_128469_("slotItems");
            for (String key : itemsTag.m_128431_()) {
                CompoundTag itemTag = itemsTag.m_128469_(key);
                this.slotItems.put(Integer.parseInt(key), ItemStack.m_41712_(itemTag));
            }

            this.calculateModifiers();
            // Loaded entries start unflagged so loading alone does not trigger a broadcast.
            this.changed = false;
        }

        @Override
        public Optional<JsonObject> writeJson() {
            // The JSON form carries no fields; entry data is kept only through NBT.
            return Optional.of(new JsonObject());
        }

        @Override
        public void readJson(JsonObject json) {
        }
    }
}
