/*
 * Runs one X-mark room from the server tick. onTick refreshes the room's players, starts the room
 * from IDLE once canStartChallenge allows it, and then steps the trap each tick until complete or
 * the failure path tears it down through end. The scheduled actions are resolved into actions
 * once, at start. Mob actions fill the nested Spawner with spawns, and the remaining actions pay
 * out in complete. Phase, wave and delay are written to NBT and read back, along with the spawner
 * and both action lists, so a room reloaded mid-trap resumes in the same wave and countdown.
 */
package selnenor.vault.core.vault.challenge.xmark;

import selnenor.vault.block.entity.challenge.ChallengeControllerBlockEntity;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.challenge.action.AddMobsChallengeAction;
import selnenor.vault.core.vault.challenge.action.ChallengeAction;
import selnenor.vault.core.vault.challenge.base.ChallengeManager;
import selnenor.vault.core.vault.challenge.base.ChallengeSpawner;
import selnenor.vault.core.world.data.entity.PartialEntity;
import selnenor.vault.core.world.storage.BlockCuboid;
import selnenor.vault.gear.attribute.type.VaultGearAttributeTypeMerger;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.snapshot.AttributeSnapshotHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * An X-mark room: the treasure under the X is either there for the taking or a trap. When the
 * room starts, the trap is rolled (trapChance): a trap lets the room's mobs loose from its spawner
 * positions in waveTarget waves, spawnDelay ticks apart once a wave is cleared, and the rewards are
 * paid only once the last wave is dead; otherwise the rewards are paid at once. A trap whose
 * runners all leave or die fails.
 */
public class XMarkChallengeManager extends ChallengeManager {
    /**
     * Null until setZone or readNbt supplies one; a missing zone tag reads back as null.
     */
    private BlockCuboid zone;
    /**
     * Compared against a nextDouble draw in [0, 1): at 0 or below the room never traps, and at 1
     * or above it always traps unless a player disarms it.
     */
    private double trapChance;
    private final Spawner spawner = new Spawner();
    /**
     * Filled from scheduledActions when the room starts; these are the actions that are activated,
     * told of summoned mobs and told of removed players.
     */
    private final List<ChallengeAction<?>> actions = new ArrayList<>();
    /**
     * Queued by addActions and left unresolved until start hands them to computeActions.
     */
    private final List<ChallengeAction<?>> scheduledActions = new ArrayList<>();
    private Phase phase = Phase.IDLE;
    /**
     * Waves spawned so far; spawnWave raises it before spawning, so it is 1 during the first wave.
     */
    private int wave;
    /**
     * Ticks waited since the current wave was cleared; reset to 0 whenever the next wave spawns.
     */
    private int delay;
    /**
     * Seeded from the clock, so trap rolls and spawn placement differ from run to run.
     */
    private final RandomSource random = JavaRandom.ofNanoTime();

    public XMarkChallengeManager() {
    }

    public XMarkChallengeManager(UUID uuid, ResourceKey<Level> dimension, BlockPos pos) {
        super(uuid, dimension, pos);
    }

    @Override
    public BlockCuboid getZone() {
        return this.zone;
    }

    @Override
    public void setZone(BlockCuboid zone) {
        this.zone = zone;
    }

    public void setTrapChance(double trapChance) {
        this.trapChance = trapChance;
    }

    public Spawner getSpawner() {
        return this.spawner;
    }

    /**
     * Only queues the actions; none of them runs until the room starts.
     */
    public void addActions(List<ChallengeAction<?>> actions) {
        this.scheduledActions.addAll(actions);
    }

    @Override
    public void onAttach(ServerLevel world) {
        super.onAttach(world);
        this.registerZone(world);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.spawner.onDetach();
    }

    @Override
    public void onTick(ServerLevel world) {
        // A finished room is marked deleted by end, and from then on it does nothing here.
        if (this.isDeleted()) {
            return;
        }

        // Players are refreshed before the phase checks, so tickTrap sees an empty set on the same
        // tick the last runner is gone.
        this.refreshPlayers(world);
        super.onTick(world);

        // COMPLETED and FAILED match neither branch, so this method never restarts a room that has
        // reached them.
        if (this.phase == Phase.IDLE && this.canStartChallenge(world)) {
            this.start(world);
        } else if (this.phase == Phase.TRAP) {
            this.tickTrap(world);
        }
    }

    private void start(ServerLevel world) {
        // Runs once per room, because every path out of start leaves IDLE, either through complete
        // or by setting TRAP.
        this.computeActions(this.scheduledActions, this.actions, world);

        // A trap is disarmed, and the treasure there for the taking, on the trap disarming chance of any of the room's players.
        if (this.random.nextDouble() >= this.trapChance || this.getOnlinePlayers(world).stream().anyMatch(player -> this.random.nextFloat()
                < AttributeSnapshotHelper.getInstance().getSnapshot(player).getAttributeValue(ModGearAttributes.TRAP_DISARMING, VaultGearAttributeTypeMerger.floatSum()))) {
            // Example: with trapChance 0.3 and a draw of 0.5 the room completes at once. With a
            // draw of 0.1, each online player gets one nextFloat roll against their summed trap
            // disarming value, and the first success stops the rolls. A player at 0.25 who rolls
            // 0.2 still completes the room.
            this.complete(world);
            return;
        }

        // Only mob actions run here, and they register spawns on the spawner; the other actions
        // are held back for complete.
        for (ChallengeAction<?> action : this.actions) {
            if (action instanceof AddMobsChallengeAction) {
                action.onActivate(world, this, this.random);
            }
        }

        // A trap with no spawn of positive count, or with a wave target of zero or less, has
        // nothing to fight, so it pays out as if it were untrapped.
        if (!this.spawner.hasSpawns() || this.spawner.waveTarget <= 0) {
            this.complete(world);
            return;
        }

        this.phase = Phase.TRAP;
        world.m_5594_(null, this.pos, SoundEvents.f_12653_, SoundSource.BLOCKS, 1.4F, 0.6F);
        this.spawnWave(world);
    }

    private void spawnWave(ServerLevel world) {
        this.wave++;
        // Each wave spawns the full count of every spawn again and notifies the same actions.
        this.spawner.spawn(world, this.pos, this.actions, this.random);
    }

    private void tickTrap(ServerLevel world) {
        // This set is the one refreshed in onTick. Once it is empty, the trap's mobs are removed,
        // the fail event fires, and the room ends without paying out.
        if (this.players.isEmpty()) {
            this.phase = Phase.FAILED;
            this.spawner.despawnAll(world);
            this.invokeFailEvent(world);
            this.end(world);
            return;
        }

        // Drops invalid tracked entities so that isCompleted can report the wave as cleared.
        this.spawner.tick(world);

        if (!this.spawner.isCompleted()) {
            return;
        }

        // Example: with waveTarget 3 and spawnDelay 40, delay counts up each tick after wave 1 is
        // cleared, and wave 2 spawns on the 40th tick. Clearing wave 3 completes the room. With a
        // spawnDelay of 0 or 1, the next wave spawns on the first tick after the clear.
        if (this.wave >= this.spawner.waveTarget) {
            this.complete(world);
        } else if (++this.delay >= this.spawner.spawnDelay) {
            this.delay = 0;
            this.spawnWave(world);
        }
    }

    private void complete(ServerLevel world) {
        // Reached from start when there is no trap or no mobs, and from tickTrap after the last
        // wave.
        this.phase = Phase.COMPLETED;

        // Every non-mob action activates here, whether or not the room was trapped.
        for (ChallengeAction<?> action : this.actions) {
            if (!(action instanceof AddMobsChallengeAction)) {
                action.onActivate(world, this, this.random);
            }
        }

        this.invokeCompletionEvent(world);
        world.m_5594_(null, this.pos, SoundEvents.f_12504_, SoundSource.NEUTRAL, 0.8F, 1.0F);
        this.end(world);
    }

    private void end(ServerLevel world) {
        // Every online player is removed from every action before the controller is destroyed and
        // the manager is marked deleted, which stops all further ticks.
        for (ServerPlayer player : this.getOnlinePlayers(world)) {
            this.actions.forEach(action -> action.onRemovePlayer(player));
        }

        this.unregisterZone(world.m_142572_());
        this.setControllerState(world, ChallengeControllerBlockEntity.State.DESTROYED);
        this.setDeleted(true);
    }

    @Override
    public boolean shouldRenderObjectives() {
        // Objectives are hidden only while the waves are running.
        return this.phase != Phase.TRAP;
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        // Builds on what the base class writes; when that is empty, nothing of this room is
        // written.
        return super.writeNbt().map(nbt -> {
            // When the adapter yields nothing the key is left out, and readNbt turns that back
            // into a null zone.
            Adapters.BLOCK_CUBOID.writeNbt(this.zone).ifPresent(tag -> nbt.m_128365_("zone", tag));
            nbt.m_128347_("trapChance", this.trapChance);
            this.spawner.writeNbt().ifPresent(tag -> nbt.m_128365_("spawner", tag));
            this.writeActionsNbt(nbt, "actions", this.actions);
            this.writeActionsNbt(nbt, "scheduledActions", this.scheduledActions);
            // Stored by enum name, so renaming a Phase constant stops saved rooms from loading.
            nbt.m_128359_("phase", this.phase.name());
            nbt.m_128405_("wave", this.wave);
            nbt.m_128405_("delay", this.delay);
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        this.zone = Adapters.BLOCK_CUBOID.readNbt(nbt.m_128423_("zone")).orElse(null);
        this.trapChance = nbt.m_128459_("trapChance");

        // Without a spawner tag, the spawner keeps its current state rather than being cleared.
        if (nbt.m_128441_("spawner")) {
            this.spawner.readNbt(nbt.m_128469_("spawner"));
        }

        this.readActionsNbt(nbt, "actions", this.actions);
        this.readActionsNbt(nbt, "scheduledActions", this.scheduledActions);
        // A missing phase means IDLE; an unknown name makes valueOf throw.
        this.phase = nbt.m_128441_("phase") ? Phase.valueOf(nbt.m_128461_("phase")) : Phase.IDLE;
        // Missing keys read as 0, so such a save resumes at wave 0 with no delay counted.
        this.wave = nbt.m_128451_("wave");
        this.delay = nbt.m_128451_("delay");
    }

    public enum Phase {
        IDLE, TRAP, COMPLETED, FAILED
    }

    /**
     * The trap's mobs: the spawns the room's mob actions add, let loose at the spawner positions
     * (offsets from the controller) once per wave, and tracked until they die.
     */
    public static class Spawner extends ChallengeSpawner {
        /**
         * Offsets from the controller position; when the list is empty, every mob spawns at a
         * single fixed spot next to the controller.
         */
        private final List<BlockPos> positions = new ArrayList<>();
        private final List<Spawn> spawns = new ArrayList<>();
        /**
         * Defaults to one wave, and readNbt restores 1 when the key is missing.
         */
        private int waveTarget = 1;
        /**
         * Ticks between the clearing of a wave and the spawning of the next one.
         */
        private int spawnDelay;

        public void add(List<BlockPos> positions) {
            this.positions.addAll(positions);
        }

        public void setWaveTarget(int waveTarget) {
            this.waveTarget = waveTarget;
        }

        public void setSpawnDelay(int spawnDelay) {
            this.spawnDelay = spawnDelay;
        }

        public void addSpawn(PartialEntity entity, int count) {
            this.spawns.add(new Spawn(entity, count));
        }

        /**
         * Spawns with a count of 0 or less are ignored, so a spawner holding only those counts as
         * empty.
         */
        public boolean hasSpawns() {
            return this.spawns.stream().anyMatch(spawn -> spawn.count > 0);
        }

        @Override
        public boolean isCompleted() {
            // Nothing tracked means cleared, so this is also true before anything has spawned.
            return this.isTrackingEmpty();
        }

        /**
         * A spawn is skipped when its entity or id is missing or its id is unregistered. When the
         * type makes a non-Mob entity, each copy is skipped one by one.
         */
        void spawn(ServerLevel world, BlockPos controller, List<ChallengeAction<?>> actions, RandomSource random) {
            for (Spawn spawn : this.spawns) {
                ResourceLocation id = spawn.entity == null ? null : spawn.entity.getId();
                EntityType<?> type = id == null ? null : ForgeRegistries.ENTITIES.getValue(id);

                if (type == null) {
                    continue;
                }

                for (int i = 0; i < spawn.count; i++) {
                    Entity entity = type.m_20615_(world);

                    if (!(entity instanceof Mob mob)) {
                        continue;
                    }

                    // The spawn's NBT, when present, is applied before placement, so the position
                    // and facing set below come after it.
                    spawn.entity.getNbt().asWhole().ifPresent(mob::m_20258_);
                    // Each mob draws its own offset, so several mobs may land on the same one.
                    BlockPos at = this.positions.isEmpty() ? controller.m_7494_() : controller.m_141952_(this.positions.get(random.nextInt(this.positions.size())));
                    // Centred on the block in x and z, with a random facing.
                    mob.m_7678_(at.m_123341_() + 0.5D, at.m_123342_(), at.m_123343_() + 0.5D, random.nextFloat() * 360.0F, 0.0F);
                    world.m_7967_(mob);
                    // Actions see the mob after it has been added to the world and before it is
                    // tracked.
                    actions.forEach(action -> action.onSummonMob(mob));
                    // Tracked mobs are what isCompleted waits on.
                    this.trackEntity(mob);
                }
            }
        }

        void tick(ServerLevel world) {
            this.removeInvalidTrackedEntities(world);
            this.updateTrackedHealth(world);
        }

        @Override
        public Optional<CompoundTag> writeNbt() {
            return super.writeNbt().map(nbt -> {
                ListTag positions = new ListTag();
                this.positions.forEach(pos -> Adapters.BLOCK_POS.writeNbt(pos).ifPresent(positions::add));
                nbt.m_128365_("positions", positions);
                ListTag spawns = new ListTag();
                this.spawns.forEach(spawn -> {
                    CompoundTag entry = new CompoundTag();
                    Adapters.PARTIAL_ENTITY.writeNbt(spawn.entity).ifPresent(tag -> entry.m_128365_("entity", tag));
                    entry.m_128405_("count", spawn.count);
                    spawns.add(entry);
                });
                nbt.m_128365_("spawns", spawns);
                nbt.m_128405_("waveTarget", this.waveTarget);
                nbt.m_128405_("spawnDelay", this.spawnDelay);
                return nbt;
            });
        }

        @Override
        public void readNbt(CompoundTag nbt) {
            super.readNbt(nbt);
            // Cleared first so that a reload replaces the lists instead of appending to them.
            this.positions.clear();
            this.spawns.clear();

            if (nbt.m_128423_("positions") instanceof ListTag positions) {
                positions.forEach(tag -> Adapters.BLOCK_POS.readNbt(tag).ifPresent(this.positions::add));
            }

            if (nbt.m_128423_("spawns") instanceof ListTag spawns) {
                for (Tag tag : spawns) {
                    // Each entry is cast to a compound; an entry of any other tag type throws
                    // ClassCastException.
                    CompoundTag entry = (CompoundTag) tag;
                    this.spawns.add(new Spawn(Adapters.PARTIAL_ENTITY.readNbt(entry.m_128423_("entity")).orElse(null), entry.m_128451_("count")));
                }
            }

            // A missing waveTarget means 1, the field default, while a missing spawnDelay means 0.
            this.waveTarget = nbt.m_128441_("waveTarget") ? nbt.m_128451_("waveTarget") : 1;
            this.spawnDelay = nbt.m_128451_("spawnDelay");
        }

        private record Spawn(PartialEntity entity, int count) {
        }
    }
}
