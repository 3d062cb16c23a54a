/*
 * Runs a raid room as a phase machine, IDLE, then PROXIES and IN_WAVE in turn, then COMPLETED or
 * FAILED, driven by onTick and by the pedestal-click handler that onAttach registers. Actions
 * queued through addActions wait in scheduledActions until start turns them into the live actions
 * list. Each pick merges a pedestal's rolled pact into that list, and its mob actions fill the
 * horde. Each cleared wave raises wave until it reaches the spawner's target. complete then pays
 * the live actions plus the rolled completion entries, and end (shared with fail) strips riders,
 * clears pedestals and deletes the room.
 */
package selnenor.vault.core.vault.challenge.raid;

import selnenor.vault.block.entity.challenge.ChallengeControllerBlockEntity;
import selnenor.vault.block.entity.challenge.RaidControllerProxyBlockEntity;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.event.common.BlockUseEvent;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.challenge.action.AddMobsChallengeAction;
import selnenor.vault.core.vault.challenge.action.ChallengeAction;
import selnenor.vault.core.vault.challenge.action.MultiplyActionsChallengeAction;
import selnenor.vault.core.vault.challenge.base.ChallengeManager;
import selnenor.vault.core.vault.challenge.curse.renderer.context.ChallengeRenderContext;
import selnenor.vault.client.render.raid.RaidRoomHud;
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
import net.minecraft.nbt.Tag;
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
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A raid room: waves of a mob horde, with a pact picked between waves. When the room starts, its
 * standing mob actions fill the horde and the first pacts are dealt on the proxy pedestals. A
 * runner picks one (its mobs join the horde, its riders and rewards join the room's actions) and
 * the wave is released, through the room's gates (RaidRoomHorde) or, in rooms without gates, from
 * its spawner blocks. Each cleared wave deals new pacts until the wave target is reached; then the
 * completion entries are rolled and every reward is paid. A room whose runners all leave or die
 * during a wave fails.
 */
public class RaidChallengeManager extends ChallengeManager {
    /**
     * Set through setZone or readNbt; onAttach registers it and end unregisters it.
     */
    private BlockCuboid zone;
    /**
     * Keyed by offset from the controller, not by world position; the same offsets and entry lists
     * are reused for every deal. The linked map keeps insertion order, which fixes the deal order
     * passed to the cards and survives the NBT round trip.
     */
    private final Map<BlockPos, List<RaidActionEntry>> proxies = new LinkedHashMap<>();
    private final RaidSpawner spawner = new RaidSpawner();
    private final RaidRoomHorde horde = new RaidRoomHorde();
    /**
     * Grows with each pick and is never trimmed; complete pays every action in it that is not a
     * mob action.
     */
    private final List<ChallengeAction<?>> actions = new ArrayList<>();
    /**
     * Read only by start, so actions queued once the room has left IDLE are not computed into the
     * live list.
     */
    private final List<ChallengeAction<?>> scheduledActions = new ArrayList<>();
    /**
     * Rolled only in complete, each entry against its own probability, like a pact.
     */
    private final List<RaidActionEntry> completion = new ArrayList<>();
    private Phase phase = Phase.IDLE;
    /**
     * Compared to the spawner's target after each clear, even when the horde handles the spawning.
     */
    private int wave;
    private int latestPickSpawnStart;
    /**
     * Seeded from the clock and not saved, so rolls after a reload do not repeat earlier ones.
     */
    private final RandomSource random = JavaRandom.ofNanoTime();

    public RaidChallengeManager() {
    }

    public RaidChallengeManager(UUID uuid, ResourceKey<Level> dimension, BlockPos pos) {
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

    public Map<BlockPos, List<RaidActionEntry>> getProxies() {
        return this.proxies;
    }

    /** The number of waves cleared so far. */
    public int getWave() {
        return this.wave;
    }

    public RaidSpawner getSpawner() {
        return this.spawner;
    }

    public RaidRoomHorde getHorde() {
        return this.horde;
    }

    /**
     * The room's live actions: its standing ones and the pacts picked so far.
     */
    public List<ChallengeAction<?>> getActions() {
        return this.actions;
    }

    public Phase getPhase() {
        return this.phase;
    }

    /**
     * The index of the first spawn the latest pick added, 0 before any pick.
     */
    public int getLatestPickSpawnStart() {
        return this.latestPickSpawnStart;
    }


    /**
     * Duplicates are kept; nothing here touches the live list.
     */
    public void addActions(List<ChallengeAction<?>> actions) {
        this.scheduledActions.addAll(actions);
    }

    public void addCompletionEntries(List<RaidActionEntry> entries) {
        this.completion.addAll(entries);
    }

    @Override
    public void onAttach(ServerLevel world) {
        super.onAttach(world);
        this.registerZone(world);

        // A click counts only if its position, taken relative to the controller, is one of this
        // room's pedestal offsets. Every such click is marked handled, even one that cannot pick.
        // Only a main-hand click by a runner during PROXIES picks, and pick moves the phase to
        // IN_WAVE, so a second click in the same deal does nothing.
        CommonEvents.BLOCK_USE.in(world).at(BlockUseEvent.Phase.HEAD).of(ModBlocks.RAID_CONTROLLER_PROXY).register(this, data -> {
            BlockPos offset = data.getPos().m_141950_(this.pos);

            if (!this.proxies.containsKey(offset)) {
                return;
            }

            data.setResult(InteractionResult.SUCCESS);

            if (data.getHand() == InteractionHand.MAIN_HAND && data.getPlayer() instanceof ServerPlayer player
                    && this.phase == Phase.PROXIES && this.hasPlayer(player)) {
                this.pick(world, data.getPos());
            }
        });

        // Deaths are passed to the horde only during a wave in this room's level; mobs from
        // spawner blocks are not tracked here but by polling in spawner.tick.
        CommonEvents.ENTITY_DEATH.register(this, event -> {
            if (event.getEntity().f_19853_ == world && this.phase == Phase.IN_WAVE) {
                this.horde.onDeath(event.getEntityLiving());
            }
        });
    }

    @Override
    public boolean addPlayer(Player player) {
        // A runner who joins mid-room gets every live action's onAddPlayer, so riders already
        // picked apply to them as well.
        if (super.addPlayer(player)) {
            this.actions.forEach(action -> action.onAddPlayer(player));
            return true;
        }

        return false;
    }

    @Override
    public boolean removePlayer(Player player) {
        // Mirrors addPlayer, so a leaving runner loses the riders' effects; actions are only
        // notified when the base class really removed the player.
        if (super.removePlayer(player)) {
            this.actions.forEach(action -> action.onRemovePlayer(player));
            return true;
        }

        return false;
    }

    @Override
    public void onTick(ServerLevel world) {
        // After end marks the room deleted, ticks stop here before players or the base tick run
        // again.
        if (this.isDeleted()) {
            return;
        }

        this.refreshPlayers(world);
        super.onTick(world);

        // PROXIES waits on the click handler and COMPLETED or FAILED wait for deletion, so only
        // IDLE and IN_WAVE do work per tick.
        switch (this.phase) {
            case IDLE -> {
                if (this.canStartChallenge(world)) {
                    this.start(world);
                }
            }
            case IN_WAVE -> this.tickWave(world);
            default -> {
            }
        }
    }

    private void start(ServerLevel world) {
        // The scheduled actions become the live list here, and only mob actions activate at once
        // to fill the first horde. All other standing actions wait until complete pays them.
        this.computeActions(this.scheduledActions, this.actions, world);

        for (ChallengeAction<?> action : this.actions) {
            if (action instanceof AddMobsChallengeAction) {
                action.onActivate(world, this, this.random);
            }
        }

        world.m_5594_(null, this.pos, SoundEvents.f_12653_, SoundSource.BLOCKS, 1.4F, 1.0F);
        this.dealPacts(world);
    }

    /**
     * Deals a pact on every proxy pedestal, or releases the wave at once in a room without
     * pedestals.
     */
    private void dealPacts(ServerLevel world) {
        // With no pedestals the wave is released at once and the phase never becomes PROXIES;
        // every later clear does the same.
        if (this.proxies.isEmpty()) {
            this.startWave(world);
            return;
        }

        this.phase = Phase.PROXIES;
        int vaultLevel = this.getVaultLevel(world);
        int dealOrder = 0;

        // Each pedestal rolls its own entry list afresh, so two deals on the same pedestal can
        // differ. The block is placed first and then configured; if no proxy entity appears there,
        // the pedestal stands with no offer, and a pick on it adds nothing. dealOrder counts 0, 1,
        // 2 in map order.
        for (Map.Entry<BlockPos, List<RaidActionEntry>> entry : this.proxies.entrySet()) {
            BlockPos proxyPos = this.pos.m_141952_(entry.getKey());
            List<ChallengeAction<?>> offer = this.roll(entry.getValue(), vaultLevel);
            IZonedWorld.runWithBypass(world, true, () -> world.m_46597_(proxyPos, ModBlocks.RAID_CONTROLLER_PROXY.m_49966_()));

            if (world.m_7702_(proxyPos) instanceof RaidControllerProxyBlockEntity proxy) {
                proxy.setActions(offer);
                proxy.setController(this.pos);
                proxy.setArenaCard(RaidRoomCards.cardFor(offer), dealOrder++);
            }
        }
    }

    /**
     * Keeps each entry with chance equal to its probability, since nextFloat lies in [0,1):
     * probability 0.25 keeps it about one roll in four, 1 or more always, 0 or less never. Kept
     * entries are copied and populated, their actions are flattened at the vault level and
     * populated in turn, and the results are merged into one list.
     */
    private List<ChallengeAction<?>> roll(List<RaidActionEntry> entries, int vaultLevel) {
        return ChallengeAction.merge(entries.stream()
                .filter(entry -> this.random.nextFloat() < entry.getProbability())
                .<RaidActionEntry>map(ChallengeActionEntry::copy)
                .peek(entry -> entry.onPopulate(this.random))
                .flatMap(entry -> entry.getActions().stream())
                .flatMap(action -> action.flatten(this.random, vaultLevel))
                .peek(action -> action.onPopulate(this.random))
                .collect(Collectors.toList()));
    }

    /**
     * A click on a position without a proxy entity picks an empty pact, and the wave still starts.
     */
    private void pick(ServerLevel world, BlockPos proxyPos) {
        List<ChallengeAction<?>> picked = world.m_7702_(proxyPos) instanceof RaidControllerProxyBlockEntity proxy
                ? new ArrayList<>(proxy.getActions()) : new ArrayList<>();
        // Taken before the pact's mob actions activate, so it is the index of the first spawn this
        // pick adds: with 5 spawns already listed, a pact adding 3 makes them indices 5 to 7 and
        // stores 5.
        this.latestPickSpawnStart = this.spawner.getSpawns().size();
        // The snapshot lets only actions new to the list call onAddPlayer; actions that the merge
        // folds into an existing entry do not repeat it for runners who already have it.
        List<ChallengeAction<?>> before = new ArrayList<>(this.actions);
        ChallengeAction.merge(this.actions, picked);

        for (ChallengeAction<?> action : this.actions) {
            if (!before.contains(action)) {
                this.getOnlinePlayers(world).forEach(action::onAddPlayer);
            }
        }

        // Mob actions activate now to grow the horde, and a doubling action works on the whole
        // live list after the merge. Any other picked action waits for complete.
        for (ChallengeAction<?> action : picked) {
            if (action instanceof AddMobsChallengeAction) {
                action.onActivate(world, this, this.random);
            } else if (action instanceof MultiplyActionsChallengeAction multiply) {
                multiply.applyDoubling(world, this, this.actions);
            }
        }

        // Only the blocks are removed; the offsets and entry lists stay for the next deal.
        this.clearProxies(world);
        this.startWave(world);
    }

    private void clearProxies(ServerLevel world) {
        for (BlockPos offset : this.proxies.keySet()) {
            BlockPos proxyPos = this.pos.m_141952_(offset);
            IZonedWorld.runWithBypass(world, true, () -> world.m_46597_(proxyPos, Blocks.f_50016_.m_49966_()));
        }
    }

    /**
     * Without gates, every spawn listed so far appears at the spawner blocks, not only those the
     * latest pick added.
     */
    private void startWave(ServerLevel world) {
        this.phase = Phase.IN_WAVE;

        if (this.horde.isConfigured()) {
            this.horde.startWave(world, this, this.random);
        } else {
            this.spawner.spawnAtBlocks(world, this.pos, this.actions, this.random);
        }
    }

    private void tickWave(ServerLevel world) {
        // Checked before clearing, so a wave whose last mob dies as the last runner leaves still
        // fails.
        if (this.players.isEmpty()) {
            this.fail(world);
            return;
        }

        boolean cleared;

        if (this.horde.isConfigured()) {
            this.horde.tick(world, this, this.random);
            cleared = this.horde.isCleared();
        } else {
            this.spawner.tick(world);
            cleared = !this.spawner.hasAlive();
        }

        if (!cleared) {
            return;
        }

        // With the default target 1, the first cleared wave completes the room; with target 3,
        // clears one and two deal new pacts and the third completes.
        this.wave++;

        if (this.wave >= this.spawner.getTarget()) {
            this.complete(world);
        } else {
            this.dealPacts(world);
        }
    }

    private void complete(ServerLevel world) {
        this.phase = Phase.COMPLETED;
        this.horde.closeGates();
        // Rewards go into a new list, so the completion roll is merged into that list and not into
        // the live actions. Mob actions are skipped because their mobs came during the waves.
        List<ChallengeAction<?>> rewards = new ArrayList<>(this.actions);
        ChallengeAction.merge(rewards, this.roll(this.completion, this.getVaultLevel(world)));

        for (ChallengeAction<?> action : rewards) {
            if (!(action instanceof AddMobsChallengeAction)) {
                action.onActivate(world, this, this.random);
            }
        }

        this.invokeCompletionEvent(world);
        world.m_5594_(null, this.pos, SoundEvents.f_12504_, SoundSource.NEUTRAL, 0.8F, 1.0F);
        this.end(world);
    }

    private void fail(ServerLevel world) {
        // Unlike complete, no action is activated, so picked rewards are lost.
        this.phase = Phase.FAILED;
        this.horde.closeGates();
        this.invokeFailEvent(world);
        this.end(world);
    }

    private void end(ServerLevel world) {
        // Riders are removed first, while the live list is still intact; only runners online in
        // this level are reached.
        for (ServerPlayer player : this.getOnlinePlayers(world)) {
            this.actions.forEach(action -> action.onRemovePlayer(player));
        }

        this.clearProxies(world);
        this.unregisterZone(world.m_142572_());
        this.setControllerState(world, ChallengeControllerBlockEntity.State.DESTROYED);
        this.setDeleted(true);
    }

    @Override
    public boolean shouldRenderObjectives() {
        // False exactly in the phases where onRender draws the raid HUD instead.
        return this.phase != Phase.IN_WAVE && this.phase != Phase.PROXIES;
    }

    /** While picking pacts and fighting, the room's HUD stands in for the objectives. */
    @Override
    @OnlyIn(Dist.CLIENT)
    public void onRender(ChallengeRenderContext context) {
        super.onRender(context);
        if (!this.shouldRenderObjectives()) {
            RaidRoomHud.render(this, context.getMatrices(), context.getWidth());
        }
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        // Pedestals are saved as a list of offset and entry pairs so their order survives; the
        // phase is saved by enum name.
        return super.writeNbt().map(nbt -> {
            Adapters.BLOCK_CUBOID.writeNbt(this.zone).ifPresent(tag -> nbt.m_128365_("zone", tag));
            ListTag proxies = new ListTag();
            this.proxies.forEach((offset, entries) -> {
                CompoundTag proxy = new CompoundTag();
                Adapters.BLOCK_POS.writeNbt(offset).ifPresent(tag -> proxy.m_128365_("pos", tag));
                ListTag list = new ListTag();
                entries.forEach(entry -> entry.writeNbt().ifPresent(list::add));
                proxy.m_128365_("entries", list);
                proxies.add(proxy);
            });
            nbt.m_128365_("proxies", proxies);
            this.spawner.writeNbt().ifPresent(tag -> nbt.m_128365_("spawner", tag));
            nbt.m_128365_("horde", this.horde.write());
            this.writeActionsNbt(nbt, "actions", this.actions);
            this.writeActionsNbt(nbt, "scheduledActions", this.scheduledActions);
            ListTag completion = new ListTag();
            this.completion.forEach(entry -> entry.writeNbt().ifPresent(completion::add));
            nbt.m_128365_("completion", completion);
            nbt.m_128359_("phase", this.phase.name());
            nbt.m_128405_("wave", this.wave);
            nbt.m_128405_("latestPickSpawnStart", this.latestPickSpawnStart);
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        this.zone = Adapters.BLOCK_CUBOID.readNbt(nbt.m_128423_("zone")).orElse(null);
        // Cleared before filling so a reload onto an existing instance does not keep stale
        // pedestals. A pedestal whose offset cannot be read is dropped along with its entries; any
        // list element that is not a compound tag fails the cast.
        this.proxies.clear();

        if (nbt.m_128423_("proxies") instanceof ListTag proxies) {
            for (Tag tag : proxies) {
                CompoundTag proxy = (CompoundTag) tag;
                List<RaidActionEntry> entries = new ArrayList<>();

                if (proxy.m_128423_("entries") instanceof ListTag list) {
                    for (Tag entryTag : list) {
                        RaidActionEntry entry = new RaidActionEntry();
                        entry.readNbt((CompoundTag) entryTag);
                        entries.add(entry);
                    }
                }

                Adapters.BLOCK_POS.readNbt(proxy.m_128423_("pos")).ifPresent(offset -> this.proxies.put(offset, entries));
            }
        }

        this.spawner.readNbt(nbt.m_128469_("spawner"));
        this.horde.read(nbt.m_128469_("horde"));
        this.readActionsNbt(nbt, "actions", this.actions);
        this.readActionsNbt(nbt, "scheduledActions", this.scheduledActions);
        this.completion.clear();

        if (nbt.m_128423_("completion") instanceof ListTag completion) {
            for (Tag tag : completion) {
                RaidActionEntry entry = new RaidActionEntry();
                entry.readNbt((CompoundTag) tag);
                this.completion.add(entry);
            }
        }

        // A missing phase falls back to IDLE, which restarts the room on the next tick if it can
        // start; a name not in the enum makes valueOf throw.
        this.phase = nbt.m_128441_("phase") ? Phase.valueOf(nbt.m_128461_("phase")) : Phase.IDLE;
        this.wave = nbt.m_128451_("wave");
        this.latestPickSpawnStart = nbt.m_128451_("latestPickSpawnStart");
    }

    /**
     * A room only moves forward through these, except that PROXIES and IN_WAVE alternate once per
     * wave.
     */
    public enum Phase {
        IDLE, PROXIES, IN_WAVE, COMPLETED, FAILED
    }
}
