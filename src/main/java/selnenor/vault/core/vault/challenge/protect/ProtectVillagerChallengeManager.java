/*
 * Runs a protect-the-villager challenge. On attach it creates a villager above the controller
 * position and records its UUID and health. Each tick it then moves through the Phase values:
 * IDLE, STARTING, ACTIVE, and finally FAILED or COMPLETED. Leaving IDLE waits for an ACTIVE
 * controller block entity and at least one player. STARTING lasts until the room animation returns
 * to IDLE, after which the shared ProtectVillagerSpawner supplies waves. Scheduled action lists
 * are handed to computeActions on tick, the live lists hear about player changes, and every field
 * round-trips through NBT.
 */
package selnenor.vault.core.vault.challenge.protect;

import selnenor.vault.VaultMod;
import selnenor.vault.block.entity.challenge.ChallengeControllerBlockEntity;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.challenge.action.ChallengeAction;
import selnenor.vault.core.vault.challenge.base.ChallengeManager;
import selnenor.vault.core.vault.challenge.curse.renderer.context.ChallengeRenderContext;
import selnenor.vault.core.world.storage.BlockCuboid;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

public class ProtectVillagerChallengeManager extends ChallengeManager {
    /**
     * Texture handed to renderProgressBar by onRender while the challenge is ACTIVE.
     */
    public static final ResourceLocation HUD = VaultMod.id("textures/gui/challenge/protect_villager.png");

    @Getter
    @Setter
    private BlockCuboid zone;

    @Getter
    @Setter
    private Phase phase;

    /**
     * Holds the wave counter and the UUIDs of spawned mobs; its event listener is registered in
     * onAttach and released in onDetach, so those two calls must stay paired.
     */
    private final ProtectVillagerSpawner spawner = new ProtectVillagerSpawner();
    private final ProtectVillagerAnimation animation = new ProtectVillagerAnimation();

    /**
     * Live action lists: they are told about player joins and leaves, and the matching list is
     * activated once when the challenge ends.
     */
    private final List<ChallengeAction<?>> successActions = new ArrayList<>();
    private final List<ChallengeAction<?>> failureActions = new ArrayList<>();

    /**
     * Pending actions filled by addSuccessActions and addFailureActions; onTick passes each one
     * with its live counterpart to computeActions whenever either list is non-empty.
     */
    private final List<ChallengeAction<?>> scheduledSuccessActions = new ArrayList<>();
    private final List<ChallengeAction<?>> scheduledFailureActions = new ArrayList<>();

    // Villager tracking
    private UUID villagerId;
    /**
     * Last observed villager health, set on attach and refreshed only while ACTIVE; stored in NBT
     * and read by onRender.
     */
    private double villagerHealth;
    private double villagerMaxHealth;

    /**
     * Both constructors start in IDLE; readNbt replaces the phase only when the tag has a phase
     * key.
     */
    public ProtectVillagerChallengeManager() {
        this.phase = Phase.IDLE;
    }

    public ProtectVillagerChallengeManager(UUID uuid, ResourceKey<Level> dim, BlockPos pos) {
        super(uuid, dim, pos);
        this.phase = Phase.IDLE;
    }

    public void setMobTypes(List<EntityType<?>> mobs) {
        spawner.setMobTypes(mobs);
    }

    public void setMaxWaves(int waves) {
        spawner.setMaxWaves(waves);
    }

    /**
     * Queued actions get no onAddPlayer or onRemovePlayer calls until computeActions has processed
     * them on a later tick.
     */
    public void addSuccessActions(List<ChallengeAction<?>> actions) {
        this.scheduledSuccessActions.addAll(actions);
    }

    public void addFailureActions(List<ChallengeAction<?>> actions) {
        this.scheduledFailureActions.addAll(actions);
    }

    @Override
    public void onAttach(ServerLevel world) {
        super.onAttach(world);
        this.spawner.onAttach(world);
        this.registerZone(world);

        // Spawn the villager
        Villager villager = EntityType.f_20492_.m_20615_(world);
        if (villager != null) {
            // Centres the villager on the block and one block above it, e.g. pos (10, 64, -3)
            // places it at (10.5, 65, -2.5).
            villager.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_() + 1, pos.m_123343_() + 0.5, 0.0F, 0.0F);
            world.m_7967_(villager);
            this.villagerId = villager.m_142081_();
            this.villagerMaxHealth = villager.m_21233_();
            this.villagerHealth = villager.m_21223_();

            // Set spawner's target villager
            spawner.setTargetVillager(this.villagerId);
        } else {
            VaultMod.LOGGER.warn("Failed to create villager for ProtectVillager challenge at {}", pos);
            this.phase = Phase.FAILED;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.spawner.onDetach();
    }

    @Override
    public boolean addPlayer(Player player) {
        // Actions are told only when the base class reports that the player was actually added;
        // the same rule applies to removal below.
        if (super.addPlayer(player)) {
            this.successActions.forEach(action -> action.onAddPlayer(player));
            this.failureActions.forEach(action -> action.onAddPlayer(player));
            return true;
        }
        return false;
    }

    @Override
    public boolean removePlayer(Player player) {
        if (super.removePlayer(player)) {
            this.successActions.forEach(action -> action.onRemovePlayer(player));
            this.failureActions.forEach(action -> action.onRemovePlayer(player));
            return true;
        }
        return false;
    }

    private void computeScheduledActions(ServerLevel world) {
        this.computeActions(this.scheduledSuccessActions, this.successActions, world);
        this.computeActions(this.scheduledFailureActions, this.failureActions, world);
    }

    @Override
    public void onTick(ServerLevel world) {
        // A deleted manager does no further work, not even refreshing players or ticking the
        // animation.
        if (this.isDeleted()) {
            return;
        }

        this.refreshPlayers(world);

        // Skips computeActions on ticks when nothing is queued.
        if (!this.scheduledSuccessActions.isEmpty() || !this.scheduledFailureActions.isEmpty()) {
            this.computeScheduledActions(world);
        }

        // The animation ticks before the phase checks, so a CLOSE_ROOM animation that just
        // finished is seen as IDLE in this same tick.
        this.animation.onTick(world, this.pos);
        super.onTick(world);

        var blockEntity = this.getBlockEntity(world.m_142572_());

        // Starting needs all three conditions at once; a non-controller block entity or no players
        // keeps the challenge in IDLE.
        if (blockEntity instanceof ChallengeControllerBlockEntity<?> controller) {
            if (controller.getState() == ChallengeControllerBlockEntity.State.ACTIVE
                    && this.phase == Phase.IDLE
                    && !this.players.isEmpty()) {
                this.phase = Phase.STARTING;
                this.animation.onStart(ProtectVillagerAnimation.State.CLOSE_ROOM);
            }
        }

        // The first wave spawns as soon as the closing animation ends, so the spawner's wave
        // counter is 1 from the first ACTIVE tick.
        if (this.phase == Phase.STARTING && this.animation.getState() == ProtectVillagerAnimation.State.IDLE) {
            this.phase = Phase.ACTIVE;
            this.spawner.spawnWave(world, this.pos);
            VaultMod.LOGGER.info("Spawning ProtectVillager challenge at {}", this.pos);
        }

        if (this.phase == Phase.ACTIVE) {
            // Check if villager is alive
            Entity villagerEntity = world.m_8791_(this.villagerId);
            // A lookup that returns null, or an entity that is not a Villager (including a null
            // villagerId after loading), fails the challenge.
            if (villagerEntity instanceof Villager villager) {
                // Update villager health
                this.villagerHealth = villager.m_21223_();
                this.villagerMaxHealth = villager.m_21233_();

                // Fail if villager dies
                if (!villager.m_6084_()) {
                    // The rest of this tick still runs after a failure; success then returns early
                    // because the phase is already FAILED.
                    this.fail(world);
                }
            } else {
                // Villager is gone, fail
                this.fail(world);
            }

            this.spawner.onTick(world);

            // With maxWaves 3: clearing wave 1 spawns wave 2, clearing wave 2 spawns wave 3, and
            // clearing wave 3 gives 3 >= 3 and succeeds. With maxWaves 0 or 1, the first cleared
            // wave succeeds.
            if (this.spawner.isWaveCleared()) {
                if (this.spawner.getWave() >= this.spawner.getMaxWaves()) {
                    this.success(world);
                    VaultMod.LOGGER.info("Success!");
                } else {
                    this.spawner.spawnWave(world, this.pos);
                    VaultMod.LOGGER.info("Spawned new wave");
                }
            }
        }
    }

    /**
     * The guard makes fail and success mutually exclusive and one-shot, so each action list is
     * activated at most once.
     */
    private void fail(ServerLevel world) {
        if (this.phase == Phase.FAILED || this.phase == Phase.COMPLETED) {
            return;
        }

        this.phase = Phase.FAILED;
        this.invokeFailEvent(world);
        this.animation.onStart(ProtectVillagerAnimation.State.OPEN_ROOM);

        // Each activation draws a fresh seed from the world's random, so actions in one batch
        // share a single RandomSource.
        RandomSource random = JavaRandom.ofInternal(world.m_5822_().nextLong());
        for (ChallengeAction<?> action : this.failureActions) {
            action.onActivate(world, this, random);
        }
    }

    private void success(ServerLevel world) {
        if (this.phase == Phase.FAILED || this.phase == Phase.COMPLETED) {
            return;
        }

        this.phase = Phase.COMPLETED;
        this.invokeCompletionEvent(world);

        // Discard the villager on success
        Entity villagerEntity = world.m_8791_(this.villagerId);
        if (villagerEntity != null) {
            villagerEntity.m_146870_();
        }

        this.animation.onStart(ProtectVillagerAnimation.State.OPEN_ROOM);

        RandomSource random = JavaRandom.ofInternal(world.m_5822_().nextLong());
        for (ChallengeAction<?> action : this.successActions) {
            action.onActivate(world, this, random);
        }

        // Played at the controller position for every nearby listener, because the player argument
        // is null.
        world.m_5594_(null, this.pos, SoundEvents.f_12504_, SoundSource.NEUTRAL, 0.8F, 1.0F);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        // Fields are added only when the base class yields a tag; an empty Optional from super
        // writes nothing at all.
        return super.writeNbt().map(nbt -> {
            Adapters.BLOCK_CUBOID.writeNbt(this.zone).ifPresent(tag -> nbt.m_128365_("zone", tag));
            Adapters.UUID.writeNbt(this.villagerId).ifPresent(tag -> nbt.m_128365_("villager", tag));
            Adapters.DOUBLE.writeNbt(this.villagerHealth).ifPresent(tag -> nbt.m_128365_("villagerHealth", tag));
            Adapters.DOUBLE.writeNbt(this.villagerMaxHealth).ifPresent(tag -> nbt.m_128365_("villagerMaxHealth", tag));
            // The phase is stored by enum name and read back with valueOf, which throws
            // IllegalArgumentException for a name that is no longer a constant.
            nbt.m_128359_("phase", this.phase.name());

            this.writeActionsNbt(nbt, "successActions", this.successActions);
            this.writeActionsNbt(nbt, "failureActions", this.failureActions);
            this.writeActionsNbt(nbt, "scheduledSuccessActions", this.scheduledSuccessActions);
            this.writeActionsNbt(nbt, "scheduledFailureActions", this.scheduledFailureActions);

            this.spawner.writeNbt().ifPresent(tag -> nbt.m_128365_("spawner", tag));

            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        // Missing keys fall back to null for the zone and villager and to 0.0 for both health
        // values.
        this.zone = Adapters.BLOCK_CUBOID.readNbt(nbt.m_128423_("zone")).orElse(null);
        this.villagerId = Adapters.UUID.readNbt(nbt.m_128423_("villager")).orElse(null);
        this.villagerHealth = Adapters.DOUBLE.readNbt(nbt.m_128423_("villagerHealth")).orElse(0.0);
        this.villagerMaxHealth = Adapters.DOUBLE.readNbt(nbt.m_128423_("villagerMaxHealth")).orElse(0.0);

        this.readActionsNbt(nbt, "successActions", this.successActions);
        this.readActionsNbt(nbt, "failureActions", this.failureActions);
        this.readActionsNbt(nbt, "scheduledSuccessActions", this.scheduledSuccessActions);
        this.readActionsNbt(nbt, "scheduledFailureActions", this.scheduledFailureActions);

        if (nbt.m_128441_("spawner")) {
            this.spawner.readNbt(nbt.m_128469_("spawner"));
        }

        // Without a phase key the current phase, IDLE after construction, is kept.
        if (nbt.m_128441_("phase")) {
            this.phase = Phase.valueOf(nbt.m_128461_("phase"));
        }
    }

    @Override
    public boolean shouldRenderObjectives() {
        // Objectives are shown in every phase except ACTIVE, when the health bar is drawn instead.
        return this.phase != ProtectVillagerChallengeManager.Phase.ACTIVE;
    }

    @Override
    @OnlyIn(Dist.CLIENT)
    public void onRender(ChallengeRenderContext context) {
        if (this.phase != ProtectVillagerChallengeManager.Phase.ACTIVE) {
            return;
        }

        // Fraction of health left, e.g. 10 / 20 gives 0.5. A maximum of 0 or less, as after
        // loading without health keys, yields 0 instead of dividing.
        double progress = this.villagerMaxHealth <= 0 ? 0 : this.villagerHealth / this.villagerMaxHealth;
        this.renderProgressBar(context, HUD, progress, null);
    }

    public enum Phase {
        IDLE, STARTING, ACTIVE, FAILED, COMPLETED
    }
}
