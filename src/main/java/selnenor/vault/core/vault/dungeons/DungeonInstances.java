/*
 * Keeps every dungeon of one world in an insertion-ordered map keyed by UUID, plus a lookup index
 * from door position to dungeon id. initServer registers listeners that create a dungeon when a
 * door room opens and that send boss spawn and death events to the dungeon containing the entity.
 * The same listeners add boss loot to that dungeon boss's drops. Every lookup by position tries
 * the door index first and then searches every dungeon's bounds. The index is not a registered
 * field, so read, readDiff, register and the remove methods keep it in step with the map.
 */
package selnenor.vault.core.vault.dungeons;

import selnenor.vault.block.DungeonDoorBlock;
import selnenor.vault.block.entity.DungeonDoorTileEntity;
import selnenor.vault.core.Version;
import selnenor.vault.core.data.DataMap;
import selnenor.vault.core.data.DataObject;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.vault.CompoundAdapter;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.LootTableKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.core.data.sync.context.SyncContext;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.event.common.DungeonRoomOpenEvent;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultRegistry;
import selnenor.vault.core.world.loot.generator.LootTableGenerator;
import selnenor.vault.core.world.storage.BlockCuboid;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.util.LootInitialization;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

public class DungeonInstances extends DataObject<DungeonInstances> {
    public static final FieldRegistry FIELDS = new FieldRegistry();
    public static final FieldKey<DungeonMap> DUNGEONS = FieldKey
            .of("dungeons", DungeonMap.class)
            .with(Version.v1_51, CompoundAdapter.of(DungeonMap::new), DISK.all())
            .register(FIELDS);

    /**
     * The LinkedHashMap keeps registration order, so getAll and the bounds search in get(BlockPos)
     * visit dungeons oldest first.
     */
    public static class DungeonMap extends DataMap<DungeonMap, UUID, DungeonInstance> {
        public DungeonMap() {
            super(new LinkedHashMap<>(), Adapters.UUID, CompoundAdapter.of(DungeonInstance::new));
        }
    }

    /**
     * Maps the long from a door position's m_121878_() to the dungeon id; it holds door positions
     * only, never positions inside bounds.
     */
    private final Map<Long, UUID> locationIndex = new HashMap<>();

    public DungeonInstances() {
        // Starts with an empty map so get(DUNGEONS) is never null for register, get and remove.
        this.set(DUNGEONS, new DungeonMap());
    }

    @Override
    public FieldRegistry getFields() {
        return FIELDS;
    }

    public void initServer(VirtualWorld world, Vault vault) {
        // Every listener is registered with this object as its owner, and releaseServer passes the
        // same owner to CommonEvents.release.
        CommonEvents.DUNGEON_ROOM_OPEN.post().register(this, data -> this.onDungeonOpened(world, data));

        CommonEvents.ENTITY_SPAWN.register(this, data -> {
            // Each listener ignores events from any world other than the one given to initServer,
            // compared by reference.
            if (data.getEntity().m_183503_() != world) return;
            BlockPos pos = data.getEntity().m_142538_();
            this.get(pos).ifPresent(instance -> instance.onEntitySpawn(data));
        });

        CommonEvents.ENTITY_DEATH.register(this, data -> {
            if (data.getEntity().m_183503_() != world) return;
            BlockPos pos = data.getEntity().m_142538_();
            this.get(pos).ifPresent(instance -> instance.onEntityDeath(data));
        });

        CommonEvents.ENTITY_DROPS.register(this, data -> {
            if (data.getEntity().m_183503_() != world) return;
            // Loot is only added for entities tagged "dungeon_boss" that stand inside a known
            // dungeon. It is added on top of the entity's existing drops and does not depend on
            // BOSS_ID or BOSS_DEAD.
            if (!data.getEntity().m_19880_().contains("dungeon_boss")) return;
            BlockPos pos = data.getEntity().m_142538_();
            this.get(pos).ifPresent(instance -> {
                Version version = vault.get(Vault.VERSION);
                LootTableKey key = VaultRegistry.LOOT_TABLE.getKey(instance.get(DungeonInstance.BOSS_LOOT_TABLE));
                // The loot table is resolved using the vault's stored version, and 0.0F is passed
                // as the third argument. The random source is seeded from nano time, so the rolls
                // differ on each drop.
                LootTableGenerator generator = new LootTableGenerator(version, key, 0.0F);
                generator.generate(JavaRandom.ofNanoTime());
                Iterator<ItemStack> stacks = generator.getItems();
                stacks.forEachRemaining(stack -> {
                    ItemEntity ie = new ItemEntity(
                            data.getEntity().f_19853_,
                            data.getEntity().m_20185_(),
                            data.getEntity().m_20186_(),
                            data.getEntity().m_20189_(),
                            LootInitialization.initializeVaultLoot(
                                    stack.m_41777_(),
                                    vault,
                                    pos));
                    // Each item entity is created at the dying entity's position and gets its
                    // m_32061_() call before it is added to the event's drop list.
                    ie.m_32061_();
                    data.getDrops().add(ie);
                });
            });
        });
    }

    public void releaseServer() {
        CommonEvents.release(this);
    }

    /**
     * Registers a dungeon with no bounds, so contains and the bounds search match only its door
     * position.
     */
    public DungeonInstance register(BlockPos pos,
                                     DungeonDoorBlock.Type type,
                                     DungeonDoorTileEntity.Difficulty difficulty) {
        return this.register(pos, type, difficulty, null);
    }

    public DungeonInstance register(BlockPos pos,
                                     DungeonDoorBlock.Type type,
                                     DungeonDoorTileEntity.Difficulty difficulty,
                                     @Nullable BlockCuboid bounds) {
        BlockPos immutable = pos.m_7949_();

        // Only remove an existing door at the same position
        this.removeAt(immutable);

        DungeonInstance instance = new DungeonInstance()
                .set(DungeonInstance.ID, UUID.randomUUID())
                .set(DungeonInstance.POS, immutable)
                .set(DungeonInstance.TYPE, type)
                .setDifficulty(difficulty);

        if (bounds != null) {
            instance.set(DungeonInstance.BOUNDS, bounds);
        }

        this.get(DUNGEONS).put(instance.getId(), instance);
        this.locationIndex.put(immutable.m_121878_(), instance.getId());
        return instance;
    }

    public Optional<DungeonInstance> get(UUID id) {
        return Optional.ofNullable(this.get(DUNGEONS).get(id));
    }

    /**
     * An exact door position is resolved through the index. Any other position scans every dungeon
     * in order, and the first one whose contains matches is returned.
     */
    public Optional<DungeonInstance> get(BlockPos pos) {
        UUID id = this.locationIndex.get(pos.m_121878_());
        if (id != null) {
            return this.get(id);
        }

        // Fallback: check if position is within any dungeon's bounds.
        return this.getAll().stream()
                .filter(instance -> instance.contains(pos))
                .findFirst();
    }

    /**
     * Returns whether the boss for the dungeon at the given position has been defeated.
     * Returns true if:
     * - No dungeon exists at that position (no boss to defeat)
     * - The boss has been defeated (BOSS_DEAD set)
     *
     * Returns false if:
     * - A dungeon exists but the boss hasn't been killed yet
     */
    public boolean isBossDefeated(BlockPos pos) {
        return this.get(pos)
                .map(DungeonInstance::isBossDefeated)
                .orElse(true);
    }

    public Collection<DungeonInstance> getAll() {
        return Collections.unmodifiableCollection(this.get(DUNGEONS).values());
    }

    /**
     * Also removes the door entry from the index, so later position lookups do not resolve to the
     * removed id.
     */
    public void remove(UUID id) {
        DungeonInstance removed = this.get(DUNGEONS).remove(id);
        if (removed != null && removed.getDoorPos() != null) {
            this.locationIndex.remove(removed.getDoorPos().m_121878_());
        }
    }

    /**
     * Matches only the exact door position: a position that is merely inside a dungeon's bounds
     * removes nothing.
     */
    public void removeAt(BlockPos pos) {
        UUID id = this.locationIndex.remove(pos.m_121878_());
        if (id != null) {
            this.get(DUNGEONS).remove(id);
        }
    }

    /**
     * Rebuilds the index from scratch using each dungeon's door position; dungeons without one are
     * left out and can then only be found through the bounds search.
     */
    private void rebuildIndex() {
        this.locationIndex.clear();
        this.ifPresent(DUNGEONS, dungeons -> dungeons.forEach((uuid, instance) -> {
            BlockPos doorPos = instance.getDoorPos();
            if (doorPos != null) {
                this.locationIndex.put(doorPos.m_121878_(), uuid);
            }
        }));
    }

    private void onDungeonOpened(VirtualWorld world, DungeonRoomOpenEvent.Data data) {
        Level level = data.getLevel();
        // Door events from other worlds are ignored, compared by reference.
        if (level != world) return;

        // Resolve to the base (LOWER) position of the door
        BlockPos doorPos = resolveDoorBase(level, data.getPos(), data.getState());
        BlockState doorState = level.m_8055_(doorPos);

        // Guard: the block at this position must still be a dungeon door
        if (!(doorState.m_60734_() instanceof DungeonDoorBlock)) {
            return;
        }

        // A door state without the TYPE property falls back to SPIDER.
        DungeonDoorBlock.Type type = doorState.m_61138_(DungeonDoorBlock.TYPE)
                ? doorState.m_61143_(DungeonDoorBlock.TYPE) : DungeonDoorBlock.Type.SPIDER;

        // Registers the dungeon at the resolved base position, using bounds the tile entity
        // computes from that position and state.
        DungeonInstance instance = this.register(doorPos, type, data.getDifficulty(),
                data.getTileEntity().getDungeonGeneratedBounds(level, doorPos, doorState));

        // Store imbuement altar position from the TileEntity
        BlockPos altarPos = data.getTileEntity().getImbuementAltarPos();
        if (altarPos != null) {
            // The altar position and the boss loot table are optional; when the tile entity gives
            // none, the key stays absent and the matching unlock or loot step is skipped.
            instance.set(DungeonInstance.IMBUEMENT_ALTAR_POS, altarPos.m_7949_());
        }
        ResourceLocation bossLt = data.getTileEntity().getBossLootTable();
        if (bossLt != null) {
            instance.set(DungeonInstance.BOSS_LOOT_TABLE, bossLt);
        }
    }

    /**
     * Resolves a door position to its LOWER half. If the given position is the UPPER
     * half of a DoorBlock, the position below is used instead; if the resulting block
     * is not a door but the one below it is, that one is returned.
     */
    private static BlockPos resolveDoorBase(Level level, BlockPos pos, BlockState state) {
        // Example: for an UPPER-half door state, the position moves one step with m_7495_. If the
        // block there is not a DoorBlock but the block one more m_7495_ step away is, that block
        // is used. Otherwise the position is returned as it is.
        BlockPos basePos = pos;
        BlockState baseState = state;

        if (baseState.m_61138_(DoorBlock.f_52730_)
                && baseState.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.UPPER) {
            basePos = basePos.m_7495_();
            baseState = level.m_8055_(basePos);
        }

        if (!(baseState.m_60734_() instanceof DoorBlock)) {
            BlockPos below = basePos.m_7495_();
            BlockState belowState = level.m_8055_(below);
            if (belowState.m_60734_() instanceof DoorBlock) {
                basePos = below;
            }
        }

        return basePos;
    }

    @Override
    public DungeonInstances read(BitBuffer buffer, SyncContext context) {
        super.read(buffer, context);
        // The superclass replaces the DUNGEONS data, so the index is rebuilt afterwards to match
        // it; without this step, door position lookups would return stale or missing dungeons.
        this.rebuildIndex();
        return this;
    }

    @Override
    public DungeonInstances readDiff(BitBuffer buffer, SyncContext context) {
        super.readDiff(buffer, context);
        // A diff can add or remove dungeons, so the index is rebuilt in the same way as after a
        // full read.
        this.rebuildIndex();
        return this;
    }
}
