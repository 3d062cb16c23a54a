/*
 * Runs one wild west duel challenge around a controller position. Players pick a reward proxy,
 * pick up a floating hand cannon, wait through an infusion and a countdown, then fight rounds
 * against a spawned Billy, doubling the pooled rewards or cashing out after each win. The
 * block-use, entity-hurt and floating-item-pickup handlers from onAttach and the phase switch in
 * onTick all read and write the one phase field, which orders every step. A loss comes from Billy
 * hitting the duelist or from two empty ammo checks in a row. The end plays the room-opening
 * animation, then removes proxies, Billy, weapons and the zone.
 */
package selnenor.vault.core.vault.challenge.wildwest;

import com.mojang.blaze3d.systems.RenderSystem;

import selnenor.vault.VaultMod;
import selnenor.vault.block.PlaceholderBlock;
import selnenor.vault.block.entity.challenge.ChallengeControllerBlockEntity;
import selnenor.vault.block.entity.challenge.WildWestControllerProxyBlockEntity;
import selnenor.vault.block.entity.challenge.WildWestControllerTileEntity;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.array.ArrayAdapter;
import selnenor.vault.core.data.adapter.basic.EnumAdapter;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.event.common.BlockUseEvent;
import selnenor.vault.core.random.ChunkRandom;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultDifficultyLock;
import selnenor.vault.core.vault.challenge.action.ChallengeAction;
import selnenor.vault.core.vault.challenge.action.DoubleChallengeAction;
import selnenor.vault.core.vault.challenge.action.ForfeitChallengeAction;
import selnenor.vault.core.vault.challenge.base.ChallengeManager;
import selnenor.vault.core.vault.challenge.base.ChallengeRewardDrop;
import selnenor.vault.core.vault.challenge.curse.renderer.context.ChallengeRenderContext;
import selnenor.vault.core.vault.challenge.raid.ChallengeActionEntry;
import selnenor.vault.core.world.storage.BlockCuboid;
import selnenor.vault.core.world.storage.IZonedWorld;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.core.world.storage.WorldZone;
import selnenor.vault.entity.boss.fight.ArenaCurtainRule;
import selnenor.vault.entity.entity.BillyEntity;
import selnenor.vault.entity.entity.FloatingItemEntity;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModEntities;
import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.init.ModSounds;
import selnenor.vault.item.ChallengeWeaponItem;
import selnenor.vault.network.message.AbsorbingParticleMessage;
import selnenor.vault.util.InventoryUtil;
import selnenor.vault.world.data.ServerVaults;
import selnenor.vault.world.data.WorldZonesData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public class WildWestChallengeManager extends ChallengeManager {

    /**
     * Texture holding the bar and both star sprites that renderWildWestHud blits; its full size is
     * HUD_TEX_WIDTH by HUD_TEX_HEIGHT.
     */
    public static final ResourceLocation HUD = VaultMod.id("textures/gui/challenge/wildwest/hud.png");

    /**
     * Ticks spent in INFUSING after the cannon is picked up, before the countdown starts; at the
     * 20 ticks per second the countdown display assumes, 80 ticks is four seconds.
     */
    private static final int INFUSION_TICKS = 80;

    /**
     * Default countdown length; tickCountdown shows (timer / 20) + 1 seconds, so 100 ticks starts
     * the display at 5.
     */
    private static final int DEFAULT_COUNTDOWN_TICKS = 100;

    /**
     * Default round cap; maxRounds is saved and loaded, so a restored manager keeps whatever cap
     * it was given.
     */
    private static final int MAX_ROUNDS = 5;

    /**
     * Period of the veil check, also handed to ArenaCurtainRule.enforce together with the
     * per-player counters.
     */
    private static final int VEIL_CHECK_TICKS = 10;

    /**
     * Period of the ammo check in COMBAT; a loss needs two consecutive empty reads, so they are at
     * least this many ticks apart.
     */
    private static final int AMMO_CHECK_TICKS = 20;

    // Re-spin budget for duplicate reward offers.
    private static final int MAX_OFFER_REROLLS = 8;

    /** Phases in which the dueling veil must be enforced on the player. */
    private static final EnumSet<Phase> VEIL_UP_PHASES = EnumSet.of(
            Phase.INFUSING, Phase.COUNTDOWN, Phase.COMBAT, Phase.VICTORY);

    // ── Serialization adapters ───────────────────────────────────────────────

    private static final ArrayAdapter<ChallengeAction<?>> ACTIONS =
            Adapters.ofArray(ChallengeAction[]::new, Adapters.CHALLENGE_ACTION);

    /**
     * Phase codec used for the "phase" key, in NAME mode.
     */
    public static final EnumAdapter<Phase> PHASE = Adapters.ofEnum(Phase.class, EnumAdapter.Mode.NAME);

    /**
     * Codec for one proxy group's reward entries, used when the proxies map is saved and loaded.
     */
    public static final ArrayAdapter<ChallengeActionEntry> ENTRIES =
            Adapters.ofArray(ChallengeActionEntry[]::new,
                    Adapters.of(ChallengeActionEntry::new, false));

    // ── Config ───────────────────────────────────────────────────────────────

    /** Fallback spawn offsets used when the zone has no placeholder blocks. */
    private static final List<BlockPos> FALLBACK_SPAWN_POSITIONS = List.of(
            new BlockPos(5,  0, 0),
            new BlockPos(-5, 0, 0),
            new BlockPos(0,  0, 5),
            new BlockPos(0,  0, -5),
            new BlockPos(4,  0, 4),
            new BlockPos(-4, 0, 4),
            new BlockPos(4,  0, -4),
            new BlockPos(-4, 0, -4),
            new BlockPos(6,  0, 2),
            new BlockPos(-6, 0, -2)
    );

    /**
     * Spawn offsets relative to the controller, filled once by scanForSpawnPositions or given
     * through setSpawnPositions; when empty, spawnBilly uses FALLBACK_SPAWN_POSITIONS.
     */
    private List<BlockPos> spawnPositions = new ArrayList<>();

    // ── Boss arena data ───────────────────────────────────────────────────────

    private BlockCuboid zone;

    // ── Proxy data ────────────────────────────────────────────────────────────

    /** Proxy offsets (relative to the controller) and the reward entries offered at them. */
    private final Map<List<BlockPos>, List<ChallengeActionEntry>> proxies = new LinkedHashMap<>();

    // ── Runtime state ─────────────────────────────────────────────────────────

    private Phase phase = Phase.IDLE;
    /**
     * Round cap: the hurt handler and the victory choice cash out once currentRound reaches it,
     * and the HUD draws at most this many stars (never more than five).
     */
    private int maxRounds = MAX_ROUNDS;
    /**
     * Countdown length in ticks, copied into countdownTimer each time a countdown starts.
     */
    private int countdownTicks = DEFAULT_COUNTDOWN_TICKS;
    /**
     * Counts down from countdownTicks during COUNTDOWN; reaching zero switches to COMBAT and
     * spawns Billy.
     */
    private int countdownTimer = 0;
    private int lastAnnouncedSecond = -1;
    /**
     * Ticks spent in INFUSING; reset to zero on entering the phase and on leaving it for
     * COUNTDOWN.
     */
    private int infusingTicks = 0;
    /**
     * Rounds won so far: starts at 0, rises by one on each valid hit on Billy, is stamped on the
     * duel weapon, is passed to projectileMatches, and is the filled-star count.
     */
    private int currentRound = 0;
    /**
     * Entity id of the current Billy, or null when none is spawned; removeBilly clears it.
     */
    private UUID billyId;
    /**
     * Id of the floating hand cannon on offer; null once it has been picked up or discarded.
     */
    private UUID duelWeaponEntityId;
    /**
     * Player who picked up the cannon, the duelist; only hits whose source has this id count, and
     * only this player is checked for ammo and held inside the veil.
     */
    private UUID duelWeaponOwnerId;
    /**
     * Set by loseDuel and cleared by spawnBilly at the start of each round.
     */
    private boolean billyHitPlayer = false;
    /**
     * Guards scanForSpawnPositions, so the zone is scanned at most once even when no placeholder
     * is found.
     */
    private boolean scannedForSpawnPositions = false;
    /**
     * Result of the previous ammo check; see checkAmmo.
     */
    private boolean outOfAmmoSeen = false;

    /**
     * Rewards the duelist has built up. They are filled from the chosen loot proxy and doubled on
     * each double, then granted by onCashOut or cleared by loseDuel.
     */
    private final List<ChallengeAction<?>> pendingRewards = new ArrayList<>();

    private final List<ChallengeAction<?>> scheduledActions = new ArrayList<>();

    /** Legacy per-round multipliers, used when no rounds are authored. */
    private List<WildWestControllerTileEntity.Multiplier> multipliers = new ArrayList<>();

    /** Per-round Billy profiles (round 1..N). Falls back to multiplier-derived profiles. */
    private final List<BillyRound> rounds = new ArrayList<>();

    /** Authored dueling veil; null = no boundary enforced. */
    @Nullable
    private WildWestVeil veil;

    /** Per-player tick counters used by the veil enforcement. */
    private final Map<UUID, Integer> veilHighTicks = new HashMap<>();

    /**
     * Room close and open animation: started on entering LOOT_SELECTION and again at the end,
     * ticked every server tick, and its gates are saved with the manager.
     */
    private final WildWestAnimation animation = new WildWestAnimation();

    // ── GUI layout constants ──────────────────────────────────────────────────

    private static final int HUD_TEX_WIDTH = 200;
    private static final int HUD_TEX_HEIGHT = 64;
    /**
     * The bar is the top-left BAR_WIDTH by BAR_HEIGHT region of the texture; the star sprites sit
     * at the V rows below it, and each STAR_U entry is both the texture column and the x offset
     * inside the bar.
     */
    private static final int BAR_WIDTH = 160;
    private static final int BAR_HEIGHT = 24;
    private static final int EMPTY_STAR_V = 24;
    private static final int EMPTY_STAR_HEIGHT = 7;
    private static final int FILLED_STAR_V = 49;
    private static final int FILLED_STAR_HEIGHT = 14;
    private static final int STAR_WIDTH = 16;
    /**
     * Only five star columns exist, so the HUD never draws more than five stars whatever maxRounds
     * is.
     */
    private static final int[] STAR_U = { 32, 52, 72, 91, 110 };

    // ── Phases ────────────────────────────────────────────────────────────────

    public enum Phase {
        /**
         * Normal flow: IDLE until the controller is GENERATING, LOOT_SELECTION while offers stand,
         * READY while the cannon floats, then INFUSING, COUNTDOWN and COMBAT. VICTORY follows a
         * win, and a double from there returns to COUNTDOWN. COMPLETED after a cash-out and FAILED
         * after a loss both lead to cleanup in onTick.
         */
        IDLE, LOOT_SELECTION, INFUSING, READY, COUNTDOWN, COMBAT, VICTORY, FAILED, COMPLETED
    }

    // ── Constructors ──────────────────────────────────────────────────────────

    public WildWestChallengeManager() {
        super();
    }

    public WildWestChallengeManager(UUID uuid, ResourceKey<Level> dimension, BlockPos pos) {
        super(uuid, dimension, pos);
    }

    // ── Setters ───────────────────────────────────────────────────────────────

    public void setMultipliers(List<WildWestControllerTileEntity.Multiplier> multipliers) {
        // Copies the list, so later changes to the caller's list don't reach the manager.
        this.multipliers = new ArrayList<>(multipliers);
    }

    public void setRounds(List<BillyRound> rounds) {
        // Clearing first makes a repeat call replace the authored rounds rather than append to
        // them; the given list itself is not kept.
        this.rounds.clear();
        this.rounds.addAll(rounds);
    }

    public void setVeil(@Nullable WildWestVeil veil) {
        // A null veil turns enforcement off, gives Billy no arena in prepareBilly, and makes
        // onCashOut activate rewards directly instead of raining them.
        this.veil = veil;
    }

    /** True while a dueling veil is authored and the manager is in a veiled phase. */
    public boolean isVeilUp() {
        // The veil is up only in INFUSING, COUNTDOWN, COMBAT and VICTORY; READY, loot selection
        // and the end phases leave the duelist free.
        return this.veil != null && VEIL_UP_PHASES.contains(this.phase);
    }

    // ── ChallengeManager API ──────────────────────────────────────────────────

    @Override
    public void onAttach(ServerLevel world) {
        // The base attach runs first, then three handlers are registered against this manager.
        super.onAttach(world);

        CommonEvents.BLOCK_USE.in(world)
                .at(BlockUseEvent.Phase.HEAD)
                .of(ModBlocks.WILD_WEST_CONTROLLER_PROXY)
                .register(this, data -> {
                    // Off-hand use is answered with SUCCESS and goes no further; only the
                    // main-hand use can reach onProxyClick.
                    if (data.getHand() != InteractionHand.MAIN_HAND) {
                        data.setResult(InteractionResult.SUCCESS);
                        return;
                    }
                    BlockPos proxyPos = data.getPos();
                    // The clicked block's offset from the controller is matched against every
                    // offset list in proxies; for a proxy block at any other position the handler
                    // returns without setting a result.
                    BlockPos offset = proxyPos.m_141950_(this.pos);
                    boolean isKnown = this.proxies.keySet().stream()
                            .anyMatch(positions -> positions.contains(offset));
                    if (!isKnown) {
                        return;
                    }
                    // Only server players can make a choice.
                    if (data.getPlayer() instanceof ServerPlayer player) {
                        this.onProxyClick(world, player, proxyPos);
                    }
                });

        CommonEvents.ENTITY_HURT.register(this, event -> {
            // Hurt events matter only during COMBAT, only while a Billy is tracked, and only in
            // this manager's level; all others pass untouched.
            if (this.phase != Phase.COMBAT) return;
            if (this.billyId == null) return;
            if (event.getEntityLiving().f_19853_ != world) return;
            // Every hit on Billy is cancelled with zero damage. An invalid hit does nothing, and a
            // valid one wins the round outright, so Billy's health never decides the outcome.
            if (event.getEntityLiving().m_142081_().equals(this.billyId)) {
                // Only a shot from the duelist's challenge weapon counts
                if (!this.isValidDuelShot(world, event)) {
                    event.setCanceled(true);
                    event.setAmount(0.0F);
                    return;
                }

                // Round won! Cancel damage, remove Billy, move to VICTORY
                event.setCanceled(true);
                event.setAmount(0.0F);
                this.removeBilly(world);
                // Incremented before the check below: with maxRounds 5, winning the fifth round
                // makes currentRound 5, which is not below 5, so the duelist is cashed out.
                this.currentRound++;

                this.phase = Phase.VICTORY;
                world.m_5594_(null, this.pos, ModSounds.PUZZLE_COMPLETION_MINOR,
                        SoundSource.MASTER, 1.0F, 1.0F);

                // Another round is offered only while rounds remain and the online duelist still
                // holds ammo; zero ammo or an absent duelist cashes out at once.
                if (this.currentRound < this.maxRounds && this.duelistAmmo(world) > 0) {
                    this.spawnVictoryProxies(world);
                } else {
                    this.onCashOut(world);
                }
            }
        });

        CommonEvents.FLOATING_ITEM_PICKUP.register(this, event -> {
            // Pickup claims the duel only in READY, only for the exact cannon entity this manager
            // spawned, and only for a participant in the same level.
            if (this.phase != Phase.READY) return;
            if (this.duelWeaponEntityId == null) return;
            if (!(event.getPlayer() instanceof ServerPlayer player)) return;
            if (player.f_19853_ != world || !this.hasPlayer(player)) return;
            if (!event.getEntity().m_142081_().equals(this.duelWeaponEntityId)) return;

            ItemStack stack = event.getEntity().m_32055_();
            if (!stack.m_150930_(ModItems.WILD_WEST_HAND_CANNON)) return;
            // When the stack isn't the hand cannon or the inventory check fails, the handler
            // returns without claiming; nothing here cancels the event.
            if (!hasInventorySpaceForPickup(player)) return;
            // The stack is bound to the picker and stamped with the current round so
            // isValidDuelShot and duelistAmmo recognise it; clearing duelWeaponEntityId stops a
            // second claim.
            ChallengeWeaponItem.bindOwner(stack, player.m_142081_());
            ChallengeWeaponItem.setRound(stack, this.currentRound);
            this.duelWeaponOwnerId = player.m_142081_();
            this.duelWeaponEntityId = null;
            this.startInfusing(world);
        });
    }

    /**
     * Each tick runs the one-time setup, the controller check, the phase switch, veil enforcement
     * and the animation, then refreshPlayers and the base tick; a deleted manager does nothing.
     */
    @Override
    public void onTick(ServerLevel world) {
        if (this.isDeleted()) {
            return;
        }

        // Per-tick: scan zone for placeholder blocks once
        if (!this.scannedForSpawnPositions && this.zone != null) {
            this.scanForSpawnPositions(world);
        }

        // Register zone if not done yet
        if (this.zoneId < 0 && this.zone != null) {
            // Registers the zone, offset to world position, with setModify(false). Storing the
            // returned id stops this from running again, since it runs only while zoneId is
            // negative.
            this.zoneId = WorldZonesData.get(world.m_142572_())
                    .getOrCreate(world.m_46472_())
                    .add(new WorldZone()
                            .add(this.zone.offset(this.pos))
                            .setModify(false));
        }

        var tile = this.getBlockEntity(world.m_142572_());
        if (tile instanceof ChallengeControllerBlockEntity<?> controller) {
            // The controller reaching GENERATING while the manager is still IDLE starts the
            // challenge; leaving IDLE keeps this from firing again.
            if (controller.getState() == ChallengeControllerBlockEntity.State.GENERATING
                    && this.phase == Phase.IDLE) {
                this.phase = Phase.LOOT_SELECTION;
                this.animation.onStart(WildWestAnimation.State.CLOSE_ROOM);
                this.spawnLootProxies(world);
            }
        }

        // Per-tick: phase transitions
        switch (this.phase) {
            case INFUSING -> {
                this.infusingTicks++;
                // After INFUSION_TICKS ticks, a countdown begins from countdownTicks.
                if (this.infusingTicks >= INFUSION_TICKS) {
                    this.infusingTicks = 0;
                    this.phase = Phase.COUNTDOWN;
                    this.countdownTimer = this.countdownTicks;
                    this.lastAnnouncedSecond = -1;
                }
            }
            case COUNTDOWN -> this.tickCountdown(world);
            case COMBAT -> this.tickCombat(world);
            // The first tick in an end phase starts OPEN_ROOM and finishes the challenge; later
            // ticks wait for that animation to complete, then mark the manager deleted. The state
            // check keeps finishChallenge to a single call.
            case FAILED, COMPLETED -> {
                if (this.animation.getState() != WildWestAnimation.State.OPEN_ROOM) {
                    this.animation.onStart(WildWestAnimation.State.OPEN_ROOM);
                    this.finishChallenge(world);
                } else if (this.animation.isCompleted()) {
                    this.setDeleted(true);
                }
            }
            default -> {}
        }

        // The dueling veil: enforced twice per second.
        if (this.isVeilUp() && world.m_46467_() % VEIL_CHECK_TICKS == 0) {
            this.enforceVeil(world);
        }

        this.animation.onTick(world, this.pos);

        this.refreshPlayers(world);
        super.onTick(world);
    }

    // ── Phase tick helpers ────────────────────────────────────────────────────

    private void tickCountdown(ServerLevel world) {
        // Decrements first, then derives the seconds: timer 99 gives 99 / 20 + 1 = 5, timer 19
        // gives 1, and timer 0 still gives 1 before the check below moves to COMBAT. Starting from
        // 100, Billy spawns on the hundredth countdown tick.
        this.countdownTimer--;
        int secondsRemaining = (this.countdownTimer / 20) + 1;

        if (secondsRemaining != this.lastAnnouncedSecond && secondsRemaining > 0) {
            this.lastAnnouncedSecond = secondsRemaining;
        }

        if (this.countdownTimer <= 0) {
            this.phase = Phase.COMBAT;
            this.spawnBilly(world);
        }
    }

    /**
     * Each COMBAT tick checks Billy. Nothing happens when the id doesn't resolve to a BillyEntity.
     * Otherwise Billy is re-joined whenever it reports no duelist, a hit on the duelist loses the
     * duel, and ammo is checked every AMMO_CHECK_TICKS.
     */
    private void tickCombat(ServerLevel world) {
        if (this.billyId == null) {
            return;
        }

        var entity = world.m_8791_(this.billyId);
        if (entity instanceof BillyEntity billy) {
            if (billy.getDuelistId() == null) {
                this.prepareBilly(billy);
            }
            if (billy.hasHitDuelist()) {
                this.loseDuel(world);
                return;
            }
            if (world.m_46467_() % AMMO_CHECK_TICKS == 0) {
                this.checkAmmo(world);
            }
            return;
        }
    }

    /** Ammo-out as a loss: reading zero once only marks it; reading zero again on the next check loses. */
    private void checkAmmo(ServerLevel world) {
        // Example: the first check reads 0 and only sets outOfAmmoSeen. If the next check, 20
        // ticks later, still reads 0, the duel is lost. Any non-zero read in between clears the
        // flag again.
        ServerPlayer duelist = this.onlineDuelist(world);
        if (duelist == null) {
            // No ammo adjudication while the duelist is absent.
            this.outOfAmmoSeen = false;
            return;
        }
        boolean empty = this.duelistAmmo(duelist) <= 0;
        if (empty && this.outOfAmmoSeen) {
            duelist.m_5661_(
                    new TextComponent("Out of bullets!").m_130940_(ChatFormatting.RED), true);
            this.loseDuel(world);
            return;
        }
        this.outOfAmmoSeen = empty;
    }

    /**
     * Shared loss path for Billy's hit and for running out of ammo. Rewards are dropped before the
     * fail event fires, and the weapon and Billy are then removed; onTick runs the end sequence
     * because phase is FAILED.
     */
    private void loseDuel(ServerLevel world) {
        this.billyHitPlayer = true;
        this.phase = Phase.FAILED;
        this.pendingRewards.clear();
        this.invokeFailEvent(world);
        world.m_5594_(null, this.pos, ModSounds.PUZZLE_COMPLETION_FAIL,
                SoundSource.HOSTILE, 0.5F, 1.5F);
        this.cleanupDuelWeapon(world);
        this.removeBilly(world);
    }

    /** The duelist as a live, same-level player; null when offline or elsewhere. */
    @Nullable
    private ServerPlayer onlineDuelist(ServerLevel world) {
        if (this.duelWeaponOwnerId == null) {
            return null;
        }
        ServerPlayer player = world.m_142572_().m_6846_().m_11259_(this.duelWeaponOwnerId);
        return (player != null && player.f_19853_ == world) ? player : null;
    }

    /** Live ammo of the duelist's challenge weapons; 0 when the duelist isn't online here. */
    private int duelistAmmo(ServerLevel world) {
        ServerPlayer duelist = this.onlineDuelist(world);
        return duelist == null ? 0 : this.duelistAmmo(duelist);
    }

    /**
     * Sums ammo over every inventory slot plus the carried stack, counting only stacks that belong
     * to this manager's challenge id, so weapons from other challenges never add to it.
     */
    private int duelistAmmo(ServerPlayer duelist) {
        int ammo = 0;
        Inventory inventory = duelist.m_150109_();
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (ChallengeWeaponItem.belongsToChallenge(stack, this.uuid)) {
                ammo += ChallengeWeaponItem.getAmmo(stack);
            }
        }
        ItemStack carried = duelist.f_36096_.m_142621_();
        if (ChallengeWeaponItem.belongsToChallenge(carried, this.uuid)) {
            ammo += ChallengeWeaponItem.getAmmo(carried);
        }
        return ammo;
    }

    /** Enforces the dueling veil on the online duelist. */
    private void enforceVeil(ServerLevel world) {
        // Nothing is enforced while the duelist is unset or offline; the shared veilHighTicks map
        // goes to ArenaCurtainRule, so its counters carry over between calls.
        ServerPlayer duelist = this.onlineDuelist(world);
        if (duelist == null || this.veil == null) {
            return;
        }
        ArenaCurtainRule.enforce(List.of(duelist), this.veil.arena(this.pos),
                this.veil.limits(), VEIL_CHECK_TICKS, this.veilHighTicks);
    }

    /**
     * Per-round Billy profile: the authored one for this round (clamped to the
     * last authored round), otherwise derived from the round's legacy multiplier.
     */
    private BillyRound roundProfile(int round) {
        // round is 1-based and must be at least 1. With three authored rounds, round 5 gives index
        // min(5, 3) - 1 = 2, the third profile. Without authored rounds, round 3 with only two
        // multipliers passes a null multiplier to BillyRound.legacy.
        if (!this.rounds.isEmpty()) {
            return this.rounds.get(Math.min(round, this.rounds.size()) - 1);
        }
        WildWestControllerTileEntity.Multiplier mult = round <= this.multipliers.size()
                ? this.multipliers.get(round - 1) : null;
        return BillyRound.legacy(round, mult);
    }

    /**
     * The round given to Billy is the one being fought, currentRound + 1, so it is 1 before any
     * win; the arena is null when no veil is set.
     */
    private void prepareBilly(BillyEntity billy) {
        int round = this.currentRound + 1;
        billy.setChallengeManagerId(this.uuid);
        billy.joinDuel(this.duelWeaponOwnerId, round, this.roundProfile(round),
                this.veil == null ? null : this.veil.arena(this.pos));
    }

    // ── Spawn position scanning ──────────────────────────────────────────────

    private void scanForSpawnPositions(ServerLevel world) {
        // The flag is set before scanning so the scan never repeats. Every spawn-position
        // placeholder in the zone is recorded as an offset from the controller and removed from
        // the world.
        this.scannedForSpawnPositions = true;

        BlockCuboid worldZone = this.zone.offset(this.pos);
        IZonedWorld.runWithBypass(world, true, () -> {
            for (int x = worldZone.getMinX(); x <= worldZone.getMaxX(); x++) {
                for (int y = worldZone.getMinY(); y <= worldZone.getMaxY(); y++) {
                    for (int z = worldZone.getMinZ(); z <= worldZone.getMaxZ(); z++) {
                        BlockPos worldPos = new BlockPos(x, y, z);
                        BlockState state = world.m_8055_(worldPos);
                        if (state.m_60713_(ModBlocks.PLACEHOLDER)
                                && state.m_61143_(PlaceholderBlock.TYPE)
                                        == PlaceholderBlock.Type.SPAWN_POSITION) {
                            BlockPos offset = worldPos.m_141950_(this.pos);
                            this.spawnPositions.add(offset);
                            world.m_7471_(worldPos, false);
                        }
                    }
                }
            }
        });
    }

    // ── Loot proxy spawning ──────────────────────────────────────────────────

    private void spawnLootProxies(ServerLevel world) {
        // Seeded from the vault seed (0 outside a vault), the controller's x and z and a fixed
        // value, so the same vault and controller reproduce the same offers.
        ChunkRandom random = ChunkRandom.any();
        random.setDecoratorSeed(ServerVaults.get(world)
                .map(v -> v.get(Vault.SEED))
                .orElse(0L),
                this.pos.m_123341_(), this.pos.m_123343_(), 847293847);

        int vaultLevel = this.getVaultLevel(world);

        // Every offset in every group gets a proxy block. Each proxy rolls its own offer from its
        // group's entries and is deduplicated only against that group's earlier offers, through
        // the offered list made per group.
        for (var entry : this.proxies.entrySet()) {
            List<BlockPos> offsets = entry.getKey();
            List<ChallengeActionEntry> entries = entry.getValue();
            List<ListTag> offered = new ArrayList<>();

            for (BlockPos offset : offsets) {
                BlockPos proxyPos = this.pos.m_141952_(offset);
                IZonedWorld.runWithBypass(world, true, () ->
                        world.m_46597_(proxyPos, ModBlocks.WILD_WEST_CONTROLLER_PROXY.m_49966_()));

                var proxy = world.m_7702_(proxyPos);
                if (proxy instanceof WildWestControllerProxyBlockEntity proxyTile) {
                    proxyTile.setActions(this.rollFreshOffer(entries, random, vaultLevel, offered));
                    proxyTile.setController(this.pos);
                }

                // Sends the new block and its block entity data to every player in the level so
                // the offer shows at once.
                forceBlockSync(world, proxyPos);
            }
        }

        world.m_5594_(null, this.pos, SoundEvents.f_12653_, SoundSource.BLOCKS, 1.4F, 1.0F);
    }

    // Re-spin until the offer isn't a structural duplicate of one already offered
    // in this proxy group (budget: MAX_OFFER_REROLLS); always show something.
    private List<ChallengeAction<?>> rollFreshOffer(List<ChallengeActionEntry> entries,
                                                    ChunkRandom random,
                                                    int vaultLevel,
                                                    List<ListTag> offered) {
        // Offers are compared by their serialized ListTag, so the same actions in the same order
        // count as a duplicate. With a budget of 8 there are at most nine rolls; if all nine
        // repeat, the last is still used and recorded.
        List<ChallengeAction<?>> offer = this.rollOffer(entries, random, vaultLevel);
        ListTag offerTag = offerTag(offer);
        for (int reroll = 0; reroll < MAX_OFFER_REROLLS && offered.contains(offerTag); reroll++) {
            offer = this.rollOffer(entries, random, vaultLevel);
            offerTag = offerTag(offer);
        }
        offered.add(offerTag);
        return offer;
    }

    /**
     * An entry is kept when nextFloat() is below its probability: with 0.3, a roll of 0.25 keeps
     * it and 0.3 drops it. Kept entries are copied before onPopulate so the authored entries in
     * proxies stay unchanged. Their actions are flattened for the vault level, populated, and
     * passed through ChallengeAction.merge.
     */
    private List<ChallengeAction<?>> rollOffer(List<ChallengeActionEntry> entries,
                                               ChunkRandom random,
                                               int vaultLevel) {
        return ChallengeAction.merge(entries.stream()
                .map(entry -> {
                    if (random.nextFloat() >= entry.getProbability()) {
                        return null;
                    }
                    entry = entry.copy();
                    entry.onPopulate(random);
                    return entry;
                })
                .filter(Objects::nonNull)
                .flatMap(entry -> entry.getActions().stream())
                .flatMap(action -> action.flatten(random, vaultLevel))
                .peek(action -> action.onPopulate(random))
                .collect(Collectors.toList()));
    }

    /**
     * An action whose write returns empty is left out of the tag.
     */
    private static ListTag offerTag(List<ChallengeAction<?>> offer) {
        ListTag tag = new ListTag();
        offer.forEach(action -> Adapters.CHALLENGE_ACTION.writeNbt(action)
                .ifPresent(tag::add));
        return tag;
    }

    // ── Proxy click ───────────────────────────────────────────────────────────

    private void onProxyClick(ServerLevel world, ServerPlayer player, BlockPos proxyPos) {
        // Particles fly from the clicked proxy to just above the controller in every phase; only
        // the colour differs between a loot pick, a victory choice and any other phase.
        int colour = 0xFFFFFF;
        if (this.phase == Phase.LOOT_SELECTION) {
            this.onLootSelected(world, player, proxyPos);
            colour = 0x00FF00;
        } else if (this.phase == Phase.VICTORY) {
            this.onVictoryProxyClick(world, player, proxyPos);
            colour = 0xFF0000;
        }

        ModNetwork.sendTrackingChunk(
                new AbsorbingParticleMessage(
                        new Vec3(proxyPos.m_123341_() + 0.5, proxyPos.m_123342_(), proxyPos.m_123343_() + 0.5),
                        new Vec3(this.pos.m_123341_() + 0.5, this.pos.m_123342_() + 1.65, this.pos.m_123343_() + 0.5),
                        colour),
                world.m_46745_(proxyPos)
        );
    }

    /**
     * The clicked proxy's actions join pendingRewards. All proxies are then removed, so only one
     * loot pick is possible. The cannon appears above the clicked proxy and the phase becomes
     * READY.
     */
    private void onLootSelected(ServerLevel world, ServerPlayer player, BlockPos proxyPos) {
        var tile = world.m_7702_(proxyPos);
        if (tile instanceof WildWestControllerProxyBlockEntity proxy) {
            var actions = proxy.getActions();
            if (actions != null && !actions.isEmpty()) {
                this.pendingRewards.addAll(actions);
            }
        }

        this.destroyAllProxies(world);

        world.m_5594_(null, this.pos, SoundEvents.f_12019_, SoundSource.BLOCKS, 1.0F, 2.0F);
        world.m_5594_(null, this.pos, SoundEvents.f_11767_, SoundSource.BLOCKS, 1.0F, 2.0F);

        this.phase = Phase.READY;
        this.spawnDuelWeapon(world, player, proxyPos);
    }

    /**
     * Reached only from the pickup handler; it resets the infusion and countdown counters so a
     * fresh countdown follows.
     */
    private void startInfusing(ServerLevel world) {
        this.phase = Phase.INFUSING;
        this.infusingTicks = 0;
        this.countdownTimer = 0;
        this.lastAnnouncedSecond = -1;
        world.m_5594_(null, this.pos, SoundEvents.f_11841_,
                SoundSource.BLOCKS, 1.0F, 1.2F);
    }

    // ── Victory phase ─────────────────────────────────────────────────────────

    private void onVictoryProxyClick(ServerLevel world, ServerPlayer player, BlockPos proxyPos) {
        BlockPos offset = proxyPos.m_141950_(this.pos);

        // The proxy holding the forfeit action cashes out; any other proxy doubles
        boolean isDouble = true;
        // A proxy whose tile can't be read counts as a double.
        var proxy = world.m_7702_(proxyPos);
        if (proxy instanceof WildWestControllerProxyBlockEntity proxyTile) {
            for (var action : proxyTile.getActions()) {
                if (action instanceof ForfeitChallengeAction) {
                    isDouble = false;
                    break;
                }
            }
        }

        // Proxies are removed before either branch, so the victory choice can be made only once.
        this.destroyAllProxies(world);

        if (!isDouble) {
            this.onCashOut(world);
        } else {
            // Double: rewards double, then the countdown starts
            if (this.currentRound < this.maxRounds) {
                // Double the reward pool
                List<ChallengeAction<?>> doubled = new ArrayList<>(this.pendingRewards);
                // The copy is taken first so the list isn't read while it grows: three rewards
                // become six, then twelve after a second double.
                this.pendingRewards.addAll(doubled);

                // Re-stamps the challenge weapons with the new currentRound so the stamp matches
                // the round passed to projectileMatches in the coming combat.
                this.updateDuelWeaponRound(world);
                // A double skips INFUSING and goes straight into a full countdown.
                this.phase = Phase.COUNTDOWN;
                this.countdownTimer = this.countdownTicks;
                this.lastAnnouncedSecond = -1;
                world.m_5594_(null, this.pos, SoundEvents.f_11871_,
                        SoundSource.BLOCKS, 1.0F, 1.5F);
            } else {
                // Max rounds reached — auto cash out
                this.onCashOut(world);
            }
        }
    }

    // ── Billy boss spawning ───────────────────────────────────────────────────

    private void spawnBilly(ServerLevel world) {
        // The spawn spot is chosen uniformly from the scanned offsets, or from
        // FALLBACK_SPAWN_POSITIONS when none were found.
        RandomSource random = JavaRandom.ofInternal(world.m_5822_().nextLong());

        List<BlockPos> positions = this.spawnPositions.isEmpty()
                ? FALLBACK_SPAWN_POSITIONS : this.spawnPositions;

        int spawnIndex = random.nextInt(positions.size());
        BlockPos spawnOffset = positions.get(spawnIndex);
        BlockPos spawnPos = spawnOffset.m_141952_(this.pos);

        MobSpawnType spawnType = MobSpawnType.SPAWNER;
        var entity = ModEntities.BILLY.m_20592_(world, null,
                null, spawnPos.m_7494_(), spawnType, false, false);

        // Billy is tracked and prepared only when the created entity is a BillyEntity; otherwise
        // billyId stays null and tickCombat has nothing to act on.
        if (entity instanceof BillyEntity billy) {
            this.billyId = billy.m_142081_();
            this.prepareBilly(billy);
            // Held item, purely visual
            billy.m_21008_(InteractionHand.MAIN_HAND,
                    new ItemStack(Items.f_42411_));
        }

        // The loss flags are reset for each new round.
        this.billyHitPlayer = false;
        this.outOfAmmoSeen = false;
        world.m_5594_(null, spawnPos, ModSounds.WILD_WEST_START,
                SoundSource.HOSTILE, 1.0F, 1.0F);
    }

    // ── Victory proxy spawning (after a won round) ───────────────────────────

    private void spawnVictoryProxies(ServerLevel world) {
        // Proxies are visited in map insertion order. The first proxy of the first group becomes
        // the forfeit (cash-out) choice, and every other proxy becomes a double.
        boolean spawnedForfeit = false;
        for (var entry : this.proxies.entrySet()) {
            for (BlockPos offset : entry.getKey()) {
                BlockPos proxyPos = this.pos.m_141952_(offset);
                IZonedWorld.runWithBypass(world, true, () ->
                        world.m_46597_(proxyPos, ModBlocks.WILD_WEST_CONTROLLER_PROXY.m_49966_()));

                var proxy = world.m_7702_(proxyPos);
                if (proxy instanceof WildWestControllerProxyBlockEntity proxyTile) {
                    proxyTile.setController(this.pos);
                    // First proxy gets ForfeitChallengeAction (cash out), rest get DoubleChallengeAction
                    if (!spawnedForfeit) {
                        ForfeitChallengeAction.Config forfeitConfig = new ForfeitChallengeAction.Config(true);
                        forfeitConfig.textColor = 0xFFFFFF;
                        proxyTile.setActions(List.of(new ForfeitChallengeAction(forfeitConfig)));
                        spawnedForfeit = true;
                    } else {
                        proxyTile.setActions(List.of(new DoubleChallengeAction()));
                    }
                }

                forceBlockSync(world, proxyPos);
            }
        }
    }

    // ── Cash out ──────────────────────────────────────────────────────────────

    private void onCashOut(ServerLevel world) {
        // Setting COMPLETED first lets onTick run the end sequence on the next tick; the cannon is
        // taken away before the rewards are granted.
        this.phase = Phase.COMPLETED;
        this.cleanupDuelWeapon(world);

        // With a veil in a vault world the rewards rain down in the arena;
        // otherwise they activate immediately.
        RandomSource random = JavaRandom.ofInternal(world.m_5822_().nextLong());
        Vault vault = ServerVaults.get(world).orElse(null);
        // Raining needs a veil, a vault and a VirtualWorld level; otherwise each reward's
        // onActivate runs at once with this manager.
        if (this.veil != null && vault != null && world instanceof VirtualWorld virtualWorld) {
            ChallengeRewardDrop.rain(
                    virtualWorld, vault, this.pos, this.veil.dropRadius(),
                    this.pendingRewards, random);
        } else {
            for (ChallengeAction<?> action : this.pendingRewards) {
                action.onActivate(world, this, random);
            }
        }

        world.m_5594_(null, this.pos, ModSounds.PUZZLE_COMPLETION_MAJOR,
                SoundSource.MASTER, 1.0F, 1.0F);
    }

    // ── Cleanup ───────────────────────────────────────────────────────────────

    private void finishChallenge(ServerLevel world) {
        // Called once, from the end branch of onTick. Only a COMPLETED run raises the completion
        // event, because a FAILED run already raised the fail event in loseDuel. The controller is
        // then marked DESTROYED and the zone unregistered.
        this.destroyAllProxies(world);
        this.removeBilly(world);
        this.cleanupDuelWeapon(world);

        if (this.phase == Phase.COMPLETED) {
            this.invokeCompletionEvent(world);
        }

        this.setControllerState(world, ChallengeControllerBlockEntity.State.DESTROYED);

        MinecraftServer server = world.m_142572_();
        this.unregisterZone(server);
    }

    /**
     * Removes the proxy block at every configured offset, whether or not one is present, and syncs
     * each position to clients.
     */
    private void destroyAllProxies(ServerLevel world) {
        IZonedWorld.runWithBypass(world, true, () -> {
            for (var entry : this.proxies.entrySet()) {
                for (BlockPos offset : entry.getKey()) {
                    BlockPos proxyPos = this.pos.m_141952_(offset);
                    world.m_46961_(proxyPos, false);
                    forceBlockSync(world, proxyPos);
                }
            }
        });
    }

    /**
     * A second call does nothing, because billyId is cleared the first time.
     */
    private void removeBilly(ServerLevel world) {
        if (this.billyId != null) {
            var entity = world.m_8791_(this.billyId);
            if (entity != null) {
                entity.m_146870_();
            }
            this.billyId = null;
        }
    }

    /**
     * Replaces any cannon still on offer. Without a vault id it returns with no cannon. Ammo comes
     * from the challenge weapon config for the vault's difficulty lock, or 9 when that config is
     * null. The owner stays cleared until someone picks the cannon up.
     */
    private void spawnDuelWeapon(ServerLevel world, ServerPlayer player, BlockPos proxyPos) {
        this.discardOfferedDuelWeapon(world);

        var vault = ServerVaults.get(world).orElse(null);
        UUID vaultId = vault == null ? null : vault.get(Vault.ID);
        if (vaultId == null) {
            return;
        }

        var difficulty = VaultDifficultyLock.of(vault);
        int ammo = ModConfigs.CHALLENGE_WEAPONS == null
                ? 9
                : ModConfigs.CHALLENGE_WEAPONS.getWildWestHandCannon().getAmmoCount(difficulty);
        ItemStack stack = ChallengeWeaponItem.createWildWestHandCannon(
                vaultId, this.uuid, ammo, this.currentRound);

        Vec3 spawn = getDuelWeaponSpawnPosition(proxyPos);
        var entity = new FloatingItemEntity(world, spawn.f_82479_, spawn.f_82480_, spawn.f_82481_, stack);
        entity.setColor(0xD8A548, 0xFFF0B0);
        entity.m_32061_();
        world.m_7967_(entity);
        this.duelWeaponEntityId = entity.m_142081_();
        this.duelWeaponOwnerId = null;
        world.m_6263_(null, spawn.f_82479_, spawn.f_82480_, spawn.f_82481_, SoundEvents.f_12013_,
                SoundSource.BLOCKS, 1.0F, 1.0F);
    }

    private static Vec3 getDuelWeaponSpawnPosition(BlockPos proxyPos) {
        // Centered just above the clicked proxy.
        return new Vec3(proxyPos.m_123341_() + 0.5, proxyPos.m_123342_() + 1.25, proxyPos.m_123343_() + 0.5);
    }

    /**
     * A shot counts only when its source entity has the duelist's id and the direct entity passes
     * projectileMatches for this vault, this challenge, the duelist and currentRound. No duelist
     * or no vault means no shot counts.
     */
    private boolean isValidDuelShot(ServerLevel world, LivingHurtEvent event) {
        if (this.duelWeaponOwnerId == null) {
            return false;
        }

        Entity direct = event.getSource().m_7640_();
        Entity source = event.getSource().m_7639_();
        if (source == null || !source.m_142081_().equals(this.duelWeaponOwnerId)) {
            return false;
        }

        var vault = ServerVaults.get(world).orElse(null);
        UUID vaultId = vault == null ? null : vault.get(Vault.ID);
        return vaultId != null && ChallengeWeaponItem.projectileMatches(
                direct, vaultId, this.uuid, this.duelWeaponOwnerId, this.currentRound);
    }

    /**
     * Goes over every online participant, not only the duelist, and writes each matching stack
     * back through its access.
     */
    private void updateDuelWeaponRound(ServerLevel world) {
        for (ServerPlayer player : this.getOnlinePlayers(world)) {
            for (InventoryUtil.ItemAccess access : InventoryUtil.findAllItems(player)) {
                ItemStack stack = access.getStack();
                if (ChallengeWeaponItem.belongsToChallenge(stack, this.uuid)) {
                    ChallengeWeaponItem.setRound(stack, this.currentRound);
                    access.setStack(stack);
                }
            }
        }
    }

    /**
     * Removes the floating cannon and every stack belonging to this challenge from online
     * participants, then forgets the duelist; stacks held by offline players aren't reached here.
     */
    private void cleanupDuelWeapon(ServerLevel world) {
        this.discardOfferedDuelWeapon(world);

        for (ServerPlayer player : this.getOnlinePlayers(world)) {
            for (InventoryUtil.ItemAccess access : InventoryUtil.findAllItems(player)) {
                ItemStack stack = access.getStack();
                if (ChallengeWeaponItem.belongsToChallenge(stack, this.uuid)) {
                    access.setStack(ItemStack.f_41583_);
                }
            }
        }

        this.duelWeaponOwnerId = null;
    }

    /**
     * Discards the offered cannon entity if it can still be found, and clears the id in either
     * case.
     */
    private void discardOfferedDuelWeapon(ServerLevel world) {
        if (this.duelWeaponEntityId != null) {
            var entity = world.m_8791_(this.duelWeaponEntityId);
            if (entity != null) {
                entity.m_146870_();
            }
            this.duelWeaponEntityId = null;
        }
    }

    /**
     * A non-negative m_36062_ result is taken as room for the cannon.
     */
    private static boolean hasInventorySpaceForPickup(ServerPlayer player) {
        Inventory inventory = player.m_150109_();
        return inventory.m_36062_() >= 0;
    }

    /**
     * On removal, weapons are cleaned up when the level exists, and the zone is unregistered only
     * after a completed run. The controller is marked DESTROYED, with sounds and a particle from
     * the controller to this manager's position.
     */
    @Override
    public void onRemove(MinecraftServer server) {
        ServerLevel world = server.m_129880_(this.dimension);
        if (world != null) {
            this.cleanupDuelWeapon(world);
        }
        if (this.phase == Phase.COMPLETED) {
            this.unregisterZone(server);
        }

        var controller = this.getController(server);
        if (controller != null && controller.m_58904_() != null) {
            controller.setState(ChallengeControllerBlockEntity.State.DESTROYED);

            controller.m_58904_().m_5594_(null, controller.m_58899_(),
                    SoundEvents.f_12019_, SoundSource.BLOCKS, 1.0F, 2.0F);
            controller.m_58904_().m_5594_(null, controller.m_58899_(),
                    SoundEvents.f_11983_, SoundSource.BLOCKS, 1.0F, 2.0F);

            ModNetwork.sendTrackingChunk(
                    new AbsorbingParticleMessage(
                            new Vec3(controller.m_58899_().m_123341_(),
                                    controller.m_58899_().m_123342_() + 1.65,
                                    controller.m_58899_().m_123343_()),
                            new Vec3(this.pos.m_123341_() + 0.5,
                                    this.pos.m_123342_() + 1.65,
                                    this.pos.m_123343_() + 0.5),
                            controller.getRenderer().getParticleColor()),
                    controller.m_58904_().m_46745_(controller.m_58899_())
            );
        }
    }

    // ── Rendering ─────────────────────────────────────────────────────────────

    @Override
    public boolean shouldRenderObjectives() {
        // Objectives are hidden; onRender draws the phase text and the HUD instead.
        return false;
    }

    @Override
    @OnlyIn(Dist.CLIENT)
    public void onRender(ChallengeRenderContext context) {
        super.onRender(context);

        // Nothing extra is drawn before the duel weapon is on offer.
        if (this.phase == Phase.IDLE || this.phase == Phase.LOOT_SELECTION) {
            return;
        }

        int midX = context.getWidth() / 2;
        Font font = Minecraft.m_91087_().f_91062_;

        switch (this.phase) {
            case INFUSING -> {
                this.renderWildWestHud(context, midX);
            }
            case COUNTDOWN -> {
                // Same formula as tickCountdown, so the display agrees with the server timer:
                // timer 99 shows "Showdown in 5...".
                int secondsRemaining = (this.countdownTimer / 20) + 1;
                MutableComponent timerText;
                if (secondsRemaining > 0) {
                    timerText = new TextComponent("Showdown in " + secondsRemaining + "...")
                            .m_130940_(ChatFormatting.WHITE);
                } else {
                    timerText = new TextComponent("DRAW!")
                            .m_130944_(ChatFormatting.RED, ChatFormatting.BOLD);
                }

                // Text is drawn at 0.8 scale, so x is divided by 0.8 to stay centred: midX 240
                // becomes 300, which scales back to 240 on screen.
                context.push();
                context.scale(0.8F, 0.8F, 0.8F);
                context.renderText(timerText, midX / 0.8F, 15, true, false, -1, true);
                context.getBufferSource().m_109911_();
                context.pop();

                this.renderWildWestHud(context, midX);
            }
            case COMBAT -> {
                context.push();
                context.scale(0.8F, 0.8F, 0.8F);
                context.renderText(new TextComponent("Defeat Billy!").m_130940_(ChatFormatting.WHITE),
                        midX / 0.8F, 15, true, false, -1, true);
                context.getBufferSource().m_109911_();
                context.pop();

                this.renderWildWestHud(context, midX);
            }
            case READY -> {
                context.push();
                context.scale(0.8F, 0.8F, 0.8F);
                context.renderText(new TextComponent("Pickup the Hand Cannon").m_130940_(ChatFormatting.GOLD),
                        midX / 0.8F, 15, true, false, -1, true);
                context.getBufferSource().m_109911_();
                context.pop();

                this.renderWildWestHud(context, midX);
            }
            case VICTORY -> {
                context.push();
                // Uses a 0.7 scale with the matching division and a small z translate.
                context.scale(0.7F, 0.7F, 0.7F);
                context.translate(0.0F, 0.0F, 1.0F);
                context.renderText(new TextComponent("Round Complete! Double or Cash Out?").m_130940_(ChatFormatting.WHITE),
                        midX / 0.7F, 17, true, false, -1, true);
                context.getBufferSource().m_109911_();
                context.pop();

                this.renderWildWestHud(context, midX);
            }
            default -> {}
        }
    }

    /**
     * Draws the bar centred on midX, 2 pixels from the top, then one star per round up to
     * maxRounds and at most five: filled at y 17 for won rounds, empty at y 24 for the rest. With
     * currentRound 2 and maxRounds 5, stars 0 and 1 are filled and 2 to 4 are empty. Shader,
     * colour and texture are restored at the end.
     */
    @OnlyIn(Dist.CLIENT)
    private void renderWildWestHud(ChallengeRenderContext context, int midX) {
        int completedRounds = this.currentRound;

        int barX = midX - (BAR_WIDTH / 2);
        int barY = 2;

        context.push();
        RenderSystem.m_157427_(GameRenderer::m_172817_);
        context.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);

        int previousTexture = context.setShaderTexture(HUD);

        context.translate(barX, barY, 0.0F);
        context.blit(0, 0, 0, 0, BAR_WIDTH, BAR_HEIGHT, HUD_TEX_WIDTH, HUD_TEX_HEIGHT);

        for (int i = 0; i < this.maxRounds && i < STAR_U.length; i++) {
            if (i < completedRounds) {
                context.blit(STAR_U[i], 17, STAR_U[i], FILLED_STAR_V,
                        STAR_WIDTH, FILLED_STAR_HEIGHT, HUD_TEX_WIDTH, HUD_TEX_HEIGHT);
            } else {
                context.blit(STAR_U[i], 24, STAR_U[i], EMPTY_STAR_V,
                        STAR_WIDTH, EMPTY_STAR_HEIGHT, HUD_TEX_WIDTH, HUD_TEX_HEIGHT);
            }
        }

        RenderSystem.m_157427_(GameRenderer::m_172817_);
        context.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        context.setShaderTexture(previousTexture);
        context.pop();
    }

    // ── Serialization ─────────────────────────────────────────────────────────

    @Override
    public Optional<CompoundTag> writeNbt() {
        // Adds this manager's fields to the base tag. Ids are written only when set, while the
        // lists are always written, even when empty.
        return super.writeNbt().map(nbt -> {
            Adapters.BLOCK_CUBOID.writeNbt(this.zone).ifPresent(tag -> nbt.m_128365_("zone", tag));
            PHASE.asNullable().writeNbt(this.phase).ifPresent(tag -> nbt.m_128365_("phase", tag));
            Adapters.INT.writeNbt(this.currentRound).ifPresent(tag -> nbt.m_128365_("currentRound", tag));
            Adapters.INT.writeNbt(this.countdownTimer).ifPresent(tag -> nbt.m_128365_("countdownTimer", tag));
            Adapters.INT.writeNbt(this.countdownTicks).ifPresent(tag -> nbt.m_128365_("countdownTicks", tag));
            Adapters.INT.writeNbt(this.maxRounds).ifPresent(tag -> nbt.m_128365_("maxRounds", tag));
            Adapters.BOOLEAN.writeNbt(this.billyHitPlayer).ifPresent(tag -> nbt.m_128365_("billyHitPlayer", tag));
            Adapters.BOOLEAN.writeNbt(this.scannedForSpawnPositions).ifPresent(tag -> nbt.m_128365_("scannedForSpawnPositions", tag));

            if (this.billyId != null) {
                Adapters.UUID.writeNbt(this.billyId).ifPresent(tag -> nbt.m_128365_("billyId", tag));
            }
            if (this.duelWeaponEntityId != null) {
                Adapters.UUID.writeNbt(this.duelWeaponEntityId).ifPresent(tag -> nbt.m_128365_("duelWeaponEntityId", tag));
            }
            if (this.duelWeaponOwnerId != null) {
                Adapters.UUID.writeNbt(this.duelWeaponOwnerId).ifPresent(tag -> nbt.m_128365_("duelWeaponOwnerId", tag));
            }

            ListTag spawnPositionsTag = new ListTag();
            this.spawnPositions.forEach(pos -> Adapters.BLOCK_POS.writeNbt(pos).ifPresent(spawnPositionsTag::add));
            nbt.m_128365_("spawnPositions", spawnPositionsTag);

            writeActionsNbt(nbt, "pendingRewards", this.pendingRewards);
            writeActionsNbt(nbt, "scheduledActions", this.scheduledActions);

            ListTag proxiesTag = new ListTag();
            this.proxies.forEach((offsets, entries) -> {
                CompoundTag entry = new CompoundTag();
                ListTag positions = new ListTag();
                offsets.forEach(pos -> Adapters.BLOCK_POS.writeNbt(pos).ifPresent(positions::add));
                entry.m_128365_("positions", positions);
                // Each proxy group is stored as its position list plus its entries array.
                ENTRIES.writeNbt(entries.toArray(ChallengeActionEntry[]::new)).ifPresent(tag -> entry.m_128365_("entries", tag));
                proxiesTag.add(entry);
            });
            nbt.m_128365_("proxies", proxiesTag);

            ListTag multipliersTag = new ListTag();
            this.multipliers.forEach(mult -> mult.writeNbt().ifPresent(multipliersTag::add));
            nbt.m_128365_("multipliers", multipliersTag);

            ListTag roundsTag = new ListTag();
            this.rounds.forEach(round -> roundsTag.add(round.writeNbt()));
            nbt.m_128365_("rounds", roundsTag);

            if (this.veil != null) {
                nbt.m_128365_("veil", this.veil.writeNbt());
            }
            Adapters.BOOLEAN.writeNbt(this.outOfAmmoSeen)
                    .ifPresent(tag -> nbt.m_128365_("outOfAmmoSeen", tag));

            ListTag gatesTag = new ListTag();
            // Gate rotations are stored by ordinal.
            this.animation.getGates().forEach((offset, rotation) -> {
                CompoundTag gateEntry = new CompoundTag();
                Adapters.BLOCK_POS.writeNbt(offset).ifPresent(tag -> gateEntry.m_128365_("pos", tag));
                Adapters.INT.writeNbt(rotation.ordinal()).ifPresent(tag -> gateEntry.m_128365_("rotation", tag));
                gatesTag.add(gateEntry);
            });
            nbt.m_128365_("gates", gatesTag);

            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        // Missing keys fall back to defaults: IDLE, round 0, zero timer, DEFAULT_COUNTDOWN_TICKS,
        // MAX_ROUNDS, false flags and null ids.
        super.readNbt(nbt);
        this.zone = Adapters.BLOCK_CUBOID.readNbt(nbt.m_128423_("zone")).orElse(null);
        this.phase = PHASE.readNbt(nbt.m_128423_("phase")).orElse(Phase.IDLE);
        this.currentRound = Adapters.INT.readNbt(nbt.m_128423_("currentRound")).orElse(0);
        this.countdownTimer = Adapters.INT.readNbt(nbt.m_128423_("countdownTimer")).orElse(0);
        this.countdownTicks = Adapters.INT.readNbt(nbt.m_128423_("countdownTicks")).orElse(DEFAULT_COUNTDOWN_TICKS);
        this.maxRounds = Adapters.INT.readNbt(nbt.m_128423_("maxRounds")).orElse(MAX_ROUNDS);
        this.billyHitPlayer = Adapters.BOOLEAN.readNbt(nbt.m_128423_("billyHitPlayer")).orElse(false);
        this.scannedForSpawnPositions = Adapters.BOOLEAN.readNbt(nbt.m_128423_("scannedForSpawnPositions")).orElse(false);

        this.billyId = Adapters.UUID.readNbt(nbt.m_128423_("billyId")).orElse(null);
        this.duelWeaponEntityId = Adapters.UUID.readNbt(nbt.m_128423_("duelWeaponEntityId")).orElse(null);
        this.duelWeaponOwnerId = Adapters.UUID.readNbt(nbt.m_128423_("duelWeaponOwnerId")).orElse(null);

        // Lists are cleared before refilling, so loading replaces the in-memory state rather than
        // adding to it.
        this.spawnPositions.clear();
        if (nbt.m_128441_("spawnPositions")) {
            ListTag spawnPositionsTag = nbt.m_128423_("spawnPositions") instanceof ListTag list ? list : new ListTag();
            for (Tag tag : spawnPositionsTag) {
                Adapters.BLOCK_POS.readNbt(tag).ifPresent(this.spawnPositions::add);
            }
        }

        readActionsNbt(nbt, "pendingRewards", this.pendingRewards);
        readActionsNbt(nbt, "scheduledActions", this.scheduledActions);

        this.proxies.clear();
        if (nbt.m_128441_("proxies")) {
            ListTag proxiesTag = nbt.m_128437_("proxies", 10);
            for (int i = 0; i < proxiesTag.size(); i++) {
                CompoundTag entry = proxiesTag.m_128728_(i);
                List<BlockPos> positions = new ArrayList<>();
                if (entry.m_128441_("positions")) {
                    ListTag positionsTag = entry.m_128423_("positions") instanceof ListTag list ? list : new ListTag();
                    for (Tag tag : positionsTag) {
                        Adapters.BLOCK_POS.readNbt(tag).ifPresent(positions::add);
                    }
                }
                ChallengeActionEntry[] entries = ENTRIES.readNbt(entry.m_128423_("entries")).orElse(new ChallengeActionEntry[0]);
                // Groups go back into the LinkedHashMap in saved order, which keeps the same proxy
                // as the forfeit choice in spawnVictoryProxies.
                this.proxies.put(positions, Arrays.stream(entries).collect(Collectors.toList()));
            }
        }

        this.multipliers.clear();
        if (nbt.m_128441_("multipliers")) {
            ListTag multipliersTag = nbt.m_128437_("multipliers", 10);
            for (int i = 0; i < multipliersTag.size(); i++) {
                CompoundTag tag = multipliersTag.m_128728_(i);
                // Starting values only; readNbt then loads the saved values from the tag.
                var mult = new WildWestControllerTileEntity.Multiplier(0.25F, 0.25F);
                mult.readNbt(tag);
                this.multipliers.add(mult);
            }
        }

        this.rounds.clear();
        ListTag roundsTag = nbt.m_128437_("rounds", 10);
        for (int i = 0; i < roundsTag.size(); i++) {
            this.rounds.add(BillyRound.readNbt(roundsTag.m_128728_(i)));
        }
        // The veil is read only when it is stored as a compound; otherwise there is no veil.
        this.veil = nbt.m_128425_("veil", 10) ? WildWestVeil.readNbt(nbt.m_128469_("veil")) : null;
        this.outOfAmmoSeen = Adapters.BOOLEAN.readNbt(nbt.m_128423_("outOfAmmoSeen")).orElse(false);

        if (nbt.m_128441_("gates")) {
            ListTag gatesTag = nbt.m_128437_("gates", 10);
            for (int i = 0; i < gatesTag.size(); i++) {
                CompoundTag gateEntry = gatesTag.m_128728_(i);
                BlockPos gatePos = Adapters.BLOCK_POS.readNbt(gateEntry.m_128423_("pos")).orElse(null);
                int rotationOrdinal = Adapters.INT.readNbt(gateEntry.m_128423_("rotation")).orElse(0);
                if (gatePos != null) {
                    // The ordinal is taken modulo the number of rotations, so an out-of-range
                    // value wraps instead of throwing: with four rotations, 5 maps to 1.
                    this.animation.addGate(gatePos, Rotation.values()[rotationOrdinal % Rotation.values().length]);
                }
            }
        }
    }

    // ── Sync helpers ──────────────────────────────────────────────────────────

    private static void forceBlockSync(ServerLevel world, BlockPos pos) {
        // Sends a block update to every player in the level, plus block entity data when one
        // exists; after a proxy is destroyed, only the block update goes out.
        BlockEntity blockEntity = world.m_7702_(pos);
        for (ServerPlayer player : world.m_6907_()) {
            player.f_8906_.m_141995_(new ClientboundBlockUpdatePacket(world, pos));
            if (blockEntity != null) {
                player.f_8906_.m_141995_(ClientboundBlockEntityDataPacket.m_195640_(blockEntity));
            }
        }
    }

    // ── Getters / setters ─────────────────────────────────────────────────────

    public List<BlockPos> getSpawnPositions() {
        // Returns the live list, so changes made by the caller affect spawning.
        return this.spawnPositions;
    }

    public void setSpawnPositions(List<BlockPos> spawnPositions) {
        // Keeps the given list itself; a later scan adds to it.
        this.spawnPositions = spawnPositions;
    }

    @Override
    public BlockCuboid getZone() {
        return this.zone;
    }

    @Override
    public void setZone(BlockCuboid zone) {
        this.zone = zone;
    }

    public Map<List<BlockPos>, List<ChallengeActionEntry>> getProxies() {
        // Live map: edits change where proxies appear and what they offer.
        return this.proxies;
    }

    public Phase getPhase() {
        return this.phase;
    }

    public void setPhase(Phase phase) {
        // Sets the phase directly, without any of the side effects of the normal transitions.
        this.phase = phase;
    }

    public int getMaxRounds() {
        return this.maxRounds;
    }

    public void setMaxRounds(int maxRounds) {
        this.maxRounds = maxRounds;
    }

    public void setCountdownTicks(int countdownTicks) {
        this.countdownTicks = countdownTicks;
    }

    public int getCurrentRound() {
        return this.currentRound;
    }

    @Nullable
    public WildWestVeil getVeil() {
        return this.veil;
    }

    public WildWestAnimation getAnimation() {
        return this.animation;
    }
}
