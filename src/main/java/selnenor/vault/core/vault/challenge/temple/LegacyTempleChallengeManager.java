/*
 * Runs the older temple room as phases IDLE, PICKING, FIGHTING, then COMPLETED or FAILED. A click
 * on the controller in IDLE draws, for each proxy position, one action from the positive pool and
 * one from the negative pool and places a pedestal holding both. A pedestal click during PICKING
 * keeps that pair as reward and danger, lowers every pedestal, activates the danger and has the
 * spawner spawn at the spawn positions. onTick then pays the reward when the spawner reports
 * completion, or fails once no runner is left, and either way end strips the danger and deletes
 * the room.
 */
package selnenor.vault.core.vault.challenge.temple;

import selnenor.vault.block.entity.challenge.ChallengeControllerBlockEntity;
import selnenor.vault.block.entity.challenge.TempleControllerProxyBlockEntity;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.event.common.BlockUseEvent;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.challenge.action.ChallengeAction;
import selnenor.vault.core.vault.challenge.base.ChallengeManager;
import selnenor.vault.core.world.storage.BlockCuboid;
import selnenor.vault.core.world.storage.IZonedWorld;
import selnenor.vault.init.ModBlocks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.jetbrains.annotations.Nullable;

/**
 * The older temple room, for controllers without a watchers setup: a click on the controller
 * raises the pedestals (proxy positions), each offering a reward drawn from the positive pool
 * paired with a danger drawn from the negative pool. A runner picks one pedestal: its danger is
 * let loose (its mobs spawn at the spawn positions, its riders fall on the runners), and once
 * every spawned mob is dead its reward is paid. A room whose runners all leave or die first fails.
 */
public class LegacyTempleChallengeManager extends ChallengeManager {
    private BlockCuboid zone;
    /**
     * Null means every pedestal offers no reward; the same holds for the negative pool and the
     * danger.
     */
    @Nullable
    private ChallengeAction<?> positivePool;
    @Nullable
    private ChallengeAction<?> negativePool;
    private final List<BlockPos> proxyPositions = new ArrayList<>();
    private final List<BlockPos> spawnPositions = new ArrayList<>();
    /**
     * Filled per deal and emptied on pick; values can be null when a pool is absent or draws
     * nothing, which still keeps the offset clickable.
     */
    private final Map<BlockPos, ChallengeAction<?>> positives = new LinkedHashMap<>();
    private final Map<BlockPos, ChallengeAction<?>> negatives = new LinkedHashMap<>();
    @Nullable
    private ChallengeAction<?> reward;
    /**
     * Kept past pick so end can remove its effects from the runners.
     */
    @Nullable
    private ChallengeAction<?> danger;
    private final TempleSpawner spawner = new TempleSpawner();
    private Phase phase = Phase.IDLE;
    private final RandomSource random = JavaRandom.ofNanoTime();

    public LegacyTempleChallengeManager() {
    }

    public LegacyTempleChallengeManager(UUID uuid, ResourceKey<Level> dimension, BlockPos pos, BlockCuboid zone,
                                        @Nullable ChallengeAction<?> positivePool, @Nullable ChallengeAction<?> negativePool) {
        super(uuid, dimension, pos);
        this.zone = zone;
        this.positivePool = positivePool;
        this.negativePool = negativePool;
    }

    @Override
    public BlockCuboid getZone() {
        return this.zone;
    }

    @Override
    public void setZone(BlockCuboid zone) {
        this.zone = zone;
    }

    public List<BlockPos> getProxyPositions() {
        return this.proxyPositions;
    }

    public List<BlockPos> getSpawnPositions() {
        return this.spawnPositions;
    }

    public TempleSpawner getSpawner() {
        return this.spawner;
    }

    @Override
    public void onAttach(ServerLevel world) {
        super.onAttach(world);
        this.spawner.onAttach(world, this);
        this.registerZone(world);

        // An offset counts if either map holds it, so a pedestal with a null reward and danger
        // still takes clicks. Only a main-hand click by a runner in PICKING picks; pick leaves
        // PICKING, so later clicks are only marked handled.
        CommonEvents.BLOCK_USE.in(world).at(BlockUseEvent.Phase.HEAD).of(ModBlocks.TEMPLE_CONTROLLER_PROXY).register(this, data -> {
            BlockPos offset = data.getPos().m_141950_(this.pos);

            if (!this.positives.containsKey(offset) && !this.negatives.containsKey(offset)) {
                return;
            }

            data.setResult(InteractionResult.SUCCESS);

            if (data.getHand() == InteractionHand.MAIN_HAND && data.getPlayer() instanceof ServerPlayer player
                    && this.phase == Phase.PICKING && this.hasPlayer(player)) {
                this.pick(world, offset);
            }
        });
    }

    @Override
    public void onDetach() {
        // Mirrors onAttach, detaching the spawner with the room.
        super.onDetach();
        this.spawner.onDetach();
    }

    @Override
    public void onClick(ServerLevel world, Player player) {
        // Only the first click in IDLE raises pedestals; once PICKING starts, further clicks skip
        // even the base class handling.
        if (this.phase != Phase.IDLE || !(player instanceof ServerPlayer)) {
            return;
        }

        super.onClick(world, player);
        this.raisePedestals(world);
    }

    /**
     * Draws one action from the pool (a pool expands to its choices on flatten).
     */
    @Nullable
    private ChallengeAction<?> draw(@Nullable ChallengeAction<?> pool, int vaultLevel) {
        // Works on a populated copy of the pool, flattens it at the vault level, populates each
        // choice and takes one uniformly: with four choices, nextInt(4) picks one. An absent pool
        // or one that flattens to nothing gives null.
        if (pool == null) {
            return null;
        }

        ChallengeAction<?> copy = pool.copy();
        copy.onPopulate(this.random);
        List<ChallengeAction<?>> choices = copy.flatten(this.random, vaultLevel).peek(action -> action.onPopulate(this.random)).collect(Collectors.toList());
        return choices.isEmpty() ? null : choices.get(this.random.nextInt(choices.size()));
    }

    private void raisePedestals(ServerLevel world) {
        this.phase = Phase.PICKING;
        int vaultLevel = this.getVaultLevel(world);

        // Each pedestal draws its own reward and danger, so pedestals differ. The offers are
        // stored before the block is placed, so a position without a proxy entity can still be
        // picked even though its pedestal shows nothing.
        for (BlockPos offset : this.proxyPositions) {
            BlockPos proxyPos = this.pos.m_141952_(offset);
            ChallengeAction<?> positive = this.draw(this.positivePool, vaultLevel);
            ChallengeAction<?> negative = this.draw(this.negativePool, vaultLevel);
            this.positives.put(offset, positive);
            this.negatives.put(offset, negative);
            IZonedWorld.runWithBypass(world, true, () -> world.m_46597_(proxyPos, ModBlocks.TEMPLE_CONTROLLER_PROXY.m_49966_()));

            if (world.m_7702_(proxyPos) instanceof TempleControllerProxyBlockEntity proxy) {
                proxy.setController(this.pos);
                proxy.setPositiveAction(positive);
                proxy.setNegativeAction(negative);
            }
        }

        this.registerZone(world);
        world.m_5594_(null, this.pos, SoundEvents.f_12653_, SoundSource.BLOCKS, 1.4F, 1.0F);
    }

    private void pick(ServerLevel world, BlockPos offset) {
        // Read before lowerPedestals, which empties both maps.
        this.reward = this.positives.get(offset);
        this.danger = this.negatives.get(offset);
        this.lowerPedestals(world);

        // The danger activates once, and each online runner gets its onAddPlayer so its riders
        // apply; a null danger means only the spawner's mobs.
        if (this.danger != null) {
            this.danger.onActivate(world, this, this.random);

            for (ServerPlayer player : this.getOnlinePlayers(world)) {
                this.danger.onAddPlayer(player);
            }
        }

        // Spawns happen whatever the danger was, and FIGHTING is set only afterwards.
        this.spawner.spawn(world, this.pos, this.spawnPositions);
        this.phase = Phase.FIGHTING;
    }

    private void lowerPedestals(ServerLevel world) {
        for (BlockPos offset : this.proxyPositions) {
            BlockPos proxyPos = this.pos.m_141952_(offset);
            IZonedWorld.runWithBypass(world, true, () -> world.m_46597_(proxyPos, Blocks.f_50016_.m_49966_()));
        }

        this.positives.clear();
        this.negatives.clear();
    }

    @Override
    public void onTick(ServerLevel world) {
        if (this.isDeleted()) {
            return;
        }

        this.refreshPlayers(world);
        super.onTick(world);
        // The spawner ticks in every phase, not only while fighting.
        this.spawner.onTick(world);

        if (this.phase != Phase.FIGHTING) {
            return;
        }

        // Completion is checked before the player check, so a clear in the same tick the last
        // runner leaves still pays the reward.
        if (this.spawner.isCompleted()) {
            this.phase = Phase.COMPLETED;

            if (this.reward != null) {
                this.reward.onActivate(world, this, this.random);
            }

            this.invokeCompletionEvent(world);
            world.m_5594_(null, this.pos, SoundEvents.f_12504_, SoundSource.NEUTRAL, 0.8F, 1.0F);
            this.end(world);
        } else if (this.players.isEmpty()) {
            // The spawner's mobs are despawned only on failure, before the fail event.
            this.phase = Phase.FAILED;
            this.spawner.despawnAll(world);
            this.invokeFailEvent(world);
            this.end(world);
        }
    }

    private void end(ServerLevel world) {
        // Only runners online in this level lose the danger's effects; pedestals need no clearing
        // here because pick already lowered them.
        if (this.danger != null) {
            for (ServerPlayer player : this.getOnlinePlayers(world)) {
                this.danger.onRemovePlayer(player);
            }
        }

        this.unregisterZone(world.m_142572_());
        this.setControllerState(world, ChallengeControllerBlockEntity.State.DESTROYED);
        this.setDeleted(true);
    }

    @Override
    public boolean shouldRenderObjectives() {
        // Objectives are hidden only while fighting.
        return this.phase != Phase.FIGHTING;
    }

    private static ListTag positions(List<BlockPos> positions) {
        ListTag list = new ListTag();
        positions.forEach(pos -> Adapters.BLOCK_POS.writeNbt(pos).ifPresent(list::add));
        return list;
    }

    private static void readPositions(CompoundTag nbt, String key, List<BlockPos> positions) {
        // Cleared first, so a missing or unreadable key leaves the list empty; unreadable
        // positions are skipped.
        positions.clear();

        if (nbt.m_128423_(key) instanceof ListTag list) {
            list.forEach(tag -> Adapters.BLOCK_POS.readNbt(tag).ifPresent(positions::add));
        }
    }

    private void writeOffers(CompoundTag nbt, String key, Map<BlockPos, ChallengeAction<?>> offers) {
        ListTag list = new ListTag();
        offers.forEach((offset, action) -> {
            CompoundTag entry = new CompoundTag();
            Adapters.BLOCK_POS.writeNbt(offset).ifPresent(tag -> entry.m_128365_("pos", tag));
            Adapters.CHALLENGE_ACTION.writeNbt(action).ifPresent(tag -> entry.m_128365_("action", tag));
            list.add(entry);
        });
        nbt.m_128365_(key, list);
    }

    /**
     * An entry whose action cannot be read is still kept with a null value, so its pedestal stays
     * clickable.
     */
    private void readOffers(CompoundTag nbt, String key, Map<BlockPos, ChallengeAction<?>> offers) {
        offers.clear();

        if (nbt.m_128423_(key) instanceof ListTag list) {
            list.forEach(tag -> {
                CompoundTag entry = (CompoundTag) tag;
                Adapters.BLOCK_POS.readNbt(entry.m_128423_("pos")).ifPresent(offset ->
                        offers.put(offset, Adapters.CHALLENGE_ACTION.readNbt(entry.m_128423_("action")).orElse(null)));
            });
        }
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            Adapters.BLOCK_CUBOID.writeNbt(this.zone).ifPresent(tag -> nbt.m_128365_("zone", tag));
            Adapters.CHALLENGE_ACTION.writeNbt(this.positivePool).ifPresent(tag -> nbt.m_128365_("positivePool", tag));
            Adapters.CHALLENGE_ACTION.writeNbt(this.negativePool).ifPresent(tag -> nbt.m_128365_("negativePool", tag));
            nbt.m_128365_("proxyPositions", positions(this.proxyPositions));
            nbt.m_128365_("spawnPositions", positions(this.spawnPositions));
            this.writeOffers(nbt, "positives", this.positives);
            this.writeOffers(nbt, "negatives", this.negatives);
            Adapters.CHALLENGE_ACTION.writeNbt(this.reward).ifPresent(tag -> nbt.m_128365_("reward", tag));
            Adapters.CHALLENGE_ACTION.writeNbt(this.danger).ifPresent(tag -> nbt.m_128365_("danger", tag));
            this.spawner.writeNbt().ifPresent(tag -> nbt.m_128365_("spawner", tag));
            nbt.m_128359_("phase", this.phase.name());
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        this.zone = Adapters.BLOCK_CUBOID.readNbt(nbt.m_128423_("zone")).orElse(null);
        this.positivePool = Adapters.CHALLENGE_ACTION.readNbt(nbt.m_128423_("positivePool")).orElse(null);
        this.negativePool = Adapters.CHALLENGE_ACTION.readNbt(nbt.m_128423_("negativePool")).orElse(null);
        readPositions(nbt, "proxyPositions", this.proxyPositions);
        readPositions(nbt, "spawnPositions", this.spawnPositions);
        this.readOffers(nbt, "positives", this.positives);
        this.readOffers(nbt, "negatives", this.negatives);
        this.reward = Adapters.CHALLENGE_ACTION.readNbt(nbt.m_128423_("reward")).orElse(null);
        this.danger = Adapters.CHALLENGE_ACTION.readNbt(nbt.m_128423_("danger")).orElse(null);

        // Without a saved spawner the current spawner state is kept as it is.
        if (nbt.m_128441_("spawner")) {
            this.spawner.readNbt(nbt.m_128469_("spawner"));
        }

        // A missing phase falls back to IDLE; a name not in the enum makes valueOf throw.
        this.phase = nbt.m_128441_("phase") ? Phase.valueOf(nbt.m_128461_("phase")) : Phase.IDLE;
    }

    public enum Phase {
        IDLE, PICKING, FIGHTING, COMPLETED, FAILED
    }
}
