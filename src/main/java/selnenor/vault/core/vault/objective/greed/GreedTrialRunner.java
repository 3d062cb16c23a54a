/*
 * Runs the per-cluster GREED events of a Greed Rush objective. start picks a raid or a boss fight
 * from the trial kind, tick advances every running trial, and onEntityDeath feeds deaths back into
 * the raid or boss logic. Raid state such as the wave total, the waves spawned and the deadline
 * lives on the GreedCluster. The only state kept here is a map from boss UUID to its fight host.
 * Raiders carry their cluster's list index, so tick and onEntityDeath must get the same cluster
 * list that start was indexed against. A cleared raid and a boss death both end in payOut, which
 * marks the cluster cleared, pays through the objective, fires progress events and sends a banner
 * card.
 */
package selnenor.vault.core.vault.objective.greed;

import selnenor.vault.block.entity.challenge.ChallengeControllerBlockEntity;
import selnenor.vault.block.entity.challenge.GreedEventPillarBlockEntity;
import selnenor.vault.config.greed.GreedClustersConfig;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.event.common.GreedRushProgressEvent;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.objective.GreedRushObjective;
import selnenor.vault.core.vault.objective.rune.RuneBossFight;
import selnenor.vault.core.vault.wave.SpawnPlacement;
import selnenor.vault.entity.boss.MobSpawningUtils;
import selnenor.vault.entity.boss.fight.BossArena;
import selnenor.vault.entity.boss.fight.BossFightDirector;
import selnenor.vault.entity.boss.rune.RuneBossFightHost;
import selnenor.vault.entity.boss.rune.RuneFightBossEntity;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ClientboundBannerCardMessage;
import selnenor.vault.network.message.GreedTrialMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Runs a cluster GREED event once it is started: a timed mob raid fought
 * through waves, or a boss fight, centred on the cluster's GREED event pillar.
 * Raid mobs are tagged with their cluster's index so their deaths advance
 * the right raid.
 */
public final class GreedTrialRunner {
    /** Entity-tag marking a mob spawned by, or counting for, a cluster's Greed event. */
    public static final String EVENT_MOB_TAG = "the_vault_greed_event_mob";

    /**
     * Persistent-data key holding a raider's cluster index. Its presence is what makes
     * onEntityDeath treat a death as a raider death instead of checking it against bosses.
     */
    private static final String TRIAL_CLUSTER_TAG = "GreedTrialCluster";

    /** Half-width of the trial bounds on the horizontal plane around the event pillar. */
    private static final double TRIAL_HALF_WIDTH = 24.0;

    /** Extent of the trial bounds below the pillar. */
    private static final double TRIAL_BELOW = 4.0;

    /** Extent of the trial bounds above the pillar. */
    private static final double TRIAL_ABOVE = 26.0;

    // Maximum vertical offset used when spawning raid mobs around the pillar.
    private static final int RAID_SPAWN_MAX_Y_OFFSET = 3;

    /**
     * The boss spot is searched 3 to 6 blocks from the pillar, and 3 to 12 on the widened retry.
     * BOSS_SPOT_HEIGHT_RANGE is passed as both vertical limits of each search.
     */
    private static final int BOSS_SPOT_MIN_DISTANCE = 3;

    private static final int BOSS_SPOT_MAX_DISTANCE = 6;

    private static final int BOSS_SPOT_HEIGHT_RANGE = 3;

    /** HUD sync interval. */
    private static final int HUD_SYNC_INTERVAL_TICKS = 20;

    private static final float HORN_VOLUME = 4.0F;

    /**
     * Body text colours of banner cards: the line colour for the first line and the hint colour
     * for the second. The FAILED_TITLE pair colours the title of failure cards, while success
     * cards use literal colours in payOut.
     */
    private static final int CARD_LINE_RGB = 0xFFF3D6;

    private static final int CARD_HINT_RGB = 0xE8D9A8;

    private static final int FAILED_TITLE_BASE_RGB = 0x8A8478;

    private static final int FAILED_TITLE_BRIGHT_RGB = 0xE0D8C8;

    /**
     * Used only to pay rewards. Its payEventReward result is the gained time shown on the success
     * card.
     */
    private final GreedRushObjective objective;

    /**
     * Fight hosts keyed by boss UUID. tickBoss adds one the first time it finds a live boss, and
     * entries are removed only when onEntityDeath sees that boss die.
     */
    private final Map<UUID, RuneBossFightHost> bossHosts = new HashMap<>();

    public GreedTrialRunner(GreedRushObjective objective) {
        this.objective = objective;
    }

    /** Whether the entity was spawned by (or otherwise counts toward) a GREED event. */
    public static boolean isEventMob(Entity entity) {
        // Raiders and bosses both get EVENT_MOB_TAG when they are spawned here.
        return entity.m_19880_().contains(EVENT_MOB_TAG);
    }

    /**
     * Starts a cluster's GREED event.
     *
     * @param clusterIndex the cluster's index in the Greed Rush objective
     */
    public void start(ServerLevel world, Vault vault, GreedCluster cluster, int clusterIndex, GreedTrial trial, BlockPos centre) {
        // GOLEM and BOOGIEMAN both run as boss fights, and any other kind starts nothing. Only the
        // raid path needs clusterIndex, because only raiders are tagged with it.
        switch (trial.kind()) {
            case RAID:
                startRaid(world, vault, cluster, clusterIndex, trial, centre);
                break;
            case GOLEM:
            case BOOGIEMAN:
                startBoss(world, vault, cluster, trial, centre);
                break;
        }
    }

    /**
     * Clusters that are not running, or that lack a trial or a centre, are skipped. Raid expiry
     * and host ticking happen on every call, but the HUD is resent only when the tick count is a
     * multiple of 20: tick 40 syncs and tick 41 does not.
     */
    public void tick(ServerLevel world, Vault vault, List<GreedCluster> clusters) {
        // The HUD is only resent once per sync interval.
        boolean syncHud = world.m_46467_() % HUD_SYNC_INTERVAL_TICKS == 0L;
        for (GreedCluster cluster : clusters) {
            if (!cluster.isTrialRunning()) {
                continue;
            }
            Optional<GreedTrial> trial = cluster.getTrial();
            Optional<BlockPos> centre = cluster.getTrialCentre();
            if (trial.isEmpty() || centre.isEmpty()) {
                continue;
            }
            if (trial.get().kind() == GreedTrialKind.RAID) {
                tickRaid(world, vault, cluster, trial.get(), centre.get(), syncHud);
            } else {
                tickBoss(world, vault, cluster, trial.get(), centre.get(), syncHud);
            }
        }
    }

    /**
     * Advances a raid when one of its tagged raiders dies, and pays out a
     * boss trial when its boss dies. {@code clusters} must be the list whose
     * indices the tagged raiders reference.
     */
    public void onEntityDeath(ServerLevel world, Vault vault, List<GreedCluster> clusters, LivingEntity entity) {
        // A raider is recognised by the cluster-index key, and a tagged entity never reaches the
        // boss check below. An index outside the list, for example 5 with three clusters, ignores
        // the death.
        if (entity.getPersistentData().m_128441_(TRIAL_CLUSTER_TAG)) {
            int clusterIndex = entity.getPersistentData().m_128451_(TRIAL_CLUSTER_TAG);
            if (clusterIndex < 0 || clusterIndex >= clusters.size()) {
                return;
            }

            this.onRaiderDied(world, vault, clusters.get(clusterIndex), clusterIndex, entity);
            return;
        }

        // Otherwise the dead entity is matched by UUID against each running cluster's boss. The
        // first match ends its host, if one exists, and pays out, celebrating at the boss's
        // position.
        for (GreedCluster cluster : clusters) {
            if (!cluster.isTrialRunning() || cluster.getTrialBoss().filter(entity.m_142081_()::equals).isEmpty()) {
                continue;
            }
            // The host is absent if the boss died before tickBoss first saw it alive, hence the
            // nullable lookup.
            Optional.ofNullable(this.bossHosts.remove(entity.m_142081_())).ifPresent(BossFightDirector::end);
            cluster.getTrial().ifPresent(trial ->
                    cluster.getTrialCentre().ifPresent(centre ->
                            this.payOutFight(world, vault, cluster, trial, centre, entity.m_142538_())));
            return;
        }
    }

    private void startRaid(ServerLevel world, Vault vault, GreedCluster cluster, int clusterIndex, GreedTrial trial, BlockPos centre) {
        GreedClustersConfig config = ModConfigs.GREED_CLUSTERS;
        // The wave total and deadline are rolled once and stored before the first wave, so
        // tickRaid and the HUD see them at once. For example, a 2400-tick duration started at tick
        // 1000 gives deadline 3400.
        int waves = config.rollRaidWaves(JavaRandom.ofNanoTime());
        long deadline = world.m_46467_() + config.getRaidDurationTicks();
        cluster.startRunningTrial(centre, waves, deadline);
        GreedEventPillarBlockEntity.markStarted(world, centre);
        world.m_5594_(null, centre, SoundEvents.f_12355_, SoundSource.HOSTILE, HORN_VOLUME, 1.0F);
        this.spawnRaidWave(world, vault, cluster, clusterIndex, trial, centre);
    }

    private void spawnRaidWave(ServerLevel world, Vault vault, GreedCluster cluster, int clusterIndex, GreedTrial trial, BlockPos centre) {
        GreedClustersConfig config = ModConfigs.GREED_CLUSTERS;
        RandomSource random = JavaRandom.ofNanoTime();
        // The wave is counted before its mobs spawn. That way the HUD sent below already includes
        // it, and onRaiderDied compares this count against the rolled total.
        cluster.markTrialWaveSpawned();
        // The raider count is the rolled per-wave count times mobFactor, so 4 with factor 2 gives
        // 8 spawn attempts. Each attempt draws from a freshly built pool, and an empty draw spawns
        // nothing.
        int raiders = config.rollRaidMobsPerWave(random) * trial.mobFactor();
        for (int i = 0; i < raiders; i++) {
            config.createRaidMobPool().getRandom(random).ifPresent(type -> this.spawnRaider(world, vault, type, centre, clusterIndex));
        }
        sendHud(world, raidMessage(world, cluster, trial));
    }

    private void spawnRaider(ServerLevel world, Vault vault, EntityType<?> type, BlockPos centre, int clusterIndex) {
        GreedClustersConfig config = ModConfigs.GREED_CLUSTERS;
        // Only types whose created entity is a Mob are spawned, so a wave can hold fewer raiders
        // than rolled.
        if (type.m_20615_(world) instanceof Mob raider) {
            MobSpawningUtils.spawnAround(world, vault, raider, Vec3.m_82539_(centre),
                    config.getRaidSpawnMinDistance(), config.getRaidSpawnMaxDistance(),
                    RAID_SPAWN_MAX_Y_OFFSET, mob -> {
                        // onEntityDeath and onRaiderDied both rely on this index to tie the mob to
                        // its cluster.
                        mob.getPersistentData().m_128405_(TRIAL_CLUSTER_TAG, clusterIndex);
                        mob.m_20049_(EVENT_MOB_TAG);
                    });
        }
    }

    private void tickRaid(ServerLevel world, Vault vault, GreedCluster cluster, GreedTrial trial, BlockPos centre, boolean syncHud) {
        // The raid fails only strictly after the deadline. It clears the cluster, sets the pillar
        // to FAILED, closes the HUD and sends the failure card to players inside the trial box. A
        // last raider dying on the deadline tick itself can still complete the raid.
        if (world.m_46467_() > cluster.getTrialDeadline()) {
            cluster.markTrialCleared();
            GreedEventPillarBlockEntity.markFinished(world, centre, ChallengeControllerBlockEntity.Outcome.FAILED);
            sendHud(world, GreedTrialMessage.ended());
            sendCard(world, vault, centre, new ClientboundBannerCardMessage(
                    trial.getDisplayName() + " Failed",
                    FAILED_TITLE_BASE_RGB, FAILED_TITLE_BRIGHT_RGB,
                    coloured("The raiders got away", CARD_LINE_RGB),
                    coloured("No reward this time", CARD_HINT_RGB)));
            return;
        }
        if (syncHud) {
            sendHud(world, raidMessage(world, cluster, trial));
        }
    }

    private void onRaiderDied(ServerLevel world, Vault vault, GreedCluster cluster, int clusterIndex, LivingEntity raider) {
        Optional<BlockPos> centre = cluster.getTrialCentre();
        Optional<GreedTrial> trial = cluster.getTrial();
        if (!cluster.isTrialRunning() || centre.isEmpty() || trial.isEmpty()) {
            return;
        }
        // The dying raider itself doesn't count as a raider left.
        boolean raidersLeft = !world.m_6443_(Mob.class, trialBounds(centre.get()),
                mob -> mob != raider && mob.m_6084_()
                        && mob.getPersistentData().m_128441_(TRIAL_CLUSTER_TAG)
                        && mob.getPersistentData().m_128451_(TRIAL_CLUSTER_TAG) == clusterIndex).isEmpty();
        if (raidersLeft) {
            return;
        }
        // While fewer waves have spawned than were rolled, the next wave starts. Once the count
        // reaches the total, for example 3 of 3, the last kill pays out at the dying raider's
        // position.
        if (cluster.getTrialWavesSpawned() < cluster.getTrialWaveCount()) {
            this.spawnRaidWave(world, vault, cluster, clusterIndex, trial.get(), centre.get());
            return;
        }
        this.payOutFight(world, vault, cluster, trial.get(), centre.get(), raider.m_142538_());
    }

    private void startBoss(ServerLevel world, Vault vault, GreedCluster cluster, GreedTrial trial, BlockPos centre) {
        // The boss type is looked up in the entity registry by the id the trial kind supplies.
        Optional<EntityType<?>> type = trial.kind().getBossEntity().map(ForgeRegistries.ENTITIES::getValue);
        if (type.isEmpty() || !(type.get().m_20615_(world) instanceof RuneFightBossEntity boss)) {
            // No boss type, or it doesn't create a rune fight boss: nothing is started.
            return;
        }
        // Fight scaling follows the vault's active tier.
        int activeTier = GreedRushObjective.getActiveTier(vault).orElse(1);
        boss.m_20049_(EVENT_MOB_TAG);
        // Players inside the trial box are gathered once here. Their number scales the fight, and
        // they guide the spawn search.
        List<ServerPlayer> players = playersInTrial(world, vault, centre);
        // Place the boss beside the event pillar.
        RuneBossFight.placeFightBoss(world, boss, bossSpotBeside(world, boss, centre, players),
                RuneBossFight.scalingFuryForCrateTier(activeTier), players.size());
        // The boss UUID stored here is the only way tickBoss and onEntityDeath find the boss.
        cluster.startBossTrial(centre, boss.m_142081_());
        GreedEventPillarBlockEntity.markStarted(world, centre);
        sendHud(world, GreedTrialMessage.boss(trial.getDisplayName(), boss.m_142049_()));
    }

    /**
     * The 3 to 6 ring is tried first, then the 3 to 12 ring. If both searches come back empty, the
     * boss is placed on the pillar position itself.
     */
    private static BlockPos bossSpotBeside(ServerLevel world, RuneFightBossEntity boss, BlockPos pillarPos, List<ServerPlayer> players) {
        SpawnPlacement.Search ring = new SpawnPlacement.Search(
                BOSS_SPOT_MIN_DISTANCE, BOSS_SPOT_MAX_DISTANCE,
                BOSS_SPOT_HEIGHT_RANGE, BOSS_SPOT_HEIGHT_RANGE, null);
        SpawnPlacement.Search widened = new SpawnPlacement.Search(
                BOSS_SPOT_MIN_DISTANCE, BOSS_SPOT_MAX_DISTANCE * 2,
                BOSS_SPOT_HEIGHT_RANGE, BOSS_SPOT_HEIGHT_RANGE, null);
        return SpawnPlacement.searchSpreadOrNear(world, boss, pillarPos, ring, widened, players, JavaRandom.ofNanoTime())
                .map(BlockPos::new)
                .orElse(pillarPos);
    }

    private void tickBoss(ServerLevel world, Vault vault, GreedCluster cluster, GreedTrial trial, BlockPos centre, boolean syncHud) {
        Optional<UUID> bossId = cluster.getTrialBoss();
        // Nothing is ticked while the boss UUID is unset, not loaded as a rune fight boss, or
        // dead. The trial keeps running until a death event pays it out.
        if (bossId.isEmpty() || !(world.m_8791_(bossId.get()) instanceof RuneFightBossEntity boss) || !boss.m_6084_()) {
            return;
        }
        // The stored host is reused, or a new one is created and stored. If no host can be built,
        // the next tick tries again.
        Optional<RuneBossFightHost> host = Optional.ofNullable(this.bossHosts.get(bossId.get()))
                .or(() -> this.createHost(world, vault, boss, centre)
                        .map(created -> {
                            this.bossHosts.put(bossId.get(), created);
                            return created;
                        }));
        host.ifPresent(RuneBossFightHost::tick);
        if (syncHud) {
            sendHud(world, GreedTrialMessage.boss(trial.getDisplayName(), boss.m_142049_()));
        }
    }

    private Optional<RuneBossFightHost> createHost(ServerLevel world, Vault vault, RuneFightBossEntity boss, BlockPos centre) {
        // The boss config is found by the entity type's registry name. A missing name or a missing
        // config gives no host.
        Optional<String> bossType = Optional.ofNullable(boss.m_6095_().getRegistryName()).map(Object::toString);
        int activeTier = GreedRushObjective.getActiveTier(vault).orElse(1);
        // The arena is centred on the middle of the pillar block with the configured radius. The
        // player supplier is re-run on every call and keeps listeners in the trial box who are not
        // outside the arena horizontally.
        BossArena arena = new BossArena(
                centre.m_123341_() + 0.5, centre.m_123343_() + 0.5,
                centre.m_123342_(), ModConfigs.RUNE_BOSS.getArenaRadius());
        return bossType.flatMap(ModConfigs.RUNE_BOSS::getBoss).map(config -> new RuneBossFightHost(
                world, boss, arena, config,
                RuneBossFight.scalingFuryForCrateTier(activeTier),
                () -> playersInTrial(world, vault, centre).stream()
                        .filter(player -> !arena.isOutside(player.m_20185_(), player.m_20189_()))
                        .toList()));
    }

    private void payOutFight(
            ServerLevel world, Vault vault, GreedCluster cluster, GreedTrial trial,
            BlockPos centre, BlockPos celebrateAt) {
        // The HUD close goes to every player in the level, but the reward goes only to listeners
        // inside the trial box.
        sendHud(world, GreedTrialMessage.ended());
        this.payOut(world, vault, cluster, trial, centre, celebrateAt, playersInTrial(world, vault, centre));
        // Flip the pillar to its finished state once the reward is paid.
        GreedEventPillarBlockEntity.markFinished(world, centre, ChallengeControllerBlockEntity.Outcome.COMPLETED);
    }

    /** Shows the failed-event banner and pays nothing. */
    void failClusterEvent(GreedCluster cluster, GreedTrial trial, List<ServerPlayer> players, String reason) {
        cluster.markTrialCleared();
        ClientboundBannerCardMessage card = new ClientboundBannerCardMessage(
                trial.getDisplayName() + " Failed",
                FAILED_TITLE_BASE_RGB, FAILED_TITLE_BRIGHT_RGB,
                coloured(reason, CARD_LINE_RGB),
                coloured("No reward this time", CARD_HINT_RGB));
        players.forEach(player -> ModNetwork.send(card, PacketDistributor.PLAYER.with(() -> player)));
    }

    /** Pays out a cluster event, centred and celebrated at the position where it finished. */
    void payOutClusterEvent(ServerLevel world, Vault vault, GreedCluster cluster, GreedTrial trial, BlockPos finishedAt, List<ServerPlayer> players) {
        // The finish position serves as both the reward centre and the celebration point, and the
        // pillar is not changed here.
        this.payOut(world, vault, cluster, trial, finishedAt, finishedAt, players);
    }

    /**
     * Pays out a cleared GREED event to the given players and shows each of
     * them the result banner.
     */
    private void payOut(
            ServerLevel world, Vault vault, GreedCluster cluster, GreedTrial trial,
            BlockPos eventCentre, BlockPos celebrateAt, List<ServerPlayer> players) {
        // The cluster is cleared first, so it no longer counts as running while the reward pays
        // out. A trial without a reward falls back to the legacy crates reward.
        cluster.markTrialCleared();
        GreedEventReward reward = trial.getReward().orElseGet(GreedEventReward::legacyTrialCrates);
        int greedTier = GreedRushObjective.getActiveTier(vault).orElse(1);
        int gainedTimeTicks = objective.payEventReward(
                world, vault, reward, trial.rewardFactor(), players, eventCentre, celebrateAt);
        GreedRushProgressEvent.Activity activity = progressActivityOf(trial.kind());
        // Each paying player gets one progress event with amount 1, using the activity derived
        // from the trial kind.
        players.forEach(player ->
                CommonEvents.GREED_RUSH_PROGRESS.invoke(vault, player.m_142081_(), activity, 1, 0));
        // shownAmount only decides singular or plural wording in the crate hint.
        int shownAmount = reward.payoutAmount(trial.rewardFactor(), greedTier);
        // Fight kinds read "beaten" and the others read "complete".
        String doneLine = trial.getDisplayName() + (trial.kind().isFight() ? " beaten" : " complete");
        String rewardText = reward.describe(
                trial.rewardFactor(), greedTier, GreedRushObjective.getCompletedBars(vault));
        ClientboundBannerCardMessage card = new ClientboundBannerCardMessage(
                rewardText + "!",
                0xFCBA03, 0xFFF8E0,
                coloured(doneLine, CARD_LINE_RGB),
                rewardHint(reward, shownAmount),
                gainedTimeTicks);
        players.forEach(player ->
                ModNetwork.send(card, PacketDistributor.PLAYER.with(() -> player)));
    }

    private static GreedRushProgressEvent.Activity progressActivityOf(GreedTrialKind kind) {
        // Non-fight kinds are reported as CLUSTER_EVENT.
        if (!kind.isFight()) {
            return GreedRushProgressEvent.Activity.CLUSTER_EVENT;
        }
        // Boss kinds carry a boss entity; anything else is a raid event.
        return kind.getBossEntity().isPresent()
                ? GreedRushProgressEvent.Activity.BOSS_TRIAL
                : GreedRushProgressEvent.Activity.RAID_TRIAL;
    }

    private static Component rewardHint(GreedEventReward reward, int shownAmount) {
        // Only crate rewards get a hint, and every other reward type shows an empty line.
        if (reward.getType() != GreedEventReward.Type.CRATES) {
            return TextComponent.f_131282_;
        }
        return coloured(shownAmount == 1
                ? "Claim a Greed Crate to keep it"
                : "Claim a Greed Crate to keep them", CARD_HINT_RGB);
    }

    private List<ServerPlayer> playersInTrial(ServerLevel world, Vault vault, BlockPos centre) {
        // Players inside the box who are not listeners of this vault are excluded.
        return world.m_6443_(ServerPlayer.class, trialBounds(centre),
                player -> vault.get(Vault.LISTENERS).contains(player.m_142081_()));
    }

    private void sendCard(ServerLevel world, Vault vault, BlockPos centre, ClientboundBannerCardMessage card) {
        playersInTrial(world, vault, centre).forEach(player ->
                ModNetwork.send(card, PacketDistributor.PLAYER.with(() -> player)));
    }

    private static Component coloured(String text, int rgb) {
        return new TextComponent(text).m_130938_(style -> style.m_178520_(rgb));
    }

    private void sendHud(ServerLevel world, GreedTrialMessage message) {
        // The HUD goes to every player in the level, not only to those inside the trial box.
        for (ServerPlayer player : world.m_6907_()) {
            ModNetwork.send(message, PacketDistributor.PLAYER.with(() -> player));
        }
    }

    private static GreedTrialMessage raidMessage(ServerLevel world, GreedCluster cluster, GreedTrial trial) {
        // The value is clamped at zero, so after the deadline the countdown reads 0. For example,
        // deadline 3400 at tick 3410 shows 0.
        int ticksLeft = (int) Math.max(0L, cluster.getTrialDeadline() - world.m_46467_());
        return GreedTrialMessage.raid(trial.getDisplayName(),
                cluster.getTrialWavesSpawned(), cluster.getTrialWaveCount(), ticksLeft,
                ModConfigs.GREED_CLUSTERS.getRaidDurationTicks());
    }

    /** Box around the event pillar that counts as being in the event. */
    private static AABB trialBounds(BlockPos centre) {
        // The box is measured from the pillar's block corner. A pillar at (100, 64, 200) gives x
        // 76 to 124, y 60 to 90 and z 176 to 224.
        return new AABB(
                centre.m_123341_() - TRIAL_HALF_WIDTH, centre.m_123342_() - TRIAL_BELOW, centre.m_123343_() - TRIAL_HALF_WIDTH,
                centre.m_123341_() + TRIAL_HALF_WIDTH, centre.m_123342_() + TRIAL_ABOVE, centre.m_123343_() + TRIAL_HALF_WIDTH);
    }
}
