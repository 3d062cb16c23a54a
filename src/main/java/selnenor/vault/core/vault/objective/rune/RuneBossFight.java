/*
 * Tracks one rune boss encounter at a pillar as it moves from PLANNING through COUNTDOWN and
 * FIGHTING to WON. summon checks the fed runes' fury and starts the countdown. onTick then drives
 * the room animation, keeps the set of players inside the room, spawns a fury-scaled boss in place
 * of the pillar and watches it each tick. onBossDied adds the fed runes and extra tiers to the
 * award crates, while reset refunds the runes, restores the pillar and returns the fight to
 * PLANNING. writeFuryBits/readFuryBits carry the full state, writeBits/readBits an older layout
 * that loads as a finished fight, and appendClientSyncState hashes the fields shown to clients.
 */
package selnenor.vault.core.vault.objective.rune;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.VaultMod;
import selnenor.vault.block.entity.BossRunePillarTileEntity;
import selnenor.vault.client.render.boss.BossCountdownHud;
import selnenor.vault.client.render.boss.rune.FuryBar;
import selnenor.vault.config.VaultRuneBossConfig;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.basic.EnumAdapter;
import selnenor.vault.core.data.compound.ItemStackList;
import selnenor.vault.core.data.sync.context.SyncContext;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.objective.AwardCrateObjective;
import selnenor.vault.core.vault.objective.RuneBossObjective;
import selnenor.vault.core.vault.player.Listener;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.world.data.entity.PartialEntity;
import selnenor.vault.core.world.storage.BlockCuboid;
import selnenor.vault.core.world.storage.IZonedWorld;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.entity.boss.fight.BossArena;
import selnenor.vault.entity.boss.fight.BossCountdown;
import selnenor.vault.entity.boss.fight.BossPlayerScaling;
import selnenor.vault.entity.boss.rune.RuneBossFightHost;
import selnenor.vault.entity.boss.rune.RuneFightBossEntity;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.world.data.WorldZonesData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntFunction;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The host and the missing-boss and empty-arena counters are not serialized, so after loading,
 * tickFight rebuilds the host from the live boss on its next fight tick and both counters restart
 * at zero.
 */
public class RuneBossFight {

    /**
     * summon moves PLANNING to COUNTDOWN, spawnBoss moves COUNTDOWN to FIGHTING and onBossDied
     * moves FIGHTING to WON. reset, called from the countdown or fight tick, moves either back to
     * PLANNING, and readBits sets WON directly.
     */
    public enum Phase {
        PLANNING,
        COUNTDOWN,
        FIGHTING,
        WON
    }

    /**
     * Fixed id for the max-health modifier that placeFightBoss adds for fury and player scaling.
     */
    private static final UUID FURY_HEALTH_MODIFIER_ID = UUID.fromString("4d9c3a51-7f0e-4c6b-9a8d-2b1f6e5c7a30");
    /**
     * The fight resets only after more than 100 consecutive fight ticks in which the boss lookup
     * returns null, so the 101st such tick triggers it.
     */
    private static final int MISSING_BOSS_RESET_TICKS = 100;
    /**
     * The fight resets after more than 200 consecutive ticks with a live boss and an empty players
     * set.
     */
    private static final int EMPTY_ARENA_RESET_TICKS = 200;
    /**
     * Horizontal radius of the ring around the pillar centre on which pullInside places players.
     */
    private static final double PULL_IN_RADIUS = 3.0;
    /**
     * Subtracted from the arena radius at spawn, so players already within radius minus one,
     * measured horizontally, are not moved.
     */
    private static final double KEEP_INSIDE_CURTAIN = 1.0;
    /**
     * standingSpot tries offsets 0 through 4 above the ring block, five positions in all.
     */
    private static final int STANDING_SEARCH_BLOCKS = 4;
    /**
     * In the older layout, every 10 runes counted as one crate tier, with the count rounded up.
     */
    private static final int LEGACY_RUNES_PER_CRATE_TIER = 10;
    private static final String DEFAULT_BOSS_NAME = "Rune Boss";
    /**
     * During the fight, phaseTicks enters the sync hash only once per 10 ticks.
     */
    private static final int FIGHT_SYNC_TICKS = 10;
    private static final float SPAWN_SOUND_VOLUME = 0.8F;
    private static final float SPAWN_SOUND_PITCH = 0.9F;

    /**
     * Pillar position. The arena centre, the boss spawn point and the pull-in ring all use its x
     * and z plus 0.5.
     */
    private BlockPos origin;
    /**
     * Cuboid relative to origin that isInRoom offsets by origin. While it is null, player tracking
     * is skipped.
     */
    private BlockCuboid zone;
    /**
     * World zone id, removed from WorldZonesData once the open-room animation completes and then
     * set to 0 so the removal happens only once.
     */
    private int zoneId;
    private RoomStyle roomStyle = RoomStyle.BOSS_1;
    /**
     * UUIDs of players counted as in the room. A member who goes offline stays in the set, because
     * refreshPlayers removes only online players.
     */
    private final Set<UUID> players = new HashSet<>();
    @Nullable private ResourceLocation bossType;
    @Nullable private UUID bossId;
    /**
     * Mirrored from the boss on each fight tick for the health HUD. totalHealth only grows during
     * a fight, and reset zeroes both.
     */
    private double currentHealth;
    private double totalHealth;
    private final RuneBossAnimation animation = new RuneBossAnimation();
    private boolean completed;
    private Phase phase = Phase.PLANNING;
    /**
     * At least 1 when built by lock. The fed fury must reach it before summon succeeds.
     */
    private int minimumFury;
    private int fedFury;
    /**
     * Set to at least 1 by summon and back to 0 by reset.
     */
    private int crateTier;
    private int phaseTicks;
    /**
     * -1 until the boss dies, then the fight length in ticks. While it is set, onTick keeps
     * counting phaseTicks after completion.
     */
    private int endTick = -1;
    /**
     * Runes offered at summon. reset refunds both hoards, and only the sealed runes of fed go into
     * the award crates.
     */
    private final RuneHoard fed = new RuneHoard();
    private final RuneHoard unfed = new RuneHoard();
    /**
     * Block entity data of the pillar, saved before spawnBoss clears the block so reset can
     * restore it.
     */
    @Nullable private CompoundTag pillarTag;
    /**
     * Rune count carried by the older layout, which readBits turns into fedFury and crateTier.
     */
    private int legacyRuneCount;

    @Nullable private RuneBossFightHost host;
    private int missingBossTicks;
    private int emptyArenaTicks;

    /**
     * Builds a PLANNING fight from the pillar's position, zone, zone id and room style. A
     * minimumFury of 0 or less is stored as 1.
     */
    public static RuneBossFight lock(BossRunePillarTileEntity pillar, int minimumFury, ResourceLocation bossType) {
        RuneBossFight fight = new RuneBossFight();
        fight.origin = pillar.m_58899_();
        fight.zone = pillar.getZone();
        fight.zoneId = pillar.getZoneId();
        fight.roomStyle = pillar.getRoomStyle();
        fight.minimumFury = Math.max(1, minimumFury);
        fight.bossType = bossType;
        return fight;
    }

    public BlockPos getOrigin() {
        return this.origin;
    }

    public Set<UUID> getPlayers() {
        return this.players;
    }

    @Nullable
    public UUID getBossId() {
        return this.bossId;
    }

    @Nullable
    public ResourceLocation getBossType() {
        return this.bossType;
    }

    public Phase getPhase() {
        return this.phase;
    }

    public boolean isCompleted() {
        return this.completed;
    }

    public int getMinimumFury() {
        return this.minimumFury;
    }

    public int getFedFury() {
        return this.fedFury;
    }

    public double getScalingFury() {
        return scalingFuryForCrateTier(this.crateTier);
    }

    /**
     * Tier is floored at 1, so tiers 0 and 1 give the same value. With a configured minimum fury
     * of 10, tier 3 gives 30.0.
     */
    public static double scalingFuryForCrateTier(int crateTier) {
        return Math.max(1, crateTier) * (double) ModConfigs.RUNE_BOSS.getMinimumFury();
    }

    public int getCrateTier() {
        return this.crateTier;
    }

    /**
     * True once the boss has spawned, and it stays true after the win.
     */
    public boolean isArenaUp() {
        return this.phase == Phase.FIGHTING || this.phase == Phase.WON;
    }

    public int getPhaseTicks() {
        return this.phaseTicks;
    }

    public int getEndTick() {
        return this.endTick;
    }

    /**
     * Integer division with the divisor floored at 1. For example, fury 25 at 10 per tier gives
     * tier 2, and a per-tier value of 0 divides by 1.
     */
    public static int crateTierOf(int fury, int furyPerTier) {
        return fury / Math.max(1, furyPerTier);
    }

    /**
     * Centred on the middle of the pillar block in x and z, with y at the block's base and the
     * radius taken from config.
     */
    public BossArena arena() {
        return new BossArena(this.origin.m_123341_() + 0.5, this.origin.m_123343_() + 0.5, this.origin.m_123342_(),
                ModConfigs.RUNE_BOSS.getArenaRadius());
    }

    public void onTick(VirtualWorld world, Vault vault, RuneBossObjective objective) {
        // Starts the close-room animation the first time an idle animation is seen while the fight
        // is still in PLANNING.
        if (this.animation.getState() == RuneBossAnimation.State.IDLE && this.phase == Phase.PLANNING && !this.completed)
            this.animation.onStart(RuneBossAnimation.State.CLOSE_ROOM);
        // The animation keeps ticking until it completes, whatever the phase, including the
        // open-room animation after a win.
        if (this.animation.getState() != RuneBossAnimation.State.IDLE && !this.animation.isCompleted()) {
            this.animation.onTick(world, this.origin, this.roomStyle, vault);
            if (this.animation.getState() == RuneBossAnimation.State.OPEN_ROOM && this.animation.isCompleted()
                    && this.zoneId > 0) {
                WorldZonesData.get(world.m_142572_())
                        .getOrCreate(world.m_46472_())
                        .remove(this.zoneId);
                this.zoneId = 0;
            }
        }
        // A finished fight skips player tracking and fight logic and only advances phaseTicks once
        // endTick is set.
        if (this.completed) {
            if (this.endTick != -1) this.phaseTicks++;
            return;
        }
        this.refreshPlayers(world);
        if (this.phase == Phase.COUNTDOWN) {
            this.tickCountdown(world, objective);
        } else if (this.phase == Phase.FIGHTING) {
            this.phaseTicks++;
            this.tickFight(world, objective);
        }
    }

    private void tickCountdown(VirtualWorld world, RuneBossObjective objective) {
        // The bell gets the tick count before it is incremented.
        BossCountdown.playSecondBell(world, this.origin, this.phaseTicks);
        this.phaseTicks++;
        if (BossCountdown.isDone(this.phaseTicks)) {
            // If the boss cannot be created, reset refunds the runes and returns the fight to
            // PLANNING.
            if (!this.spawnBoss(world)) this.reset(world, objective);
        }
    }

    private void tickFight(VirtualWorld world, RuneBossObjective objective) {
        Entity entity = this.bossId == null ? null : world.m_8791_(this.bossId);
        // A live boss clears the missing counter. The empty-arena counter grows only while the
        // players set is empty and otherwise drops to 0.
        if (entity instanceof RuneFightBossEntity boss && boss.m_6084_()) {
            this.missingBossTicks = 0;
            this.emptyArenaTicks = this.players.isEmpty() ? this.emptyArenaTicks + 1 : 0;
            if (this.emptyArenaTicks > EMPTY_ARENA_RESET_TICKS) {
                this.reset(world, objective);
                return;
            }
            // The host is created lazily, for example after a load. If the config has no entry for
            // the boss type it stays null and creation is retried on every tick.
            if (this.host == null) this.host = this.createHost(world, boss);
            if (this.host != null) this.host.tick();
            this.currentHealth = boss.m_21223_();
            // Taking the maximum keeps the bar's total from shrinking if the boss's maximum health
            // drops.
            this.totalHealth = Math.max(this.totalHealth, boss.m_21233_());
            return;
        }
        // An entity that is found but is not a live RuneFightBossEntity zeroes the counter, so
        // only null lookups move toward a reset.
        this.missingBossTicks = entity == null ? this.missingBossTicks + 1 : 0;
        if (this.missingBossTicks > MISSING_BOSS_RESET_TICKS) this.reset(world, objective);
    }

    @Nullable
    private RuneBossFightHost createHost(VirtualWorld world, RuneFightBossEntity boss) {
        if (this.bossType == null) return null;
        Optional<VaultRuneBossConfig.Boss> bossConfig = ModConfigs.RUNE_BOSS.getBoss(this.bossType.toString());
        return bossConfig
                .map(config -> new RuneBossFightHost(world, boss, this.arena(), config,
                        this.getScalingFury(), () -> this.onlinePlayers(world)))
                .orElse(null);
    }

    /**
     * Keeps only members who are online and in this world, in HashSet iteration order.
     */
    private List<ServerPlayer> onlinePlayers(VirtualWorld world) {
        List<ServerPlayer> online = new ArrayList<>();
        for (UUID uuid : this.players) {
            ServerPlayer player = world.m_142572_().m_6846_().m_11259_(uuid);
            if (player != null && player.f_19853_ == world) online.add(player);
        }
        return online;
    }

    /**
     * Returns false and changes nothing unless the fight is in PLANNING, not completed and has a
     * boss type.
     */
    public boolean summon(Vault vault, RuneHoard fedRunes, RuneHoard unfedRunes) {
        if (this.phase != Phase.PLANNING || this.completed || this.bossType == null) return false;
        int fury = fedRunes.fury(ModConfigs.RUNE_BOSS);
        // Fails when the fed fury is below the minimum or the boss type has no registered entity.
        if (fury < this.minimumFury || ForgeRegistries.ENTITIES.getValue(this.bossType) == null) return false;
        this.fed.clear();
        this.fed.addAll(fedRunes);
        this.unfed.clear();
        this.unfed.addAll(unfedRunes);
        this.fedFury = fury;
        // For example, fury 25 with 10 fury per tier gives tier 2, and fury 5 with 10 per tier
        // gives 0, which is raised to 1.
        this.crateTier = Math.max(1, crateTierOf(fury, RuneBossObjective.furyPerTier(vault, this.minimumFury)));
        this.phase = Phase.COUNTDOWN;
        this.phaseTicks = 0;
        return true;
    }

    private boolean spawnBoss(VirtualWorld world) {
        VaultRuneBossConfig config = ModConfigs.RUNE_BOSS;
        EntityType<?> type = this.bossType == null ? null : ForgeRegistries.ENTITIES.getValue(this.bossType);
        // Creates the entity from its type and requires it to be a RuneFightBossEntity. When it is
        // not, the method returns false before touching the world.
        if (!(type != null && type.m_20615_(world) instanceof RuneFightBossEntity boss)) return false;
        // Refreshed first so the player count used for health scaling is current.
        this.refreshPlayers(world);
        // Keep the pillar's data so a reset can put the pillar back.
        BlockEntity pillar = world.m_7702_(this.origin);
        this.pillarTag = pillar == null ? null : pillar.m_187480_();
        // The pillar block is replaced with air inside runWithBypass, with block update flags 3.
        IZonedWorld.runWithBypass(world, true, () -> world.m_7731_(this.origin, Blocks.f_50016_.m_49966_(), 3));
        // The scaling count is the size of the players set, which can include members who are
        // offline.
        placeFightBoss(world, boss, this.origin, this.getScalingFury(), this.players.size());
        this.bossId = boss.m_142081_();
        this.phase = Phase.FIGHTING;
        this.phaseTicks = 0;
        this.endTick = -1;
        this.currentHealth = boss.m_21223_();
        this.totalHealth = boss.m_21233_();
        this.missingBossTicks = 0;
        this.emptyArenaTicks = 0;
        // Cleared so tickFight builds a fresh host for the new boss.
        this.host = null;
        // Only online members standing farther than the arena radius minus one from the centre are
        // moved onto the ring.
        this.pullInside(world, this.onlinePlayers(world), config.getArenaRadius() - KEEP_INSIDE_CURTAIN);
        return true;
    }

    /**
     * For example, health percent per fury 10 and scaling fury 10 give 1.0 times the player
     * factor. A total of 1.5 adds a MULTIPLY_TOTAL modifier of 0.5, which is +50% max health, and
     * current health is then set to the new maximum.
     */
    public static void placeFightBoss(ServerLevel world, RuneFightBossEntity boss, BlockPos origin,
                                      double scalingFury, int playerCount) {
        VaultRuneBossConfig config = ModConfigs.RUNE_BOSS;
        boss.m_7678_(origin.m_123341_() + 0.5, origin.m_123342_(), origin.m_123343_() + 0.5,
                world.f_46441_.nextFloat() * 360F, 0F);
        boss.m_6518_(world, world.m_6436_(origin), MobSpawnType.SPAWNER, null, null);
        boss.m_21530_();
        double healthMultiplier = config.getHealthPercentPerFury() / 100.0 * scalingFury *
                BossPlayerScaling.healthMultiplier(Math.max(1, playerCount),
                        config.getHealthPercentPerExtraPlayer());
        AttributeInstance maxHealth = boss.m_21051_(Attributes.f_22276_);
        if (maxHealth != null) {
            maxHealth.m_22125_(new AttributeModifier(FURY_HEALTH_MODIFIER_ID, "Rune Boss Fury",
                    healthMultiplier - 1.0, AttributeModifier.Operation.MULTIPLY_TOTAL));
            // Without this line the boss would spawn with its pre-modifier health below the raised
            // maximum.
            boss.m_21153_(boss.m_21233_());
        }
        world.m_7967_(boss);
        world.m_5594_(null, origin, SoundEvents.f_12563_, SoundSource.HOSTILE, SPAWN_SOUND_VOLUME, SPAWN_SOUND_PITCH);
    }

    /**
     * Ignored unless the fight is in FIGHTING and not completed, so repeated death calls award the
     * crate only once.
     */
    public void onBossDied(Vault vault) {
        if (this.phase != Phase.FIGHTING || this.completed) return;
        if (this.host != null) {
            this.host.end();
            this.host = null;
        }
        this.phase = Phase.WON;
        this.completed = true;
        // phaseTicks restarted at 0 in spawnBoss, so endTick is the number of fight ticks.
        this.endTick = this.phaseTicks;
        this.currentHealth = 0;
        this.animation.onStart(RuneBossAnimation.State.OPEN_ROOM);
        this.awardCrate(vault);
    }

    /**
     * Every AwardCrateObjective gets copies of each sealed fed rune's item, and its ITEM_QUANTITY
     * rises by crateTier minus 1, so tier 3 adds 2.0. With several crate objectives, each one gets
     * the full set.
     */
    private void awardCrate(Vault vault) {
        List<ItemStack> rewards = new ArrayList<>();
        for (RuneHoard.SealedRune sealed : this.fed.getSealed()) {
            rewards.add(sealed.item().m_41777_());
        }
        int extraTiers = Math.max(0, this.crateTier - 1);
        for (AwardCrateObjective crate : vault.get(Vault.OBJECTIVES).getAll(AwardCrateObjective.class)) {
            crate.setIfAbsent(AwardCrateObjective.ADDITIONAL_ITEMS, ItemStackList::create);
            crate.modify(AwardCrateObjective.ADDITIONAL_ITEMS, list -> {
                list.addAll(rewards);
                return list;
            });
            crate.set(AwardCrateObjective.ITEM_QUANTITY,
                    crate.getOr(AwardCrateObjective.ITEM_QUANTITY, 0.0F) + (float) extraTiers);
        }
    }

    /**
     * Ends the host and discards the boss entity if it is still loaded. Runes are refunded before
     * the hoards are cleared. bossType, minimumFury and players are kept so the fight can be
     * summoned again from PLANNING.
     */
    private void reset(VirtualWorld world, RuneBossObjective objective) {
        if (this.host != null) {
            this.host.end();
            this.host = null;
        }
        if (this.bossId != null) {
            Entity boss = world.m_8791_(this.bossId);
            if (boss != null) boss.m_146870_();
        }
        // The pillar is restored only when its data was saved and the origin block is currently
        // air. The restored entity reloads that data and is marked locked.
        if (this.pillarTag != null && world.m_8055_(this.origin).m_60795_()) {
            CompoundTag tag = this.pillarTag;
            IZonedWorld.runWithBypass(world, true,
                    () -> world.m_7731_(this.origin, ModBlocks.RUNE_PILLAR.m_49966_(), 3));
            if (world.m_7702_(this.origin) instanceof BossRunePillarTileEntity restored) {
                restored.m_142466_(tag);
                restored.setLocked();
            }
        }
        objective.refundRunes(this.fed, this.unfed);
        this.fed.clear();
        this.unfed.clear();
        this.fedFury = 0;
        this.crateTier = 0;
        this.bossId = null;
        this.phase = Phase.PLANNING;
        this.phaseTicks = 0;
        this.currentHealth = 0;
        this.totalHealth = 0;
        this.missingBossTicks = 0;
        this.emptyArenaTicks = 0;
    }

    /**
     * Collects runner players in this world who are not already in the room. A keepWithin of -1
     * moves every one of them, and the refresh then adds them to the players set.
     */
    public void pullPartyIn(VirtualWorld world, Vault vault) {
        List<ServerPlayer> runners = new ArrayList<>();
        for (Listener listener : vault.get(Vault.LISTENERS).getAll())
            if (listener instanceof Runner)
                listener.getPlayer().ifPresent(player -> {
                    if (player.f_19853_ == world && !this.isInRoom(player)) runners.add(player);
                });
        this.pullInside(world, runners, -1.0);
        this.refreshPlayers(world);
    }

    /**
     * Players are spaced evenly around the ring. For example, four players get angles 0, pi/2, pi
     * and 3pi/2, which are blocks 3 east, south, west and north of the centre, floored. With an
     * empty list the placement loop never runs.
     */
    private void pullInside(VirtualWorld world, List<ServerPlayer> candidates, double keepWithin) {
        List<ServerPlayer> moving = new ArrayList<>();
        double centreX = this.origin.m_123341_() + 0.5;
        double centreZ = this.origin.m_123343_() + 0.5;
        for (ServerPlayer player : candidates) {
            double dx = player.m_20185_() - centreX;
            double dz = player.m_20189_() - centreZ;
            // A negative keepWithin moves every candidate. Otherwise, only candidates whose
            // horizontal distance is above keepWithin are moved.
            if (keepWithin < 0.0 || !(Math.sqrt(dx * dx + dz * dz) <= keepWithin))
                moving.add(player);
        }
        for (int index = 0; index < moving.size(); index++) {
            ServerPlayer player = moving.get(index);
            double angle = index * Math.PI * 2 / moving.size();
            int x = Mth.m_14107_(centreX + Math.cos(angle) * PULL_IN_RADIUS);
            int z = Mth.m_14107_(centreZ + Math.sin(angle) * PULL_IN_RADIUS);
            BlockPos standing = this.standingSpot(world, new BlockPos(x, this.origin.m_123342_(), z));
            // The target is the middle of the chosen block, and each player keeps their own yaw
            // and pitch.
            player.m_8999_(world, standing.m_123341_() + 0.5, standing.m_123342_(), standing.m_123343_() + 0.5,
                    player.m_146908_(), player.m_146909_());
        }
    }

    /**
     * Returns the first of offsets 0 to 4 where both that block and the one above are air. If none
     * qualifies, it falls back to the block above the pillar.
     */
    private BlockPos standingSpot(VirtualWorld world, BlockPos near) {
        for (int offset = 0; offset <= STANDING_SEARCH_BLOCKS; offset++) {
            BlockPos up = near.m_6630_(offset);
            if (world.m_8055_(up).m_60795_() && world.m_8055_(up.m_7494_()).m_60795_()) return up;
        }
        return this.origin.m_7494_();
    }

    private boolean isInRoom(ServerPlayer player) {
        // The zone is shrunk by one block on every side, so a player standing in the boundary
        // layer does not count as in the room.
        return this.zone != null && this.zone.offset(this.origin).grow(-1, -1, -1).contains(player.m_142538_());
    }

    /**
     * With a null zone the set is left unchanged.
     */
    public void refreshPlayers(VirtualWorld world) {
        if (this.zone == null) return;
        // Drops members who are online but in another world or outside the room. Offline members
        // are kept.
        this.players.removeIf(uuid -> {
            ServerPlayer onlinePlayer = world.m_142572_().m_6846_().m_11259_(uuid);
            return onlinePlayer != null && (onlinePlayer.f_19853_ != world || !this.isInRoom(onlinePlayer));
        });
        // Adds every player in this world who is inside the room, and duplicates are absorbed by
        // the set.
        for (ServerPlayer player : world.m_6907_())
            if (this.isInRoom(player)) this.players.add(player.m_142081_());
    }

    /**
     * Ends the host without changing the phase, so a later fight tick can create a new one.
     */
    public void onDetach() {
        if (this.host != null) {
            this.host.end();
            this.host = null;
        }
    }

    /**
     * Falls back to the default name when there is no boss type or the config has no entry for it.
     */
    public String getBossName() {
        if (this.bossType == null) return DEFAULT_BOSS_NAME;
        return ModConfigs.RUNE_BOSS.getBoss(this.bossType.toString())
                .map(boss -> boss.getName()).orElse(DEFAULT_BOSS_NAME);
    }

    /**
     * During the countdown, draws the fed-fury bar and the countdown banner. In every other phase,
     * draws the health bar, titled with the fury tier name in its colour and showing crateTier
     * minus 1 extra tiers, floored at 0.
     */
    @OnlyIn(Dist.CLIENT)
    public void render(PoseStack matrixStack, Vault vault) {
        if (this.phase == Phase.COUNTDOWN) {
            FuryBar.drawFedHud(matrixStack, this.fedFury, this.minimumFury,
                    RuneBossObjective.furyPerTier(vault, this.minimumFury));
            BossCountdownHud.draw(matrixStack, 52, BossCountdown.secondsLeft(this.phaseTicks),
                    "The " + this.getBossName() + " awakens");
        } else {
            VaultRuneBossConfig.FuryTier tier = ModConfigs.RUNE_BOSS.getFuryTier(this.getScalingFury());
            Component bossName = new TextComponent(tier.getName() + " " + this.getBossName()).m_130938_(
                    style -> style.m_131148_(TextColor.m_131266_(tier.getRgb())));
            FuryBar.drawHealthHud(matrixStack, this.currentHealth, this.totalHealth, bossName, Math.max(0, this.crateTier - 1));
        }
    }

    /**
     * Full layout. Each field must be written in the same order readFuryBits reads it, and
     * nullable values are preceded by a presence boolean. The host and the two reset counters are
     * not written.
     */
    public void writeFuryBits(BitBuffer buffer, SyncContext context) {
        Adapters.BLOCK_POS.writeBits(this.origin, buffer);
        Adapters.BLOCK_CUBOID.writeBits(this.zone, buffer);
        Adapters.INT_SEGMENTED_7.writeBits(this.zoneId, buffer);
        Adapters.ofEnum(RoomStyle.class, EnumAdapter.Mode.NAME).writeBits(this.roomStyle, buffer);
        Adapters.INT_SEGMENTED_3.writeBits(this.players.size(), buffer);
        for (UUID player : this.players) Adapters.UUID.writeBits(player, buffer);
        Adapters.BOOLEAN.writeBits(this.bossType != null, buffer);
        if (this.bossType != null) Adapters.IDENTIFIER.writeBits(this.bossType, buffer);
        Adapters.BOOLEAN.writeBits(this.bossId != null, buffer);
        if (this.bossId != null) Adapters.UUID.writeBits(this.bossId, buffer);
        Adapters.DOUBLE.writeBits(this.currentHealth, buffer);
        Adapters.DOUBLE.writeBits(this.totalHealth, buffer);
        this.animation.writeBits(buffer, context);
        Adapters.BOOLEAN.writeBits(this.completed, buffer);
        Adapters.ofEnum(Phase.class, EnumAdapter.Mode.NAME).writeBits(this.phase, buffer);
        Adapters.INT.writeBits(this.minimumFury, buffer);
        Adapters.INT.writeBits(this.fedFury, buffer);
        Adapters.INT.writeBits(this.crateTier, buffer);
        Adapters.INT.writeBits(this.phaseTicks, buffer);
        Adapters.INT.writeBits(this.endTick, buffer);
        this.fed.writeBits(buffer);
        this.unfed.writeBits(buffer);
        Adapters.BOOLEAN.writeBits(this.pillarTag != null, buffer);
        if (this.pillarTag != null) Adapters.COMPOUND_NBT.writeBits(this.pillarTag, buffer);
    }

    /**
     * Required fields fail with orElseThrow when absent. The players set is cleared before the
     * listed members are added.
     */
    public void readFuryBits(BitBuffer buffer, SyncContext context) {
        this.origin = Adapters.BLOCK_POS.readBits(buffer).orElseThrow();
        this.zone = Adapters.BLOCK_CUBOID.readBits(buffer).orElse(null);
        this.zoneId = Adapters.INT_SEGMENTED_7.readBits(buffer).orElseThrow();
        this.roomStyle = Adapters.ofEnum(RoomStyle.class, EnumAdapter.Mode.NAME).readBits(buffer).orElseThrow();
        int size = Adapters.INT_SEGMENTED_3.readBits(buffer).orElseThrow();
        this.players.clear();
        for (int index = 0; index < size; index++) Adapters.UUID.readBits(buffer).ifPresent(this.players::add);
        this.bossType = Adapters.BOOLEAN.readBits(buffer).orElseThrow()
                ? Adapters.IDENTIFIER.readBits(buffer).orElse(null) : null;
        this.bossId = Adapters.BOOLEAN.readBits(buffer).orElseThrow()
                ? Adapters.UUID.readBits(buffer).orElse(null) : null;
        this.currentHealth = Adapters.DOUBLE.readBits(buffer).orElseThrow();
        this.totalHealth = Adapters.DOUBLE.readBits(buffer).orElseThrow();
        this.animation.readBits(buffer, context);
        this.completed = Adapters.BOOLEAN.readBits(buffer).orElseThrow();
        this.phase = Adapters.ofEnum(Phase.class, EnumAdapter.Mode.NAME).readBits(buffer).orElseThrow();
        this.minimumFury = Adapters.INT.readBits(buffer).orElseThrow();
        this.fedFury = Adapters.INT.readBits(buffer).orElseThrow();
        this.crateTier = Adapters.INT.readBits(buffer).orElseThrow();
        this.phaseTicks = Adapters.INT.readBits(buffer).orElseThrow();
        this.endTick = Adapters.INT.readBits(buffer).orElseThrow();
        this.fed.readBits(buffer);
        this.unfed.readBits(buffer);
        this.pillarTag = Adapters.BOOLEAN.readBits(buffer).orElseThrow()
                ? Adapters.COMPOUND_NBT.readBits(buffer).orElse(null) : null;
    }

    /**
     * Older layout. The boss type is written as a partial entity, while the boss id, phase, fury
     * values, hoards and pillar data are left out.
     */
    public void writeBits(BitBuffer buffer, SyncContext context) {
        Adapters.BLOCK_POS.writeBits(this.origin, buffer);
        Adapters.BLOCK_CUBOID.writeBits(this.zone, buffer);
        Adapters.INT_SEGMENTED_7.writeBits(this.zoneId, buffer);
        Adapters.ofEnum(RoomStyle.class, EnumAdapter.Mode.NAME).writeBits(this.roomStyle, buffer);
        // In this layout the rune count comes before the player list.
        Adapters.INT_SEGMENTED_3.writeBits(this.legacyRuneCount, buffer);
        Adapters.INT_SEGMENTED_3.writeBits(this.players.size(), buffer);
        for (UUID player : this.players) Adapters.UUID.writeBits(player, buffer);
        Adapters.PARTIAL_ENTITY.writeBits(this.bossType == null ? null
                : PartialEntity.parse(this.bossType.toString(), false).orElse(null), buffer);
        Adapters.DOUBLE.writeBits(this.currentHealth, buffer);
        Adapters.DOUBLE.writeBits(this.totalHealth, buffer);
        this.animation.writeBits(buffer, context);
        Adapters.BOOLEAN.writeBits(this.completed, buffer);
        // Remaining fields of the older layout, written as defaults.
        Adapters.BOOLEAN.writeBits(false, buffer);
        Adapters.INT_SEGMENTED_3.writeBits(0, buffer);
        Adapters.DOUBLE.writeBits(0.0, buffer);
        Adapters.DOUBLE.writeBits(0.0, buffer);
        Adapters.INT_SEGMENTED_3.writeBits(0, buffer);
        Adapters.INT_SEGMENTED_3.writeBits(0, buffer);
        Adapters.BOOLEAN.writeBits(false, buffer);
        Adapters.INT_SEGMENTED_3.writeBits(0, buffer);
        Adapters.INT_SEGMENTED_3.writeBits(0, buffer);
        Adapters.INT_SEGMENTED_3.writeBits(0, buffer);
    }

    /**
     * Reads the older layout. The skipped values are read and discarded only to advance the
     * buffer, including a counted list of item stacks. The fight is then forced to a completed WON
     * state.
     */
    public void readBits(BitBuffer buffer, SyncContext context) {
        this.origin = Adapters.BLOCK_POS.readBits(buffer).orElseThrow();
        this.zone = Adapters.BLOCK_CUBOID.readBits(buffer).orElse(null);
        this.zoneId = Adapters.INT_SEGMENTED_7.readBits(buffer).orElseThrow();
        this.roomStyle = Adapters.ofEnum(RoomStyle.class, EnumAdapter.Mode.NAME).readBits(buffer).orElseThrow();
        this.legacyRuneCount = Adapters.INT_SEGMENTED_3.readBits(buffer).orElse(0);
        int size = Adapters.INT_SEGMENTED_3.readBits(buffer).orElseThrow();
        this.players.clear();
        for (int index = 0; index < size; index++) Adapters.UUID.readBits(buffer).ifPresent(this.players::add);
        this.bossType = Adapters.PARTIAL_ENTITY.readBits(buffer).map(PartialEntity::getId).orElse(null);
        this.currentHealth = Adapters.DOUBLE.readBits(buffer).orElseThrow();
        this.totalHealth = Adapters.DOUBLE.readBits(buffer).orElseThrow();
        this.animation.readBits(buffer, context);
        Adapters.BOOLEAN.readBits(buffer);
        Adapters.BOOLEAN.readBits(buffer);
        Adapters.INT_SEGMENTED_3.readBits(buffer);
        Adapters.DOUBLE.readBits(buffer);
        Adapters.DOUBLE.readBits(buffer);
        Adapters.INT_SEGMENTED_3.readBits(buffer);
        // Each item stack in this list is read and discarded.
        int lootSize = Adapters.INT_SEGMENTED_3.readBits(buffer).orElseThrow();
        for (int index = 0; index < lootSize; index++)
            Adapters.ITEM_STACK.readBits(buffer);
        Adapters.BOOLEAN.readBits(buffer);
        Adapters.INT_SEGMENTED_3.readBits(buffer);
        Adapters.INT_SEGMENTED_3.readBits(buffer);
        Adapters.INT_SEGMENTED_3.readBits(buffer);
        this.completed = true;
        this.phase = Phase.WON;
        this.minimumFury = 10;
        this.fedFury = this.legacyRuneCount;
        // Rounds up with a floor of 1. For example, 25 runes give tier 3 and 0 runes give tier 1.
        this.crateTier = Math.max(1, (int) Math.ceil(this.legacyRuneCount / (double) LEGACY_RUNES_PER_CRATE_TIER));
    }

    /**
     * Folds the fields that clients show into a running hash, so a change in any of them changes
     * the result. The boss id, zone, pillar data and legacy rune count are not included, and
     * phaseTicks enters only through clientTickStep.
     */
    long appendClientSyncState(long hash) {
        long next = RuneBossFights.appendBlockPos(hash, this.origin);
        next = RuneBossFights.mix(next, this.zoneId);
        next = RuneBossFights.appendString(next, String.valueOf(this.roomStyle));
        next = RuneBossFights.appendUuidSet(next, this.players);
        next = RuneBossFights.appendString(next, this.bossType == null ? null : this.bossType.toString());
        next = RuneBossFights.mix(next, Double.doubleToLongBits(this.currentHealth));
        next = RuneBossFights.mix(next, Double.doubleToLongBits(this.totalHealth));
        next = this.animation.appendClientSyncState(next);
        next = RuneBossFights.mix(next, this.completed ? 1L : 0L);
        next = RuneBossFights.appendString(next, this.phase.name());
        next = RuneBossFights.mix(next, this.minimumFury);
        next = RuneBossFights.mix(next, this.fedFury);
        next = RuneBossFights.mix(next, this.crateTier);
        next = RuneBossFights.mix(next, this.endTick);
        next = this.fed.appendSyncState(next);
        next = this.unfed.appendSyncState(next);
        return RuneBossFights.mix(next, this.clientTickStep());
    }

    /**
     * Countdown ticks are reduced to whole seconds, so phaseTicks 45 gives 2. Fight ticks before
     * the end are reduced to steps of 10. Every other state gives 0, so ticking alone stops
     * changing the hash.
     */
    private int clientTickStep() {
        if (this.phase == Phase.COUNTDOWN) return this.phaseTicks / 20;
        return this.endTick == -1 && this.phase == Phase.FIGHTING ? this.phaseTicks / FIGHT_SYNC_TICKS : 0;
    }

    /**
     * Each style supplies a function that turns a frame index into a gate frame resource location
     * by appending the index to the path.
     */
    public enum RoomStyle {
        BOSS_1(frame -> VaultMod.id("vault/animations/boss1/gate" + frame)),
        BOSS_2(frame -> VaultMod.id("vault/animations/boss1/gate" + frame));

        private final IntFunction<ResourceLocation> gate;

        RoomStyle(IntFunction<ResourceLocation> gate) {
            this.gate = gate;
        }

        public ResourceLocation getGateFrame(int frame) {
            return this.gate.apply(frame);
        }
    }
}
