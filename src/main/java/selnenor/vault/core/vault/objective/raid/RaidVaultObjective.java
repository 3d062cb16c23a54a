/*
 * Runs the server side of a raid arena as a phase machine: it waits for arrival, then holds a
 * break where players click pedestal cards to take pacts, then a horn countdown while gates glow,
 * then a horde wave, a cleared pause, and finally a payout that ends in an exit portal. Picked
 * pacts become stacks that later scale spawn rate, roster size, curtain squeeze, floor strikes and
 * loot glory, while warlord kills bank bounties into a hoard held until cash out. Client-facing
 * numbers ride synced field keys plus a rebuilt HUD compound. Runtime collections are saved into a
 * disk-only STATE tag each second and restored once on init.
 */
package selnenor.vault.core.vault.objective.raid;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.block.PlaceholderBlock;
import selnenor.vault.block.entity.challenge.RaidControllerProxyBlockEntity;
import selnenor.vault.client.render.raid.RaidVaultHud;
import selnenor.vault.config.raid.RaidVaultConfig;
import selnenor.vault.core.Version;
import selnenor.vault.core.card.deck.DeckPerk;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.SupplierKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.event.common.BlockUseEvent;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.core.vault.ArenaEntry;
import selnenor.vault.core.vault.Modifiers;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.greed.GreedTierLockingObjective;
import selnenor.vault.core.vault.greed.GreedVaults;
import selnenor.vault.core.vault.modifier.registry.VaultModifierRegistry;
import selnenor.vault.core.vault.objective.Objective;
import selnenor.vault.core.vault.player.ClassicListenersLogic;
import selnenor.vault.core.vault.player.Completion;
import selnenor.vault.core.vault.player.Listener;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.vault.stat.StatCollector;
import selnenor.vault.core.vault.time.TickClock;
import selnenor.vault.core.vault.wave.HordeGates;
import selnenor.vault.core.vault.wave.HordeWave;
import selnenor.vault.core.world.processor.tile.TileProcessor;
import selnenor.vault.core.world.storage.BlockCuboid;
import selnenor.vault.core.world.storage.IZonedWorld;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.core.world.storage.WorldZone;
import selnenor.vault.core.world.storage.WorldZones;
import selnenor.vault.entity.RisenMobs;
import selnenor.vault.entity.boss.fight.ArenaCurtainRule;
import selnenor.vault.entity.boss.fight.BossArena;
import selnenor.vault.entity.boss.floor.FloorDamage;
import selnenor.vault.entity.boss.floor.FloorShape;
import selnenor.vault.entity.boss.floor.FloorStrikes;
import selnenor.vault.entity.boss.floor.RoomFloorHost;
import selnenor.vault.entity.entity.MobGatewayEntity;
import selnenor.vault.event.ActiveFlags;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.init.ModSounds;
import selnenor.vault.item.CardDeckItem;
import selnenor.vault.mana.Mana;
import selnenor.vault.mana.ManaAction;
import selnenor.vault.network.message.ClientboundChampionMessage;
import selnenor.vault.network.message.GreedPixelBurstMessage;
import selnenor.vault.skill.ability.effect.spi.core.Ability;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.util.LootInitialization;
import selnenor.vault.util.damage.DamageUtil;
import selnenor.vault.world.data.PlayerAbilitiesData;
import selnenor.vault.world.data.WorldZonesData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Raid Vault, server half: pact picks on pedestals between horde waves, a
 * curtain around the arena, warlord bounties and a Cash Out payout
 * ({@link RaidPayout}) that ends in an exit portal at the centre.
 */
public class RaidVaultObjective extends Objective implements GreedTierLockingObjective {

    /**
     * Registers the supplier that rebuilds this objective from its key; from Version.v1_81 on it
     * constructs a fresh instance through the protected constructor.
     */
    public static final SupplierKey<Objective> KEY = SupplierKey.of("raid_vault", Objective.class)
            .with(Version.v1_81, RaidVaultObjective::new);

    /**
     * Starts from every base Objective field and adds the raid keys registered below, so saving
     * and client sync cover both sets.
     */
    public static final FieldRegistry FIELDS = Objective.FIELDS.merge(new FieldRegistry());

    /**
     * Set once the centre placeholder is collected. While it is null, tickServer skips all arena
     * work and sends runners to a fallback entry point.
     */
    public static final FieldKey<BlockPos> CENTRE = FieldKey.of("centre", BlockPos.class)
            .with(Version.v1_81, Adapters.BLOCK_POS.asNullable(), DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    /**
     * Holds a RaidPhase ordinal. getPhase wraps any stored value into the enum's range rather than
     * indexing it directly.
     */
    public static final FieldKey<Integer> PHASE = FieldKey.of("phase", Integer.class)
            .with(Version.v1_81, Adapters.INT_SEGMENTED_3, DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    /**
     * The wave being fought, or the one offered next during a break. It starts at 1, and clearWave
     * moves it one past the wave just cleared.
     */
    public static final FieldKey<Integer> WAVE = FieldKey.of("wave", Integer.class)
            .with(Version.v1_81, Adapters.INT_SEGMENTED_7, DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    /**
     * The highest wave cleared so far. It is compared with the config's cash-out line to decide
     * whether the special pedestal offers Cash Out or Retreat.
     */
    public static final FieldKey<Integer> CLEARED = FieldKey.of("cleared", Integer.class)
            .with(Version.v1_81, Adapters.INT_SEGMENTED_7, DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    /**
     * ROSTER, KILLED, ALIVE and COMING are copied from the running wave each tick, but only while
     * the phase is WAVE. Between waves, clients keep the last values.
     */
    public static final FieldKey<Integer> ROSTER = FieldKey.of("roster", Integer.class)
            .with(Version.v1_81, Adapters.INT_SEGMENTED_7, DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    public static final FieldKey<Integer> KILLED = FieldKey.of("killed", Integer.class)
            .with(Version.v1_81, Adapters.INT_SEGMENTED_7, DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    public static final FieldKey<Integer> ALIVE = FieldKey.of("alive", Integer.class)
            .with(Version.v1_81, Adapters.INT_SEGMENTED_7, DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    public static final FieldKey<Integer> COMING = FieldKey.of("coming", Integer.class)
            .with(Version.v1_81, Adapters.INT_SEGMENTED_7, DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    /**
     * Loot glory as a whole percent, where 100 means ×1.00. syncHud rewrites it every tick from
     * glory().
     */
    public static final FieldKey<Integer> GLORY_PERCENT = FieldKey.of("glory_percent", Integer.class)
            .with(Version.v1_81, Adapters.INT_SEGMENTED_7, DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    /** Curtain radius × 10. */
    public static final FieldKey<Integer> CURTAIN_TENTHS = FieldKey.of("curtain_tenths", Integer.class)
            .with(Version.v1_81, Adapters.INT_SEGMENTED_7, DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    /** Warlord health, permille, while one lives in the arena (0 = none). */
    public static final FieldKey<Integer> WARLORD_PERMILLE = FieldKey.of("warlord_permille", Integer.class)
            .with(Version.v1_81, Adapters.INT_SEGMENTED_7, DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    /** Bounty state: 0 none, 1 coming, 2 lost, else 2 + seconds remaining. */
    public static final FieldKey<Integer> WARLORD_BOUNTY = FieldKey.of("warlord_bounty", Integer.class)
            .with(Version.v1_81, Adapters.INT_SEGMENTED_7, DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    /**
     * Flipped once, by cashOut. After that, child objectives tick and isActive defers to them.
     */
    public static final FieldKey<Boolean> CASHED_OUT = FieldKey.of("cashed_out", Boolean.class)
            .with(Version.v1_81, Adapters.BOOLEAN, DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    /**
     * The snapshot the HUD renders from. Rebuilt when marked dirty and once a
     * second; rides the objective field sync.
     */
    public static final FieldKey<CompoundTag> HUD = FieldKey.of("hud", CompoundTag.class)
            .with(Version.v1_81, Adapters.COMPOUND_NBT.asNullable(), DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    /** Server recovery state: gates, wave, hoard and the pact picture. */
    public static final FieldKey<CompoundTag> STATE = FieldKey.of("state", CompoundTag.class)
            .with(Version.v1_81, Adapters.COMPOUND_NBT.asNullable(), DISK.all())
            .register(FIELDS);

    /**
     * The greed tier frozen when the first runner arrives. A value of zero or less reads as no
     * lock through getLockedGreedTier. It is only known from Version.v1_87, so earlier saves lack
     * it.
     */
    public static final FieldKey<Integer> LOCKED_GREED_TIER = FieldKey.of("locked_greed_tier", Integer.class)
            .with(Version.v1_87, Adapters.INT_SEGMENTED_7, DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    /** Tag on every arena spawn; drop clearing and the war horn look for it. */
    public static final String RAID_MOB_TAG = "raid_vault_mob";

    /**
     * Keys inside the HUD compound. The client reads the same strings, so a key renamed on one
     * side only leaves that part of the display empty.
     */
    public static final String HUD_HOARD = "hoard";
    public static final String HUD_BOONS = "boons";
    public static final String HUD_BANES = "banes";
    public static final String HUD_HORDE = "horde";
    /** Summary lines listing what the run has piled on the horde. */
    public static final String HUD_HORDE_STATS = "horde_stats";
    /**
     * Keys of one pact entry, written by pactEntry.
     */
    public static final String HUD_PACT_NAME = "name";
    public static final String HUD_PACT_RGB = "rgb";
    public static final String HUD_PACT_ICON = "icon";
    public static final String HUD_PACT_TEXT = "text";
    public static final String HUD_PACT_COUNT = "count";
    /**
     * Keys of one horde entry, written by hordeEntry.
     */
    public static final String HUD_HORDE_ENTITY = "entity";
    public static final String HUD_HORDE_CHAMPION = "champion";
    public static final String HUD_HORDE_TOTAL = "total";
    public static final String HUD_HORDE_ADDED = "added";
    /**
     * Keys of top-level HUD values filled in by syncHud.
     */
    public static final String HUD_LAST_BANKED_TEXT = "last_banked_text";
    public static final String HUD_LINE = "line";
    public static final String HUD_WARLORD = "warlord";
    public static final String HUD_NEXT_WARLORD_WAVE = "next_warlord_wave";
    public static final String HUD_WARLORD_BOUNTY_SECONDS = "warlord_bounty_seconds";
    /** Warlord bounty states in {@link #WARLORD_BOUNTY}. */
    public static final int WARLORD_BOUNTY_NONE = 0;
    /**
     * Values above WARLORD_BOUNTY_LOST are countdowns. tickWarlord stores COMING + 1 + seconds
     * left, so 5 seconds left is stored as 7.
     */
    public static final int WARLORD_BOUNTY_COMING = 1;
    public static final int WARLORD_BOUNTY_LOST = 2;
    /**
     * The Crimson Fog end distance, or 0 when the pact is not owned; closeFogEnd reads it back.
     * HUD_CURTAIN_FULL carries the full curtain radius next to the live CURTAIN_TENTHS.
     */
    public static final String HUD_FOG_END = "fog_end";
    public static final String HUD_CURTAIN_FULL = "curtain_full";

    /**
     * The arena footprint edge in blocks. ARENA_LOCK spans this footprint across the whole build
     * height.
     */
    private static final int ARENA_SIZE = 141;
    /** The whole arena column; only payout blocks may change inside it. */
    private static final BlockCuboid ARENA_LOCK =
            BlockCuboid.of(-1, -64, -1, ARENA_SIZE, 319, ARENA_SIZE);

    // Runners enter 6 blocks south of the centre pedestal.
    private static final Vec3 ENTRY_OFFSET = new Vec3(0.5, 0, 6.5);

    /**
     * Card pedestal offsets from the centre, as the first and third coordinate pair. Four or more
     * cards use the four-spot list; fewer use the three-spot list.
     */
    private static final int[][] THREE_CARD_SPOTS = {{3, 0}, {-3, 0}, {0, 3}};
    private static final int[][] FOUR_CARD_SPOTS = {{3, 0}, {-3, 0}, {0, 3}, {3, 3}};
    /** Every offset a pedestal may ever occupy, for clean removal. */
    private static final int[][] ALL_PEDESTAL_SPOTS = {{3, 0}, {-3, 0}, {0, 3}, {3, 3}, {0, -3}};
    /** Special pedestal, Cash Out once unlocked, Retreat before. */
    private static final int[] SPECIAL_SPOT = {0, -3};
    /**
     * Length of the CLEARED phase: 2.5 seconds at 20 ticks a second, then the next break begins.
     */
    private static final int CLEARED_PAUSE_TICKS = 50;
    /** Two-click confirmation window (Cash Out, Retreat). */
    private static final int CLICK_TWICE_TICKS = 60;
    /** Curtain containment runs every few ticks, not every tick. */
    private static final int CURTAIN_CHECK_TICKS = 10;
    /**
     * Recovery state is written once a second.
     */
    private static final int SAVE_STATE_TICKS = 20;
    /** Half-width of a gate. */
    private static final float GATE_HALF_WIDTH = 2.5F;

    /** Owner id for the arena's floor strikes. */
    public static final int FLOOR_OWNER_ID = -7302;
    /**
     * Source tags passed with floor strikes, so skyfall blasts and martyr blasts stay apart.
     */
    private static final String SKYFALL_SOURCE = "raid_skyfall";
    private static final String MARTYR_SOURCE = "raid_martyr";
    /** Warning time before a skyfall strike lands. */
    private static final int SKYFALL_TELEGRAPH_TICKS = 30;
    /**
     * The skyfall circle radius, and the furthest its centre may land from the targeted runner.
     */
    private static final float SKYFALL_RADIUS = 2.5F;
    private static final float SKYFALL_SPREAD = 6.0F;
    /** Delay before a martyr's burst lands. */
    private static final int MARTYR_DELAY_TICKS = 20;
    /** Delay before a restless mob rises again at its death spot. */
    private static final int RESTLESS_DELAY_TICKS = 20;
    /**
     * Split children appear 6 ticks after the death, 0.6 blocks to either side of the death spot.
     */
    private static final int SPLIT_DELAY_TICKS = 6;
    private static final double SPLIT_OFFSET = 0.6D;
    /** A warlord's entrance lands this far into the wave's roster. */
    private static final float WARLORD_INSERT_SHARE = 0.35F;
    private static final double FOLLOW_RANGE = 64.0D;
    /**
     * All tick conversions here assume 20 ticks per second.
     */
    private static final int TICKS_PER_SECOND = 20;
    /**
     * The vex floor check runs on every fifth tick of a wave.
     */
    private static final int VEX_CHECK_TICKS = 5;
    /** Lift above the floor for a pinned vex's move target. */
    private static final double VEX_WANDER_LIFT = 1.5D;
    /** Blast wave sound. */
    private static final float BLAST_SOUND_VOLUME = 0.8F;
    private static final float BLAST_SOUND_PITCH = 1.2F;
    /**
     * Pixel count and radius of the ground puff shown where a slain warlord fell.
     */
    private static final int WARLORD_BURST_PIXELS = 60;
    private static final float WARLORD_BURST_RADIUS = 2.5F;
    /**
     * Half extents of the box searched for vexes around the centre: 48 blocks each way on the two
     * spread axes and 24 on the other.
     */
    private static final double ARENA_HALF_SPAN = 48.0D;
    private static final double ARENA_HALF_HEIGHT = 24.0D;
    /**
     * Labels on the special pedestal, repeated in the two-click prompts and party messages.
     */
    private static final String CASH_OUT_LABEL = "Cash Out";
    private static final String RETREAT_LABEL = "Retreat";
    private static final int CASH_OUT_RGB = 0xFFD34E;
    private static final int CASH_OUT_DETAIL_RGB = 0xFFE7A0;
    private static final int RETREAT_RGB = 0xBDBDBD;
    private static final int RETREAT_DETAIL_RGB = 0x9A9A9A;
    private static final int REDEAL_RGB = 0x9FD0FF;
    /** Height above the pedestal where the pick burst appears. */
    private static final double PICK_BURST_HEIGHT = 1.8D;
    /**
     * Pixel count of the burst sent when a card is picked.
     */
    private static final int PICK_BURST_PIXELS = 60;
    private static final int WARLORD_RGB = 0xFF5544;

    /**
     * Filled by the layout generation processor and drained by collectPlaceholders on tick. The
     * queues are concurrent, so adding and polling need no outside locking.
     */
    private final ConcurrentLinkedQueue<BlockPos> foundCentres = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<BlockPos> foundGates = new ConcurrentLinkedQueue<>();

    /**
     * Pulls runners toward the entry point on every tick.
     */
    private final ArenaEntry arenaEntry = new ArenaEntry();
    /**
     * Runners already teleported to the entry. The set is saved in STATE, so a reload does not
     * teleport them again.
     */
    private final Set<UUID> positionedRunners = new HashSet<>();
    /** Per-player curtain enforcement state. */
    private final Map<UUID, Integer> highTicks = new HashMap<>();
    /** First-click moment per player for the two-click Retreat confirmation. */
    private final Map<UUID, Long> retreatArmedAt = new HashMap<>();
    /**
     * One shared source for deals, gate choices, spawn shuffles, death effects and bounty rolls.
     */
    private final RandomSource random = JavaRandom.ofNanoTime();

    // Server runtime, restored from STATE on load.
    private HordeGates gates = new HordeGates();
    /**
     * Replaced wholesale by loadState from the STATE tag. collectPlaceholders also rebuilds the
     * gates object whenever new gate placeholders arrive.
     */
    private HordeWave wave = new HordeWave();
    private RaidHoard hoard = new RaidHoard();

    /**
     * Stack count per pact kind. A missing kind means zero, which is how stack() reads it.
     */
    private final EnumMap<RaidPactKind, Integer> stacks = new EnumMap<>(RaidPactKind.class);
    /**
     * Kinds flagged oncePerRaid that have been picked at least once. The set is handed to every
     * deal.
     */
    private final Set<RaidPactKind> takenOnce = EnumSet.noneOf(RaidPactKind.class);
    /**
     * Mob-group config indices added by picked cards, one entry per addition. hordeOf adds every
     * entry, so duplicates count again.
     */
    private final List<Integer> groups = new ArrayList<>();
    /**
     * The cards on offer, in pedestal order: card i sits on spot i of the chosen layout.
     */
    private final List<RaidPactCard> cards = new ArrayList<>();
    /**
     * Re-deals left. Second Opinion adds one, and each sneak-click re-deal spends one.
     */
    private int rerolls;
    /**
     * Set by Scout's Report. The next enterBreak deals one extra card and clears the flag.
     */
    private boolean scoutPending;
    /** Glory percent added by picked pacts. */
    private int gloryExtraPercent;
    /**
     * A countdown in ticks, shared by the HORN and CLEARED phases.
     */
    private int phaseTicks;
    /**
     * The tick until which War Horn boosts player damage on raid mobs. A value of 0 disables the
     * boost, because every tick is at or past it.
     */
    private long hornUntilTick;
    /**
     * The tick the current wave began. It is the origin for the curtain squeeze, the blast wave
     * period and gate shifts.
     */
    private long waveStartTick;
    /** Fighters counted for the roster multiplier. */
    private int partySize = 1;
    /**
     * Ticks since the last skyfall strike; reset at each wave start.
     */
    private int skyfallTicks;
    /** What the last bounty paid, for the HUD line. */
    private String lastBankedText = "";
    /** Living warlord entity id while one walks the arena, else null. */
    @Nullable
    private UUID warlordId;
    /**
     * Whether this wave's warlord has already spawned. It lets the HUD stop showing him as coming
     * once he dies.
     */
    private boolean warlordOutThisWave;
    /** Game tick the live warlord's bounty runs out. */
    private long warlordBountyEndTick;
    private boolean warlordBountyLost;
    /** Two-click Cash Out confirmation window. */
    @Nullable
    private UUID cashArmedBy;
    /**
     * The tick of the arming click. A second click by the same player counts only within
     * CLICK_TWICE_TICKS of it.
     */
    private long cashArmedAt;
    /** Game tick the payout sequence finishes and the portal goes down. */
    private long payoutEndTick;
    /**
     * Guards loadState so STATE is applied once. A second pass would add the saved collections on
     * top of the live ones.
     */
    private boolean stateLoaded;

    /**
     * Forces a HUD rebuild on the next syncHud, instead of waiting for the once-a-second refresh.
     */
    private boolean hudDirty = true;
    /**
     * Counts this objective's server ticks and drives every every-N-ticks check here. It starts
     * from zero on each load.
     */
    private int tickCounter;

    /** Floor strike host, created once the centre is known. */
    @Nullable
    private FloorStrikes strikes;

    /**
     * Seeds the synced fields so a fresh objective starts arriving at wave 1, with glory at 100
     * percent and no curtain, warlord or cash out.
     */
    protected RaidVaultObjective() {
        this.set(PHASE, RaidPhase.ARRIVING.ordinal());
        this.set(WAVE, 1);
        this.set(CLEARED, 0);
        this.set(ROSTER, 0);
        this.set(KILLED, 0);
        this.set(ALIVE, 0);
        this.set(COMING, 0);
        this.set(GLORY_PERCENT, 100);
        this.set(CURTAIN_TENTHS, 0);
        this.set(WARLORD_PERMILLE, 0);
        this.set(WARLORD_BOUNTY, WARLORD_BOUNTY_NONE);
        this.set(CASHED_OUT, false);
    }

    /**
     * Public factory around the protected constructor.
     */
    public static RaidVaultObjective create() {
        return new RaidVaultObjective();
    }

    @Override
    public SupplierKey<Objective> getKey() {
        return KEY;
    }

    @Override
    public FieldRegistry getFields() {
        return FIELDS;
    }

    /**
     * floorMod keeps a stored ordinal inside the enum, so a negative or oversized value maps to
     * some phase instead of throwing.
     */
    public RaidPhase getPhase() {
        RaidPhase[] values = RaidPhase.values();
        return values[Math.floorMod(this.getOr(PHASE, 0), values.length)];
    }

    /**
     * Every phase change marks the HUD dirty, so the next tick rebuilds the snapshot.
     */
    private void setPhase(RaidPhase phase) {
        this.set(PHASE, phase.ordinal());
        this.hudDirty = true;
    }

    private static RaidVaultConfig config() {
        return ModConfigs.RAID_VAULT;
    }

    /**
     * Restores saved state, then hooks layout generation, pedestal clicks, deaths, drops and hits
     * for this world, then locks the arena, and only then runs the base init.
     */
    @Override
    public void initServer(VirtualWorld world, Vault vault) {
        // Must come first: the hooks and ticks below read the gates, wave and hoard that it
        // restores.
        this.loadState();

        // Placeholder blocks in the centre region of this vault are recorded and removed from
        // generation. Their queues are drained on the next server tick.
        CommonEvents.LAYOUT_TEMPLATE_GENERATION.register(this, data -> {
            if (data.getVault() != vault) {
                return;
            }
            // Only the centre region feeds the placeholder queues.
            if (data.getRegion().m_123341_() != 0 || data.getRegion().m_123343_() != 0) {
                return;
            }

            // Returning null drops the placeholder tile, so it never appears in the world. Every
            // other tile passes through untouched.
            data.getSettings().addProcessor(TileProcessor.of((tile, context) -> {
                if (!tile.getState().is(ModBlocks.PLACEHOLDER)) {
                    return tile;
                }

                PlaceholderBlock.Type type = tile.getState().getProperties().get(PlaceholderBlock.TYPE);
                if (type == PlaceholderBlock.Type.OBJECTIVE) {
                    // Objective placeholders mark the arena centre; if several are found, the last
                    // one drained wins.
                    this.foundCentres.add(tile.getPos().m_7949_());
                    return null;
                } else if (type == PlaceholderBlock.Type.GATE) {
                    // Gate placeholders are recorded at a position derived from the tile, and that
                    // position becomes a gate floor.
                    this.foundGates.add(tile.getPos().m_7495_().m_7949_());
                    return null;
                }

                return tile;
            }));
        });

        // Pedestal right-clicks are taken at the head of block use. An off-hand use is marked a
        // success and dropped, so only the main-hand use reaches onPedestalClick.
        CommonEvents.BLOCK_USE.in(world).at(BlockUseEvent.Phase.HEAD).of(ModBlocks.RAID_CONTROLLER_PROXY).register(this, data -> {
            if (data.getHand() != InteractionHand.MAIN_HAND) {
                data.setResult(InteractionResult.SUCCESS);
                return;
            }

            Player player = data.getPlayer();
            // Non-server players return without setting a result.
            if (!(player instanceof ServerPlayer serverPlayer)) {
                return;
            }

            data.setResult(InteractionResult.SUCCESS);
            this.onPedestalClick(world, vault, serverPlayer, data.getPos());
        });

        // Only mobs that the wave reports back from onDeath reach onRaidMobDied, together with the
        // spawn record they came from.
        CommonEvents.ENTITY_DEATH.register(this, event -> {
            if (event.getEntity().f_19853_ != world) {
                return;
            }
            LivingEntity entity = event.getEntityLiving();
            if (!(entity instanceof Mob mob)) {
                return;
            }
            this.wave.onDeath(mob).ifPresent(spawn -> this.onRaidMobDied(world, mob, spawn));
        });

        // Arena mobs drop nothing; rewards go to the hoard.
        CommonEvents.ENTITY_DROPS.register(this, event -> {
            if (event.getEntity().f_19853_ != world) {
                return;
            }
            if (event.getEntity().m_19880_().contains(RAID_MOB_TAG)) {
                event.getDrops().clear();
            }
        });

        CommonEvents.ENTITY_HURT.register(this, event -> {
            if (event.getEntity().f_19853_ != world) {
                return;
            }
            // While the horn lasts, player blows on raid mobs land harder.
            if (world.m_46467_() >= this.hornUntilTick) {
                return;
            }
            // Only hits whose source entity is a server player get the horn bonus.
            if (!(event.getSource().m_7639_() instanceof ServerPlayer)) {
                return;
            }
            if (!event.getEntity().m_19880_().contains(RAID_MOB_TAG)) {
                return;
            }
            // Example: a value of 0.25 with two War Horn stacks gives a bonus of 0.5, so a
            // 10-damage hit lands for 15.
            float bonus = config().getRow(RaidPactKind.WAR_HORN).value * this.stack(RaidPactKind.WAR_HORN);
            event.setAmount(event.getAmount() * (1F + bonus));
        });

        // Runs on every init, after the hooks, so the lock is in place before the base init and
        // the first tick.
        lockArenaExceptPayout(world);

        super.initServer(world, vault);
    }

    /**
     * Turns the whole arena column into a zone that forbids modification, except for blocks that
     * RaidPayout.isPayoutBlock accepts.
     */
    private static void lockArenaExceptPayout(VirtualWorld world) {
        WorldZones zones = WorldZonesData.get(world.m_142572_()).getOrCreate(world.m_46472_());
        // Replace any zone that already covers the whole arena.
        for (int index : zones.getAll().keySet().toIntArray()) {
            if (zones.get(index).filter(RaidVaultObjective::coversArena).isPresent()) {
                zones.remove(index);
            }
        }
        zones.add(new WorldZone()
            .add(ARENA_LOCK)
            .setModify(false)
            .setAllowedBlockPredicate(RaidPayout::isPayoutBlock));
    }

    /**
     * A zone counts as covering the arena when it contains both corners of ARENA_LOCK.
     */
    private static boolean coversArena(WorldZone zone) {
        return zone.contains(ARENA_LOCK.getMin()) && zone.contains(ARENA_LOCK.getMax());
    }

    /**
     * The per-tick driver. It releases forced adventure once a second, drains placeholders and
     * pulls runners to the entry. Once a centre is known, it also runs the phase machine, curtain,
     * strikes and warlord. The HUD syncs every tick, and STATE is saved every second.
     */
    @Override
    public void tickServer(VirtualWorld world, Vault vault) {
        this.tickCounter++;
        if (this.tickCounter % 20 == 0) {
            ClassicListenersLogic.releaseForcedAdventure(world, vault);
        }
        this.collectPlaceholders();

        BlockPos centre = this.getOr(CENTRE, null);
        // Without a centre, runners go to a fixed fallback point, offset the same way as the real
        // entry.
        Vec3 entry = centre == null
                ? new Vec3(70 + ENTRY_OFFSET.f_82479_, 6, 70 + ENTRY_OFFSET.f_82481_)
                : new Vec3(centre.m_123341_() + ENTRY_OFFSET.f_82479_, centre.m_123342_(), centre.m_123343_() + ENTRY_OFFSET.f_82481_);
        this.arenaEntry.pullRunnersIn(world, vault, entry);

        List<ServerPlayer> runners = this.fighters(world, vault);

        // Party size follows the live fighter count only during breaks. startWave fixes it for the
        // wave, so deaths mid-wave do not shrink the roster or the alive cap.
        if (this.getPhase() == RaidPhase.BREAK) {
            int size = Math.max(1, runners.size());
            if (size != this.partySize) {
                this.partySize = size;
                this.hudDirty = true;
            }
        }

        // Icons are resolved before syncHud writes the hoard entries, so a dirty rebuild sees
        // them.
        if (this.hudDirty) {
            this.hoard.resolveIcons(stack -> LootInitialization.initializeVaultLoot(stack, vault, null));
        }
        if (centre != null) {
            this.positionNewRunners(world, runners, entry);
            this.ensureFloor(world, vault, centre);
            this.tickPhase(world, vault, centre, runners);
            // The curtain is enforced every CURTAIN_CHECK_TICKS ticks, and only in phases that
            // report it up.
            if (this.getPhase().isCurtainUp() && this.tickCounter % CURTAIN_CHECK_TICKS == 0) {
                this.enforceCurtain(runners, centre);
            }
            this.tickStrikes();
            this.tickWarlord(world);
        }
        this.syncHud();
        // Saved after syncHud, so the HUD snapshot and STATE reflect the same tick.
        if (this.tickCounter % SAVE_STATE_TICKS == 0) {
            this.saveState();
        }

        // Children only tick once the hoard is cashed out.
        if (this.getOr(CASHED_OUT, false)) {
            super.tickServer(world, vault);
        }
    }

    /**
     * Takes the highest glory perk worn by any player in the world, or 0 when there are none. Each
     * real deal receives it.
     */
    private static float partyGloryPerk(VirtualWorld world) {
        // The best worn glory perk among the players counts once.
        return (float) world.m_6907_().stream()
                .mapToDouble(player -> CardDeckItem.wornPerk(player, DeckPerk.Kind.GLORY, null))
                .max().orElse(0D);
    }

    /**
     * Builds the runner list used for wave start, gate opening, auras, floor strikes and payout.
     * It keeps only runners inside the arena that pass both checks.
     */
    private List<ServerPlayer> fighters(VirtualWorld world, Vault vault) {
        List<ServerPlayer> result = new ArrayList<>();
        for (var runner : ArenaEntry.runnersInside(world, vault)) {
            if (runner.m_6084_() && !runner.m_5833_()) {
                result.add(runner);
            }
        }
        return result;
    }

    /**
     * Drains both placeholder queues. The last centre found wins, and new gate floors are merged
     * with existing ones, without duplicates, before the gate set is rebuilt.
     */
    private void collectPlaceholders() {
        BlockPos centre;
        while ((centre = this.foundCentres.poll()) != null) {
            this.set(CENTRE, centre);
            this.hudDirty = true;
        }
        // With no new gates, the existing gates object and its state are kept.
        if (this.foundGates.isEmpty()) {
            return;
        }
        List<BlockPos> floors = new ArrayList<>(this.gates.allFloors());
        BlockPos floor;
        while ((floor = this.foundGates.poll()) != null) {
            if (!floors.contains(floor)) {
                floors.add(floor);
            }
        }
        this.gates = new HordeGates(floors);
    }

    /**
     * Teleports each runner once, on the first tick they count as a fighter. The set's add result
     * is what skips runners already placed.
     */
    private void positionNewRunners(VirtualWorld world, List<ServerPlayer> runners, Vec3 entry) {
        for (ServerPlayer runner : runners) {
            if (this.positionedRunners.add(runner.m_142081_())) {
                // Face north, toward the pedestals.
                runner.m_8999_(world, entry.f_82479_, entry.f_82480_, entry.f_82481_, 180F, 0F);
            }
        }
    }

    /**
     * Builds the floor strike host lazily, once a centre exists. It draws targets from the live
     * fighter list and uses the centre's height as the floor.
     */
    private void ensureFloor(VirtualWorld world, Vault vault, BlockPos centre) {
        if (this.strikes != null) {
            return;
        }
        this.strikes = new FloorStrikes(new RoomFloorHost(world, FLOOR_OWNER_ID,
                () -> this.fighters(world, vault), centre.m_123342_()));
    }

    /**
     * One step of the phase machine. ARRIVING waits for a fighter, HORN and CLEARED count
     * phaseTicks down, WAVE runs tickWave, and PAYOUT waits for payoutEndTick. DONE and any other
     * phase do nothing.
     */
    private void tickPhase(VirtualWorld world, Vault vault, BlockPos centre, List<ServerPlayer> runners) {
        RaidVaultConfig config = config();
        switch (this.getPhase()) {
            case ARRIVING -> {
                // The first break waits for a runner inside the arena.
                if (!runners.isEmpty()) {
                    // The greed tier is locked before the first deal, so the first cards already
                    // use it.
                    this.lockGreedTier(vault);
                    this.enterBreak(world, centre, true);
                }
            }
            case BREAK -> {
                // Restore pedestals that went missing.
                if (this.tickCounter % 20 == 0 && !this.pedestalsStanding(world, centre)) {
                    this.placePedestals(world, centre);
                }
            }
            case HORN -> {
                // Gates glow, then the wave starts.
                this.gates.tick(world, world.m_46467_(), GATE_HALF_WIDTH, MobGatewayEntity.Look.BLOOD);
                // pick set phaseTicks to the gate glow length, so the wave starts as the glow
                // ends.
                if (--this.phaseTicks <= 0) {
                    this.startWave(world, centre, runners);
                }
            }
            case WAVE -> this.tickWave(world, vault, centre, runners, config);
            case CLEARED -> {
                if (--this.phaseTicks <= 0) {
                    this.enterBreak(world, centre, false);
                }
            }
            case PAYOUT -> {
                // Places the exit portal once the payout duration from cashOut has passed, then
                // parks the objective in DONE.
                if (world.m_46467_() >= this.payoutEndTick) {
                    RaidPayout.placeExitPortal(world, vault, centre, config.getRewards().exitPortalFrame);
                    this.setPhase(RaidPhase.DONE);
                }
            }
            default -> { }
        }
    }

    /**
     * Starts a break. It deals a fresh offer, drops any pending two-click arming, opens the
     * curtain to full radius and puts up the pedestals. Only the first break is silent.
     */
    private void enterBreak(VirtualWorld world, BlockPos centre, boolean first) {
        // Example: three cards per pick plus a pending Scout's Report gives four cards, which
        // selects the four-spot layout.
        int count = config().getHorde().cardsPerPick + (this.scoutPending ? 1 : 0);
        this.scoutPending = false;
        this.cards.clear();
        // Each deal receives the current wave, the once-per-raid kinds already taken, the vault
        // level, the locked greed tier and the party's best glory perk.
        this.cards.addAll(RaidPacts.deal(config(), this.getOr(WAVE, 1), count, this.takenOnce, vaultLevelOf(world), this.greedTierOrZero(), partyGloryPerk(world), this.random));
        this.cashArmedBy = null;
        this.retreatArmedAt.clear();
        // Safe room: the curtain opens for the whole break.
        this.set(CURTAIN_TENTHS, Math.round(config().getCurtain().radius * 10F));
        this.setPhase(RaidPhase.BREAK);
        this.placePedestals(world, centre);
        if (!first) {
            world.m_5594_(null, centre, SoundEvents.f_12653_, SoundSource.BLOCKS, 1.4F, 1F);
        }
    }

    /**
     * True only if every card spot in use, and the special spot, still hold a pedestal block.
     */
    private boolean pedestalsStanding(VirtualWorld world, BlockPos centre) {
        // Four or more cards use the four-spot layout. Cards beyond the spot count get no pedestal
        // and cannot be picked.
        int[][] spots = this.cards.size() >= FOUR_CARD_SPOTS.length ? FOUR_CARD_SPOTS : THREE_CARD_SPOTS;
        for (int i = 0; i < Math.min(spots.length, this.cards.size()); i++) {
            if (!world.m_8055_(centre.m_142082_(spots[i][0], 0, spots[i][1]))
                    .m_60713_(ModBlocks.RAID_CONTROLLER_PROXY)) {
                return false;
            }
        }
        return world.m_8055_(centre.m_142082_(SPECIAL_SPOT[0], 0, SPECIAL_SPOT[1]))
                .m_60713_(ModBlocks.RAID_CONTROLLER_PROXY);
    }

    /** Cards on the card spots, Cash Out / Retreat on the special one. */
    private void placePedestals(VirtualWorld world, BlockPos centre) {
        // Clearing first removes pedestals from spots the new layout no longer uses, such as the
        // fourth spot after a four-card deal.
        this.removePedestals(world, centre);
        RaidVaultConfig config = config();
        int[][] spots = this.cards.size() >= FOUR_CARD_SPOTS.length ? FOUR_CARD_SPOTS : THREE_CARD_SPOTS;
        // The special pedestal's deal order follows the last card: 3 after three cards.
        int placed = Math.min(spots.length, this.cards.size());
        for (int i = 0; i < placed; i++) {
            this.placePedestal(world, centre.m_142082_(spots[i][0], 0, spots[i][1]),
                    this.cards.get(i).display(config), i);
        }
        this.placePedestal(world, centre.m_142082_(SPECIAL_SPOT[0], 0, SPECIAL_SPOT[1]),
                this.specialLines(), placed);
    }

    /**
     * The block is set past the arena zone lock. The card lines then go to the block entity when
     * it is the expected type.
     */
    private void placePedestal(VirtualWorld world, BlockPos pos, List<RaidCardLine> lines, int dealOrder) {
        IZonedWorld.runWithBypass(world, true, () ->
            world.m_46597_(pos, ModBlocks.RAID_CONTROLLER_PROXY.m_49966_()));
        if (world.m_7702_(pos) instanceof RaidControllerProxyBlockEntity pedestal) {
            pedestal.setArenaCard(lines, dealOrder);
        }
    }

    /**
     * Only pedestal blocks at the known offsets are cleared; anything else on those spots is left
     * in place.
     */
    private void removePedestals(VirtualWorld world, BlockPos centre) {
        IZonedWorld.runWithBypass(world, true, () -> {
            for (int[] spot : ALL_PEDESTAL_SPOTS) {
                BlockPos pos = centre.m_142082_(spot[0], 0, spot[1]);
                if (world.m_8055_(pos).m_60713_(ModBlocks.RAID_CONTROLLER_PROXY)) {
                    world.m_46597_(pos, Blocks.f_50016_.m_49966_());
                }
            }
        });
    }

    /**
     * Builds the special pedestal text. Once CLEARED reaches the config line, it shows Cash Out
     * with the glory bonus. Before that, it shows Retreat and the wave where Cash Out opens. A
     * re-deal hint is added while rerolls remain.
     */
    private List<RaidCardLine> specialLines() {
        List<RaidCardLine> lines = new ArrayList<>();
        int line = config().getCashOutAfterWave();
        if (this.getOr(CLEARED, 0) >= line) {
            lines.add(RaidCardLine.shimmering(RaidCardLine.Kind.GOLD, RaidPactCard.coloured(CASH_OUT_LABEL, CASH_OUT_RGB), CASH_OUT_RGB));
            int bonus = this.gloryBonusPercent();
            lines.add(RaidCardLine.text(bonus > 0
                    ? RaidPactCard.numbersWhite("+" + bonus + "% All Loot", 0xC6C6C6)
                    : RaidPactCard.coloured("Take the Hoard home", 0xC6C6C6)));
        } else {
            lines.add(RaidCardLine.text(RaidPactCard.coloured(RETREAT_LABEL, RETREAT_RGB)));
            lines.add(RaidCardLine.text(RaidPactCard.coloured("The Hoard stays behind", 0xC6C6C6)));
            lines.add(RaidCardLine.text(RaidPactCard.numbersWhite("Cash Out opens after wave " + line, RETREAT_DETAIL_RGB)));
        }
        if (this.rerolls > 0) {
            lines.add(RaidCardLine.hint(RaidPactCard.coloured("Sneak + click a pact: re-deal", REDEAL_RGB)));
        }
        return lines;
    }

    /**
     * Maps a clicked pedestal back to its role by its offset from the centre. Clicks outside a
     * break, with no centre yet, or from listeners that are not runners are ignored.
     */
    private void onPedestalClick(VirtualWorld world, Vault vault, ServerPlayer player, BlockPos pos) {
        BlockPos centre = this.getOr(CENTRE, null);
        if (centre == null || this.getPhase() != RaidPhase.BREAK) {
            return;
        }
        Runner runner = vault.get(Vault.LISTENERS).get(player.m_142081_()) instanceof Runner r ? r : null;
        if (runner == null) {
            return;
        }

        BlockPos offset = pos.m_141950_(centre);
        // Pedestals sit at offsets whose middle component is 0, so a click at any other middle
        // offset is ignored.
        if (offset.m_123342_() != 0) {
            return;
        }
        if (offset.m_123341_() == SPECIAL_SPOT[0] && offset.m_123343_() == SPECIAL_SPOT[1]) {
            // Uses the same cleared-wave test as specialLines, so the click does what the pedestal
            // shows.
            if (this.getOr(CLEARED, 0) >= config().getCashOutAfterWave()) {
                this.armOrCashOut(world, vault, player, centre);
            } else {
                this.armOrRetreat(world, vault, player);
            }
            return;
        }

        // Fixed card spots, same offsets placePedestals used for this deal.
        int[][] spots = this.cards.size() >= FOUR_CARD_SPOTS.length ? FOUR_CARD_SPOTS : THREE_CARD_SPOTS;
        for (int i = 0; i < Math.min(spots.length, this.cards.size()); i++) {
            if (offset.m_123341_() != spots[i][0] || offset.m_123343_() != spots[i][1]) {
                continue;
            }
            // Sneaking with a reroll left re-deals instead of picking. Without rerolls, a
            // sneak-click picks normally.
            if (player.m_6144_() && this.rerolls > 0) {
                this.reDeal(world, centre, player);
            } else {
                // The burst appears above the clicked pedestal, before the pick tears the
                // pedestals down.
                GreedPixelBurstMessage.sendToNearbyPlayers(world,
                        Vec3.m_82539_(pos).m_82520_(0D, PICK_BURST_HEIGHT, 0D),
                        false, PICK_BURST_PIXELS);
                this.pick(world, vault, centre, this.cards.get(i), player);
            }
            return;
        }
    }

    /** Redraw the offer with the same number of cards, spending a reroll. */
    private void reDeal(VirtualWorld world, BlockPos centre, ServerPlayer player) {
        // The card count comes from the current offer, so an extra scout card survives the
        // re-deal.
        this.rerolls--;
        int count = this.cards.size();
        this.cards.clear();
        this.cards.addAll(RaidPacts.deal(config(), this.getOr(WAVE, 1), count, this.takenOnce, vaultLevelOf(world), this.greedTierOrZero(), partyGloryPerk(world), this.random));
        this.placePedestals(world, centre);
        this.tellParty(world, player.m_7755_().getString() + " re-dealt the pacts", REDEAL_RGB);
        world.m_5594_(null, centre, SoundEvents.f_11713_, SoundSource.BLOCKS, 1.0F, 0.8F);
    }

    /**
     * Applies the card and moves into HORN. Gates open around the fighters and glow for
     * gateGlowSeconds, which also becomes the HORN countdown.
     */
    private void pick(VirtualWorld world, Vault vault, BlockPos centre, RaidPactCard card, ServerPlayer picker) {
        this.applyCard(vault, card);
        // Runs after applyCard, so a freshly picked Squeezed pulls the gates in before they open.
        this.pullGatesInsideSqueeze(world, centre);

        // Picking resumes the vault clock.
        vault.ifPresent(Vault.CLOCK, clock -> clock.remove(TickClock.PAUSED));

        this.tellParty(world, picker.m_7755_().getString() + " picked " + describe(card), CASH_OUT_DETAIL_RGB);
        this.removePedestals(world, centre);
        RaidVaultConfig.Horde horde = config().getHorde();
        // Example: 1.5 glow seconds round to 30 ticks.
        int glow = Math.round(horde.gateGlowSeconds * TICKS_PER_SECOND);
        this.gates.open(this.openGateCount(), this.fighters(world, vault), horde.gateSafeRadius, glow, world.m_46467_(), this.random);
        this.phaseTicks = glow;
        this.setPhase(RaidPhase.HORN);
        world.m_5594_(null, centre, SoundEvents.f_11767_, SoundSource.BLOCKS, 1.0F, 0.6F);
    }

    /**
     * Banks the card's grant, then adds one stack each for its boon and bane, recording
     * once-per-raid kinds, glory percent and any vault modifier. Group, scout and reroll effects
     * follow. Every pick and debug grant goes through here.
     */
    private void applyCard(Vault vault, RaidPactCard card) {
        RaidVaultConfig config = config();

        // Double Everything resolves before the pair lands, or it would
        // multiply the boon the card just gave.
        if (card.getBoon() == RaidPactKind.DOUBLE_EVERYTHING) {
            this.doubleEverything(vault);
        }
        card.bankGrant(this.hoard);

        // A card may lack a boon or a bane; null entries are skipped.
        for (RaidPactKind kind : new RaidPactKind[]{card.getBoon(), card.getBane()}) {
            if (kind == null) {
                continue;
            }
            RaidVaultConfig.PactRow row = config.getRow(kind);
            this.stacks.merge(kind, 1, Integer::sum);
            if (row.oncePerRaid) {
                this.takenOnce.add(kind);
            }
            this.gloryExtraPercent += row.gloryPercent;
            if (row.modifier != null && !row.modifier.isEmpty()) {
                this.addVaultModifier(vault, row.modifier);
            }
        }
        // A negative group index means the card adds no mob group.
        if (card.getGroupIndex() >= 0) {
            this.groups.add(card.getGroupIndex());
        }
        if (card.getBoon() == RaidPactKind.SCOUTS_REPORT) {
            this.scoutPending = true;
        }
        if (card.getBoon() == RaidPactKind.SECOND_OPINION) {
            this.rerolls++;
        }
        this.hudDirty = true;
    }

    /** @return false unless a wave is running; otherwise its mobs are discarded. */
    public boolean debugClearWave(VirtualWorld world) {
        if (this.getPhase() != RaidPhase.WAVE) {
            return false;
        }
        this.wave.discardAll(world);
        return true;
    }

    /**
     * Debug helper: auto-pick one random card per skipped wave so testing
     * late-wave escalation doesn't need the clicking. Each pick runs
     * through {@link #applyCard}, so banes and vault modifiers land exactly as
     * a player's pick would.
     *
     * @return the picked card lines in order, or empty if not in BREAK phase.
     */
    public Optional<List<String>> debugSkipToWave(VirtualWorld world, Vault vault, int target) {
        // Picks once for each wave from the current WAVE up to one below target. Example: at wave
        // 2 with target 5, waves 2, 3 and 4 each get one random card, then CLEARED becomes 4 and
        // WAVE becomes 5.
        BlockPos centre = this.getOr(CENTRE, null);
        if (centre == null || this.getPhase() != RaidPhase.BREAK) {
            return Optional.empty();
        }
        List<String> picks = new ArrayList<>();
        for (int waveNumber = this.getOr(WAVE, 1); waveNumber < target; waveNumber++) {
            // Debug deals pass 0 for the glory perk and always use the base card count. An empty
            // deal skips that wave without a pick.
            List<RaidPactCard> deal = RaidPacts.deal(config(), waveNumber, config().getHorde().cardsPerPick, this.takenOnce, vaultLevelOf(world), this.greedTierOrZero(), 0F, this.random);
            if (deal.isEmpty()) {
                continue;
            }
            RaidPactCard card = deal.get(this.random.nextInt(deal.size()));
            this.applyCard(vault, card);
            picks.add("Wave " + waveNumber + ": " + describe(card));
        }
        if (!picks.isEmpty()) {
            // Same resume rule pick() uses.
            vault.ifPresent(Vault.CLOCK, clock -> clock.remove(TickClock.PAUSED));
        }
        // A target at or below the current wave makes no picks but still writes both counters and
        // re-enters the break.
        this.set(CLEARED, Math.max(0, target - 1));
        this.set(WAVE, target);
        this.enterBreak(world, centre, false);
        return Optional.of(picks);
    }

    /**
     * Debug helper: grants one specific pact straight through
     * {@link #applyCard}, so grant/modifier/once-per-raid handling all match a
     * real pick. Rebuilds the pedestal lines when in BREAK.
     */
    public void debugAddPact(VirtualWorld world, Vault vault, RaidPactKind boon) {
        // RaidPacts.single builds a card for the given kind at the current wave, and it passes
        // through applyCard like a real pick.
        this.applyCard(vault, RaidPacts.single(config(), boon, this.getOr(WAVE, 1),
                vaultLevelOf(world), this.greedTierOrZero(), this.random));
        BlockPos centre = this.getOr(CENTRE, null);
        if (centre != null && this.getPhase() == RaidPhase.BREAK) {
            this.placePedestals(world, centre);
        }
    }

    /**
     * Joins the boon name, the bane name and any added group, as "+count name", with " / ". The
     * result feeds party messages and debug output.
     */
    private static String describe(RaidPactCard card) {
        RaidVaultConfig config = config();
        List<String> parts = new ArrayList<>();
        if (card.getBoon() != null) {
            parts.add(config.getRow(card.getBoon()).name);
        }
        if (card.getBane() != null) {
            parts.add(config.getRow(card.getBane()).name);
        }
        RaidVaultConfig.MobGroup group = card.group(config);
        if (group != null) {
            parts.add("+" + group.count + " " + group.name);
        }
        return String.join(" / ", parts);
    }

    // === Boon resolvers ========================================================

    /** Doubles the hoard, every bane stack and the added mob groups. */
    private void doubleEverything(Vault vault) {
        // Only non-boon kinds double. Example: a bane with three stacks becomes six, and three
        // more copies of its modifier are added, keeping one modifier per stack. Every group index
        // is then appended again, so hordeOf counts each added group twice.
        this.hoard.doubleEverything();
        for (RaidPactKind kind : RaidPactKind.values()) {
            if (kind.isBoon()) {
                continue;
            }
            int owned = this.stack(kind);
            if (owned <= 0) {
                continue;
            }
            this.stacks.put(kind, owned * 2);
            String modifier = config().getRow(kind).modifier;
            if (modifier != null && !modifier.isEmpty()) {
                // One more modifier per owned stack.
                for (int i = 0; i < owned; i++) {
                    this.addVaultModifier(vault,  modifier);
                }
            }
        }
        // Every added mob group counts twice.
        this.groups.addAll(new ArrayList<>(this.groups));
    }

    /**
     * An id that fails to parse throws, naming the config. An id that parses but is not registered
     * is skipped without notice.
     */
    private void addVaultModifier(Vault vault, String modifierId) {
        ResourceLocation id = ResourceLocation.m_135820_(modifierId);
        if (id == null) {
            throw new IllegalStateException("raid_vault.json names an invalid modifier id " + modifierId);
        }
        VaultModifierRegistry.getOpt(id).ifPresent(modifier -> {
            Modifiers modifiers = vault.get(Vault.MODIFIERS);
            modifiers.addModifier(modifier, 1, true, this.random);
        });
    }

    private int openGateCount() {
        RaidVaultConfig.Horde horde = config().getHorde();
        // Example: 2 base open gates, with Breach value 1 on two stacks and a maximum of 3, gives
        // min(3, 4) = 3.
        int bonus = Math.round(config().getRow(RaidPactKind.BREACH).value * this.stack(RaidPactKind.BREACH));
        return Math.min(horde.maxOpenGates, horde.openGates + bonus);
    }

    private int stack(RaidPactKind kind) {
        return this.stacks.getOrDefault(kind, 0);
    }

    /** 1 + roster share per extra player. */
    private float partyMultiplier() {
        // Example: a share of 0.5 and a party of three gives 2.0; a solo party always gives 1.0.
        return 1F + config().getHorde().rosterSharePerExtraPlayer * Math.max(0, this.partySize - 1);
    }

    /** Per-wave enemy power multiplier. */
    private float mobPower(int wave) {
        // Example: 10 percent per wave at wave 5 gives 1.4; wave 1 always gives 1.0.
        return 1F + config().getHorde().mobPowerPercentPerWave / 100F * Math.max(0, wave - 1);
    }

    /** Loot multiplier from the glory of picked pacts. */
    public float glory() {
        // Example: 35 extra glory percent gives 1.35.
        return 1F + this.gloryExtraPercent / 100F;
    }

    // === Waves =================================================================

    private void startWave(VirtualWorld world, BlockPos centre, List<ServerPlayer> runners) {
        // Builds the wave's spawn list. Each head from hordeOf becomes a flagless spawn, and
        // champions flagged 2 are rolled from the weighted base roster. After a shuffle, warlord
        // waves get one warlord flagged 1. Per-wave timers and warlord state are then reset and
        // the phase becomes WAVE.
        RaidVaultConfig config = config();
        int waveNumber = this.getOr(WAVE, 1);

        // The roster scales with the party size at wave start.
        this.partySize = Math.max(1, runners.size());

        // Flat shuffled per-wave pool; champions roll from the base roster.
        List<HordeWave.Spawn> roster = new ArrayList<>();
        this.hordeOf(waveNumber).forEach((action, count) -> {
            for (int i = 0; i < count.total(); i++) {
                roster.add(new HordeWave.Spawn(action, 0));
            }
        });
        int champions = this.championsPerWave();
        for (int i = 0; i < champions; i++) {
            roster.add(new HordeWave.Spawn(this.rollBaseAction(), 2));
        }
        // Shuffled with a seed drawn from the objective's random source, so the order stays tied
        // to that source.
        Collections.shuffle(roster, new Random(this.random.nextLong()));

        // A warlord enters partway through the horde, his bounty clock is
        // started once he actually spawns (onWarlordSpawned).
        if (config.isWarlordWave(waveNumber)) {
            // Inserted after the shuffle, so his position is fixed: a roster of 40 puts 14 spawns
            // ahead of him.
            int before = Math.round(roster.size() * WARLORD_INSERT_SHARE);
            roster.add(before, new HordeWave.Spawn(config.getWarlord().action, 1));
        }

        this.wave.start(roster);
        this.waveStartTick = world.m_46467_();
        // Without a War Horn stack the end tick is 0, which the hurt hook treats as already over.
        this.hornUntilTick = this.stack(RaidPactKind.WAR_HORN) > 0
                ? world.m_46467_() + config.getRow(RaidPactKind.WAR_HORN).seconds * TICKS_PER_SECOND
                : 0;
        this.skyfallTicks = 0;
        this.warlordId = null;
        this.warlordOutThisWave = false;
        this.warlordBountyEndTick = 0;
        this.warlordBountyLost = false;
        this.lastBankedText = "";
        this.hudDirty = true;

        this.setPhase(RaidPhase.WAVE);
        // Blast auras go to the wave's fighters only; clearWave turns them off for every player in
        // the world.
        this.setBlastAuras(runners, true);
        world.m_5594_(null, centre, ModSounds.ARENA_HORNS_SFX, SoundSource.BLOCKS, 1F, 1F);
    }

    /**
     * Head count of one mob action. The base part comes from the weighted roster split and the
     * added part from picked mob groups. The HUD shows the added part separately.
     */
    public static final class HordeCount {
        private int base;
        private int added;

        /**
         * Base plus added heads; startWave queues this many spawns of the action.
         */
        int total() { return this.base + this.added; }
    }

    /** The horde the gates queue up, kind → head count, scaled by party size. */
    private Map<String, HordeCount> hordeOf(int waveNumber) {
        RaidVaultConfig config = config();
        Map<String, HordeCount> horde = new LinkedHashMap<>();

        // Example: a roster base of 20, 5 more per wave, at wave 3 with a party multiplier of 2.0
        // gives (20 + 10) × 2 = 60 heads, which are then split by weight.
        int base = Math.round((config.getHorde().rosterBase + config.getHorde().rosterPerWave * (waveNumber - 1)) * this.partyMultiplier());
        splitByWeight(base, config.getBaseRoster()).forEach((action, count) ->
                horde.computeIfAbsent(action, key -> new HordeCount()).base += count);

        // Indices beyond the current config's group list are skipped. Each valid index adds at
        // least one head, even when scaling rounds to zero.
        for (int index : this.groups) {
            if (index < 0 || index >= config.getMobGroups().size()) {
                continue;
            }
            RaidVaultConfig.MobGroup group = config.getMobGroups().get(index);
            horde.computeIfAbsent(group.action, key -> new HordeCount()).added +=
                    Math.max(1, Math.round(group.count * this.partyMultiplier()));
        }
        return horde;
    }

    /** Champion count from the CHAMPION pact stacks. */
    private int championsPerWave() {
        // Example: a Champion value of 1.5 with two stacks rounds to 3 champions per wave.
        return Math.round(config().getRow(RaidPactKind.CHAMPION).value * this.stack(RaidPactKind.CHAMPION));
    }

    /**
     * Split a head count across the weighted base roster with largest-remainder
     * rounding, so the per-kind totals sum to exactly {@code total}. Used by
     * {@link #hordeOf}.
     */
    private static Map<String, Integer> splitByWeight(int total, List<RaidVaultConfig.WeightedAction> roster) {
        // Negative weights count as zero here and are skipped below. A roster with no positive
        // weight throws.
        int weightSum = roster.stream().mapToInt(weighted -> Math.max(0, weighted.weight)).sum();
        if (weightSum <= 0) {
            throw new IllegalStateException("raid_vault.json baseRoster is empty");
        }

        Map<String, Integer> counts = new LinkedHashMap<>();
        List<RaidVaultConfig.WeightedAction> remainders = new ArrayList<>();
        int assigned = 0;
        for (RaidVaultConfig.WeightedAction weighted : roster) {
            if (weighted.weight <= 0) {
                continue;
            }
            // Integer division floors each share; the leftover heads are handed out afterwards.
            int share = total * weighted.weight / weightSum;
            counts.merge(weighted.action, share, Integer::sum);
            assigned += share;
            remainders.add(weighted);
        }
        // The denominator is shared, so sorting by the numerator remainder ranks entries by
        // fractional share, and the largest remainders get leftovers first. Example: 10 heads over
        // weights 1, 1, 1 floors to 3 each, and the first entry takes the last head, giving 4, 3,
        // 3.
        remainders.sort(Comparator.comparingInt(
                (RaidVaultConfig.WeightedAction weighted) -> (total * weighted.weight) % weightSum).reversed());
        int spin = 0;
        // For a non-negative total, the leftover is fewer than the positive entries, so each entry
        // gets at most one extra head. merge combines entries that name the same action.
        while (assigned < total) {
            counts.merge(remainders.get(spin).action, 1, Integer::sum);
            assigned++;
            spin = (spin + 1) % remainders.size();
        }
        return counts;
    }

    /**
     * Champions draw one action weighted by the base roster, ignoring entries without a positive
     * weight.
     */
    private String rollBaseAction() {
        WeightedList<String> pool = new WeightedList<>();
        for (RaidVaultConfig.WeightedAction weighted : config().getBaseRoster()) {
            if (weighted.weight > 0) {
                pool.add(weighted.action, weighted.weight);
            }
        }
        return pool.getRandom(this.random).orElseThrow(() ->
                new IllegalStateException("raid_vault.json baseRoster is empty"));
    }

    private void tickWave(VirtualWorld world, Vault vault, BlockPos centre, List<ServerPlayer> runners, RaidVaultConfig config) {
        // Each tick does the following in order. Gates are pulled in and ticked, and the curtain
        // shrinks. Spawning then runs with this tick's settings, and gates close or shift. Strikes
        // and blasts fire, vexes are checked, and a cleared wave ends the phase.
        long now = world.m_46467_();
        RaidVaultConfig.Horde horde = config.getHorde();

        // Keep the gates inside the squeezed curtain.
        this.pullGatesInsideSqueeze(world, centre);
        this.gates.tick(world, now, GATE_HALF_WIDTH, MobGatewayEntity.Look.BLOOD);

        // The curtain follows the wave clock.
        float curtainRadius = this.curtainRadius(now);
        this.set(CURTAIN_TENTHS, Math.round(curtainRadius * 10F));

        int waveNumber = this.getOr(WAVE, 1);
        // The cap applies before the Floodgates factor, so Floodgates can push the rate past it.
        // Example: 2 per second plus 0.5 per wave at wave 5 is 4, capped to 3. Floodgates 0.5 on
        // two stacks then doubles it to 6.
        float rate = Math.min(horde.spawnsPerSecondCap,
                horde.spawnsPerSecond + horde.spawnsPerSecondPerWave * (waveNumber - 1))
                * (1 + config.getRow(RaidPactKind.FLOODGATES).value * this.stack(RaidPactKind.FLOODGATES));
        // Gate Surge takes its burst from the row value alone; extra stacks do not enlarge it.
        int burst = this.stack(RaidPactKind.GATE_SURGE) > 0
                ? Math.max(1, Math.round(config.getRow(RaidPactKind.GATE_SURGE).value))
                : 1;
        // Example: a cap of 30 plus 10 per extra player in a party of three allows 50 mobs alive
        // at once.
        int aliveCap = horde.aliveCap + horde.aliveCapPerExtraPlayer * Math.max(0, this.partySize - 1);
        int enrageTicks = this.stack(RaidPactKind.BLOODRAGE) > 0
                ? config.getRow(RaidPactKind.BLOODRAGE).seconds * TICKS_PER_SECOND
                : 0;

        HordeWave.Settings settings = new HordeWave.Settings(
                rate, burst, aliveCap, Math.round(horde.riseSeconds * TICKS_PER_SECOND),
                centre.m_123341_() + 0.5D, centre.m_123343_() + 0.5D, centre.m_123342_(),
                curtainRadius, horde.stuckSeconds, enrageTicks, GATE_HALF_WIDTH);
        // RaidMobs receives this objective and the wave number. That is how spawned mobs reach
        // powerOf, partyScale and stackOf.
        this.wave.tick(world, new RaidMobs(vault, world, this, waveNumber), settings, this.gates.openFloors(), this.gates.allFloors(), this.random);

        // A drained queue shuts its gates; until then they shift away from runners.
        if (this.wave.isQueueExhausted()) {
            this.gates.closeAll();
        } else if (horde.gateShiftSeconds > 0 && (now - this.waveStartTick) % (horde.gateShiftSeconds * 20L) == 0) {
            this.gates.shiftAwayFrom(runners, horde.gateShiftWhenPlayerWithin, horde.gateSafeRadius,
                    Math.round(horde.gateGlowSeconds * TICKS_PER_SECOND), now);
        }

        this.tickSkyfall(runners, config);
        this.tickBlastWave(world, runners, config);
        if (this.tickCounter % VEX_CHECK_TICKS == 0) {
            this.keepVexesAboveFloor(world, centre);
        }

        if (this.wave.isCleared()) {
            this.clearWave(world, vault, centre, runners);
        }
    }

    /** Shows or hides the blast aura on players while Blast Wave is owned. */
    private void setBlastAuras(List<ServerPlayer> players, boolean on) {
        // When on, each player gets the radius, wave start and period, so the aura can be timed to
        // the blasts.
        if (this.stack(RaidPactKind.BLAST_WAVE) <= 0) {
            return;
        }
        RaidVaultConfig.PactRow row = config().getRow(RaidPactKind.BLAST_WAVE);
        for (ServerPlayer player : players) {
            var message = on
                    ? ClientboundChampionMessage.blastAuraOn(player, row.radius, this.waveStartTick, blastPeriodTicks(row))
                    : ClientboundChampionMessage.auraOff(player);
            // Sent to the player and to everyone tracking them.
            ModNetwork.sendTrackingAndSelf(message, player);
        }
    }

    /** Blast period in ticks, never shorter than one second. */
    private static int blastPeriodTicks(RaidVaultConfig.PactRow row) {
        // Example: 3 seconds gives 60 ticks; 0 seconds still gives 20.
        return Math.max(TICKS_PER_SECOND, row.seconds * TICKS_PER_SECOND);
    }

    /** Each runner sets off one blast per period. */
    private void tickBlastWave(VirtualWorld world, List<ServerPlayer> runners, RaidVaultConfig config) {
        // Damage scales with the stack count; radius and period come from the row alone.
        int stacks = this.stack(RaidPactKind.BLAST_WAVE);
        if (stacks <= 0) {
            return;
        }
        RaidVaultConfig.PactRow row = config.getRow(RaidPactKind.BLAST_WAVE);
        long elapsed = world.m_46467_() - this.waveStartTick;
        // Blasts fire on multiples of the period after the wave start, never on the start tick
        // itself.
        if (elapsed <= 0 || elapsed % blastPeriodTicks(row) != 0) {
            return;
        }
        for (ServerPlayer runner : runners) {
            // Every runner blasts on the same tick, each centred on themselves.
            this.blastAround(world, runner, row.radius, row.value * stacks);
        }
    }

    /**
     * Damages raid mobs within a horizontal radius of the player, scaled from
     * the player's attack damage. AoE-flagged so it never recurses into other
     * area attacks.
     */
    private void blastAround(VirtualWorld world, ServerPlayer player, float radius, float attackDamageMultiplier) {
        world.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                ModSounds.RAID_BLAST_WAVE, SoundSource.PLAYERS, BLAST_SOUND_VOLUME, BLAST_SOUND_PITCH);
        // Example: a base of 8, with row value 0.5 on two stacks, deals 8 to each mob hit. A zero
        // result still plays the sound but hits nothing.
        float damage = (float) player.m_21133_(Attributes.f_22281_) * attackDamageMultiplier;
        if (damage <= 0F) {
            return;
        }
        DamageSource source = DamageSource.m_19344_(player);
        // Box query capped in height, then a true horizontal radius check.
        double height = ModConfigs.CHAMPIONS.getHeightLimitBlocks();
        // Example: radius 4 gives a box 8 blocks wide around the player, and the circle check then
        // trims its corners.
        AABB box = player.m_142469_().m_82377_(radius, height, radius);
        List<Mob> targets = world.m_6443_(Mob.class, box,
                mob -> mob.m_6084_()
                        && mob.m_19880_().contains(RAID_MOB_TAG)
                        && horizontalDistanceSqr(mob, player) <= radius * radius);
        for (Mob target : targets) {
            ActiveFlags.IS_AOE_ATTACKING.runIfNotSet(() ->
                    DamageUtil.shotgunAttack(target, entity -> entity.m_6469_(source, damage)));
        }
    }

    /**
     * Squared distance over the two coordinates the blast's circle uses, so height differences
     * play no part.
     */
    private static double horizontalDistanceSqr(Entity entity, Entity other) {
        double dx = entity.m_20185_() - other.m_20185_();
        double dz = entity.m_20189_() - other.m_20189_();
        return dx * dx + dz * dz;
    }

    /**
     * Keeps vexes from flying below the arena floor: lifts move targets under
     * the floor and puts back any vex that already sank.
     */
    private void keepVexesAboveFloor(VirtualWorld world, BlockPos centre) {
        // Only vexes inside this box are handled; ones further out are left alone.
        AABB arena = new AABB(centre).m_82377_(ARENA_HALF_SPAN, ARENA_HALF_HEIGHT, ARENA_HALF_SPAN);
        double floorY = centre.m_123342_();
        for (Vex vex : world.m_45976_(Vex.class, arena)) {
            MoveControl mover = vex.m_21566_();
            // A pending move target under the floor is raised to VEX_WANDER_LIFT above it, keeping
            // its other coordinates and speed.
            if (mover.m_24995_() && mover.m_25001_() < floorY) {
                mover.m_6849_(mover.m_25000_(), floorY + VEX_WANDER_LIFT, mover.m_25002_(), mover.m_24999_());
            }
            // A vex already under the floor is set back at floor height. Its middle motion
            // component is made non-negative so it stops sinking.
            if (vex.m_20186_() < floorY) {
                vex.m_6034_(vex.m_20185_(), floorY, vex.m_20189_());
                Vec3 motion = vex.m_20184_();
                vex.m_20334_(motion.f_82479_, Math.abs(motion.f_82480_), motion.f_82481_);
            }
        }
    }

    /** With Squeezed, pull the gates inside the squeezed radius. */
    private void pullGatesInsideSqueeze(VirtualWorld world, BlockPos centre) {
        // Does nothing without Squeezed, or while the gates report reach.
        if (this.stack(RaidPactKind.SQUEEZED) <= 0 || this.gates.hasReach()) {
            return;
        }
        this.gates.pullInside(world, centre.m_123341_() + 0.5D, centre.m_123343_() + 0.5D,
                config().getCurtain().squeezedRadius, GATE_HALF_WIDTH, this.random);
    }

    private float curtainRadius(long now) {
        RaidVaultConfig.Curtain curtain = config().getCurtain();
        if (this.stack(RaidPactKind.SQUEEZED) > 0 && this.getPhase() == RaidPhase.WAVE) {
            // Shrinks linearly from the full radius to the squeezed one over squeezedSeconds.
            // Example: 40 to 20 over 30 seconds is 600 ticks, so 300 ticks in gives 30. Math.max
            // keeps a zero duration from dividing by zero, and progress stops at 1.
            float progress = Math.min(1F, (now - this.waveStartTick) / Math.max(1F, curtain.squeezedSeconds * 20F));
            return curtain.radius - (curtain.radius - curtain.squeezedRadius) * progress;
        }
        return curtain.radius;
    }

    private void tickSkyfall(List<ServerPlayer> runners, RaidVaultConfig config) {
        // Needs runners and a strike host; without either, the timer does not advance.
        int stacks = this.stack(RaidPactKind.SKYFALL);
        if (stacks <= 0 || runners.isEmpty() || this.strikes == null) {
            return;
        }
        RaidVaultConfig.PactRow row = config.getRow(RaidPactKind.SKYFALL);
        // Seconds is the base interval, divided by the stacks, at least one second.
        int interval = Math.max(TICKS_PER_SECOND, Math.round((float) (row.seconds * TICKS_PER_SECOND) / stacks));
        if (++this.skyfallTicks < interval) {
            return;
        }
        this.skyfallTicks = 0;

        // Picks a random runner and lands the circle at a random angle and distance, up to
        // SKYFALL_SPREAD from them, so it can miss the target.
        ServerPlayer target = runners.get(this.random.nextInt(runners.size()));
        double angle = this.random.nextDouble() * Math.PI * 2D;
        double distance = this.random.nextDouble() * SKYFALL_SPREAD;
        FloorShape shape = FloorShape.circle(
                target.m_20185_() + Math.cos(angle) * distance,
                target.m_20189_() + Math.sin(angle) * distance,
                SKYFALL_RADIUS);
        // Damage is flat from the row value and lands after the warning time.
        this.strikes.strike(shape, FloorDamage.flat(row.value), SKYFALL_TELEGRAPH_TICKS, SKYFALL_SOURCE);
    }

    /**
     * Strikes tick every server tick once a centre exists, in every phase; clearWave empties
     * pending ones.
     */
    private void tickStrikes() {
        if (this.strikes != null) {
            this.strikes.tick();
        }
    }

    // === Spawn engine ==========================================================

    /** Death effects of a raid mob: warlord bounty, restless, splitters, martyrs. */
    void onRaidMobDied(VirtualWorld world, Mob dead, HordeWave.Spawn spawn) {
        RaidVaultConfig config = config();

        // The warlord is matched by entity id before the flag check. The early return below keeps
        // him out of the restless, splitter and martyr effects.
        if (dead.m_142081_().equals(this.warlordId)) {
            this.warlordId = null;
            world.m_5594_(null, dead.m_142538_(), SoundEvents.f_12355_, SoundSource.HOSTILE, 2F, 1.2F);
            this.onWarlordSlain(world, dead);
        }
        // Flag 1 marks the warlord.
        if (spawn.is(1)) {
            return;
        }
        // The death spot's middle coordinate is floored to a whole block.
        Vec3 deathSpot = new Vec3(dead.m_20185_(), Math.floor(dead.m_20186_()), dead.m_20189_());

        // Restless dead rise again a beat later, losing the champion flag (2)
        // and gaining the risen flag (0x10).
        int restless = this.stack(RaidPactKind.RESTLESS);
        // The chance is value × stacks: 0.1 with three stacks is 30 percent. A champion with flags
        // 2 rises with 0x10 and no champion flag; other bits are kept.
        if (restless > 0 && RisenMobs.canRise(dead)
                && this.random.nextFloat() < config.getRow(RaidPactKind.RESTLESS).value * restless) {
            this.wave.addToRoster(new HordeWave.Spawn(spawn.action(),
                    (spawn.flags() & ~2) | 0x10),
                    deathSpot, RESTLESS_DELAY_TICKS);
        }

        // Splitters: two copies a beat later; split children (flag 4) never split again.
        int splitters = this.stack(RaidPactKind.SPLITTERS);
        // Each split child keeps only the risen flag from its parent and gains 4. A risen mob can
        // still split, and a split child can still rise.
        if (splitters > 0 && !spawn.is(4)
                && this.random.nextFloat() < config.getRow(RaidPactKind.SPLITTERS).value * splitters) {
            this.wave.addToRoster(new HordeWave.Spawn(spawn.action(),
                    4 | (spawn.flags() & 0x10)),
                    deathSpot.m_82520_(SPLIT_OFFSET, 0D, 0D), SPLIT_DELAY_TICKS);
            this.wave.addToRoster(new HordeWave.Spawn(spawn.action(),
                    4 | (spawn.flags() & 0x10)),
                    deathSpot.m_82520_(-SPLIT_OFFSET, 0D, 0D), SPLIT_DELAY_TICKS);
        }

        // Martyrs leave a delayed floor strike where they went down.
        if (this.stack(RaidPactKind.MARTYRS) > 0 && this.strikes != null) {
            // Martyr strikes need the floor host. The circle uses the row radius and lands after
            // MARTYR_DELAY_TICKS.
            RaidVaultConfig.PactRow row = config.getRow(RaidPactKind.MARTYRS);
            this.strikes.strike(FloorShape.circle(dead.m_20185_(), dead.m_20189_(), row.radius),
                    FloorDamage.flat(row.value), MARTYR_DELAY_TICKS, MARTYR_SOURCE);
        }
    }

    /** The warlord has spawned: start his bounty clock and announce him. */
    void onWarlordSpawned(ServerLevel level, Mob warlord) {
        RaidVaultConfig config = config();
        int seconds = config.getWarlord().bountySeconds;
        this.warlordId = warlord.m_142081_();
        this.warlordOutThisWave = true;
        // The rise time is added to the bounty window.
        this.warlordBountyEndTick = level.m_46467_() + Math.round((seconds + config.getHorde().riseSeconds) * TICKS_PER_SECOND);
        this.warlordBountyLost = false;
        level.m_5594_(null, warlord.m_142538_(), SoundEvents.f_12355_, SoundSource.HOSTILE, 2F, 0.8F);
        announce(level, RaidPactCard.coloured(config.getWarlord().name + " enters! Kill him "
                + "within " + seconds + " s for his bounty", WARLORD_RGB));
    }

    private void onWarlordSlain(VirtualWorld world, Mob warlord) {
        // A kill pays only if the bounty was not marked lost and the tick is still before the end
        // tick; either check alone can fail it.
        boolean onTime = !this.warlordBountyLost && world.m_46467_() < this.warlordBountyEndTick;
        // Bounty state is reset in both outcomes, before any announcement.
        this.warlordBountyEndTick = 0;
        this.warlordBountyLost = false;
        this.set(WARLORD_BOUNTY, WARLORD_BOUNTY_NONE);
        String name = config().getWarlord().name;

        if (!onTime) {
            announce(world, RaidPactCard.coloured(name + " falls. His bounty was lost", RETREAT_DETAIL_RGB));
            return;
        }

        // The bounty is rolled at the current wave and vault level, summarised for the HUD line,
        // and then added to the hoard.
        RaidHoard bounty = rollWarlordBounty(this.getOr(WAVE, 1), vaultLevelOf(world));
        this.lastBankedText = describeBanked(bounty);
        this.hoard.addAll(bounty);
        this.hudDirty = true;
        announce(world, RaidPactCard.coloured(name + " falls! ", CASH_OUT_RGB)
                .m_7220_(RaidPactCard.coloured(this.lastBankedText, CASH_OUT_DETAIL_RGB)));
        // A pixel puff at his body plus a completion sound.
        GreedPixelBurstMessage.sendGroundPuff(world, warlord.m_20182_(), false,
                WARLORD_BURST_PIXELS, WARLORD_BURST_RADIUS);
        world.m_5594_(null, warlord.m_142538_(), SoundEvents.f_12275_, SoundSource.PLAYERS, 1F, 1F);
    }

    /** Legendary gear every time, plus a unique whose odds rise with later warlords. */
    private RaidHoard rollWarlordBounty(int waveNumber, int vaultLevel) {
        RaidVaultConfig config = config();
        RaidHoard bounty = new RaidHoard();

        bounty.addItem(RaidHoardKind.LEGENDARY_GEAR,
                RaidLegendaryGear.roll(RaidPacts.one(config.getRewards().legendaryGear, this.random), vaultLevel, this.random));

        RaidVaultConfig.Warlord warlord = config.getWarlord();
        // Example: a base of 10 plus 5 per later warlord, on the third warlord wave, gives 10 + 5
        // × 2 = 20. nextInt(100) falls below 20 one time in five; a chance of 100 or more always
        // succeeds.
        int chance = warlord.uniqueChancePercent
                + warlord.uniqueChancePercentPerLaterWarlord * Math.max(0, config.warlordsUpTo(waveNumber) - 1);
        if (this.random.nextInt(100) < chance) {
            bounty.addItem(RaidHoardKind.RAID_UNIQUE, RaidPacts.one(config.getRewards().raidUniques, this.random).item);
        }
        return bounty;
    }

    /**
     * Locks only once: later calls keep the first stored value, even when it was zero.
     */
    private void lockGreedTier(Vault vault) {
        if (this.has(LOCKED_GREED_TIER)) {
            return;
        }
        this.set(LOCKED_GREED_TIER, GreedVaults.greedTierToLock(vault));
    }

    /**
     * No lock, or a lock of zero or less, reads as tier 0.
     */
    private int greedTierOrZero() {
        return this.getLockedGreedTier().orElse(0);
    }

    @Override
    public java.util.Optional<Integer> getLockedGreedTier() {
        return this.getOptional(LOCKED_GREED_TIER).filter(level -> level > 0);
    }

    /**
     * Reads the level of the vault registered for this world, or 0 when none is found.
     */
    private static int vaultLevelOf(net.minecraft.world.level.Level world) {
        return selnenor.vault.world.data.ServerVaults.get(world)
                .map(vault -> vault.get(selnenor.vault.core.vault.Vault.LEVEL).get()).orElse(0);
    }

    /**
     * Sends the line to every player in the level with the flag set to true, where tellParty uses
     * false.
     */
    private static void announce(ServerLevel level, Component line) {
        for (ServerPlayer player : level.m_6907_()) {
            player.m_5661_(line, true);
        }
    }

    /**
     * Package-level accessors for collaborators such as RaidMobs, which receives this objective on
     * each wave tick.
     */
    float powerOf(int wave) {
        return this.mobPower(wave);
    }

    float partyScale() {
        return this.partyMultiplier();
    }

    int stackOf(RaidPactKind kind) {
        return this.stack(kind);
    }

    private void clearWave(VirtualWorld world, Vault vault, BlockPos centre, List<ServerPlayer> runners) {
        // The cleared wave is recorded and WAVE advanced before the phase changes, so the next
        // deal and the HUD horde list already use the new wave.
        int waveNumber = this.getOr(WAVE, 1);
        this.setBlastAuras(world.m_6907_(), false);
        this.set(CLEARED, waveNumber);
        this.set(WAVE, waveNumber + 1);
        // Gates are closed and then ticked once straight away, because neither CLEARED nor BREAK
        // ticks them.
        this.gates.closeAll();
        this.gates.tick(world, world.m_46467_(), GATE_HALF_WIDTH, MobGatewayEntity.Look.BLOOD);
        // Pending floor strikes die with the wave.
        if (this.strikes != null) {
            this.strikes.clear();
        }

        // Refresh restores only the fighters inside the arena, not every player in the world.
        if (this.stack(RaidPactKind.REFRESH) > 0) {
            runners.forEach(RaidVaultObjective::refresh);
        }

        // CLEARED lasts 50 ticks before the next break.
        this.phaseTicks = CLEARED_PAUSE_TICKS;
        this.setPhase(RaidPhase.CLEARED);
        world.m_5594_(null, centre, ModSounds.RAID_CHAIN_LOCK, SoundSource.BLOCKS, 1.4F, 1F);
        world.m_5594_(null, centre, ModSounds.PUZZLE_COMPLETION_MINOR, SoundSource.MASTER, 1.0F, 1.0F);
    }

    /** The bounty's summary line: gear by name, everything else as counts. */
    private static String describeBanked(RaidHoard banked) {
        // Legendary gear lists each stack with its count and name. Other kinds list one total when
        // above zero. Parts are joined with two spaces.
        List<String> parts = new ArrayList<>();
        for (RaidHoardKind kind : RaidHoardKind.values()) {
            if (kind == RaidHoardKind.LEGENDARY_GEAR) {
                banked.stacksOf(kind).forEach(stack -> parts.add("+" + stack.m_41613_()
                        + " " + RaidLegendaryGear.nameOf(stack)));
                continue;
            }
            int count = banked.countOf(kind);
            if (count > 0) {
                parts.add("+" + count + " " + kind.getDisplayName());
            }
        }
        return String.join("  ", parts);
    }

    /**
     * Refills mana to its maximum and cuts the remaining cooldown of every unlocked ability with
     * the given factors.
     */
    private static void refresh(ServerPlayer player) {
        player.m_21153_(player.m_21233_());
        Mana.set(player, ManaAction.POSITIVE_GAME_MECHANIC, Mana.getMax(player));
        PlayerAbilitiesData.get(player.m_183503_()).getAbilities(player)
            .getAll(Ability.class, Skill::isUnlocked)
            .forEach(ability -> ability.cutRemainingCooldown(1F, 0F));
    }

    /**
     * Example: a first click at tick 1000 arms until 1060. A click at 1060 retreats; one at 1061
     * re-arms instead.
     */
    private void armOrRetreat(VirtualWorld world, Vault vault, ServerPlayer player) {
        long now = world.m_46467_();
        Long armed = this.retreatArmedAt.get(player.m_142081_());
        if (armed == null || now - armed > CLICK_TWICE_TICKS) {
            this.retreatArmedAt.put(player.m_142081_(), now);
            player.m_5661_(new TextComponent("Click " + RETREAT_LABEL + " again to leave").m_130940_(ChatFormatting.GRAY), true);
            return;
        }
        // Arming is cleared before the runner check, so a failed second click starts over.
        this.retreatArmedAt.remove(player.m_142081_());

        Listener listener = vault.get(Vault.LISTENERS).get(player.m_142081_());
        if (!(listener instanceof Runner runner)) {
            return;
        }
        // Record the run as bailed before the runner leaves.
        vault.ifPresent(Vault.STATS, stats -> {
            // The collector is looked up by the listener's id; a missing collector is skipped, and
            // the runner is still removed.
            StatCollector collector = stats.get(listener.get(Listener.ID));
            if (collector != null) {
                collector.set(StatCollector.COMPLETION, Completion.BAILED);
            }
        });
        this.tellParty(world, player.m_7755_().getString() + " retreated", RETREAT_RGB);
        vault.get(Vault.LISTENERS).remove(world, vault, runner);
    }

    /**
     * There is one shared arming slot. A click by a different player, or one after the window,
     * re-arms for that player and tells the party. The same player's second click within 60 ticks
     * cashes out.
     */
    private void armOrCashOut(VirtualWorld world, Vault vault, ServerPlayer player, BlockPos centre) {
        long now = world.m_46467_();
        if (!player.m_142081_().equals(this.cashArmedBy) || now - this.cashArmedAt > CLICK_TWICE_TICKS) {
            this.cashArmedBy = player.m_142081_();
            this.cashArmedAt = now;
            player.m_5661_(new TextComponent("Click " + CASH_OUT_LABEL + " again to take the Hoard").m_130940_(ChatFormatting.GOLD), true);
            this.tellParty(world, player.m_7755_().getString() + " armed " + CASH_OUT_LABEL, CASH_OUT_RGB);
            return;
        }
        this.cashOut(world, vault, centre);
    }

    /**
     * Teardown runs in order. Pedestals, gates and mobs go first, then the hoard pays out with
     * glory. RaidPayout returns the sequence length, which sets payoutEndTick, and the flags and
     * phase switch so the PAYOUT case later places the portal.
     */
    private void cashOut(VirtualWorld world, Vault vault, BlockPos centre) {
        RaidVaultConfig config = config();
        this.removePedestals(world, centre);
        this.gates.closeAll();
        this.gates.discardEntities();
        this.wave.discardAll(world);

        RaidHoard.Payout payout = this.hoard.cashOut(this.glory(), this.random);
        List<ServerPlayer> runners = this.fighters(world, vault);

        long duration = RaidPayout.start(world, vault, config, centre, this.gates.allFloors(),
                payout, runners, this.random);
        this.payoutEndTick = world.m_46467_() + duration;
        this.set(CASHED_OUT, true);
        // The curtain drops to 0, which enforceCurtain treats as off.
        this.set(CURTAIN_TENTHS, 0);
        this.setPhase(RaidPhase.PAYOUT);

        int bonus = this.gloryBonusPercent();
        // The reward count adds the payout's tiles to its items.
        this.tellParty(world,
                "Cash Out! " + (payout.tileCount() + payout.items().size()) + " rewards"
                        + (bonus > 0 ? ", +" + bonus + "% All Loot" : ""),
                CASH_OUT_RGB);
    }

    // === Curtain ==============================================================

    private void enforceCurtain(List<ServerPlayer> runners, BlockPos centre) {
        RaidVaultConfig.Curtain curtain = config().getCurtain();
        // Reads the synced tenths back, so enforcement uses the radius clients see. Example: 305
        // tenths is 30.5 blocks.
        float radius = this.getOr(CURTAIN_TENTHS, 0) / 10F;
        if (radius <= 0F) {
            return;
        }
        BossArena arena = new BossArena(centre.m_123341_() + 0.5D, centre.m_123343_() + 0.5D,
                centre.m_123342_(), radius);
        ArenaCurtainRule.Limits limits = new ArenaCurtainRule.Limits(
                curtain.heightAboveFloor, curtain.heightSeconds, curtain.damagePercentOfMaxHealthPerSecond);
        // highTicks carries per-player state between checks, and the rule is told that checks run
        // every CURTAIN_CHECK_TICKS.
        ArenaCurtainRule.enforce(runners, arena, limits, CURTAIN_CHECK_TICKS, this.highTicks);
    }

    // === Warlord ==============================================================

    private void tickWarlord(VirtualWorld world) {
        // A warlord counts as live only if his id is set, the entity is a Mob in this world, and
        // it passes its check.
        Mob warlord = this.warlordId != null && world.m_8791_(this.warlordId) instanceof Mob mob && mob.m_6084_()
                ? mob : null;
        if (warlord == null) {
            // No live warlord: only show whether one is still coming this wave.
            this.set(WARLORD_PERMILLE, 0);
            // Coming means a warlord wave in progress whose warlord has not spawned. After he dies
            // the out flag stays set, so the state falls to none.
            boolean coming = this.getPhase() == RaidPhase.WAVE && !this.warlordOutThisWave
                    && config().isWarlordWave(this.getOr(WAVE, 1));
            this.set(WARLORD_BOUNTY, coming ? WARLORD_BOUNTY_COMING : WARLORD_BOUNTY_NONE);
            return;
        }

        float fraction = warlord.m_21223_() / Math.max(1F, warlord.m_21233_());
        // Example: 50 of 100 health gives 1 + round(499.5) = 501. The +1 keeps a live warlord
        // above 0, which means none.
        this.set(WARLORD_PERMILLE, 1 + Math.round(Mth.m_14036_(fraction, 0F, 1F) * 999F));

        long remaining = this.warlordBountyEndTick - world.m_46467_();
        // The loss is announced once; later ticks see the flag already set.
        if (!this.warlordBountyLost && remaining <= 0) {
            this.warlordBountyLost = true;
            world.m_5594_(null, warlord.m_142538_(), SoundEvents.f_11738_, SoundSource.HOSTILE, 1.5F, 0.7F);
            announce(world, RaidPactCard.coloured(config().getWarlord().name + "'s bounty is gone", RETREAT_DETAIL_RGB));
        }
        // Ceiling division with a floor of 1. Example: 90 ticks left gives 5 seconds, stored as 7.
        int seconds = (int) Math.max(1, (remaining + TICKS_PER_SECOND - 1) / TICKS_PER_SECOND);
        this.set(WARLORD_BOUNTY, this.warlordBountyLost ? WARLORD_BOUNTY_LOST : WARLORD_BOUNTY_COMING + 1 + seconds);
    }

    /**
     * Solo runs, with fewer than two players, get no party message.
     */
    private void tellParty(VirtualWorld world, String text, int rgb) {
        List<ServerPlayer> players = world.m_6907_();
        if (players.size() < 2) {
            return; // Solo runs skip the party chat
        }
        Component line = RaidPactCard.coloured(text, rgb);
        for (ServerPlayer player : players) {
            player.m_5661_(line, false);
        }
    }

    // === HUD snapshot =========================================================

    private int gloryBonusPercent() {
        // Example: glory 1.35 gives 35.
        return Math.round((this.glory() - 1F) * 100F);
    }

    /**
     * Counters are synced every tick, but the compound is rebuilt only when dirty or on every
     * twentieth tick.
     */
    private void syncHud() {
        this.set(GLORY_PERCENT, Math.round(this.glory() * 100F));

        if (this.getPhase() == RaidPhase.WAVE) {
            this.set(ROSTER, this.wave.roster());
            this.set(KILLED, this.wave.killed());
            this.set(ALIVE, this.wave.alive());
            this.set(COMING, this.wave.coming());
        }

        if (!this.hudDirty && this.tickCounter % 20 != 0) {
            return;
        }
        this.hudDirty = false;

        RaidVaultConfig config = config();
        CompoundTag hud = new CompoundTag();
        hud.m_128365_(HUD_HOARD, this.hoard.writeHudEntries());

        ListTag boons = new ListTag();
        ListTag banes = new ListTag();
        int gloryShown = this.gloryBonusPercent();
        // Any glory bonus, from whatever pacts, is shown under the War Chest row, counted as at
        // least one stack.
        if (gloryShown > 0) {
            RaidVaultConfig.PactRow glory = config.getRow(RaidPactKind.WAR_CHEST);
            boons.add(pactEntry(glory.name, CASH_OUT_RGB, glory.icon,
                    "+" + gloryShown + "% All Loot", Math.max(1, this.stack(RaidPactKind.WAR_CHEST))));
        }
        for (RaidPactKind kind : RaidPactKind.values()) {
            int stack = this.stack(kind);
            // War Chest, kinds spent on pick, and kinds shown in the horde list are left out of
            // the pact columns.
            if (stack <= 0 || kind == RaidPactKind.WAR_CHEST || kind.isSpentOnPick() || kind.showsInHorde()) {
                continue;
            }
            // Boons use their row colour; banes use WARLORD_RGB.
            RaidVaultConfig.PactRow row = config.getRow(kind);
            (kind.isBoon() ? boons : banes).add(pactEntry(row.name,
                    kind.isBoon() ? row.rgb() : WARLORD_RGB,
                    row.icon, row.card, stack));
        }
        hud.m_128365_(HUD_BOONS, boons);
        hud.m_128365_(HUD_BANES, banes);

        hud.m_128365_(HUD_HORDE, this.writeHordeEntries());
        hud.m_128365_(HUD_HORDE_STATS, this.writeHordeStats(config));
        hud.m_128359_(HUD_LAST_BANKED_TEXT, this.lastBankedText);
        hud.m_128405_(HUD_LINE, config.getCashOutAfterWave());
        hud.m_128359_(HUD_WARLORD, config.getWarlord().name);
        // Computed from the current WAVE, which during a break is already the coming wave.
        hud.m_128405_(HUD_NEXT_WARLORD_WAVE, config.nextWarlordWave(this.getOr(WAVE, 1)));
        hud.m_128405_(HUD_WARLORD_BOUNTY_SECONDS, config.getWarlord().bountySeconds);
        hud.m_128350_(HUD_FOG_END, this.stack(RaidPactKind.CRIMSON_FOG) > 0 ? config.getCurtain().crimsonFogEnd : 0F);
        hud.m_128350_(HUD_CURTAIN_FULL, config.getCurtain().radius);
        // Curtain colours come from the config.
        CompoundTag look = new CompoundTag();
        look.m_128405_("bottom", config.getCurtain().bottomRgb);
        look.m_128405_("top", config.getCurtain().topRgb);
        look.m_128405_("rim", config.getCurtain().rimRgb);
        hud.m_128365_("curtain_look", look);

        // Storing the compound in HUD is what sends the snapshot to clients.
        this.set(HUD, hud);
    }

    /**
     * One pact row for the boon or bane column.
     */
    private static CompoundTag pactEntry(String name, int rgb, String icon, String text, int count) {
        CompoundTag entry = new CompoundTag();
        entry.m_128359_(HUD_PACT_NAME, name);
        entry.m_128405_(HUD_PACT_RGB, rgb);
        entry.m_128359_(HUD_PACT_ICON, icon);
        entry.m_128359_(HUD_PACT_TEXT, text);
        entry.m_128405_(HUD_PACT_COUNT, count);
        return entry;
    }

    /** Stat lines for the pacts that buff the horde. */
    private ListTag writeHordeStats(RaidVaultConfig config) {
        // Only pacts with a positive rounded percent make a line. Example: Brutes at 0.15 with
        // three stacks shows "+45% Health".
        ListTag stats = new ListTag();
        this.addPercentStat(stats, config, RaidPactKind.BRUTES, "Health");
        this.addPercentStat(stats, config, RaidPactKind.BLOODTHIRSTY, "Damage");
        this.addPercentStat(stats, config, RaidPactKind.QUICKENED, "Speed");
        this.addPercentStat(stats, config, RaidPactKind.FRANTIC, "Attack Speed");
        if (this.stack(RaidPactKind.LETHAL) > 0) {
            stats.add(StringTag.m_129297_("Always crit"));
        }
        return stats;
    }

    /**
     * Percent is value × stacks × 100, rounded.
     */
    private void addPercentStat(ListTag stats, RaidVaultConfig config, RaidPactKind kind, String label) {
        int percent = Math.round(config.getRow(kind).value * this.stack(kind) * 100F);
        if (percent > 0) {
            stats.add(StringTag.m_129297_("+" + percent + "% " + label));
        }
    }

    private ListTag writeHordeEntries() {
        ListTag entries = new ListTag();
        // Lists the horde for the current WAVE, which is the upcoming wave during a break,
        // skipping kinds with no heads. The entity id is empty when the look has none.
        this.hordeOf(this.getOr(WAVE, 1)).forEach((action, count) -> {
            if (count.total() <= 0) {
                return;
            }
            RaidMobs.HordeLook look = RaidMobs.lookOf(action);
            entries.add(hordeEntry(look.entityId() == null ? "" : look.entityId().toString(), look.champion(),
                    count.total(), count.added));
        });
        // Rolled champions share one entry.
        int champions = this.championsPerWave();
        if (champions > 0) {
            // Champions share one entry with no entity id; both total and added are the champion
            // count.
            entries.add(hordeEntry("", true, champions, champions));
        }
        return entries;
    }

    private static CompoundTag hordeEntry(String entity, boolean champion, int count, int added) {
        CompoundTag entry = new CompoundTag();
        entry.m_128359_(HUD_HORDE_ENTITY, entity);
        entry.m_128379_(HUD_HORDE_CHAMPION, champion);
        entry.m_128405_(HUD_HORDE_TOTAL, count);
        entry.m_128405_(HUD_HORDE_ADDED, added);
        return entry;
    }

    // === Recovery state =======================================================

    private void saveState() {
        // Collects every runtime field the tick and phase logic rely on into one tag. loadState
        // reads the same keys, so a key added here needs a matching read there.
        CompoundTag nbt = new CompoundTag();
        nbt.m_128365_("gates", this.gates.write());
        nbt.m_128365_("wave", this.wave.write());
        nbt.m_128365_("hoard", this.hoard.write());
        CompoundTag stacksTag = new CompoundTag();
        this.stacks.forEach((kind, count) -> stacksTag.m_128405_(kind.getId(), count));
        nbt.m_128365_("stacks", stacksTag);
        ListTag taken = new ListTag();
        this.takenOnce.forEach(kind -> taken.add(StringTag.m_129297_(kind.getId())));
        nbt.m_128365_("taken", taken);
        ListTag groupsTag = new ListTag();
        this.groups.forEach(group -> groupsTag.add(IntTag.m_128679_(group)));
        nbt.m_128365_("groups", groupsTag);
        ListTag cardsTag = new ListTag();
        this.cards.forEach(card -> cardsTag.add(card.write()));
        nbt.m_128365_("cards", cardsTag);
        nbt.m_128405_("rerolls", this.rerolls);
        nbt.m_128379_("scout", this.scoutPending);
        nbt.m_128405_("glory_extra", this.gloryExtraPercent);
        nbt.m_128405_("phase_ticks", this.phaseTicks);
        nbt.m_128356_("horn_until", this.hornUntilTick);
        nbt.m_128356_("wave_start", this.waveStartTick);
        nbt.m_128405_("party", this.partySize);
        nbt.m_128359_("last_banked_text", this.lastBankedText);
        nbt.m_128356_("payout_end", this.payoutEndTick);
        // The warlord key is written only while one lives; loadState checks for it before reading.
        if (this.warlordId != null) {
            nbt.m_128362_("warlord", this.warlordId);
        }
        nbt.m_128379_("warlord_out", this.warlordOutThisWave);
        nbt.m_128356_("warlord_bounty_end", this.warlordBountyEndTick);
        nbt.m_128379_("warlord_bounty_lost", this.warlordBountyLost);
        ListTag positioned = new ListTag();
        this.positionedRunners.forEach(id -> positioned.add(StringTag.m_129297_(id.toString())));
        nbt.m_128365_("positioned", positioned);
        this.set(STATE, nbt);
    }

    private void loadState() {
        // Runs at most once per instance. It fills the existing collections without clearing them,
        // and the guard prevents doubled entries.
        if (this.stateLoaded) {
            return;
        }
        this.stateLoaded = true;
        CompoundTag nbt = this.getOr(STATE, null);
        if (nbt == null) {
            return; // Fresh objective: everything defaults
        }
        this.gates = HordeGates.read(nbt.m_128469_("gates"));
        this.wave = HordeWave.read(nbt.m_128469_("wave"));
        this.hoard = RaidHoard.read(nbt.m_128469_("hoard"));

        CompoundTag stacksTag = nbt.m_128469_("stacks");
        for (String key : stacksTag.m_128431_()) {
            // Unknown pact ids are dropped rather than failing the load.
            RaidPactKind kind = RaidPactKind.fromId(key);
            if (kind != null) {
                this.stacks.put(kind, stacksTag.m_128451_(key));
            }
        }
        ListTag taken = nbt.m_128437_("taken", 8);
        for (int i = 0; i < taken.size(); i++) {
            RaidPactKind kind = RaidPactKind.fromId(taken.m_128778_(i));
            if (kind != null) {
                this.takenOnce.add(kind);
            }
        }
        ListTag groupsTag = nbt.m_128437_("groups", 3);
        for (int i = 0; i < groupsTag.size(); i++) {
            this.groups.add(groupsTag.m_128763_(i));
        }
        ListTag cardsTag = nbt.m_128437_("cards", 10);
        for (int i = 0; i < cardsTag.size(); i++) {
            this.cards.add(RaidPactCard.read(cardsTag.m_128728_(i)));
        }
        this.rerolls = nbt.m_128451_("rerolls");
        this.scoutPending = nbt.m_128471_("scout");
        this.gloryExtraPercent = nbt.m_128451_("glory_extra");
        this.phaseTicks = nbt.m_128451_("phase_ticks");
        this.hornUntilTick = nbt.m_128454_("horn_until");
        this.waveStartTick = nbt.m_128454_("wave_start");
        // A stored party below 1, including a missing key, loads as 1.
        this.partySize = Math.max(1, nbt.m_128451_("party"));
        this.lastBankedText = nbt.m_128461_("last_banked_text");
        this.payoutEndTick = nbt.m_128454_("payout_end");
        this.warlordId = nbt.m_128403_("warlord") ? nbt.m_128342_("warlord") : null;
        this.warlordOutThisWave = nbt.m_128471_("warlord_out");
        this.warlordBountyEndTick = nbt.m_128454_("warlord_bounty_end");
        this.warlordBountyLost = nbt.m_128471_("warlord_bounty_lost");
        ListTag positioned = nbt.m_128437_("positioned", 8);
        for (int i = 0; i < positioned.size(); i++) {
            this.positionedRunners.add(UUID.fromString(positioned.m_128778_(i)));
        }
    }

    /**
     * Registers this objective with each listener that has no priority for it. Listener ticks
     * reach child objectives only after Cash Out.
     */
    @Override
    public void tickListener(VirtualWorld world, Vault vault, Listener listener) {
        if (listener.getPriority(this) < 0) {
            listener.addObjective(vault, this);
        }
        // Children only tick for listeners after Cash Out.
        if (this.getOr(CASHED_OUT, false)) {
            super.tickListener(world, vault, listener);
        }
    }

    @Override
    public boolean isActive(VirtualWorld world, Vault vault, Objective objective) {
        // After Cash Out, this objective itself is no longer reported active; only a child that
        // reports the asked objective active counts.
        if (!this.getOr(CASHED_OUT, false)) {
            // Before Cash Out only this objective counts as active.
            return objective == this;
        }
        for (Objective child : this.get(Objective.CHILDREN)) {
            if (child.isActive(world, vault, objective)) {
                return true;
            }
        }
        return false;
    }

    @Override
    @OnlyIn(Dist.CLIENT)
    public boolean render(Vault vault, PoseStack matrixStack, Window window, float partialTicks, Player player) {
        // Drawing is handed to RaidVaultHud along with this objective.
        return RaidVaultHud.render(this, matrixStack, window, partialTicks);
    }

    @Override
    @OnlyIn(Dist.CLIENT)
    public boolean shouldRender(Vault vault, Player player) {
        // The HUD shows once the first break has started.
        return this.getPhase() != RaidPhase.ARRIVING;
    }

    /**
     * The Crimson Fog end distance from the first Raid objective with its
     * curtain up, or 0.
     */
    public static float closeFogEnd(selnenor.vault.core.vault.Vault vault) {
        if (!vault.has(selnenor.vault.core.vault.Vault.OBJECTIVES)) {
            return 0F;
        }
        // Objectives without a HUD yet, or with the curtain down, are passed over. The first match
        // decides, even when its fog end is 0.
        for (RaidVaultObjective raid : vault.get(selnenor.vault.core.vault.Vault.OBJECTIVES)
                .getAll(RaidVaultObjective.class)) {
            CompoundTag hud = raid.getOr(HUD, null);
            if (hud != null && raid.getPhase().isCurtainUp()) {
                return hud.m_128457_(HUD_FOG_END);
            }
        }
        return 0F;
    }

    /**
     * Empty until the first syncHud writes the snapshot.
     */
    public Optional<CompoundTag> getHud() {
        return Optional.ofNullable(this.getOr(HUD, null));
    }
}
