/*
 * Holds the setup of a dragon-room challenge on a block entity and gives it to a new
 * DragonChallengeManager in createManager: zone, tick budget, wave count, completion action,
 * weighted goblin variants, named spawn positions and breath origins. The same fields are saved to
 * and loaded from NBT, and each setter calls sendUpdates after changing its value. Goblins move
 * under FollowPathGoal. Its waypoints come from buildPath, which uses the nodes the running
 * manager reports for a key if there are any, and otherwise scans for DragonPathNodeBlockEntity
 * blocks ordered by path index. GoblinVariant and AttributeOverride are the NBT-serializable
 * entries of the variant list.
 */
package selnenor.vault.block.entity.challenge;

import selnenor.vault.VaultMod;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.serializable.INbtSerializable;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.core.vault.challenge.action.ChallengeAction;
import selnenor.vault.core.vault.challenge.dragon.DragonChallengeManager;
import selnenor.vault.core.world.roll.DoubleRoll;
import selnenor.vault.core.world.storage.BlockCuboid;
import selnenor.vault.entity.entity.DragonTreasureGoblinEntity;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.world.data.ChallengeData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CollectionTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class DragonRoomControllerTileEntity extends ChallengeControllerBlockEntity<DragonChallengeManager> {

    /**
     * Used by buildPath when zone is null, after offsetting by m_58899_(). The box spans 129 x 33
     * x 129 positions, so a scan checks 549,153 block entities.
     */
    private static final BlockCuboid DEFAULT_PATH_SEARCH = BlockCuboid.of(
            new BlockPos(-64, -16, -64),
            new BlockPos(64, 16, 64)
    );

    /**
     * Stored relative to m_58899_(). If it is null, buildPath falls back to DEFAULT_PATH_SEARCH
     * and computeBounds leaves it out.
     */
    private BlockCuboid zone;
    /**
     * Set to 0 on construction and to 1200 when a loaded tag has no entry for it. It is passed to
     * the manager unchanged.
     */
    private int ticksLeft;
    /**
     * The same instance lasts for the block entity's whole life. Loading clears and refills it,
     * and the getter returns this list itself.
     */
    private final WeightedList<GoblinVariant> goblinVariants;
    /**
     * Keys name paths or spawns. computeBounds adds each value as an offset to m_58899_(). Loading
     * replaces the map only when the tag has the key.
     */
    private Map<String, BlockPos> spawnPositions = new HashMap<>();
    private List<BlockPos> breathOrigins = new ArrayList<>();
    /**
     * Starts at 4 and is clamped by the setter. Loading stores whatever value the tag holds
     * without clamping.
     */
    private int maxWaves;
    /**
     * Null means there is no action. The manager receives the result of copy(), not this instance.
     */
    private ChallengeAction<?> completionAction;

    public DragonRoomControllerTileEntity(BlockPos pWorldPosition, BlockState pBlockState) {
        super(ModBlocks.DRAGON_ROOM_CONTROLLER_TILE_ENTITY, pWorldPosition, pBlockState);
        this.setRenderer(0xE2A34A, 0xE2CB4A, 0xE28E4A);

        this.zone = null;
        this.ticksLeft = 0;
        this.goblinVariants = new WeightedList<>();
        this.maxWaves = 4;
        this.completionAction = null;
    }

    @Override
    public DragonChallengeManager createManager() {
        // Each field is pushed into the new manager. The action and every goblin variant go
        // through copy(), so the controller's own GoblinVariant objects are never handed over.
        DragonChallengeManager manager = new DragonChallengeManager(this.uuid, this.f_58857_.m_46472_(), this.m_58899_());
        manager.setZone(this.zone);
        manager.setTicksLeft(this.ticksLeft);
        manager.setSpawnPositions(this.spawnPositions);
        manager.setBreathOrigins(this.breathOrigins);
        manager.setMaxWaves(this.maxWaves);
        manager.setCompletionAction(this.completionAction != null ? this.completionAction.copy() : null);

        WeightedList<GoblinVariant> variantCopy = new WeightedList<>();
        // Each weight is kept with its copied variant, so the manager's list draws with the same
        // odds.
        this.goblinVariants.forEach((variant, weight) -> variantCopy.add(variant.copy(), weight));
        manager.setGoblinVariants(variantCopy);

        return manager;
    }

    public void setZone(BlockCuboid zone) {
        this.zone = zone;
        this.sendUpdates();
    }

    public BlockCuboid getZone() {
        return this.zone;
    }

    public int getMaxWaves() {
        return this.maxWaves;
    }

    public void setMaxWaves(int maxWaves) {
        // Any value of 0 or less becomes 1. For example, setMaxWaves(-3) stores 1 and
        // setMaxWaves(6) stores 6.
        this.maxWaves = Math.max(1, maxWaves);
        this.sendUpdates();
    }

    public void setBreathOrigins(List<BlockPos> breathOrigins) {
        // Builds its own ArrayList, so later changes to the caller's list do not reach the
        // controller. A null argument becomes an empty list.
        this.breathOrigins = breathOrigins == null ? new ArrayList<>() : new ArrayList<>(breathOrigins);
        this.sendUpdates();
    }

    public List<BlockPos> getBreathOrigins() {
        // Returns the live list, so changes made through it skip sendUpdates.
        return this.breathOrigins;
    }

    public Optional<ChallengeAction<?>> getCompletionAction() {
        return Optional.ofNullable(this.completionAction);
    }

    public void setCompletionAction(ChallengeAction<?> completionAction) {
        this.completionAction = completionAction;
        this.sendUpdates();
    }

    public WeightedList<GoblinVariant> getGoblinVariants() {
        return this.goblinVariants;
    }

    public void onWaveStarted(ServerLevel world, int wave) {
    }

    @Override
    protected void m_183515_(CompoundTag nbt) {
        super.m_183515_(nbt);

        // Each scalar is put only when its adapter yields a tag. A key that was not written reads
        // back through the defaults in m_142466_.
        Adapters.BLOCK_CUBOID.writeNbt(this.zone).ifPresent(tag -> nbt.m_128365_("zone", tag));
        Adapters.INT.writeNbt(this.ticksLeft).ifPresent(tag -> nbt.m_128365_("ticksLeft", tag));
        Adapters.INT.writeNbt(this.maxWaves).ifPresent(tag -> nbt.m_128365_("maxWaves", tag));
        Adapters.CHALLENGE_ACTION.writeNbt(this.completionAction).ifPresent(tag -> nbt.m_128365_("completionAction", tag));

        ListTag variantsTag = new ListTag();
        // Each variant becomes a compound holding a variant entry and a weight entry. The list
        // follows the WeightedList's iteration order.
        this.goblinVariants.forEach((variant, weight) -> {
            CompoundTag variantEntry = new CompoundTag();
            variant.writeNbt().ifPresent(variantTag -> variantEntry.m_128365_("variant", variantTag));
            Adapters.DOUBLE.writeNbt(weight).ifPresent(weightTag -> variantEntry.m_128365_("weight", weightTag));
            variantsTag.add(variantEntry);
        });
        nbt.m_128365_("goblinVariants", variantsTag);
        ListTag spawnPositionsTag = new ListTag();
        if (this.spawnPositions != null) {
            // Each entry is written as a key/position compound. Null entries are skipped, and a
            // null map writes an empty list.
            for (Map.Entry<String, BlockPos> entry : this.spawnPositions.entrySet()) {
                if (entry == null) {
                    continue;
                }
                CompoundTag spawnPositionEntry = new CompoundTag();
                Adapters.BLOCK_POS.writeNbt(entry.getValue()).ifPresent(posTag -> spawnPositionEntry.m_128365_("position", posTag));
                spawnPositionEntry.m_128359_("key", entry.getKey());
                spawnPositionsTag.add(spawnPositionEntry);
            }
        }
        nbt.m_128365_("spawnPositions", spawnPositionsTag);

        ListTag breathOriginsTag = new ListTag();
        if (this.breathOrigins != null) {
            // Null positions are left out, so a list with nulls in it loads back shorter.
            for (BlockPos pos : this.breathOrigins) {
                if (pos == null) {
                    continue;
                }
                Adapters.BLOCK_POS.writeNbt(pos).ifPresent(breathOriginsTag::add);
            }
        }
        nbt.m_128365_("breathOrigins", breathOriginsTag);
    }

    @Override
    public void m_142466_(CompoundTag nbt) {
        super.m_142466_(nbt);

        // Missing entries fall back to a null zone, 1200 ticks, 4 waves and no completion action.
        this.zone = Adapters.BLOCK_CUBOID.readNbt(nbt.m_128423_("zone")).orElse(null);
        this.ticksLeft = Adapters.INT.readNbt(nbt.m_128423_("ticksLeft")).orElse(1200);
        this.maxWaves = Adapters.INT.readNbt(nbt.m_128423_("maxWaves")).orElse(4);
        this.completionAction = Adapters.CHALLENGE_ACTION.readNbt(nbt.m_128423_("completionAction")).orElse(null);

        // Clearing first keeps a second load from adding the stored variants to the ones already
        // present.
        this.goblinVariants.clear();
        if (nbt.m_128441_("goblinVariants")) {
            ListTag variantsTag = nbt.m_128437_("goblinVariants", 10);
            for (Tag variantTag : variantsTag) {
                // Entries that are not CompoundTag are skipped. A compound with no variant entry
                // still adds a default GoblinVariant, and a missing weight counts as 1.
                if (variantTag instanceof CompoundTag variantCompound) {
                    GoblinVariant variant = new GoblinVariant();
                    if (variantCompound.m_128441_("variant")) {
                        variant.readNbt(variantCompound.m_128469_("variant"));
                    }
                    double weight = Adapters.DOUBLE.readNbt(variantCompound.m_128423_("weight")).orElse(1D);
                    this.goblinVariants.add(variant, weight);
                }
            }
        }

        if (nbt.m_128441_("spawnPositions")) {
            ListTag spawnPositionsTag = nbt.m_128437_("spawnPositions", 10);
            // The map is replaced only when the key is present. Entries with no readable position
            // or with an empty key are dropped, and a repeated key keeps the last position read.
            this.spawnPositions = new HashMap<>();
            for (Tag spawnPositionTag : spawnPositionsTag) {
                if (spawnPositionTag instanceof CompoundTag spawnPositionCompound) {
                    BlockPos spawnPos = Adapters.BLOCK_POS.readNbt(spawnPositionCompound.m_128423_("position")).orElse(null);
                    String key = spawnPositionCompound.m_128461_("key");
                    if (spawnPos != null && !key.isEmpty()) {
                        this.spawnPositions.put(key, spawnPos);
                    }
                }
            }
        }

        if (nbt.m_128441_("breathOrigins")) {
            // Each entry is read as one block position, whatever tag the adapter wrote. An entry the
            // adapter can't read is stored as null, which saving skips.
            ListTag breathOriginsTag = nbt.m_128423_("breathOrigins") instanceof ListTag list ? list : new ListTag();
            // Without the key, the current list stays as it is.
            this.breathOrigins = new ArrayList<>();
            for (Tag originTag : breathOriginsTag) {
                if (originTag instanceof CollectionTag<?> originCompound) {
                    this.breathOrigins.add(Adapters.BLOCK_POS.readNbt(originCompound).orElse(null));
                }
            }
        }
    }

    /**
     * Returns a goal only when f_58857_ is a ServerLevel, pathKey is non-empty and buildPath gives
     * at least two points. The first point is always the spawn centre, so one point means no
     * waypoint was found.
     */
    public Optional<Goal> createPathGoal(DragonTreasureGoblinEntity entity, BlockPos spawnPos, String pathKey) {
        if (entity == null || spawnPos == null) {
            return Optional.empty();
        }

        if (this.f_58857_ instanceof ServerLevel serverLevel && pathKey != null && !pathKey.isEmpty()) {
            List<Vec3> path = this.buildPath(serverLevel, pathKey, spawnPos);
            if (path.size() > 1) {
                return Optional.of(new FollowPathGoal(entity, path, 1D));
            }
        }

        return Optional.empty();
    }

    /**
     * Builds the waypoint list starting with the spawn centre. It prefers the nodes cached by this
     * controller's manager and scans the search region only when the manager is absent or returns
     * no nodes for the key. Scanned results are not stored anywhere.
     */
    private List<Vec3> buildPath(ServerLevel level, String key, BlockPos spawnPos) {
        List<Vec3> points = new ArrayList<>();
        Vec3 spawnCenter = Vec3.m_82512_(spawnPos);
        points.add(spawnCenter);

        if (key == null || key.isEmpty()) {
            return points;
        }

        // Looks the manager up in ChallengeData by this controller's uuid. If none is registered,
        // control falls through to the block scan.
        DragonChallengeManager manager = ChallengeData.get(level.m_142572_())
                .get(this.uuid, DragonChallengeManager.class)
                .orElse(null);
        if (manager != null) {
            List<BlockPos> cachedNodes = manager.getPathNodes(level, key);
            if (!cachedNodes.isEmpty()) {
                // Cached nodes are used in the order given. The spawn block itself is dropped so
                // the goal does not start by walking to where it already stands.
                cachedNodes.stream()
                        .filter(nodePos -> !nodePos.equals(spawnPos))
                        .map(Vec3::m_82512_)
                        .forEach(points::add);
                return points;
            }
        }

        // The TreeMap groups nodes that share a path index. An index can therefore hold several
        // positions, and all of them are visited.
        Map<Integer, List<BlockPos>> ordered = new TreeMap<>();
        BlockCuboid search = this.getPathSearchRegion().offset(this.m_58899_());
        BlockPos min = search.getMin();
        BlockPos max = search.getMax();

        // Visits every position in the box, however many of them hold node block entities.
        for (BlockPos pos : BlockPos.m_121940_(min, max)) {
            if (!(level.m_7702_(pos) instanceof DragonPathNodeBlockEntity node)) {
                continue;
            }
            String nodeKey = node.getPathKey();
            // Only nodes whose key equals the requested key exactly are kept.
            if (nodeKey.isEmpty() || !nodeKey.equals(key)) {
                continue;
            }
            ordered.computeIfAbsent(node.getPathIndex(), ignored -> new ArrayList<>()).add(pos.m_7949_());
        }

        // Groups follow ascending index. Within a group, positions are sorted by their m_121878_
        // long, so the order does not depend on scan order. For example, node A at index 2 and
        // nodes B and C at index 0 give [spawn, B and C by long, A]. A point equal to the spawn
        // centre is skipped.
        ordered.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> entry.getValue().stream()
                        .sorted(Comparator.comparingLong(BlockPos::m_121878_))
                        .map(Vec3::m_82512_)
                        .filter(vec -> !spawnCenter.equals(vec))
                        .forEach(points::add));

        return points;
    }

    private BlockCuboid getPathSearchRegion() {
        return this.zone != null ? this.zone : DEFAULT_PATH_SEARCH;
    }

    /**
     * Returns an X/Z box around block centres: the controller, spawnPos as given, every stored
     * spawn position offset from m_58899_(), and the zone's corners. It then widens the box by 0.5
     * on each side. With the controller at x 10, the spawn at x 14 and nothing else, X runs 10.5
     * to 14.5 and is padded to 10.0 to 15.0.
     */
    private HorizontalBounds computeBounds(BlockPos spawnPos) {
        double centerX = this.m_58899_().m_123341_() + 0.5D;
        double centerZ = this.m_58899_().m_123343_() + 0.5D;
        double minX = Math.min(centerX, spawnPos.m_123341_() + 0.5D);
        double maxX = Math.max(centerX, spawnPos.m_123341_() + 0.5D);
        double minZ = Math.min(centerZ, spawnPos.m_123343_() + 0.5D);
        double maxZ = Math.max(centerZ, spawnPos.m_123343_() + 0.5D);

        if (this.spawnPositions != null) {
            for (BlockPos originalPos : this.spawnPositions.values()) {
                if (originalPos == null) {
                    continue;
                }

                BlockPos pos = this.m_58899_().m_142082_(originalPos.m_123341_(), originalPos.m_123342_(), originalPos.m_123343_());
                double posX = pos.m_123341_() + 0.5D;
                double posZ = pos.m_123343_() + 0.5D;
                minX = Math.min(minX, posX);
                maxX = Math.max(maxX, posX);
                minZ = Math.min(minZ, posZ);
                maxZ = Math.max(maxZ, posZ);
            }
        }

        if (this.zone != null) {
            BlockCuboid worldZone = this.zone.offset(this.m_58899_());
            minX = Math.min(minX, worldZone.getMinX() + 0.5D);
            maxX = Math.max(maxX, worldZone.getMaxX() + 0.5D);
            minZ = Math.min(minZ, worldZone.getMinZ() + 0.5D);
            maxZ = Math.max(maxZ, worldZone.getMaxZ() + 0.5D);
        }

        double padding = 0.5D;
        return new HorizontalBounds(minX - padding, maxX + padding, minZ - padding, maxZ + padding);
    }

    private record HorizontalBounds(double minX, double maxX, double minZ, double maxZ) {
    }

    /**
     * Walks a goblin through the path points in turn. It claims only the MOVE flag, so goals using
     * other flags can run alongside it.
     */
    public static class FollowPathGoal extends Goal {

        private final DragonTreasureGoblinEntity entity;
        private final List<Vec3> path;
        private final double speedModifier;

        private int currentIndex;
        private Vec3 currentTarget;
        private boolean finished;

        private FollowPathGoal(DragonTreasureGoblinEntity entity, List<Vec3> path, double speedModifier) {
            this.entity = entity;
            this.path = path;
            this.speedModifier = speedModifier;
            // An index of -1 means no point has been chosen yet. The first advanceTarget moves it
            // to 0.
            this.currentIndex = -1;
            this.finished = false;
            this.m_7021_(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean m_8036_() {
            // The goal can start only if the path is non-empty, the goblin has not run away and
            // m_6084_() is true.
            return !this.path.isEmpty() && !this.entity.hasRunaway() && this.entity.m_6084_();
        }

        @Override
        public boolean m_8045_() {
            return !this.finished && !this.entity.hasRunaway() && this.entity.m_6084_();
        }

        @Override
        public void m_8056_() {
            this.currentIndex = -1;
            this.finished = false;
            // Resetting here means a goal that stopped earlier starts again from the first point
            // instead of resuming.
            this.advanceTarget();
        }

        @Override
        public void m_8041_() {
            this.entity.m_21573_().m_26573_();
            this.currentTarget = null;
        }

        @Override
        public void m_8037_() {
            // Nothing happens once the path is done or before a target exists.
            if (this.finished || this.currentTarget == null) {
                return;
            }

            double distanceSq = this.entity.m_20182_().m_82557_(this.currentTarget);
            // When distanceSq falls to 4.0 or below, the next point becomes the target, so a
            // goblin need not reach a point exactly.
            if (distanceSq <= 4.0D) {
                this.advanceTarget();
            }

            // If navigation reports m_26572_() as false while a target remains, the move order is
            // issued again, so a stalled goblin is sent back toward the same point.
            if (this.currentTarget != null && !this.entity.m_21573_().m_26572_()) {
                this.entity.m_21573_().m_26519_(this.currentTarget.f_82479_, this.currentTarget.f_82480_, this.currentTarget.f_82481_, this.speedModifier);
            }
        }

        /**
         * Moves to the next index, skipping any point within 0.04 of the goblin's position. For
         * example, on path [P0, P1, P2] with the goblin standing on P0, index 0 is skipped and P1
         * becomes the target. Past the end, the goal finishes, clears its target and sets the
         * target position to m_142538_().
         */
        private void advanceTarget() {
            this.currentIndex++;
            while (this.currentIndex < this.path.size()) {
                Vec3 next = this.path.get(this.currentIndex);
                if (this.entity.m_20182_().m_82557_(next) <= 0.04D) {
                    this.currentIndex++;
                    continue;
                }

                this.currentTarget = next;
                this.entity.setTargetPosition(new BlockPos(next));
                this.entity.m_21573_().m_26519_(next.f_82479_, next.f_82480_, next.f_82481_, this.speedModifier);
                return;
            }

            this.finished = true;
            this.currentTarget = null;
            this.entity.setTargetPosition(this.entity.m_142538_());
        }

        /**
         * Does nothing before the goal starts or when steps is 0 or less. If the steps go past the
         * start, the index is set to 0 and no new target is chosen. Otherwise advanceTarget adds
         * one after the subtraction: index 5 with steps 2 becomes 3 and then targets index 4.
         */
        public void moveBack(int steps) {
            if (this.currentIndex < 0){
                return;
            }

            if(steps <= 0){
                return;
            }

            if (this.currentIndex - steps < 0){
                this.currentIndex = 0;
                return;
            }

            this.currentIndex-=steps;
            this.advanceTarget();
        }

        public Vec3 getNextIndex(){
            // Returns null before the goal starts and after it finishes, because finishing leaves
            // the index equal to the path size.
            if(this.currentIndex < 0 || this.currentIndex >= this.path.size()) return null;
            return this.path.get(this.currentIndex);
        }
    }

    public static class GoblinVariant implements INbtSerializable<CompoundTag> {

        /**
         * Entity NBT may be null and then writes no entry. The loot table defaults to the example
         * id, both here and on load.
         */
        private CompoundTag entityNbt;
        private ResourceLocation dropLootTable;
        private List<AttributeOverride> attributeOverrides;

        public GoblinVariant(){
            this(null, VaultMod.id("example"));
        }

        public GoblinVariant(CompoundTag entityNbt, ResourceLocation drops) {
            this.entityNbt = entityNbt;
            this.dropLootTable = drops;
        }

        public Optional<CompoundTag> getEntityNbt() {
            // Passes the stored tag through m_6426_, the same call copy() uses, instead of
            // returning the field.
            return Optional.ofNullable(this.entityNbt).map(CompoundTag::m_6426_);
        }

        public void setEntityNbt(CompoundTag entityNbt) {
            this.entityNbt = entityNbt;
        }

        public ResourceLocation getDropLootTable() {
            return this.dropLootTable;
        }

        public GoblinVariant copy() {
            GoblinVariant copy = new GoblinVariant();
            copy.entityNbt = this.entityNbt == null ? null : this.entityNbt.m_6426_();
            copy.dropLootTable = this.dropLootTable;

            if(this.attributeOverrides != null){
                // List.copyOf gives an unmodifiable list that shares its AttributeOverride objects
                // with the original, and it rejects null elements.
                copy.attributeOverrides = List.copyOf(this.attributeOverrides);
            }

            return copy;
        }

        public List<AttributeOverride> getAttributeOverrides() {
            // With no overrides this returns a new mutable empty list. Otherwise it returns an
            // unmodifiable copy.
            if(this.attributeOverrides == null){
                return new ArrayList<>();
            }

            return List.copyOf(this.attributeOverrides);
        }

        @Override
        public Optional<CompoundTag> writeNbt() {
            CompoundTag tag = new CompoundTag();
            if (this.entityNbt != null) {
                tag.m_128365_("entityNbt", this.entityNbt.m_6426_());
            }
            tag.m_128359_("dropLootTable", this.dropLootTable.toString());

            // Overrides are written only when the field is non-null, so a null field and an empty
            // list load back differently.
            if(this.attributeOverrides != null){
                ListTag attributes = new ListTag();
                for (AttributeOverride override : this.attributeOverrides) {
                    override.writeNbt().ifPresent(attributes::add);
                }

                tag.m_128365_("attributeOverrides", attributes);
            }

            return Optional.of(tag);
        }

        @Override
        public void readNbt(CompoundTag nbt) {
            this.entityNbt = nbt.m_128441_("entityNbt") ? nbt.m_128469_("entityNbt").m_6426_() : null;
            // A missing loot-table entry falls back to the same example id as the no-argument
            // constructor.
            this.dropLootTable = nbt.m_128441_("dropLootTable") ? ResourceLocation.m_135820_(nbt.m_128461_("dropLootTable")) : VaultMod.id("example");

            // Without the key, attributeOverrides keeps its current value. Entries that are not
            // CompoundTag are skipped.
            if(nbt.m_128441_("attributeOverrides")){
                ListTag attributes = nbt.m_128437_("attributeOverrides", 10);
                this.attributeOverrides = new ArrayList<>();
                for (Tag attributeTag : attributes) {
                    if (attributeTag instanceof CompoundTag attributeCompound) {
                        AttributeOverride override = new AttributeOverride();
                        override.readNbt(attributeCompound);
                        this.attributeOverrides.add(override);
                    }
                }
            }
        }
    }

    /**
     * Names an attribute, a DoubleRoll and an operator string. Its fields are public and carried
     * unchanged through NBT.
     */
    public static class AttributeOverride implements INbtSerializable<CompoundTag> {

        public String name;
        public DoubleRoll roll;
        public String operator;

        public AttributeOverride(){}

        public AttributeOverride(String name, DoubleRoll roll, String operator){
            this.name = name;
            this.roll = roll;
            this.operator = operator;
        }

        @Override
        public Optional<CompoundTag> writeNbt() {
            CompoundTag tag = new CompoundTag();

            tag.m_128359_("name", this.name);
            // The roll is written only when the adapter yields a tag. Reading a compound without
            // it sets roll to null.
            Adapters.DOUBLE_ROLL.writeNbt(this.roll).ifPresent(nbt -> tag.m_128365_("roll", nbt));
            tag.m_128359_("operator", this.operator);

            return Optional.of(tag);
        }

        @Override
        public void readNbt(CompoundTag nbt) {
            this.name = nbt.m_128461_("name");
            this.roll = Adapters.DOUBLE_ROLL.readNbt(nbt.m_128423_("roll")).orElse(null);
            this.operator = nbt.m_128461_("operator");
        }
    }
}
