/*
 * Runs a Greed Rush vault: every runner still collecting feeds one shared greed bar from chests,
 * coin stacks, generated ores and mob kills, and each full bar raises the active tier, rolls a new
 * target and sources, and adds time to the vault clock. initServer registers every event hook:
 * progress, cash-out at a Greed Matrix, wager pillars, room generation, the taxman hunt,
 * matrix-room discovery and early departures. tickServer then drives the once-only wager steps,
 * the hunt phases and the optional cluster vault on each tick. GOALS holds per-runner state
 * (cashed-out flag, earned-crate count, cash-out reputation), while SHARED_GOAL holds the bar
 * itself and is created lazily on first use. Cashing out turns completed bars, wagers and stored
 * crates into reward crates in the runner's stats; the client side draws the HUD bar and its
 * effects from the synced shared goal.
 */
package selnenor.vault.core.vault.objective;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;

import selnenor.vault.VaultMod;
import selnenor.vault.block.GreedWagerBlock;
import selnenor.vault.block.PlaceholderBlock;
import selnenor.vault.block.VaultBarrelBlock;
import selnenor.vault.block.VaultChestBlock;
import selnenor.vault.block.VaultCrateBlock;
import selnenor.vault.block.VaultOreBlock;
import selnenor.vault.block.entity.GreedChestTileEntity;
import selnenor.vault.block.entity.GreedMatrixTileEntity;
import selnenor.vault.client.gui.helper.FontHelper;
import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.client.gui.helper.LightmapHelper;
import selnenor.vault.client.gui.overlay.GreedBarPreview;
import selnenor.vault.client.gui.overlay.GreedClusterTabOverview;
import selnenor.vault.client.gui.overlay.GreedCrateHoard;
import selnenor.vault.client.gui.overlay.GreedEventObjectiveHud;
import selnenor.vault.client.gui.overlay.GreedTaxmanHud;
import selnenor.vault.client.gui.overlay.GreedTrialHud;
import selnenor.vault.client.render.hud.HudCenteredText;
import selnenor.vault.client.render.hud.PlayerListPlacement;
import selnenor.vault.client.util.ScreenProjection;
import selnenor.vault.config.greed.GreedBoxConfig;
import selnenor.vault.config.greed.GreedHunterConfig;
import selnenor.vault.core.Version;
import selnenor.vault.core.data.DataList;
import selnenor.vault.core.data.DataMap;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.vault.CompoundAdapter;
import selnenor.vault.core.data.compound.ItemStackList;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.SupplierKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.event.common.BlockUseEvent;
import selnenor.vault.core.event.common.DiscoverVaultRoomEvent;
import selnenor.vault.core.event.common.GreedRushProgressEvent;
import selnenor.vault.core.event.common.LayoutTemplateGenerationEvent;
import selnenor.vault.core.event.common.ObjectiveTemplateEvent;
import selnenor.vault.core.event.common.ObjectiveTemplates;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.vault.ClassicPortalLogic;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.core.vault.WorldManager;
import selnenor.vault.core.vault.objective.greed.GreedClusterPlan;
import selnenor.vault.core.vault.objective.greed.GreedClusterVault;
import selnenor.vault.core.vault.objective.greed.GreedEventReward;
import selnenor.vault.core.vault.objective.greed.GreedHunt;
import selnenor.vault.core.vault.objective.greed.GreedHunter;
import selnenor.vault.core.vault.objective.greed.GreedLaw;
import selnenor.vault.core.vault.objective.greed.GreedNatives;
import selnenor.vault.core.vault.objective.greed.GreedRushGoal;
import selnenor.vault.core.vault.objective.greed.GreedTrialRunner;
import selnenor.vault.core.vault.objective.greed.GreedWager;
import selnenor.vault.core.vault.objective.greed.GreedWagerPillars;
import selnenor.vault.core.vault.player.Completion;
import selnenor.vault.core.vault.player.Listener;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.vault.stat.DiscoveredRoomStat;
import selnenor.vault.core.vault.stat.StatCollector;
import selnenor.vault.core.vault.time.TickClock;
import selnenor.vault.core.vault.time.modifier.GreedExtension;
import selnenor.vault.core.vault.wave.SpawnPlacement;
import selnenor.vault.core.world.data.entity.PartialCompoundNbt;
import selnenor.vault.core.world.data.tile.PartialBlockState;
import selnenor.vault.core.world.generator.GridGenerator;
import selnenor.vault.core.world.generator.layout.ClassicVaultLayout;
import selnenor.vault.core.world.generator.layout.VaultLayout;
import selnenor.vault.core.world.processor.tile.TileProcessor;
import selnenor.vault.core.world.storage.IZonedWorld;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.core.world.template.EmptyTemplate;
import selnenor.vault.core.world.template.JigsawTemplate;
import selnenor.vault.core.world.template.Template;
import selnenor.vault.core.world.template.data.TemplatePool;
import selnenor.vault.entity.SplitMobTags;
import selnenor.vault.entity.entity.greed.GreedEntity;
import selnenor.vault.entity.entity.greed.acid.AcidPursuerEntity;
import selnenor.vault.greed.tree.GreedTreeMechanics;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.init.ModOptions;
import selnenor.vault.init.ModSounds;
import selnenor.vault.item.GreedKeyItem;
import selnenor.vault.network.message.GreedBarShockMessage;
import selnenor.vault.network.message.GreedChestOpenedMessage;
import selnenor.vault.network.message.GreedPixelBurstMessage;
import selnenor.vault.network.message.GreedTaxmanMessage;
import selnenor.vault.network.message.GreedTierUpMessage;
import selnenor.vault.network.message.GreedTimeGainedMessage;
import selnenor.vault.network.message.GreedWagerPlacedMessage;
import selnenor.vault.network.message.SummonGreedPixelsMessage;
import selnenor.vault.util.EntityHelper;
import selnenor.vault.util.ServerScheduler;
import selnenor.vault.world.SealedRooms;
import selnenor.vault.world.data.PlayerGreedHouseData;
import selnenor.vault.world.data.PlayerGreedTreeData;
import selnenor.vault.world.data.PlayerVaultStatsData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.EntityGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.network.PacketDistributor;

public class GreedRushObjective extends Objective {
	/**
	 * Sprite sheet for the bar; blitHudBar reads the 200x26 frame from its top and the fill strip
	 * from v=28 of a 200x50 texture.
	 */
	public static final ResourceLocation HUD = VaultMod.id("textures/gui/greed_rush/hud.png");
	/**
	 * The fill area in HUD pixels: x runs from HUD_FILL_START_X up to 15 + 130 = 145 at full
	 * progress, and y runs from 8 to 18.
	 */
	private static final int HUD_BAR_WIDTH = 130;
	private static final int HUD_FILL_START_X = 15;
	private static final int HUD_FILL_TOP_Y = 8;
	private static final int HUD_FILL_BOTTOM_Y = 18;
	/**
	 * How long renderBarBurst keeps drawing particles after the client sees the completed-bar
	 * count rise.
	 */
	private static final int HUD_BURST_DURATION_MS = 900;
	/**
	 * Depth offset between a shadow and its coloured face, so the face is drawn in front of the
	 * shadow at the same screen spot.
	 */
	private static final float HUD_TEXT_SHADOW_Z_STEP = 0.03f;
	private static final float HUD_GREED_LABEL_CENTER_Y = 8f;
	private static final float HUD_GREED_LABEL_SCALE = 0.5f;
	private static final int HUD_GREED_LABEL_RGB = 0xFFE08A;
	private static final float HUD_TIER_NUMBER_CENTER_Y = 15.5f;
	private static final float HUD_TIER_NUMBER_SCALE = 1.25f;
	private static final int HUD_TIER_NUMBER_RGB = 0xFFF3D6;
	private static final int HUD_TIER_NUMBER_SHINE_RGB = 0xFFFFFF;
	private static final int HUD_TIER_NUMBER_SHADOW_RGB = 0x2A1600;
	/**
	 * The tier number only shines on every third shimmer period (see getTierNumberRgb); the bar
	 * shimmer runs on every period.
	 */
	private static final int HUD_TIER_NUMBER_SHINE_EVERY_SWEEPS = 3;
	private static final float HUD_FIRST_LINE_BELOW_BAR_CENTER_Y = 29.5f;
	private static final float HUD_NUMBERS_TEXT_SCALE = 0.5f;
	private static final int HUD_NUMBERS_TEXT_RGB = 0xFFF3D6;
	private static final float HUD_NUMBERS_LINE_HEIGHT = 5f;
	private static final float HUD_EVENT_ROW_TOP_Y = 26f;
	/**
	 * When the current/target numbers line is drawn, the event row below the bar moves down by
	 * this many pixels, from 26 to 32.
	 */
	private static final float HUD_EVENT_ROW_SHIFT_UNDER_NUMBERS = 6f;
	private static final float HUD_HOARD_RIGHT_EDGE_X = -83f;
	private static final float HUD_BAR_CENTER_Y = 13f;
	/**
	 * Shimmer timing: every 3200 ms the first 900 ms sweep a band of 2 * 10 + 1 = 21 one-pixel
	 * columns across the fill, with alpha peaking at 110 in the centre column.
	 */
	private static final int HUD_SHIMMER_PERIOD_MS = 3200;
	private static final int HUD_SHIMMER_SWEEP_MS = 900;
	private static final int HUD_SHIMMER_HALF_WIDTH = 10;
	private static final int HUD_SHIMMER_PEAK_ALPHA = 110;

	/**
	 * The pulsing glow starts once the bar is at least 85% full; for example 102 of 120 is exactly
	 * 0.85 and glows.
	 */
	private static final float HUD_GLOW_THRESHOLD = 0.85f;
	private static final int HUD_GLOW_PULSE_MS = 1000;
	private static final int HUD_GLOW_PEAK_ALPHA = 80;
	private static final int HUD_GLOW_RGB = 0xFFF3A1;

	/**
	 * Each unit of unscaled source value sends three pixels flying, capped at
	 * MAX_GREED_PIXELS_PER_SOURCE per source (see summonGreedPixels).
	 */
	private static final int GREED_PIXELS_PER_SOURCE_VALUE = 3;
	private static final int CASH_OUT_PIXEL_COUNT = 60;
	private static final int WAGER_PIXEL_COUNT = 40;
	private static final int GREED_CHEST_PIXEL_COUNT = 50;
	/**
	 * Ticks between the lid-open block event in openGreedChest and the scheduled close event.
	 */
	private static final int GREED_CHEST_LID_OPEN_TICKS = 50;
	/**
	 * These salts are XORed into the vault seed so the wager roll, the greed chest roll and
	 * mid-run pillar rolls each draw from a separate random stream of the same vault.
	 */
	private static final long WAGER_SEED_SALT = 0x6a1d5eedL;
	private static final long GREED_CHEST_SEED_SALT = 0xc4e57L;
	private static final long MID_RUN_PILLAR_SEED_SALT = 0x91a2eL;
	/**
	 * Only these chest placeholder types can turn into a Greed Chest during room generation; other
	 * placeholder types keep their normal handling.
	 */
	private static final Set<PlaceholderBlock.Type> GREED_CHEST_PLACEHOLDERS = EnumSet.of(
			PlaceholderBlock.Type.WOODEN_CHEST, PlaceholderBlock.Type.LIVING_CHEST, PlaceholderBlock.Type.GILDED_CHEST,
			PlaceholderBlock.Type.ORNATE_CHEST);
	/**
	 * Placeholders replaced during Greed Rush room generation: both door types get one block
	 * state, and pylons, gates and dungeon discoverables another. Replaced tiles also lose their
	 * block entity data.
	 */
	private static final Map<PlaceholderBlock.Type, BlockState> GREED_RUSH_REMOVED_PLACEHOLDERS = Map.of(PlaceholderBlock.Type.TREASURE_DOOR,
			Blocks.f_50069_.m_49966_(),
			PlaceholderBlock.Type.DUNGEON_DOOR, Blocks.f_50069_.m_49966_(),
			PlaceholderBlock.Type.PYLON, Blocks.f_50016_.m_49966_(),
			PlaceholderBlock.Type.GATE, Blocks.f_50016_.m_49966_(),
			PlaceholderBlock.Type.DUNGEON_DISCOVERABLE, Blocks.f_50016_.m_49966_());
	/**
	 * Room pools whose reference weight rollGreedFactionRoom boosts so that faction rooms appear
	 * at the configured share.
	 */
	private static final Set<ResourceLocation> GREED_FACTION_ROOM_POOLS = Set.of(
			VaultMod.id("vault/rooms/greed/greed_acid_rooms"),
			VaultMod.id("vault/rooms/greed/greed_death_rooms"));
	private static final int MAX_GREED_PIXELS_PER_SOURCE = 120;
	private static final int ACID_KILL_PIXEL_COUNT = 24;
	private static final float ACID_KILL_PUFF_RADIUS = 1.6f;
	private static final double ACID_KILL_TIME_ABOVE_MOB = 0.3;
	private static final int HOARD_PIXEL_COUNT = 140;
	private static final float HOARD_PUFF_RADIUS = 2.5f;
	private static final double TRIAL_CLEAR_TIME_HEIGHT = 2.5;
	/**
	 * Compared against squared distance in announceNearby, so the live threshold is 48 * 48 =
	 * 2304.
	 */
	private static final double ANNOUNCE_RADIUS = 48.0;
	private static final double TRIAL_GREED_CHEST_NEAR_SEARCH_RADIUS = 5.0;
	private static final double TRIAL_GREED_CHEST_FAR_SEARCH_RADIUS = 10.0;
	/**
	 * An active hunt is checked only on game ticks divisible by 20, and each check adds 20 to the
	 * hunt's phase ticks while no collecting runner is in the room.
	 */
	private static final int HUNT_CHECK_INTERVAL_TICKS = 20;
	private static final int HUNTER_DRAIN_PIXEL_COUNT = 40;
	private static final int HUNTER_KILL_PIXEL_COUNT = 160;
	private static final float HUNTER_KILL_PUFF_RADIUS = 3.5f;
	/**
	 * Height above the player's feet where drained-greed pixels start, so they leave from about
	 * hip height rather than the ground.
	 */
	private static final double HUNTER_DRAIN_PIXELS_FROM_HIP = 0.6;
	private static final int GREED_DRAIN_SHOCK_RGB = 0xFF5A4A;
	private static final float UNBROKEN_LOST_VOLUME = 0.8f;
	private static final float UNBROKEN_LOST_PITCH = 0.9f;
	private static final int HUD_BAR_SHOCK_DURATION_MS = 1500;
	private static final float HUD_BAR_SHOCK_SHAKE_PIXELS = 2f;
	private static final int HUD_BAR_SHOCK_FLASH_RGB = 0xFF6B3D;
	private static final int HUD_BAR_SHOCK_FLASH_PEAK_ALPHA = 150;
	private static final int HUD_BAR_SHOCK_FLASH_PULSE_MS = 250;
	private static final float HUD_BAR_SHOCK_TEXT_SCALE = 0.75f;
	private static final float HUD_BAR_SHOCK_TEXT_POP_SCALE = 0.5f;
	/**
	 * Client-only memory of the last completed-bar count seen per player; renderBarBurst starts a
	 * burst when the synced count goes above it.
	 */
	private static final HashMap<UUID, Integer> CLIENT_COMPLETED_BARS = new HashMap<>();
	/**
	 * Live bursts per player; an entry is removed once its age reaches HUD_BURST_DURATION_MS or
	 * motion effects are turned off.
	 */
	private static final HashMap<UUID, GreedRushObjective.ClientBarBurst> CLIENT_BAR_BURSTS = new HashMap<>();

	/**
	 * Long.MIN_VALUE means no shock has been shown: now minus Long.MIN_VALUE overflows to a
	 * negative age, which getBarShockProgress maps to -1 (inactive).
	 */
	private static long clientBarShockStartedAtMs = Long.MIN_VALUE;
	private static String clientBarShockText = "";
	private static int clientBarShockRgb;
	/**
	 * Registry key used to serialize and recreate this objective; saves from v1_68 onward
	 * construct it through the protected constructor.
	 */
	public static final SupplierKey<Objective> KEY = SupplierKey.of("greed_rush", Objective.class)
			.with(Version.v1_68, GreedRushObjective::new);
	/**
	 * Field set of the parent Objective plus every key registered below; getFields returns it so
	 * all of them are saved and synced.
	 */
	public static final FieldRegistry FIELDS = Objective.FIELDS.merge(new FieldRegistry());
	/**
	 * Per-runner goals keyed by player UUID. They are saved to disk and sent to clients, since
	 * render reads the viewer's own entry.
	 */
	public static final FieldKey<GreedRushObjective.GoalMap> GOALS = FieldKey
			.of("goals", GreedRushObjective.GoalMap.class)
			.with(Version.v1_68, CompoundAdapter.of(GreedRushObjective.GoalMap::new),
					DISK.all().or(CLIENT.all()))
			.register(FIELDS);
	public static final FieldKey<Integer> BASE_TIER = FieldKey.of("base_tier", Integer.class)
			.with(Version.v1_68, Adapters.INT_SEGMENTED_3, DISK.all().or(CLIENT.all()))
			.register(FIELDS);
	/**
	 * The bar every runner shares. Saves from before v1_69 lack it, and getSharedGoal then adopts
	 * the furthest runner's goal.
	 */
	public static final FieldKey<GreedRushGoal> SHARED_GOAL = FieldKey
			.of("shared_goal", GreedRushGoal.class)
			.with(Version.v1_69, CompoundAdapter.of(GreedRushGoal::new),
					DISK.all().or(CLIENT.all()))
			.register(FIELDS);
	public static final FieldKey<GreedWager.WagerList> WAGERS = FieldKey
			.of("wagers", GreedWager.WagerList.class)
			.with(Version.v1_69, CompoundAdapter.of(GreedWager.WagerList::new),
					DISK.all().or(CLIENT.all()))
			.register(FIELDS);
	/**
	 * Void keys act as flags: only their presence matters. This one and WAGERS_CLOSED are saved to
	 * disk but not sent to clients.
	 */
	public static final FieldKey<Void> WAGER_PILLARS_PLACED = FieldKey
			.of("wager_pillars_placed", Void.class)
			.with(Version.v1_69, Adapters.ofVoid(), DISK.all())
			.register(FIELDS);
	public static final FieldKey<Void> WAGERS_CLOSED = FieldKey
			.of("wagers_closed", Void.class)
			.with(Version.v1_69, Adapters.ofVoid(), DISK.all())
			.register(FIELDS);
	/**
	 * Per-runner item lists that completeRunner removes and adds to the last cache at cash-out.
	 */
	public static final FieldKey<GreedRushObjective.GreedChestLootMap> GREED_CHEST_LOOT = FieldKey
			.of("greed_chest_loot", GreedRushObjective.GreedChestLootMap.class)
			.with(Version.v1_69, CompoundAdapter.of(GreedRushObjective.GreedChestLootMap::new),
					DISK.all())
			.register(FIELDS);
	/**
	 * Crates earned during the run (greed chests, trial and wager crates), held per runner until
	 * cash-out pays them out.
	 */
	public static final FieldKey<GreedRushObjective.GreedChestLootMap> EARNED_CRATES = FieldKey
			.of("earned_crates", GreedRushObjective.GreedChestLootMap.class)
			.with(Version.v1_79, CompoundAdapter.of(GreedRushObjective.GreedChestLootMap::new),
					DISK.all())
			.register(FIELDS);
	/**
	 * Room keys of death-faction rooms already cleared, so each room rolls for a hoard chest at
	 * most once.
	 */
	public static final FieldKey<GreedRushObjective.RoomKeyList> CLEARED_NATIVE_ROOMS = FieldKey
			.of("cleared_native_rooms", GreedRushObjective.RoomKeyList.class)
			.with(Version.v1_69, CompoundAdapter.of(GreedRushObjective.RoomKeyList::new),
					DISK.all())
			.register(FIELDS);
	public static final FieldKey<GreedHunt> HUNT = FieldKey
			.of("hunt", GreedHunt.class)
			.with(Version.v1_69, CompoundAdapter.of(GreedHunt::new),
					DISK.all())
			.register(FIELDS);
	/**
	 * Flag that this run uses cluster generation; getClusterPlan needs both this flag and
	 * CLUSTER_PLAN to return a plan.
	 */
	public static final FieldKey<Void> CLUSTER_VAULT = FieldKey.of("cluster_vault", Void.class)
			.with(Version.v1_69, Adapters.ofVoid(), DISK.all().or(CLIENT.all()))
			.register(FIELDS);
	public static final FieldKey<GreedClusterPlan> CLUSTER_PLAN = FieldKey
			.of("cluster_plan", GreedClusterPlan.class)
			.with(Version.v1_69, CompoundAdapter.of(GreedClusterPlan::new),
					DISK.all().or(CLIENT.all()))
			.register(FIELDS);
	/**
	 * Regions found to hold a Greed Matrix, stored as BlockPos(regionX, 0, regionZ) and synced to
	 * clients.
	 */
	public static final FieldKey<GreedRushObjective.RoomKeyList> FOUND_MATRIX_ROOMS = FieldKey
			.of("found_matrix_rooms", GreedRushObjective.RoomKeyList.class)
			.with(Version.v1_69, CompoundAdapter.of(GreedRushObjective.RoomKeyList::new),
					DISK.all().or(CLIENT.all()))
			.register(FIELDS);
	/**
	 * Not a registered field, so it is never saved; initServer rebuilds it from the saved cluster
	 * plan each time the server side starts.
	 */
	private GreedClusterVault clusterVault;

	/**
	 * Default state for loading; the saved fields then overwrite GOALS and BASE_TIER.
	 */
	protected GreedRushObjective() {
		this.set(GOALS, new GreedRushObjective.GoalMap());
		this.set(BASE_TIER, 1);
	}

	/**
	 * Builds a new cluster run. The base tier is clamped to at least 1, so of(0) and of(-3) both
	 * give tier 1.
	 */
	public static GreedRushObjective of(int baseTier) {
		GreedRushObjective objective = new GreedRushObjective();
		objective.set(BASE_TIER, Math.max(1, baseTier));
		objective.set(CLUSTER_VAULT);
		objective.set(CLUSTER_PLAN, new GreedClusterPlan());
		return objective;
	}

	@Override
	public SupplierKey<Objective> getKey() {
		return KEY;
	}

	@Override
	public FieldRegistry getFields() {
		return FIELDS;
	}

	@Override
	public void initServer(VirtualWorld world, Vault vault) {
		// The cluster vault must exist before the listeners below are registered, because the
		// piece-probability, template and room-generation callbacks read it.
		this.clusterVault = this.getClusterPlan().flatMap(plan -> GreedClusterVault.create(this, plan, world, vault))
				.orElse(null);
		if (this.clusterVault != null) {
			this.clusterVault.initServer(world, vault);
		}

		// Objective piece probability is taken per region from the cluster vault when there is
		// one, otherwise from the single Greed Rush cashout setting.
		CommonEvents.OBJECTIVE_PIECE_GENERATION.register(this, data -> {
			if (data.getVault() != vault) {
				return;
			}
			data.setProbability(this.clusterVault != null
					? this.clusterVault.getObjectiveSlotProbability(data.getRegion())
					: ModConfigs.GREED_RUSH.getCashoutObjectiveProbability());
		});
		this.registerObjectiveTemplate(world, vault);
		this.registerProgressEvents(world, vault);
		this.registerCashout(world, vault);
		this.registerWagers(world, vault);
		this.registerGreedRoomGeneration(world, vault);
		this.registerGreedHunter(world, vault);
		this.registerMatrixRoomDiscovery(vault);
		this.registerLeavesBeforeTheStart(world, vault);
		// The parent's server setup runs last, after every Greed Rush hook is in place.
		super.initServer(world, vault);
	}

	@Override
	public void releaseServer() {
		if (this.clusterVault != null) {
			this.clusterVault.releaseServer();
		}

		super.releaseServer();
	}

	@Override
	public void registerObjectiveTemplate(VirtualWorld world, Vault vault) {
		// Copied into a local so the per-room callback always uses the cluster vault that existed
		// at registration time.
		GreedClusterVault clusters = this.clusterVault;
		ObjectiveTemplateEvent.getInstance().registerObjectiveTemplatePerRoom(this, vault,
				data -> clusters != null && clusters.holdsEventBrazier(data.getRegion())
						? ObjectiveTemplates.MONOLITH_OBJECTIVE_TEMPLATE
						: ObjectiveTemplates.GREED_OBJECTIVE_TEMPLATE);
	}

	/**
	 * A runner who leaves before the timer starts is removed from the party, so the tier and the
	 * wagers are re-matched for the runners who stay. Departures after the start keep their goal.
	 */
	private void registerLeavesBeforeTheStart(VirtualWorld world, Vault vault) {
		CommonEvents.LISTENER_LEAVE.register(this, data -> {
			if (data.getVault() != vault || !(data.getListener() instanceof Runner exitingRunner) || hasRunStarted(vault)) {
				return;
			}

			// Only a runner that was actually in GOALS triggers the re-match; a second leave event
			// for the same runner removes nothing and does nothing.
			if (this.get(GOALS).remove(exitingRunner.getId()) != null) {
				this.matchTierToParty(world, vault);
				this.resetWagersForNewParty(world, vault);
			}
		});
	}

	/**
	 * Every source below checks that the player is in this vault's world and still collecting, so
	 * a cashed-out runner feeds nothing into the shared bar.
	 */
	private void registerProgressEvents(VirtualWorld world, Vault vault) {
		CommonEvents.CHEST_LOOT_GENERATION.post().register(this, data -> {
			if (data.getPlayer().f_19853_ != world || !this.isCollecting(data.getPlayer().m_142081_())) {
				return;
			}

			// Barrels pass the VaultChestBlock test but are excluded, so only the four chest types
			// below can pay greed.
			if (!(data.getState().m_60734_() instanceof VaultChestBlock chest)
					|| chest instanceof VaultBarrelBlock) {
				return;
			}

			GreedRushGoal goal = this.getSharedGoal(vault);
			// Each chest type pays the amount rolled for it in the shared goal's current sources;
			// any other type pays 0.
			int value = switch (chest.getType()) {
				case WOODEN -> goal.get(GreedRushGoal.WOODEN_CHEST);
				case LIVING -> goal.get(GreedRushGoal.LIVING_CHEST);
				case GILDED -> goal.get(GreedRushGoal.GILDED_CHEST);
				case ORNATE -> goal.get(GreedRushGoal.ORNATE_CHEST);
				default -> 0;
			};

			this.addProgress(world, vault, data.getPlayer(), value, Vec3.m_82512_(data.getPos()));
		});
		CommonEvents.COIN_STACK_LOOT_GENERATION.post().register(this, data -> {
			if (data.getPlayer().f_19853_ != world || !this.isCollecting(data.getPlayer().m_142081_())) {
				return;
			}

			this.addProgress(world, vault, data.getPlayer(), this.getSharedGoal(vault).get(GreedRushGoal.COIN_STACKS),
					Vec3.m_82512_(data.getPos()));
		});
		// Registered at LOW priority, and only ores whose GENERATED property is true count, so ore
		// blocks without that flag pay nothing.
		CommonEvents.PLAYER_MINE.register(this, EventPriority.LOW, data -> {
			if (data.getPlayer().f_19853_ != world || !this.isCollecting(data.getPlayer().m_142081_())) {
				return;
			} else if (!(data.getState().m_60734_() instanceof VaultOreBlock)) {
				return;
			} else if (!data.getState().m_61143_(VaultOreBlock.GENERATED)) {
				return;
			}

			this.addProgress(world, vault, data.getPlayer(), this.getSharedGoal(vault).get(GreedRushGoal.ORES),
					Vec3.m_82512_(data.getPos()));
		});
		// Kill handling is checked in a fixed order: taxman first, then greed natives, then event
		// and split mobs that pay nothing, then ordinary mobs killed by a collecting player.
		CommonEvents.ENTITY_DROPS.register(this, event -> {
			LivingEntity entity = event.getEntityLiving();

			if (entity.f_19853_ != world) {
				return;
			}

			Entity killer = event.getSource().m_7639_();

			// The hunter case runs whatever the killer was, so the hunt always ends when the
			// taxman dies; onHunterKilled only pays a collecting player.
			if (GreedHunter.isHunter(entity)) {
				this.onHunterKilled(world, vault, entity, killer);
				return;
			}

			Optional<GreedNatives.Faction> nativeFaction = GreedNatives.getFaction(entity);
			if (nativeFaction.isPresent()) {
				this.onNativeKilled(world, vault, entity, nativeFaction.get(), killer);
				return;
			}

			if (paysNothingOnKill(entity)) {
				return;
			}

			if (killer instanceof Player player) {
				if (!this.isCollecting(player.m_142081_())) {
					return;
				}

				GreedRushGoal goal = this.getSharedGoal(vault);
				// The mob's configured group is looked up and priced by the current bar's sources;
				// mobs with no group pay 0.
				int value = ModConfigs.GREED_RUSH.findMobGroup(entity)
						.map(goal::getMobGroupValue)
						.orElse(0);

				this.addProgress(world, vault, player, value, entity.m_20182_());
			}
		});
	}

	/**
	 * Cash-out at a Greed Matrix. Every path that handles the click sets SUCCESS so the block's
	 * own use does not run, except clicks from listeners that are not runners.
	 */
	private void registerCashout(VirtualWorld world, Vault vault) {
		CommonEvents.BLOCK_USE.in(world).at(BlockUseEvent.Phase.HEAD).of(ModBlocks.GREED_MATRIX).register(this, data -> {
			// Off-hand clicks are swallowed, so one right-click cannot trigger the matrix twice.
			if (data.getHand() != InteractionHand.MAIN_HAND) {
				data.setResult(InteractionResult.SUCCESS);
				return;
			}

			Listener listener = vault.get(Vault.LISTENERS).get(data.getPlayer().m_142081_());

			if (!(listener instanceof Runner runner)) {
				return;
			}

			if (!this.isCollecting(runner.getId())) {
				data.setResult(InteractionResult.SUCCESS);
				return;
			}

			int completedBars = this.getSharedGoal(vault).get(GreedRushGoal.COMPLETED_BARS);

			// With no completed bars there is nothing to cash, so the runner keeps collecting and
			// only gets a hint.
			if (completedBars <= 0) {
				data.getPlayer().m_5661_(
						new TextComponent("Feed your Greed before claiming a Matrix.")
								.m_130940_(ChatFormatting.GOLD),
						true);
				data.setResult(InteractionResult.SUCCESS);
				return;
			}

			if (world.m_7702_(data.getPos()) instanceof GreedMatrixTileEntity) {
				// The runner is completed only when world.f_46443_ is false; the activation
				// effects are sent either way.
				if (!world.f_46443_) {
					this.completeRunner(world, vault, runner, completedBars);
				}

				this.playActivationEffects(world, data.getPos(), data.getPlayer());
			}

			data.setResult(InteractionResult.SUCCESS);
		});
	}

	@Override
	public void tickListener(VirtualWorld world, Vault vault, Listener listener) {
		// A negative priority means this runner has not yet been attached to the objective, so the
		// first tick both attaches it and adds it to the party.
		if (listener instanceof Runner runner && listener.getPriority(this) < 0) {
			listener.addObjective(vault, this);
			this.addRunner(world, vault, runner);
		}

		GreedRushGoal goal = this.get(GOALS).get(listener.get(Listener.ID));

		// The parent's per-listener tick runs only after this runner has cashed out, so nothing
		// from the parent reaches a runner who is still collecting.
		if (goal != null && goal.has(GreedRushGoal.CASHED_OUT)) {
			super.tickListener(world, vault, listener);
		}
	}

	@Override
	public void tickServer(VirtualWorld world, Vault vault) {
		// Called first so the shared goal exists before the wager, hunt and cluster steps read or
		// change it.
		this.getSharedGoal(vault);
		// The wager steps must run in this order: pillars appear before the start, close when the
		// timer starts, and keys are handed out only after closing.
		this.placeWagerPillarsOnce(world, vault);
		this.closeWagersOnceRunStarted(world, vault);
		this.deliverWagerKeysAfterTheStart(world, vault);
		this.tickHunt(world, vault);
		if (this.clusterVault != null) {
			this.clusterVault.tick(world, vault);
		}

		// The parent tick (which can end the vault) only runs once every runner has cashed out;
		// until then the clock is kept visible.
		if (this.areAllRunnersCashedOut(vault)) {
			super.tickServer(world, vault);
		} else {
			showClockWhileAnyoneRuns(vault);
		}
	}

	private static void showClockWhileAnyoneRuns(Vault vault) {
		TickClock clock = vault.get(Vault.CLOCK);

		if (!clock.has(TickClock.VISIBLE)) {
			clock.set(TickClock.VISIBLE);
		}
	}

	/**
	 * Returns true only when at least one runner exists and every runner has a goal with
	 * CASHED_OUT; a vault with no runners returns false.
	 */
	private boolean areAllRunnersCashedOut(Vault vault) {
		boolean foundRunner = false;

		for (Runner runner : vault.get(Vault.LISTENERS).getAll(Runner.class)) {
			foundRunner = true;

			GreedRushGoal goal = this.get(GOALS).get(runner.getId());

			if (goal == null || !goal.has(GreedRushGoal.CASHED_OUT)) {
				return false;
			}
		}

		return foundRunner;
	}

	/**
	 * The shared goal is made on first use. If there are no goals yet a fresh one is rolled;
	 * otherwise the save predates SHARED_GOAL and the furthest runner's bar is adopted.
	 */
	private GreedRushGoal getSharedGoal(Vault vault) {
		if (!this.has(SHARED_GOAL)) {
			this.set(SHARED_GOAL,
					this.get(GOALS).isEmpty() ? this.createSharedGoal(vault) : this.adoptFurthestRunnerGoal());
		}

		return this.get(SHARED_GOAL);
	}

	private GreedRushGoal createSharedGoal(Vault vault) {
		// Seeded from the vault seed with bar index 0, so the same vault always rolls the same
		// first target and sources.
		JavaRandom random = JavaRandom.ofInternal(vault.get(Vault.SEED));
		GreedRushGoal goal = new GreedRushGoal();
		int level = vault.get(Vault.LEVEL).get();

		goal.set(GreedRushGoal.ACTIVE_TIER, this.get(BASE_TIER));
		goal.resetForNextBar(ModConfigs.GREED_RUSH.getTarget(level, 0, random),
				ModConfigs.GREED_RUSH.rollSources(level, 0, random));

		return goal;
	}

	// The furthest runner's goal becomes the shared goal; that runner keeps only its cashed-out flag.
	private GreedRushGoal adoptFurthestRunnerGoal() {
		// The furthest runner is the one with the most completed bars, with ties broken by
		// CURRENT; for example (2 bars, 10) beats (2 bars, 5) and (1 bar, 90). getSharedGoal calls
		// this only when GOALS is non-empty, so orElseThrow does not fire from there.
		Map.Entry<UUID, GreedRushGoal> furthest = this.get(GOALS).entrySet().stream()
				.max(Comparator.comparingInt((Map.Entry<UUID, GreedRushGoal> entry) -> entry.getValue().get(GreedRushGoal.COMPLETED_BARS))
						.thenComparingInt(entry -> entry.getValue().get(GreedRushGoal.CURRENT)))
				.orElseThrow();
		UUID runnerId = furthest.getKey();
		GreedRushGoal adoptedGoal = furthest.getValue();
		// The runner gets a fresh goal object so the map entry and SHARED_GOAL never point to the
		// same instance, and only its cash-out state carries over.
		GreedRushGoal runnerGoal = new GreedRushGoal();

		if (adoptedGoal.has(GreedRushGoal.CASHED_OUT)) {
			runnerGoal.set(GreedRushGoal.CASHED_OUT);
		}

		this.get(GOALS).put(runnerId, runnerGoal);
		adoptedGoal.remove(GreedRushGoal.CASHED_OUT);

		return adoptedGoal;
	}

	/**
	 * Adds a new runner to the party. getSharedGoal must run before the empty goal is inserted;
	 * otherwise it would find a non-empty GOALS and adopt that empty goal as the shared bar.
	 */
	private void addRunner(VirtualWorld world, Vault vault, Runner runner) {
		this.getSharedGoal(vault);

		UUID runnerId = runner.getId();
		if (this.get(GOALS).containsKey(runnerId)) {
			return;
		}

		this.get(GOALS).put(runnerId, new GreedRushGoal());
		// XP is first scaled by the current base tier's multiplier; matchTierToParty below
		// rescales everyone if the newcomer changes the base tier.
		scaleVaultXp(vault, runnerId, ModConfigs.GREED_RUSH.getVaultXpMultiplier(this.get(BASE_TIER)));

		this.matchTierToParty(world, vault);
		this.resetWagersForNewParty(world, vault);
	}

	/**
	 * Sets the base tier to the highest greed tier picked by any party member, at least 1. The
	 * active tier moves by the same amount, and every runner's XP multipliers are rescaled by the
	 * ratio. Example: old base 2 and picks {1, 4} give base 4 and a change of +2, so active tier 5
	 * becomes 7 and XP is multiplied by m(4) / m(2).
	 */
	private void matchTierToParty(VirtualWorld world, Vault vault) {
		if (this.get(GOALS).isEmpty()) {
			return;
		}

		PlayerGreedTreeData greedTrees = PlayerGreedTreeData.get(world);
		int highestPick = this.get(GOALS).keySet().stream()
				.mapToInt(greedTrees::getPickedGreedTier)
				.max().orElse(1);
		int oldBaseTier = this.get(BASE_TIER);
		int baseTier = Math.max(1, highestPick);
		int tierChange = baseTier - oldBaseTier;
		if (tierChange == 0) {
			return;
		}

		// The shared goal is fetched before BASE_TIER changes, so a freshly created goal starts
		// from the old base tier and is then shifted by the change like an existing one.
		GreedRushGoal sharedGoal = this.getSharedGoal(vault);
		this.set(BASE_TIER, baseTier);
		sharedGoal.set(GreedRushGoal.ACTIVE_TIER, sharedGoal.get(GreedRushGoal.ACTIVE_TIER) + tierChange);

		float rescale = ModConfigs.GREED_RUSH.getVaultXpMultiplier(baseTier)
				/ ModConfigs.GREED_RUSH.getVaultXpMultiplier(oldBaseTier);
		this.get(GOALS).keySet().forEach(runnerId -> scaleVaultXp(vault, runnerId, rescale));
	}

	/**
	 * Multiplies both the objective and bonus XP multipliers in place; it does nothing when the
	 * vault has no stats or the runner has no collector yet.
	 */
	private static void scaleVaultXp(Vault vault, UUID runnerId, float multiplier) {
		if (!vault.has(Vault.STATS)) {
			return;
		}

		StatCollector stats = vault.get(Vault.STATS).get(runnerId);
		if (stats == null) {
			return;
		}

		stats.modify(StatCollector.OBJECTIVE_EXP_MULTIPLIER, experience -> experience * multiplier);
		stats.modify(StatCollector.BONUS_EXP_MULTIPLIER, experience -> experience * multiplier);
	}

	/**
	 * True only for a party member who has not cashed out; an unknown UUID is not collecting.
	 */
	private boolean isCollecting(UUID playerId) {
		GreedRushGoal goal = this.get(GOALS).get(playerId);
		return goal != null && !goal.has(GreedRushGoal.CASHED_OUT);
	}

	/**
	 * Party size used to scale the bar target, never below 1, so an empty party still reads as one
	 * runner.
	 */
	public int getPartySize() {
		return Math.max(1, this.get(GOALS).size());
	}

	public BarPosition getBarPosition(Vault vault) {
		GreedRushGoal goal = this.getSharedGoal(vault);

		return new BarPosition(goal.get(GreedRushGoal.COMPLETED_BARS), goal.get(GreedRushGoal.CURRENT),
				goal.getPartyTarget(this.getPartySize()));
	}

	public record BarPosition(int completedBars, int progress, int target) {
	}

	/**
	 * Command-given greed goes through the same cluster and greed-tree boosts as earned greed,
	 * with the pixels sent from the player's position.
	 */
	public void addProgressFromCommand(VirtualWorld world, Vault vault, ServerPlayer player, int amount) {
		this.addProgress(world, vault, player, amount, player.m_20182_());
	}

	/**
	 * The cluster vault boost by position is applied first, then the player's greed-tree gain; the
	 * result is added without further boosting.
	 */
	private void addProgress(VirtualWorld world, Vault vault, Player player, int amount, Vec3 pos) {
		if (this.clusterVault != null) {
			amount = this.clusterVault.applyGreedBoost(amount, pos);
		}

		amount = GreedTreeMechanics.applyGreedBarGain(player, amount, world.f_46441_);
		this.addUnboostedProgress(world, vault, player, amount, pos);
	}

	/**
	 * Adds already-boosted greed, possibly filling several bars. Amounts of zero or less add
	 * nothing and send no pixels.
	 */
	private void addUnboostedProgress(VirtualWorld world, Vault vault, Player player, int amount, Vec3 pos) {
		if (amount <= 0) {
			return;
		}

		GreedRushGoal goal = this.getSharedGoal(vault);
		int partySize = this.getPartySize();

		// Pixels are sized with the completed-bar count from before this gain, matching the
		// multiplier that priced the amount.
		this.summonGreedPixels(world, player, pos, amount, goal.get(GreedRushGoal.COMPLETED_BARS));

		int remaining = amount;
		// goal.add returns whatever did not fit. Each time the bar is full, completeBar starts the
		// next bar and the leftover is poured into it, so one big gain can complete several bars
		// in a row. The loop stops as soon as a bar is left unfilled.
		while (remaining > 0) {
			remaining = goal.add(remaining, partySize);

			if (!goal.isCompleted(partySize)) {
				break;
			}

			this.completeBar(vault, player, goal);
		}
	}

	/**
	 * Counts a finished bar: raises the completed bars and active tier by one, rolls the next
	 * target and sources, and extends the clock. The extension is credited to the player whose
	 * gain filled the bar.
	 */
	private void completeBar(Vault vault, Player player, GreedRushGoal goal) {
		int completedBars = goal.get(GreedRushGoal.COMPLETED_BARS) + 1;
		goal.set(GreedRushGoal.COMPLETED_BARS, completedBars);
		goal.set(GreedRushGoal.ACTIVE_TIER, goal.get(GreedRushGoal.ACTIVE_TIER) + 1);

		// Later bars are rolled from a nano-time random, unlike the first bar, so their targets
		// are not tied to the vault seed.
		JavaRandom random = JavaRandom.ofNanoTime();
		int level = vault.get(Vault.LEVEL).get();

		goal.resetForNextBar(ModConfigs.GREED_RUSH.getTarget(level, completedBars, random),
				ModConfigs.GREED_RUSH.rollSources(level, completedBars, random));

		// The time reward is scaled for the depth of the bar just finished: the first bar scales
		// at depth 0, the second at depth 1.
		int timeRewardTicks = ModConfigs.GREED_RUSH.scaleTimeGainForDepth(
				ModConfigs.GREED_RUSH.getTimeRewardTicks(random), completedBars - 1);

		if (vault.has(Vault.CLOCK)) {
			TickClock clock = vault.get(Vault.CLOCK);
			clock.addModifier(new GreedExtension(player, timeRewardTicks));
		}

		// Only runners still collecting get the BAR progress event; cashed-out runners do not
		// share in later bars.
		for (Runner runner : vault.get(Vault.LISTENERS).getAll(Runner.class)) {
			if (this.isCollecting(runner.getId())) {
				CommonEvents.GREED_RUSH_PROGRESS.invoke(vault, runner.getId(),
						GreedRushProgressEvent.Activity.BAR, 1, completedBars);
			}
		}

		this.announceTierIncrease(vault, goal.get(GreedRushGoal.ACTIVE_TIER), completedBars, timeRewardTicks);
	}

	private void announceTierIncrease(Vault vault, int activeTier, int completedBars, int timeRewardTicks) {
		// The last flag marks the first completed bar of the run, letting the client treat it
		// differently from later tier-ups.
		GreedTierUpMessage message = new GreedTierUpMessage(activeTier, timeRewardTicks, completedBars == 1);

		for (Runner runner : vault.get(Vault.LISTENERS).getAll(Runner.class)) {
			if (!this.isCollecting(runner.getId())) {
				continue;
			}

			runner.getPlayer().ifPresent(player -> {
				ModNetwork.send(message, PacketDistributor.PLAYER.with(() -> player));
				player.m_6330_(SoundEvents.f_12275_, SoundSource.PLAYERS, 0.75f, 1.55f);
				player.m_6330_(SoundEvents.f_12496_, SoundSource.PLAYERS, 0.8f, 1.15f);
			});
		}
	}

	/**
	 * Formats ticks at 20 per second, rounded to whole seconds and never negative. Examples: 300
	 * gives "15s", 1200 gives "1m", 1500 gives "1m 15s", -40 gives "0s".
	 */
	public static String formatTimeReward(int ticks) {
		int seconds = Math.max(0, Math.round(ticks / 20.0f));
		int minutes = seconds / 60;
		int remainder = seconds % 60;

		if (minutes <= 0) {
			return remainder + "s";
		} else if (remainder <= 0) {
			return minutes + "m";
		} else {
			return minutes + "m " + remainder + "s";
		}
	}

	/**
	 * Pays out one runner at a matrix. A lost bet (fewer bars than its target) pays no caches, and
	 * a won bet adds a twin cache for every cache. The runner is marked CASHED_OUT whether or not
	 * stats exist.
	 */
	private void completeRunner(VirtualWorld world, Vault vault, Runner runner, int completedBars) {
		UUID playerId = runner.getId();
		GreedRushGoal goal = this.get(GOALS).get(playerId);

		if (goal == null) {
			return;
		}

		Optional<ServerPlayer> player = runner.getPlayer();
		List<GreedWager> playerWagers = this.getPlacedWagers(playerId);
		Optional<GreedWager> bet = playerWagers.stream().filter(GreedWager::isBet).findFirst();
		// If the runner placed several bets, only the first counts. The loss test uses < while
		// getBetResultMessage's success test uses >=, so both give the same verdict.
		boolean betLost = bet.filter(wager -> completedBars < wager.getTargetBars()).isPresent();
		boolean betWon = bet.isPresent() && !betLost;
		int paidCaches = betLost ? 0 : completedBars;

		if (paidCaches > 0) {
			// The Unbroken bonus is paid only when at least one cache is paid and the player is
			// online.
			player.ifPresent(serverPlayer -> payOutUnbroken(vault, serverPlayer, playerWagers));
		}

		if (vault.has(Vault.STATS)) {
			StatCollector stats = vault.get(Vault.STATS).get(playerId);

			if (stats != null) {
				int baseTier = this.get(BASE_TIER);
				int playerVaultLevel = player
						.map(serverPlayer -> PlayerVaultStatsData.get(serverPlayer.m_183503_())
								.getVaultStats(serverPlayer).getVaultLevel())
						.orElse(vault.get(Vault.LEVEL).get());
				// A fresh Random seeded from the world random makes one roll sequence for all of
				// this runner's caches.
				Random random = new Random(world.f_46441_.nextLong());
				// Both stores are removed here, before the payout loop, so on a lost bet the
				// stored crates and chest loot are taken and not paid.
				List<ItemStack> greedChestLoot = this.takeGreedChestLoot(playerId);
				List<ItemStack> earnedCrates = this.takeEarnedCrates(playerId);
				// One cache per completed bar, stepping up from the base tier; base tier 3 with 2
				// bars pays a tier-3 cache and a tier-4 cache.
				for (int i = 0; i < paidCaches; ++i) {
					int cacheTier = baseTier + i;
					GreedBoxConfig.GreedCacheLoot loot = ModConfigs.GREED_BOX
							.rollCacheLoot(cacheTier, playerVaultLevel, random);
					List<ItemStack> cacheItems = new ArrayList<>(loot.rewards());
					int bonusReputation = loot.reputation();

					for (GreedWager wager : playerWagers) {
						cacheItems.addAll(wager.createCacheRewards(cacheTier, random));
						bonusReputation += wager.getReputationForCache(cacheTier);
					}

					// Only the last cache also carries the stored greed chest loot, every wager's
					// last-cache rewards and the runner's cash-out reputation.
					if (i == completedBars - 1) {
						cacheItems.addAll(greedChestLoot);
						for (GreedWager wager : playerWagers) {
							cacheItems.addAll(wager.createLastCacheRewards());
						}
						bonusReputation += goal.getCashOutReputation();
					}

					stats.get(StatCollector.REWARD).add(VaultCrateBlock.getGreedCacheWithLoot(cacheTier,
							loot.jackpot(), bonusReputation, cacheItems));

					if (betWon) {
						GreedBoxConfig.GreedCacheLoot twinLoot = ModConfigs.GREED_BOX.rollCacheLoot(cacheTier,
								playerVaultLevel, random);
						stats.get(StatCollector.REWARD).add(VaultCrateBlock.getGreedCacheWithLoot(cacheTier,
								twinLoot.jackpot(), twinLoot.reputation(), twinLoot.rewards()));
					}
				}

				// Earned crates are handed out only alongside at least one paid cache; if one of
				// them is a greed chest crate, a CHEST_CASH_OUT event follows.
				if (paidCaches > 0) {
					earnedCrates.forEach(crate -> stats.get(StatCollector.REWARD).add(crate));
					if (earnedCrates.stream().anyMatch(crate -> crate.m_150930_(ModBlocks.VAULT_CRATE_GREED_CHEST.m_5456_()))) {
						CommonEvents.GREED_RUSH_PROGRESS.invoke(vault, playerId,
								GreedRushProgressEvent.Activity.CHEST_CASH_OUT, 1, completedBars);
					}
				}

				stats.set(StatCollector.COMPLETION, Completion.COMPLETED);
			}
		}

		goal.set(GreedRushGoal.CASHED_OUT);
		CommonEvents.GREED_RUSH_PROGRESS.invoke(vault, playerId,
				GreedRushProgressEvent.Activity.CASH_OUT, 1, completedBars);
		if (betWon) {
			CommonEvents.GREED_RUSH_PROGRESS.invoke(vault, playerId,
					GreedRushProgressEvent.Activity.BET_WON, 1, completedBars);
		}
		if (paidCaches > 0 && !playerWagers.isEmpty()) {
			CommonEvents.GREED_RUSH_PROGRESS.invoke(vault, playerId,
					GreedRushProgressEvent.Activity.WAGER_WON, playerWagers.size(), completedBars);
		}

		if (paidCaches > 0) {
			payOutGreedyReset(world, playerId, playerWagers);
		}

		// Records depth as base tier plus bars; base 3 with 4 bars records 7.
		int depth = this.get(BASE_TIER) + completedBars;
		player.ifPresent(serverPlayer -> PlayerGreedTreeData.get(serverPlayer.m_183503_())
				.recordGreedRushDepth(serverPlayer, depth));
		player.ifPresent(serverPlayer -> bet
				.ifPresent(placedBet -> serverPlayer.m_5661_(
						getBetResultMessage(placedBet, completedBars, this.get(BASE_TIER)), false)));
		if (player.isPresent()) {
			// The count shown doubles the caches for a won bet and adds earned crates only when
			// caches were paid; for example 3 bars with a won bet and 2 crates shows 8.
			player.get().m_5661_(new TextComponent("Greed claimed: ")
					.m_130940_(ChatFormatting.GOLD)
					.m_7220_(new TextComponent(formatGreedCaches(
							(betWon ? paidCaches * 2 : paidCaches) + (paidCaches > 0 ? goal.getEarnedCrateCount() : 0)))
							.m_130940_(ChatFormatting.YELLOW)),
					true);
		}
	}

	/**
	 * A placed Greedy Reset wager resets the runner's rethinks in the server-wide house data;
	 * completeRunner calls this only when caches were paid.
	 */
	private static void payOutGreedyReset(VirtualWorld world, UUID playerId, List<GreedWager> playerWagers) {
		if (playerWagers.stream().noneMatch(wager -> wager.getOffer() == GreedWager.Offer.GREEDY_RESET)) {
			return;
		}

		PlayerGreedHouseData.get(world.m_142572_()).resetRethinks(playerId, "reset");
	}

	private static Component getBetResultMessage(GreedWager bet, int completedBars, int baseTier) {
		int targetGreedTier = bet.getTargetGreedTier(baseTier);
		if (completedBars >= bet.getTargetBars()) {
			return new TextComponent("Double or Nothing: you reached Greed Tier " + targetGreedTier + "! Every crate doubled.")
					.m_130940_(ChatFormatting.GOLD);
		}

		return new TextComponent("Double or Nothing: you fell short of Greed Tier " + targetGreedTier + ". No crates this time.")
				.m_130940_(ChatFormatting.RED);
	}

	/**
	 * Turns the scaled amount back into the source's unscaled value to size the pixel stream. With
	 * multiplier 2, amount 30 gives 15 units and 45 pixels; amount 400 gives 200 units, which
	 * would be 600 pixels, capped at 120.
	 */
	private void summonGreedPixels(VirtualWorld world, Player collector, Vec3 pos, int amount, int completedBars) {
		int unscaledSourceValue = Math.max(1,
				(int) Math.round(amount / ModConfigs.GREED_RUSH.getMobValueMultiplier(completedBars)));
		int pixelCount = Math.min(MAX_GREED_PIXELS_PER_SOURCE,
				unscaledSourceValue * GREED_PIXELS_PER_SOURCE_VALUE);

		sendGreedPixelsToAll(world, pos, collector, pixelCount, amount);
	}

	protected void playActivationEffects(VirtualWorld world, BlockPos pos, Player collector) {
		// Pixel value 0 makes this a cosmetic burst, not a greed amount.
		sendGreedPixelsToAll(world, Vec3.m_82512_(pos), collector, CASH_OUT_PIXEL_COUNT, 0);
		world.m_5594_(null, pos, SoundEvents.f_11767_, SoundSource.BLOCKS, 1f, 1f);
	}

	/**
	 * Builds one message, with one random seed, and sends that same message to every player in the
	 * vault world.
	 */
	private static void sendGreedPixelsToAll(VirtualWorld world, Vec3 from, Entity target, int pixelCount, int value) {
		SummonGreedPixelsMessage message = new SummonGreedPixelsMessage(from.f_82479_, from.f_82480_, from.f_82481_,
				target.m_142049_(), pixelCount, value, world.f_46441_.nextLong(), world.m_46472_());

		for (ServerPlayer player : world.m_6907_()) {
			ModNetwork.send(message, PacketDistributor.PLAYER.with(() -> player));
		}
	}

	/**
	 * The hunt state is created on first use; tickHunt does nothing until it exists.
	 */
	private GreedHunt getHunt() {
		if (!this.has(HUNT)) {
			this.set(HUNT, new GreedHunt());
		}

		return this.get(HUNT);
	}

	private void registerGreedHunter(VirtualWorld world, Vault vault) {
		// Only rooms discovered by a collecting runner count toward the hunt's room cooldown and
		// can trigger a hunt roll.
		CommonEvents.DISCOVER_ROOM_EVENT.register(this, data -> {
			if (data.getVault() != vault
					|| data.getContext() != DiscoverVaultRoomEvent.Context.PLAYER_DISCOVERED) {
				return;
			}

			Player playerValue = data.getPlayer();
			if (!(playerValue instanceof ServerPlayer player) || !this.isCollecting(player.m_142081_())) {
				return;
			}

			GreedHunt hunt = this.getHunt();
			hunt.countDiscoveredRoom();

			this.tryStartHunt(world, vault, player, hunt);
		});

		CommonEvents.ENTITY_HURT.register(this, event -> {
			LivingEntity entityValue = event.getEntityLiving();
			if (!(entityValue instanceof ServerPlayer player) || player.f_19853_ != world) {
				return;
			}

			Entity attacker = event.getSource().m_7639_();
			if (attacker == null || !GreedHunter.isHunter(attacker) || !this.isCollecting(player.m_142081_())) {
				return;
			}

			// A taxman hit is cancelled only while the shared bar has greed; with an empty bar the
			// hit lands as normal damage.
			if (this.drainGreedFromHunterHit(world, vault, player, attacker)) {
				event.setCanceled(true);
			}
		});

		// Runs at LOWEST priority and skips cancelled events, so it sees the final damage and
		// ignores taxman hits that stole greed instead.
		CommonEvents.ENTITY_DAMAGE.register(this, EventPriority.LOWEST, event -> {
			if (event.isCanceled()) {
				return;
			}

			LivingEntity entityValue = event.getEntityLiving();
			if (!(entityValue instanceof ServerPlayer player) || player.f_19853_ != world) {
				return;
			}

			this.breakUnbrokenIfTooLow(world, vault, player, event.getAmount());
		});

	}

	/**
	 * Breaks the player's first intact Unbroken wager when this hit would leave health below the
	 * configured share of max health. Example: share 0.5, max 20, health 14, damage 5 gives 9,
	 * which is below 10, so it breaks. Hits before the timer starts never count.
	 */
	private void breakUnbrokenIfTooLow(VirtualWorld world, Vault vault, ServerPlayer player, float damage) {
		if (damage <= 0 || !this.isCollecting(player.m_142081_()) || !hasRunStarted(vault)) {
			return;
		}

		Optional<GreedWager> unbroken = this.getWagers().stream()
				.filter(wager -> wager.isPlaced() && wager.getOffer() == GreedWager.Offer.UNBROKEN
						&& !wager.isBroken() && wager.isBuyer(player.m_142081_()))
				.findFirst();
		if (unbroken.isEmpty()) {
			return;
		}

		float healthAfterHit = player.m_21223_() - damage;
		if (healthAfterHit >= player.m_21233_() * ModConfigs.GREED_WAGERS.getUnbrokenHealthShare()) {
			return;
		}

		unbroken.get().markBroken();
		Component message = new TextComponent("Unbroken lost: " + player.m_5446_().getString()
				+ " went under " + ModConfigs.GREED_WAGERS.describeUnbrokenHealth() + ".")
						.m_130940_(ChatFormatting.RED);
		// Every buyer of the wager who is in this world gets the loss message and sound, not only
		// the player who was hit.
		this.forEachBuyerInWorld(world, vault, unbroken.get(), buyer -> {
			buyer.m_5661_(message, false);
			buyer.m_6330_(SoundEvents.f_12347_, SoundSource.PLAYERS, UNBROKEN_LOST_VOLUME, UNBROKEN_LOST_PITCH);
		});
	}

	/**
	 * Resolves each buyer UUID to a runner's player in this world; buyers who are offline,
	 * elsewhere or not runners are skipped.
	 */
	private void forEachBuyerInWorld(VirtualWorld world, Vault vault, GreedWager wager, Consumer<ServerPlayer> action) {
		for (UUID buyerId : wager.getBuyers()) {
			if (vault.get(Vault.LISTENERS).get(buyerId) instanceof Runner runner) {
				runner.getPlayer()
						.filter(buyer -> buyer.f_19853_ == world)
						.ifPresent(action);
			}
		}
	}

	/**
	 * Pays the configured bonus crates, at the active tier (or the base tier), if any of the
	 * player's wagers is an Unbroken that never broke. The crates go to EARNED_CRATES.
	 */
	private void payOutUnbroken(Vault vault, ServerPlayer player, List<GreedWager> playerWagers) {
		int crates = ModConfigs.GREED_WAGERS.getUnbrokenBonusCrates();
		boolean intact = playerWagers.stream().anyMatch(
				wager -> wager.getOffer() == GreedWager.Offer.UNBROKEN && !wager.isBroken());
		if (!intact || crates <= 0) {
			return;
		}

		this.awardTrialCrates(player, getActiveTier(vault).orElse(this.get(BASE_TIER)), crates);
		player.m_5661_(
				new TextComponent("Unbroken: +" + crates + " " + greedCachesLabel(crates) + "!")
						.m_130940_(ChatFormatting.GOLD),
				false);
	}

	/**
	 * Only the first placed Taxman's Bounty wager pays; each of its buyers still collecting in
	 * this world gets the crates at the active tier.
	 */
	private void payOutTaxmansBounty(VirtualWorld world, Vault vault) {
		int crates = ModConfigs.GREED_WAGERS.getTaxmansBountyCrates();
		if (crates <= 0) {
			return;
		}

		int crateTier = getActiveTier(vault).orElse(this.get(BASE_TIER));
		Component message = new TextComponent("Taxman's Bounty: +" + crates + " " + greedCachesLabel(crates) + "!")
				.m_130940_(ChatFormatting.GOLD);
		this.getWagers().stream()
				.filter(wager -> wager.isPlaced() && wager.getOffer() == GreedWager.Offer.TAXMANS_BOUNTY)
				.findFirst()
				.ifPresent(wager -> this.forEachBuyerInWorld(world, vault, wager, buyer -> {
					if (!this.isCollecting(buyer.m_142081_())) {
						return;
					}

					this.awardTrialCrates(buyer, crateTier, crates);
					buyer.m_5661_(message, false);
				}));
	}

	/**
	 * Starts a hunt only after enough completed bars, once the room and tick cooldowns have
	 * passed, and then only with a chance that depends on how full the bar is (60 of 120 is 0.5)
	 * and the bar count.
	 */
	private void tryStartHunt(VirtualWorld world, Vault vault, ServerPlayer player, GreedHunt hunt) {
		GreedHunterConfig config = ModConfigs.GREED_HUNTER;
		GreedRushGoal goal = this.getSharedGoal(vault);
		int completedBars = goal.get(GreedRushGoal.COMPLETED_BARS);

		if (completedBars < config.getMinimumCompletedBars()) {
			return;
		}

		if (!hunt.isCooledDown(config.getCooldownRooms(), config.getCooldownTicks())) {
			return;
		}

		double barFill = goal.get(GreedRushGoal.CURRENT)
				/ (double) goal.getPartyTarget(this.getPartySize());
		if (world.f_46441_.nextDouble() >= config.getHuntChance(barFill, completedBars)) {
			return;
		}

		beginHunt(world, player, hunt);
	}

	/**
	 * Skips the bar, cooldown and chance checks, but still refuses unless no hunt is running and
	 * the player is collecting.
	 */
	public boolean startHuntNow(VirtualWorld world, ServerPlayer player) {
		GreedHunt hunt = this.getHunt();

		if (hunt.getPhase() != GreedHunt.Phase.IDLE || !this.isCollecting(player.m_142081_())) {
			return false;
		}

		beginHunt(world, player, hunt);
		return true;
	}

	/**
	 * Only the triggering player gets the warning message; the warning sound is played at that
	 * player's position.
	 */
	private void beginHunt(VirtualWorld world, ServerPlayer player, GreedHunt hunt) {
		int warningTicks = ModConfigs.GREED_HUNTER.getWarningTicks();

		hunt.startWarning(player.m_142081_(), warningTicks);
		ModNetwork.send(GreedTaxmanMessage.warning(warningTicks),
				PacketDistributor.PLAYER.with(() -> player));
		world.m_5594_(null, player.m_142538_(), ModSounds.GREED_TAXMAN_WARNING, SoundSource.HOSTILE,
				1f, 1f);
	}

	private void tickHunt(VirtualWorld world, Vault vault) {
		if (!this.has(HUNT)) {
			return;
		}

		GreedHunt hunt = this.get(HUNT);

		// IDLE counts toward the cooldown, WARNING counts down to the taxman's arrival, and
		// HUNTING is checked every HUNT_CHECK_INTERVAL_TICKS.
		switch (hunt.getPhase()) {
			case IDLE -> hunt.countIdleTick();
			case WARNING -> {
				if (hunt.countDownPhaseTicks() <= 0) {
					this.releaseHunter(world, vault, hunt);
				}
			}
			case HUNTING -> {
				if (world.m_46467_() % HUNT_CHECK_INTERVAL_TICKS == 0L) {
					this.checkActiveHunt(world, vault, hunt);
				}
			}
		}
	}

	/**
	 * Spawns the taxman in the prey's current room. The hunt ends quietly if the target is no
	 * longer collecting, is gone or dead, or is not in a room, or if the spawn fails.
	 */
	private void releaseHunter(VirtualWorld world, Vault vault, GreedHunt hunt) {
		Optional<ServerPlayer> prey = hunt.getTargetPlayer()
				.filter(this::isCollecting)
				.map(((EntityGetter) world)::m_46003_)
				.filter(ServerPlayer.class::isInstance)
				.map(ServerPlayer.class::cast)
				.filter(LivingEntity::m_6084_);
		Optional<RegionPos> room = prey.flatMap(player -> GreedNatives.getRoomRegion(vault, player.m_142538_()));

		if (prey.isEmpty() || room.isEmpty()) {
			hunt.end();
			this.sendTaxmanMessageToRunners(vault, GreedTaxmanMessage.ended());
			return;
		}

		AABB roomBounds = GreedNatives.getRoomBounds(world, room.get());
		Optional<AcidPursuerEntity> taxman = GreedHunter.spawn(world, vault, prey.get().m_20182_(), roomBounds,
				JavaRandom.ofNanoTime());

		if (taxman.isEmpty()) {
			hunt.end();
			this.sendTaxmanMessageToRunners(vault, GreedTaxmanMessage.ended());
			return;
		}

		// Doorways are sealed only after the spawn succeeds, and the room anchor is stored as the
		// prey's block position, which later lookups map back to the room.
		SealedRooms.sealDoorways(world, "taxman", room.get(), roomBounds, prey.get().m_20182_(),
				ModSounds.GREED_TAXMAN_SEAL);
		hunt.startHunting(taxman.get().m_142081_(), prey.get().m_142538_());
		this.sendHuntingMessageToRunners(vault, GreedTaxmanMessage.Event.ARRIVED, taxman.get(), roomBounds, hunt);
	}

	/**
	 * Ends the hunt if the room or a living taxman is gone. Any collecting runner in the room
	 * resets the abandon timer; otherwise each check adds 20 ticks, so with 200 abandon ticks the
	 * taxman escapes after ten empty checks.
	 */
	private void checkActiveHunt(VirtualWorld world, Vault vault, GreedHunt hunt) {
		Optional<AABB> roomBounds = this.getHuntRoomBounds(world, vault, hunt);
		Entity hunter = hunt.getHunter().map(world::m_8791_).orElse(null);

		if (roomBounds.isEmpty() || !(hunter instanceof LivingEntity livingHunter) || !livingHunter.m_6084_()) {
			this.sendTaxmanMessageToRunners(vault, GreedTaxmanMessage.ended());
			this.endHunt(world, vault, hunt);
			return;
		}

		// The seal is enforced again on each check, using the room bounds shrunk to the interior.
		SealedRooms.keepSealed(world, "taxman", SealedRooms.toInterior(roomBounds.get()));
		this.sendHuntingMessageToRunners(vault, GreedTaxmanMessage.Event.SYNC, livingHunter, roomBounds.get(), hunt);

		if (!this.getCollectingPlayersInRoom(world, vault, roomBounds.get()).isEmpty()) {
			hunt.setPhaseTicks(0);
			return;
		}

		hunt.setPhaseTicks(hunt.getPhaseTicks() + HUNT_CHECK_INTERVAL_TICKS);

		if (hunt.getPhaseTicks() >= ModConfigs.GREED_HUNTER.getAbandonTicks()) {
			livingHunter.m_146870_();

			int barTarget = this.getSharedGoal(vault).getPartyTarget(this.getPartySize());
			this.sendTaxmanMessageToRunners(vault,
					GreedTaxmanMessage.escaped(barTarget, hunt.getTakenGreed()));
			this.endHunt(world, vault, hunt);
		}
	}

	/**
	 * Maps the stored anchor back to its room region and bounds; it is empty if no anchor is
	 * stored or the anchor is outside every room.
	 */
	private Optional<AABB> getHuntRoomBounds(VirtualWorld world, Vault vault, GreedHunt hunt) {
		return hunt.getRoomAnchor()
				.flatMap(anchor -> GreedNatives.getRoomRegion(vault, anchor)
						.map(room -> GreedNatives.getRoomBounds(world, room)));
	}

	/**
	 * Bounty is computed per receiving runner, because the greed-tree adjustment depends on that
	 * player.
	 */
	private void sendHuntingMessageToRunners(Vault vault, GreedTaxmanMessage.Event event, LivingEntity taxman,
			AABB roomBounds, GreedHunt hunt) {
		GreedRushGoal goal = this.getSharedGoal(vault);
		int barTarget = goal.getPartyTarget(this.getPartySize());

		for (Runner runner : vault.get(Vault.LISTENERS).getAll(Runner.class)) {
			if (!this.isCollecting(runner.getId())) {
				continue;
			}

			runner.getPlayer().ifPresent(runnerPlayer -> ModNetwork.send(
					GreedTaxmanMessage.hunting(event, taxman.m_142049_(), roomBounds, barTarget,
							getTaxmanBounty(goal, runnerPlayer), hunt.getTakenGreed()),
					PacketDistributor.PLAYER.with(() -> runnerPlayer)));
		}
	}

	private void sendTaxmanMessageToRunners(Vault vault, GreedTaxmanMessage message) {
		for (Runner runner : vault.get(Vault.LISTENERS).getAll(Runner.class)) {
			if (!this.isCollecting(runner.getId())) {
				continue;
			}

			runner.getPlayer().ifPresent(runnerPlayer -> ModNetwork.send(message,
					PacketDistributor.PLAYER.with(() -> runnerPlayer)));
		}
	}

	/**
	 * Collects collecting runners who are alive, in this world and inside the given bounds; used
	 * both to hold a hunt open and to pick kill rewards.
	 */
	private List<ServerPlayer> getCollectingPlayersInRoom(VirtualWorld world, Vault vault, AABB roomBounds) {
		List<ServerPlayer> players = new ArrayList<>();

		for (Runner runner : vault.get(Vault.LISTENERS).getAll(Runner.class)) {
			if (!this.isCollecting(runner.getId())) {
				continue;
			}

			runner.getPlayer()
					.filter(player -> player.f_19853_ == world && player.m_6084_()
							&& roomBounds.m_82390_(player.m_20182_()))
					.ifPresent(players::add);
		}

		return players;
	}

	private void endHunt(VirtualWorld world, Vault vault, GreedHunt hunt) {
		// The anchor is read before hunt.end(), so the doorways of the hunted room are shattered
		// around its anchor point.
		SealedRooms.unseal(world, "taxman");

		hunt.getRoomAnchor().ifPresent(anchor -> GreedNatives.getRoomRegion(vault, anchor).ifPresent(
				room -> SealedRooms.shatterDoorways(world, "taxman", room, Vec3.m_82512_(anchor),
						ModSounds.GREED_TAXMAN_UNSEAL)));

		hunt.end();
	}

	/**
	 * Takes a rolled share of the bar, reduced by the victim's greed tree, and records it as
	 * taken. It returns true whenever the bar was non-empty, even if the reduction brings the
	 * steal to 0.
	 */
	private boolean drainGreedFromHunterHit(VirtualWorld world, Vault vault, ServerPlayer player, Entity hunter) {
		GreedRushGoal goal = this.getSharedGoal(vault);
		int current = goal.get(GreedRushGoal.CURRENT);

		if (current <= 0) {
			return false;
		}

		GreedHunt hunt = this.getHunt();

		hunt.addTakenGreed(drainSharedBar(
				vault, GreedTreeMechanics.reduceTaxmanSteal(player, this.rollTaxmanSteal(goal))));

		sendGreedPixelsToAll(world, player.m_20182_().m_82520_(0.0, HUNTER_DRAIN_PIXELS_FROM_HIP, 0.0), hunter,
				HUNTER_DRAIN_PIXEL_COUNT, 0);
		world.m_5594_(null, player.m_142538_(), ModSounds.GREED_TAXMAN_STEAL, SoundSource.HOSTILE, 1f, 1f);

		if (hunter instanceof LivingEntity taxman) {
			this.getHuntRoomBounds(world, vault, hunt).ifPresent(roomBounds -> this.sendHuntingMessageToRunners(
					vault, GreedTaxmanMessage.Event.STOLE, taxman, roomBounds, hunt));
		}

		return true;
	}

	/**
	 * Drains between 0 and the current fill. For example, current 40 with amount 70 drains 40, and
	 * a negative amount drains nothing and sends no shock. Collecting runners get a "-N Greed"
	 * shock message.
	 */
	public int drainSharedBar(Vault vault, int amount) {
		GreedRushGoal goal = this.getSharedGoal(vault);
		int current = goal.get(GreedRushGoal.CURRENT);
		int drained = Math.min(current, Math.max(0, amount));

		if (drained <= 0) {
			return 0;
		}

		goal.set(GreedRushGoal.CURRENT, current - drained);

		GreedBarShockMessage message = new GreedBarShockMessage(
				"-" + drained + " Greed", GREED_DRAIN_SHOCK_RGB);

		for (Runner runner : vault.get(Vault.LISTENERS).getAll(Runner.class)) {
			if (!this.isCollecting(runner.getId())) {
				continue;
			}

			runner.getPlayer().ifPresent(
					runnerPlayer -> ModNetwork.send(message, PacketDistributor.PLAYER.with(() -> runnerPlayer)));
		}

		return drained;
	}

	/**
	 * These readers return 0 before the shared goal exists, instead of creating it as
	 * getSharedGoal would.
	 */
	public int getSharedBarProgress() {
		return this.has(SHARED_GOAL) ? this.get(SHARED_GOAL).get(GreedRushGoal.CURRENT) : 0;
	}

	public int getPartyBarTarget() {
		return this.has(SHARED_GOAL) ? this.get(SHARED_GOAL).getPartyTarget(this.getPartySize()) : 0;
	}

	public int getSoloBarTarget() {
		return this.has(SHARED_GOAL) ? this.get(SHARED_GOAL).getPartyTarget(1) : 0;
	}

	public Optional<GreedClusterPlan> getClusterPlan() {
		return this.has(CLUSTER_VAULT) && this.has(CLUSTER_PLAN)
				? Optional.of(this.get(CLUSTER_PLAN))
				: Optional.empty();
	}

	public List<BlockPos> getFoundMatrixRooms() {
		// Read-only view, or an empty list before any matrix room has been found.
		return this.has(FOUND_MATRIX_ROOMS) ? Collections.unmodifiableList(this.get(FOUND_MATRIX_ROOMS)) : List.of();
	}

	/**
	 * Records regions whose generated template holds a Greed Matrix when they are first
	 * discovered. Shared discoveries are ignored, and only grid-generated worlds are checked.
	 */
	private void registerMatrixRoomDiscovery(Vault vault) {
		CommonEvents.DISCOVER_ROOM_EVENT.register(this, data -> {
			if (data.getVault() != vault || data.getContext() == DiscoverVaultRoomEvent.Context.SHARED) {
				return;
			}

			Object generatorValue = vault.get(Vault.WORLD).get(WorldManager.GENERATOR);
			if (!(generatorValue instanceof GridGenerator generator)) {
				return;
			}

			RegionPos region = data.getRegion();
			BlockPos roomKey = new BlockPos(region.m_123341_(), 0, region.m_123343_());
			// Already-recorded rooms are skipped before the template lookup, so the list holds
			// each room once.
			if (this.getFoundMatrixRooms().contains(roomKey)) {
				return;
			} else if (DiscoveredRoomStat.getCachedRoomTemplate(vault, generator, region)
					.filter(GreedRushObjective::containsGreedMatrix).isEmpty()) {
				return;
			}

			if (!this.has(FOUND_MATRIX_ROOMS)) {
				this.set(FOUND_MATRIX_ROOMS, new GreedRushObjective.RoomKeyList());
			}

			this.get(FOUND_MATRIX_ROOMS).add(roomKey);
		});
	}

	/**
	 * Searches the jigsaw tree depth-first for a piece rooted at the greed objective template;
	 * templates that are not jigsaw templates never match.
	 */
	private static boolean containsGreedMatrix(Template template) {
		if (template instanceof JigsawTemplate jigsaw) {
			if (jigsaw.getRoot() == ObjectiveTemplates.GREED_OBJECTIVE_TEMPLATE) {
				return true;
			}

			return jigsaw.getChildren().stream().anyMatch(GreedRushObjective::containsGreedMatrix);
		}

		return false;
	}

	/**
	 * Steal is a rolled share of the party target, at least 1; target 200 with share 0.08 steals
	 * 16.
	 */
	private int rollTaxmanSteal(GreedRushGoal goal) {
		double share = ModConfigs.GREED_HUNTER.rollDrainShareOfBarPerHit(JavaRandom.ofNanoTime());

		return Math.max(1, (int) Math.round(goal.getPartyTarget(this.getPartySize()) * share));
	}

	/**
	 * Bounty is the configured share of the party target, at least 1, doubled if anyone placed
	 * Taxman Double, then adjusted by the killer's greed tree. Target 200 with share 0.25 gives
	 * 50, or 100 doubled.
	 */
	private int getTaxmanBounty(GreedRushGoal goal, Player killer) {
		int bounty = Math.max(1,
				(int) Math.round(goal.getPartyTarget(this.getPartySize()) * ModConfigs.GREED_HUNTER.getKillRewardShareOfBar()));
		bounty = this.hasPlacedWager(GreedWager.Offer.TAXMAN_DOUBLE) ? bounty * 2 : bounty;

		return GreedTreeMechanics.applyTaxmanBounty(killer, bounty);
	}

	private void onHunterKilled(VirtualWorld world, Vault vault, LivingEntity hunter, @Nullable Entity killer) {
		GreedHunt hunt = this.getHunt();

		// A taxman killed by anything other than a collecting player ends the hunt with no reward.
		if (!(killer instanceof ServerPlayer player) || !this.isCollecting(player.m_142081_())) {
			this.sendTaxmanMessageToRunners(vault, GreedTaxmanMessage.ended());
			this.endHunt(world, vault, hunt);
			return;
		}

		GreedRushGoal goal = this.getSharedGoal(vault);
		// The target is captured before the bounty is added, so the slain message reports the bar
		// the taxman was fought on even if the bounty completes it.
		int barTarget = goal.getPartyTarget(this.getPartySize());
		int bounty = this.getTaxmanBounty(goal, player);

		// The bounty is added unboosted, because getTaxmanBounty has already applied the
		// greed-tree adjustment.
		this.addUnboostedProgress(world, vault, player, bounty, hunter.m_20182_());

		// Collecting runners in the hunt room share the key, event and reputation; if the room can
		// no longer be resolved, only the killer is rewarded.
		List<ServerPlayer> rewardedPlayers = this.getHuntRoomBounds(world, vault, hunt)
				.map(bounds -> this.getCollectingPlayersInRoom(world, vault, bounds))
				.orElse(List.of(player));
		for (ServerPlayer rewardedPlayer : rewardedPlayers) {
			EntityHelper.giveItem(rewardedPlayer, GreedKeyItem.create(vault.get(Vault.ID)));
			CommonEvents.GREED_RUSH_PROGRESS.invoke(vault, rewardedPlayer.m_142081_(),
					GreedRushProgressEvent.Activity.TAXMAN_KILL, 1, this.getSharedCompletedBars());
			Optional.ofNullable(this.get(GOALS).get(rewardedPlayer.m_142081_())).ifPresent(
					rewardedGoal -> rewardedGoal.addCashOutReputation(ModConfigs.GREED_HUNTER
							.getKillCashOutReputation(goal.get(GreedRushGoal.ACTIVE_TIER))));
		}

		for (Runner runner : vault.get(Vault.LISTENERS).getAll(Runner.class)) {
			if (!this.isCollecting(runner.getId())) {
				continue;
			}

			runner.getPlayer().ifPresent(runnerPlayer -> ModNetwork.send(
					GreedTaxmanMessage.slain(barTarget, bounty, hunt.getTakenGreed(),
							rewardedPlayers.contains(runnerPlayer)),
					PacketDistributor.PLAYER.with(() -> runnerPlayer)));
		}
		this.payOutTaxmansBounty(world, vault);

		GreedPixelBurstMessage.sendGroundPuff(world, hunter.m_20182_(), false,
				HUNTER_KILL_PIXEL_COUNT, HUNTER_KILL_PUFF_RADIUS);
		world.m_5594_(null, hunter.m_142538_(), ModSounds.GREED_TAXMAN_SLAIN, SoundSource.HOSTILE, 1f, 1f);
		this.endHunt(world, vault, hunt);
	}

	/**
	 * Places the wager pillars once, after a party exists. If the timer already started or the
	 * portal logic is not classic, it only sets the flag. It returns without the flag while the
	 * start position is unknown or unloaded, so it retries next tick.
	 */
	private void placeWagerPillarsOnce(VirtualWorld world, Vault vault) {
		if (this.has(WAGER_PILLARS_PLACED) || this.get(GOALS).isEmpty()) {
			return;
		} else if (hasRunStarted(vault)) {
			this.set(WAGER_PILLARS_PLACED);
			return;
		}

		if (!(vault.get(Vault.WORLD).get(WorldManager.PORTAL_LOGIC) instanceof ClassicPortalLogic portalLogic)) {
			this.set(WAGER_PILLARS_PLACED);
			return;
		}

		Optional<BlockPos> playerStart = portalLogic.getPlayerStartPos(vault);

		if (playerStart.isEmpty() || !world.m_46749_(playerStart.get())) {
			return;
		}

		// The flag is set before placing, so a later failure never causes a second set of pillars.
		this.set(WAGER_PILLARS_PLACED);

		Direction facing = vault.get(Vault.WORLD).get(WorldManager.FACING);
		List<GreedWagerPillars.PillarSpot> spots = GreedWagerPillars.placePillars(world, playerStart.get(),
				facing);

		this.set(WAGERS, this.rollWagers(world, vault, spots));
	}

	/**
	 * The seed mixes the vault seed, a salt and the base tier, so a tier change from a new party
	 * rerolls different offers. Greedy Reset is offered only if some party member has rethought.
	 */
	private GreedWager.WagerList rollWagers(VirtualWorld world, Vault vault, List<GreedWagerPillars.PillarSpot> spots) {
		int baseTier = this.get(BASE_TIER);
		long seed = vault.get(Vault.SEED) ^ WAGER_SEED_SALT ^ baseTier;
		PlayerGreedHouseData house = PlayerGreedHouseData.get(world.m_142572_());
		boolean greedyResetAllowed = this.get(GOALS).keySet().stream().anyMatch(house::hasRethought);

		GreedWager.WagerList wagers = new GreedWager.WagerList();

		wagers.addAll(GreedWagerPillars.rollWagers(spots, vault.get(Vault.ID), baseTier,
				vault.get(Vault.LEVEL).get(), seed, this.has(CLUSTER_VAULT), greedyResetAllowed,
				GreedClusterVault.isMadeOnOrAfter(vault, Version.v1_84)));

		return wagers;
	}

	/**
	 * Before the start, a party change refunds every placed wager and rerolls the offers on the
	 * same pillars, keeping each pillar's position, cost type and bet slot.
	 */
	private void resetWagersForNewParty(VirtualWorld world, Vault vault) {
		if (!this.has(WAGERS) || this.has(WAGERS_CLOSED) || hasRunStarted(vault)) {
			return;
		}

		List<GreedWager> placedWagers = this.get(WAGERS).stream().filter(GreedWager::isPlaced).toList();

		placedWagers.forEach(wager -> refundWager(world, vault, wager));

		List<GreedWagerPillars.PillarSpot> spots = this.get(WAGERS).stream()
				.map(wager -> new GreedWagerPillars.PillarSpot(wager.getPillarPos(), wager.getCost(), wager.isBet()))
				.toList();

		this.set(WAGERS, this.rollWagers(world, vault, spots));

		if (!placedWagers.isEmpty()) {
			Component resetMessage = new TextComponent(
					"The party changed, so the wagers reset. You got back what you paid.")
							.m_130940_(ChatFormatting.GOLD);

			// The reset notice goes to every player in the world, but only when something was
			// actually refunded.
			world.m_6907_().forEach(player -> player.m_5661_(resetMessage, false));
		}
	}

	/**
	 * Undoes a wager's cost: time wagers add their ticks back to the display time, bar wagers
	 * refund their percent, and the pillar is reopened.
	 */
	private void refundWager(VirtualWorld world, Vault vault, GreedWager wager) {
		if (wager.getCost() == GreedWager.Cost.TIME) {
			vault.get(Vault.CLOCK).modify(TickClock.DISPLAY_TIME, displayTicks -> displayTicks + wager.getCostAmount());
		} else {
			this.getSharedGoal(vault).refundWageredBarPercent(wager.getCostAmount());
		}
		setWagerPillarOpen(world, wager.getPillarPos(), true);
	}

	/**
	 * Runs every tick after closing and hands each held key to its receiver once that runner is in
	 * this world. Receivers who are not runners are marked delivered without an item; a runner
	 * elsewhere is retried on later ticks.
	 */
	private void deliverWagerKeysAfterTheStart(VirtualWorld world, Vault vault) {
		if (!this.has(WAGERS_CLOSED)) {
			return;
		}

		for (GreedWager wager : this.getWagers()) {
			wager.getKeyReceiver().ifPresent(receiverId -> {
				Listener listenerValue = vault.get(Vault.LISTENERS).get(receiverId);
				if (listenerValue instanceof Runner receiver) {
					receiver.getPlayer().filter(player -> player.f_19853_ == world).ifPresent(player -> {
						EntityHelper.giveItem(player, wager.getItem().m_41777_());
						wager.markKeyDelivered();
						player.m_5661_(
								new TextComponent("Your " + wager.getItem().m_41786_().getString()
										+ " from the wager is in your inventory.")
												.m_130940_(ChatFormatting.GOLD),
								true);
					});
					return;
				}

				wager.markKeyDelivered();
			});
		}
	}

	/**
	 * When the timer starts, closes every unplaced pillar and puffs particles where its item
	 * floats, 1.425 above the pillar's bottom centre.
	 */
	private void closeWagersOnceRunStarted(VirtualWorld world, Vault vault) {
		if (this.has(WAGERS_CLOSED) || !this.has(WAGER_PILLARS_PLACED) || !hasRunStarted(vault)) {
			return;
		}

		this.set(WAGERS_CLOSED);

		for (GreedWager wager : this.getWagers()) {
			if (wager.isPlaced()) {
				continue;
			}

			setWagerPillarOpen(world, wager.getPillarPos(), false);

			Vec3 itemPos = Vec3.m_82539_(wager.getPillarPos()).m_82520_(0.0, 1.425, 0.0);

			world.m_8767_(ParticleTypes.f_123762_, itemPos.f_82479_, itemPos.f_82480_, itemPos.f_82481_, 12, 0.15,
					0.15, 0.15, 0.01);
		}
	}

	private List<GreedWager> getWagers() {
		return this.has(WAGERS) ? this.get(WAGERS) : List.of();
	}

	/**
	 * True if anyone in the party has placed the offer, since wagers are bought for the whole
	 * party.
	 */
	public boolean hasPlacedWager(GreedWager.Offer offer) {
		return this.getWagers().stream().anyMatch(wager -> wager.isPlaced() && wager.getOffer() == offer);
	}

	private List<GreedWager> getPlacedWagers(UUID playerId) {
		return this.getWagers().stream().filter(GreedWager::isPlaced)
				.filter(wager -> wager.isBuyer(playerId))
				.toList();
	}

	/**
	 * Matches on the exact pillar position; the first match wins.
	 */
	private Optional<GreedWager> findWager(BlockPos pillarPos) {
		return this.getWagers().stream().filter(wager -> wager.getPillarPos().equals(pillarPos)).findFirst();
	}

	/**
	 * Changes the pillar only if it is still a wager block whose OPEN value differs; the zone
	 * bypass lets the change through protected areas and flag 3 updates neighbours and clients.
	 */
	private static void setWagerPillarOpen(VirtualWorld world, BlockPos pillarPos, boolean open) {
		BlockState state = world.m_8055_(pillarPos);

		if (!state.m_60713_(ModBlocks.GREED_WAGER) || state.m_61143_(GreedWagerBlock.OPEN) == open) {
			return;
		}

		IZonedWorld.runWithBypass(world, true,
				() -> world.m_7731_(pillarPos, state.m_61124_(GreedWagerBlock.OPEN, open), 3));
	}

	private void registerWagers(VirtualWorld world, Vault vault) {
		CommonEvents.BLOCK_USE.in(world).at(BlockUseEvent.Phase.HEAD).of(ModBlocks.GREED_WAGER).register(this, data -> {
			// SUCCESS is set first so the pillar's own use never runs, even for rejected clicks.
			data.setResult(InteractionResult.SUCCESS);

			if (data.getHand() != InteractionHand.MAIN_HAND
					|| !(data.getPlayer() instanceof ServerPlayer player) || !this.isCollecting(player.m_142081_())) {
				return;
			}

			Optional<GreedWager> wager = this.findWager(data.getPos()).filter(found -> !found.isPlaced());

			// Mid-run wagers can be placed at any time; all other wagers are refused once wagers
			// close or the timer starts.
			if (wager.isPresent() && wager.get().isMidRun()) {
				this.placeWager(world, vault, player, wager.get());
			} else if (this.has(WAGERS_CLOSED) || hasRunStarted(vault)) {
				player.m_5661_(new TextComponent("Wagers close once the timer starts.")
						.m_130940_(ChatFormatting.GOLD), true);
			} else {
				wager.ifPresent(found -> this.placeWager(world, vault, player, found));
			}
		});
	}

	public void placeMidRunPillar(VirtualWorld world, Vault vault, BlockPos pillarPos) {
		IZonedWorld.runWithBypass(world, true,
				() -> world.m_7731_(pillarPos, GreedWagerPillars.openPillarState(), 3));
		this.addMidRunWager(vault, pillarPos);
	}

	/**
	 * Adds a wager for a mid-run pillar once per position. The seed mixes in the packed position,
	 * so the same pillar in the same vault always rolls the same wager.
	 */
	public void addMidRunWager(Vault vault, BlockPos pillarPos) {
		if (this.findWager(pillarPos).isPresent()) {
			return;
		}

		int activeTier = getActiveTier(vault).orElse(this.get(BASE_TIER));
		long seed = vault.get(Vault.SEED) ^ MID_RUN_PILLAR_SEED_SALT ^ pillarPos.m_121878_();
		GreedWager wager = GreedWagerPillars.rollMidRunWager(pillarPos, vault.get(Vault.ID), activeTier,
				vault.get(Vault.LEVEL).get(), seed, this.has(CLUSTER_VAULT));

		if (!this.has(WAGERS)) {
			this.set(WAGERS, new GreedWager.WagerList());
		}

		this.get(WAGERS).add(wager);
	}

	/**
	 * Charges the wager's cost, then places it for the whole party. A time cost is refused if it
	 * would leave less than the minimum: display 6000, cost 1200 and minimum 6000 leaves 4800, so
	 * it is refused. A bar cost raises the wagered bar percent.
	 */
	private void placeWager(VirtualWorld world, Vault vault, ServerPlayer player, GreedWager wager) {
		TickClock clock = vault.get(Vault.CLOCK);
		int displayTicksBeforeWager = clock.get(TickClock.DISPLAY_TIME);
		int paidAmount;

		if (wager.getCostAmount() <= 0) {
			paidAmount = 0;
		} else if (wager.getCost() == GreedWager.Cost.TIME) {
			paidAmount = wager.getCostAmount();
			if (displayTicksBeforeWager - paidAmount < ModConfigs.GREED_WAGERS.getMinimumTimeLeftTicks()) {
				player.m_5661_(
						new TextComponent("Not enough time left to wager that.").m_130940_(ChatFormatting.RED),
						true);
				world.m_5594_(null, wager.getPillarPos(), SoundEvents.f_144110_, SoundSource.BLOCKS,
						0.6f, 1f);
				return;
			}
			clock.set(TickClock.DISPLAY_TIME, displayTicksBeforeWager - paidAmount);
		} else {
			paidAmount = wager.getCostAmount();
			this.getSharedGoal(vault).addWageredBarPercent(paidAmount);
		}

		// Every current party member becomes a buyer, so the wager's effects and rewards apply to
		// all of them.
		wager.place(this.get(GOALS).keySet());
		setWagerPillarOpen(world, wager.getPillarPos(), false);

		// Key offers give their key only to the placing player, and only after the start (see
		// deliverWagerKeysAfterTheStart).
		if (wager.getOffer().givesKey()) {
			wager.holdKeyUntilTheStart(player.m_142081_());
		}

		announceWager(world, wager, player, paidAmount, displayTicksBeforeWager);
	}

	/**
	 * Sends each player in the world a placement message. For key offers only the placer is marked
	 * as receiving the reward, for other offers every buyer; pixels fly to each receiver.
	 */
	private void announceWager(VirtualWorld world, GreedWager wager, ServerPlayer placingPlayer, int paidAmount,
			int displayTicksBeforeWager) {
		Component rewardName = wager.getRewardName(this.get(BASE_TIER));
		Component payoutHint = wager.getPayoutHint(this.get(BASE_TIER));
		Vec3 itemPos = Vec3.m_82539_(wager.getPillarPos()).m_82520_(0.0, 1.425, 0.0);

		for (ServerPlayer viewer : world.m_6907_()) {
			boolean buyer = wager.isBuyer(viewer.m_142081_());
			boolean receivesReward = wager.getOffer().givesKey()
					? viewer == placingPlayer
					: buyer;

			ModNetwork.send(
					new GreedWagerPlacedMessage(wager.getPillarPos(), wager.getItem(), rewardName, payoutHint,
							wager.getOffer(), wager.getCost(), paidAmount, displayTicksBeforeWager, buyer,
							receivesReward),
					PacketDistributor.PLAYER.with(() -> viewer));

			if (receivesReward) {
				sendGreedPixelsToAll(world, itemPos, viewer, WAGER_PIXEL_COUNT, 0);
			}
		}
	}

	private void registerGreedRoomGeneration(VirtualWorld world, Vault vault) {
		CommonEvents.LAYOUT_TEMPLATE_GENERATION.register(this, data -> {
			if (data.getVault() != vault) {
				return;
			}

			// Region (0, 0) is the start room; the start cluster also gets no greed chests.
			boolean startRoom = data.getRegion().m_123341_() == 0 && data.getRegion().m_123343_() == 0;
			boolean startCluster = startRoom
					|| this.clusterVault != null && this.clusterVault.isInStartCluster(data.getRegion());
			double greedChestChance = startCluster ? 0.0
					: ModConfigs.GREED_WAGERS.getGreedChestChancePerChest();
			long vaultSeed = vault.get(Vault.SEED);
			// Each generated tile passes this processor: god altars are removed, listed
			// placeholders are replaced, and chest placeholders may become Greed Chests.
			data.getSettings().addProcessor(TileProcessor.of((tile, context) -> {
				if (tile.getState().is(ModBlocks.GOD_ALTAR)) {
					tile.setState(PartialBlockState.of(Blocks.f_50016_.m_49966_()));
					tile.setEntity(PartialCompoundNbt.empty());
					return tile;
				} else if (!tile.getState().is(ModBlocks.PLACEHOLDER)) {
					return tile;
				}

				PlaceholderBlock.Type type = tile.getState().get(PlaceholderBlock.TYPE);
				BlockState replacement = type == null ? null : GREED_RUSH_REMOVED_PLACEHOLDERS.get(type);

				if (replacement != null) {
					tile.setState(PartialBlockState.of(replacement));
					tile.setEntity(PartialCompoundNbt.empty());
					return tile;
				} else if (greedChestChance <= 0.0 || !GREED_CHEST_PLACEHOLDERS.contains(type)) {
					return tile;
				}

				// The roll is seeded from the vault seed, a salt and the packed tile position, so
				// the same chest spot always gives the same result in the same vault.
				JavaRandom random = JavaRandom.ofScrambled(vaultSeed ^ GREED_CHEST_SEED_SALT
						^ tile.getPos().m_121878_());

				if (random.nextDouble() >= greedChestChance) {
					return tile;
				}

				Direction facing = getHorizontalFacing(tile.getState().get(PlaceholderBlock.FACING), random);

				tile.setState(PartialBlockState.of(
						ModBlocks.GREED_CHEST.m_49966_().m_61124_(ChestBlock.f_51478_, facing)));
				tile.setEntity(PartialCompoundNbt.empty());

				return tile;
			}));

			// Cluster runs pick templates through the cluster vault; otherwise every room except
			// the start room may be swapped for a faction room.
			if (this.clusterVault != null) {
				this.clusterVault.chooseTemplate(vault, data);
			} else if (!startRoom) {
				rollGreedFactionRoom(vault, data);
			}
		});

		CommonEvents.BLOCK_USE.in(world).at(BlockUseEvent.Phase.HEAD).of(ModBlocks.GREED_CHEST).register(this, data -> {
			data.setResult(InteractionResult.SUCCESS);

			if (data.getHand() != InteractionHand.MAIN_HAND) {
				return;
			}

			Player playerValue = data.getPlayer();

			if (playerValue instanceof ServerPlayer player
					&& world.m_7702_(data.getPos()) instanceof GreedChestTileEntity chest) {
				this.openGreedChest(world, vault, player, data.getPos(), chest);
			}
		});
	}

	/**
	 * Only a room piece with no template chosen yet, in a classic layout, can be swapped for a
	 * faction room.
	 */
	private void rollGreedFactionRoom(Vault vault, LayoutTemplateGenerationEvent.Data data) {
		if (data.getPieceType() != VaultLayout.PieceType.ROOM || data.getTemplate() != null) {
			return;
		}

		if (!(data.getLayout() instanceof ClassicVaultLayout layout)) {
			return;
		}

		TemplatePool pool = layout.getTemplatePool(VaultLayout.PieceType.ROOM, vault, data.getRegion(),
				data.getRandom());

		if (pool == null) {
			return;
		}

		// Scales faction pools so their share of the pool equals the configured share. Example:
		// faction weight 10, other 90, share 0.25 gives (0.25 / 0.75) * 90 / 10 = 3, so the
		// faction weight becomes 30 of 120, which is 0.25. Without both kinds of weight nothing is
		// boosted.
		double factionWeight = pool.getReferenceWeight(GREED_FACTION_ROOM_POOLS);
		double otherWeight = pool.getTotalChildWeight() - factionWeight;

		if (factionWeight <= 0 || otherWeight <= 0) {
			return;
		}

		double share = ModConfigs.GREED_NATIVES.getGreedRoomShare(this.getSharedCompletedBars());
		double multiplier = (share / (1.0 - share)) * otherWeight / factionWeight;

		pool.copyWithBoostedReferences(multiplier, GREED_FACTION_ROOM_POOLS).ifPresent(boostedPool -> {
			Template template = data.getLayout().getRoom(boostedPool, vault, vault.get(Vault.VERSION),
					data.getRegion(), data.getRandom(), data.getSettings());

			// An empty template from the boosted pool leaves the event's template unchanged.
			if (template != EmptyTemplate.INSTANCE) {
				data.setTemplate(template);
			}
		});
	}

	private void onNativeKilled(VirtualWorld world, Vault vault, LivingEntity nativeMob, GreedNatives.Faction faction,
			@Nullable Entity killer) {
		// Only a collecting killer is paid; death natives pay greed and other natives pay time,
		// and a keyholder also drops a key.
		if (killer instanceof ServerPlayer player && this.isCollecting(player.m_142081_())) {
			if (faction == GreedNatives.Faction.DEATH) {
				this.payDeathNativeKill(world, vault, player, nativeMob);
			} else {
				this.payAcidNativeKill(world, vault, player, nativeMob);
			}

			if (nativeMob instanceof GreedEntity greedNative && greedNative.isKeyholder()) {
				this.payKeyholderKill(world, vault, player, nativeMob);
			}
		}

		// With a cluster vault the kill is credited to the killer or a fallback runner; without
		// one, death natives may reveal a hoard.
		if (this.clusterVault != null) {
			this.clusterVault.onNativeKilled(world, vault, nativeMob, this.findCreditedPlayer(vault, killer));
		} else if (faction == GreedNatives.Faction.DEATH) {
			this.revealHoardIfRoomCleared(world, vault, nativeMob);
		}
	}

	/**
	 * Prefers a collecting killer, else the first collecting runner who is online; it is empty if
	 * none is.
	 */
	private Optional<ServerPlayer> findCreditedPlayer(Vault vault, @Nullable Entity killer) {
		if (killer instanceof ServerPlayer player && this.isCollecting(player.m_142081_())) {
			return Optional.of(player);
		}

		return vault.get(Vault.LISTENERS).getAll(Runner.class).stream()
				.filter(runner -> this.isCollecting(runner.getId()))
				.flatMap(runner -> runner.getPlayer().stream())
				.findFirst();
	}

	public boolean startTrialIfTrialRoom(ServerLevel world, Vault vault, RegionPos room, BlockPos centre) {
		return this.clusterVault != null && this.clusterVault.startTrialIfTrialRoom(world, vault, room, centre);
	}

	/**
	 * Greed per death-native kill falls off with earlier kills: the share is read from the kill
	 * count before this kill is counted. Base 20, bar multiplier 1.5 and share 0.5 give 15.
	 */
	private void payDeathNativeKill(VirtualWorld world, Vault vault, ServerPlayer player, LivingEntity nativeMob) {
		CommonEvents.GREED_RUSH_PROGRESS.invoke(vault, player.m_142081_(),
				GreedRushProgressEvent.Activity.HOARDKEEPER_KILL, 1, this.getSharedCompletedBars());

		GreedRushGoal goal = this.getSharedGoal(vault);
		double share = ModConfigs.GREED_NATIVES.getDeathKillShare(goal.getDeathNativeKills());
		double barMultiplier = ModConfigs.GREED_RUSH.getMobValueMultiplier(goal.get(GreedRushGoal.COMPLETED_BARS));
		int greed = (int) Math.round(ModConfigs.GREED_NATIVES.getDeathKillGreed() * barMultiplier * share);

		goal.addDeathNativeKill();
		this.addProgress(world, vault, player, greed, nativeMob.m_20182_());
	}

	private void payAcidNativeKill(VirtualWorld world, Vault vault, ServerPlayer player, LivingEntity nativeMob) {
		CommonEvents.GREED_RUSH_PROGRESS.invoke(vault, player.m_142081_(),
				GreedRushProgressEvent.Activity.TIMEKEEPER_KILL, 1, this.getSharedCompletedBars());

		// The Timekeepers law stretches the rolled time; law 0.5 turns 400 ticks into 600. Without
		// a cluster vault the law is 0.
		int killTicks = ModConfigs.GREED_NATIVES.rollTimekeeperKillTimeTicks(JavaRandom.ofNanoTime());
		this.grantTimeFromKill(world, vault, player, nativeMob,
				Math.round(killTicks * (1f + this.getLawAmount(GreedLaw.TIMEKEEPERS))));
	}

	private void payKeyholderKill(VirtualWorld world, Vault vault, ServerPlayer player, LivingEntity keyholder) {
		EntityHelper.giveItem(player, GreedKeyItem.create(vault.get(Vault.ID)));
		player.m_5661_(new TextComponent("The Keyholder dropped a Greed Key!")
				.m_130940_(ChatFormatting.GOLD), true);
		world.m_5594_(null, keyholder.m_142538_(), SoundEvents.f_11794_, SoundSource.HOSTILE, 1f, 1.2f);
	}

	private float getLawAmount(GreedLaw law) {
		return this.clusterVault == null ? 0f : this.clusterVault.getLawAmount(law);
	}

	public void grantTimeFromKill(VirtualWorld world, Vault vault, ServerPlayer player, LivingEntity killedMob, int gainedTicks) {
		// The time popup is anchored above the killed mob's height.
		this.grantTimeAt(world, vault, player, killedMob.m_20182_(), killedMob.m_20206_(), gainedTicks);
	}

	public void rewardTimekeeperTrialClear(VirtualWorld world, Vault vault, ServerPlayer player, BlockPos centre,
			int rewardFactor) {
		// Trial clear time is the configured ticks times the reward factor, doubled if anyone
		// placed the Timekeeper Trial Double wager.
		int clearTimeTicks = ModConfigs.GREED_CLUSTERS.getTimekeeperTrialClearTimeTicks() * rewardFactor
				* (this.hasPlacedWager(GreedWager.Offer.TIMEKEEPER_TRIAL_DOUBLE) ? 2 : 1);

		this.grantTimeAt(world, vault, player, Vec3.m_82539_(centre), TRIAL_CLEAR_TIME_HEIGHT, clearTimeTicks);
		world.m_5594_(null, centre, SoundEvents.f_12496_, SoundSource.BLOCKS, 0.8f, 1.1f);
		announceNearby(world, centre,
				new TextComponent("The Timekeepers' sands are yours...").m_130940_(ChatFormatting.GREEN));
	}

	/**
	 * Adds the depth-scaled time and tells collecting runners, anchored above the ground point by
	 * the given height plus 0.3.
	 */
	private void grantTimeAt(ServerLevel world, Vault vault, ServerPlayer player, Vec3 groundPos,
			double timeHeightAboveGround, int unscaledTicks) {
		int gainedTicks = this.addGreedTime(world, vault, player, groundPos, unscaledTicks);

		if (gainedTicks <= 0) {
			return;
		}

		Vec3 timeAnchor = groundPos.m_82520_(0.0, timeHeightAboveGround + ACID_KILL_TIME_ABOVE_MOB, 0.0);
		GreedTimeGainedMessage message = new GreedTimeGainedMessage(gainedTicks, timeAnchor);

		for (Runner runner : vault.get(Vault.LISTENERS).getAll(Runner.class)) {
			if (!this.isCollecting(runner.getId())) {
				continue;
			}

			runner.getPlayer().ifPresent(
					runnerPlayer -> ModNetwork.send(message, PacketDistributor.PLAYER.with(() -> runnerPlayer)));
		}
	}

	/**
	 * Scales time by the current completed-bar depth and credits it to the player as a clock
	 * extension; it returns 0 when nothing was gained or the vault has no clock.
	 */
	private int addGreedTime(ServerLevel world, Vault vault, ServerPlayer player, Vec3 groundPos, int unscaledTicks) {
		int gainedTicks = ModConfigs.GREED_RUSH.scaleTimeGainForDepth(unscaledTicks, this.getSharedGoal(vault).get(GreedRushGoal.COMPLETED_BARS));

		if (gainedTicks <= 0 || !vault.has(Vault.CLOCK)) {
			return 0;
		}

		vault.get(Vault.CLOCK).addModifier(new GreedExtension(player, gainedTicks));
		GreedPixelBurstMessage.sendGroundPuff(world, groundPos, true, ACID_KILL_PIXEL_COUNT, ACID_KILL_PUFF_RADIUS);

		return gainedTicks;
	}

	/**
	 * Rolls for a hoard chest when the last native of a death room dies. The room is marked
	 * cleared before the roll, so a failed roll is never retried.
	 */
	private void revealHoardIfRoomCleared(VirtualWorld world, Vault vault, LivingEntity nativeMob) {
		Optional<BlockPos> roomKey = GreedNatives.getRoomKey(nativeMob);

		if (roomKey.isEmpty()) {
			return;
		} else if (!this.has(CLEARED_NATIVE_ROOMS)) {
			this.set(CLEARED_NATIVE_ROOMS, new GreedRushObjective.RoomKeyList());
		}

		GreedRushObjective.RoomKeyList clearedRooms = this.get(CLEARED_NATIVE_ROOMS);

		if (clearedRooms.contains(roomKey.get())
				|| !GreedNatives.isLastNativeOfRoom(world, vault, nativeMob)) {
			return;
		}

		clearedRooms.add(roomKey.get());

		if (world.f_46441_.nextDouble() >= ModConfigs.GREED_NATIVES.getDeathRoomClearGreedChestChance()) {
			return;
		}

		// The chest uses the native's marker position when world.m_46859_ accepts it, otherwise
		// the native's own block position.
		this.raiseHoardChest(world, GreedNatives.getMarkerPos(nativeMob)
				.filter(world::m_46859_)
				.orElse(nativeMob.m_142538_()));
	}

	public void raiseHoardChest(VirtualWorld world, BlockPos hoardPos) {
		// The chest faces a random direction from Direction.m_122407_ over 0 to 3.
		placeGreedChest(world, hoardPos, Direction.m_122407_(world.f_46441_.nextInt(4)));
		celebrateRewardAt(world, hoardPos);
		announceNearby(world, hoardPos, new TextComponent("The court's hoard rises...").m_130940_(ChatFormatting.GOLD));
	}

	/**
	 * Event-trial mobs and split pieces pay nothing, so killing them adds no greed.
	 */
	public static boolean paysNothingOnKill(Entity killed) {
		return GreedTrialRunner.isEventMob(killed) || SplitMobTags.isSplitPiece(killed);
	}

	/**
	 * Pays one event reward at the active tier (1 if there is no objective). It returns the time
	 * gained, which only the time reward produces.
	 */
	public int payEventReward(ServerLevel world, Vault vault, GreedEventReward reward,
			int rewardFactor, List<ServerPlayer> playersInRoom, BlockPos eventCentre, BlockPos celebrateAt) {
		int greedTier = getActiveTier(vault).orElse(1);
		int amount = reward.payoutAmount(rewardFactor, greedTier);
		int gainedTimeTicks = 0;

		switch (reward.getType()) {
			// Time goes to the first player in the room, or else a credited collecting runner;
			// with neither, no time is given.
			case TIME_MINUTES -> gainedTimeTicks = playersInRoom.stream().findFirst()
					.or(() -> this.findCreditedPlayer(vault, null))
					.map(player -> this.addGreedTime(world, vault, player, Vec3.m_82539_(eventCentre),
							reward.unscaledTimeTicks(rewardFactor)))
					.orElse(0);
			case GREED_CHESTS -> raiseEventGreedChests(world, vault, eventCentre, celebrateAt, amount);
			case GREED_KEYS -> playersInRoom.forEach(player -> giveGreedKeys(vault, player, amount));
			case CRATES -> playersInRoom.forEach(player -> awardTrialCrates(player, greedTier, amount));
			case GREED_COINS -> playersInRoom.forEach(player -> giveGreedCoins(player, amount));
		}

		// Each raised chest already celebrates at its own spot, so the event spot is only
		// celebrated for other reward types.
		if (reward.getType() != GreedEventReward.Type.GREED_CHESTS) {
			celebrateRewardAt(world, celebrateAt);
		}

		return gainedTimeTicks;
	}

	private static void giveGreedKeys(Vault vault, ServerPlayer player, int keys) {
		for (int key = 0; key < keys; ++key) {
			EntityHelper.giveItem(player, GreedKeyItem.create(vault.get(Vault.ID)));
		}
	}

	private static void giveGreedCoins(ServerPlayer player, int coins) {
		List<ItemStack> coinStacks = new ArrayList<>();
		GreedBoxConfig.addGreedCoins(coinStacks, coins);
		coinStacks.forEach(stack -> EntityHelper.giveItem(player, stack));
	}

	/**
	 * Looks for each chest's spot in order: the event centre, then 1 to 5 blocks out, then 1 to
	 * 10, then the fallback position. A chest with no spot is skipped, and each placed chest takes
	 * a spot the next search will refuse.
	 */
	private static void raiseEventGreedChests(ServerLevel world, Vault vault, BlockPos eventCentre,
			BlockPos fallbackPos, int chests) {
		AABB roomBounds = GreedNatives.getRoomRegion(vault, eventCentre)
				.map(room -> GreedNatives.getRoomBounds(world, room))
				.orElseGet(() -> new AABB(eventCentre).m_82400_(TRIAL_GREED_CHEST_FAR_SEARCH_RADIUS));
		Vec3 around = Vec3.m_82539_(eventCentre);
		RandomSource random = JavaRandom.ofNanoTime();

		for (int chest = 0; chest < chests; ++chest) {
			Optional.of(eventCentre).filter(centre -> isGreedChestSpot(world, centre))
					.or(() -> findGreedChestSpotAround(world, around, 1.0, TRIAL_GREED_CHEST_NEAR_SEARCH_RADIUS,
							roomBounds, random))
					.or(() -> findGreedChestSpotAround(world, around, 1.0, TRIAL_GREED_CHEST_FAR_SEARCH_RADIUS,
							roomBounds, random))
					.or(() -> Optional.of(fallbackPos)
							.filter(pos -> world.m_46859_(pos) && isClearOfPlayers(world, pos)))
					.ifPresent(chestPos -> {
						placeGreedChest(world, chestPos, Direction.m_122407_(world.f_46441_.nextInt(4)));
						celebrateRewardAt(world, chestPos);
					});
		}
	}

	public static void placeGreedChest(ServerLevel world, BlockPos pos, Direction facing) {
		BlockState greedChest = ModBlocks.GREED_CHEST.m_49966_().m_61124_(ChestBlock.f_51478_, facing);

		// The zone bypass lets the chest be placed in protected vault areas; flag 3 notifies
		// neighbours and clients.
		IZonedWorld.runWithBypass(world, true, () -> world.m_7731_(pos, greedChest, 3));
	}

	public static Optional<BlockPos> findGreedChestSpotAround(ServerLevel world, Vec3 around, double minDistance,
			double maxDistance, AABB roomBounds, RandomSource random) {
		// The floor search works in Vec3 positions; each candidate is checked as a BlockPos with
		// isGreedChestSpot.
		return SpawnPlacement.floorSpotAround(world, around, minDistance, maxDistance, roomBounds, random,
				spot -> isGreedChestSpot(world, new BlockPos(spot))).map(BlockPos::new);
	}

	/**
	 * A spot qualifies when it and the block above pass world.m_46859_, the block below passes
	 * m_60783_ for its upper face, and no player stands in it.
	 */
	private static boolean isGreedChestSpot(ServerLevel world, BlockPos pos) {
		BlockPos below = pos.m_7495_();

		return world.m_46859_(pos) && world.m_46859_(pos.m_7494_())
				&& world.m_8055_(below).m_60783_(world, below, Direction.UP)
				&& isClearOfPlayers(world, pos);
	}

	private static boolean isClearOfPlayers(ServerLevel world, BlockPos pos) {
		return world.m_45976_(Player.class, new AABB(pos)).isEmpty();
	}

	public static void celebrateRewardAt(ServerLevel world, BlockPos pos) {
		GreedPixelBurstMessage.sendGroundPuff(world, Vec3.m_82539_(pos), false,
				HOARD_PIXEL_COUNT, HOARD_PUFF_RADIUS);
		world.m_5594_(null, pos, SoundEvents.f_11700_, SoundSource.BLOCKS, 1f, 1.2f);
		world.m_5594_(null, pos, SoundEvents.f_12496_, SoundSource.BLOCKS, 0.8f, 0.9f);
	}

	private static void announceNearby(VirtualWorld world, BlockPos pos, Component message) {
		Vec3 center = Vec3.m_82512_(pos);

		for (ServerPlayer viewer : world.m_6907_()) {
			// Compares squared distance to avoid a square root; only players within 48 blocks see
			// the action-bar text.
			if (viewer.m_20238_(center) <= ANNOUNCE_RADIUS * ANNOUNCE_RADIUS) {
				viewer.m_5661_(message, true);
			}
		}
	}

	/**
	 * A missing or vertical placeholder facing is replaced by a seeded random horizontal one, so
	 * chests never face up or down.
	 */
	private static Direction getHorizontalFacing(@Nullable Direction placeholderFacing, JavaRandom random) {
		if (placeholderFacing == null || placeholderFacing.m_122434_() == Direction.Axis.Y) {
			return Direction.m_122407_(random.nextInt(4));
		}

		return placeholderFacing;
	}

	/**
	 * Each player may open a Greed Chest once, with a Greed Key for this vault held in the main
	 * hand. The key is used up unless m_7500_ is true, and the loot is stored as a crate until
	 * cash-out.
	 */
	private void openGreedChest(VirtualWorld world, Vault vault, ServerPlayer player, BlockPos pos,
			GreedChestTileEntity chest) {
		if (!this.isCollecting(player.m_142081_())) {
			return;
		} else if (chest.isOpenedBy(player.m_142081_())) {
			player.m_5661_(new TextComponent("You already looted this Greed Chest.")
					.m_130940_(ChatFormatting.GOLD), true);
			return;
		}

		ItemStack heldItem = player.m_21205_();

		if (!GreedKeyItem.opensChestsIn(heldItem, vault.get(Vault.ID))) {
			player.m_5661_(new TextComponent("This Greed Chest needs a Greed Key.")
					.m_130940_(ChatFormatting.GOLD), true);
			world.m_5594_(null, pos, SoundEvents.f_11748_, SoundSource.BLOCKS, 1f, 1f);
			return;
		}

		if (!player.m_7500_()) {
			heldItem.m_41774_(1);
		}

		chest.markOpenedBy(player.m_142081_());
		CommonEvents.GREED_RUSH_PROGRESS.invoke(vault, player.m_142081_(),
				GreedRushProgressEvent.Activity.CHEST_OPENED, 1, this.getSharedCompletedBars());

		// The tier is stamped on first open, so every later opener of the same chest rolls at the
		// same tier.
		int chestCrateTier = chest.stampCrateTierIfMissing()
				.orElseThrow(() -> new IllegalStateException("A Greed Chest opened outside a Greed Rush run"));
		GreedRushObjective.GreedChestRoll firstRoll = this.rollGreedChestLoot(player, chestCrateTier);
		List<ItemStack> loot = new ArrayList<>(firstRoll.items());
		int reputation = firstRoll.reputation();
		// The greed tree may double the chest; the second roll adds its items and reputation to
		// the same crate.
		boolean doubled = GreedTreeMechanics.rollsGreedChestDouble(player);

		if (doubled) {
			GreedRushObjective.GreedChestRoll secondRoll = this.rollGreedChestLoot(player, chestCrateTier);
			loot.addAll(secondRoll.items());
			reputation += secondRoll.reputation();
		}

		loot.add(new ItemStack(ModItems.GREED_CHEST_SCROLL));

		ItemStack chestCrate = VaultCrateBlock.getGreedChestCrateWithLoot(chestCrateTier, reputation, doubled, loot);

		this.addEarnedCrate(player.m_142081_(), chestCrate);

		// Block event 1, 1 opens the lid; the scheduled event 1, 0 closes it, but only if a Greed
		// Chest is still at the spot.
		world.m_7696_(pos, ModBlocks.GREED_CHEST, 1, 1);

		ServerScheduler.INSTANCE.schedule(GREED_CHEST_LID_OPEN_TICKS, () -> {
			if (world.m_8055_(pos).m_60713_(ModBlocks.GREED_CHEST)) {
				world.m_7696_(pos, ModBlocks.GREED_CHEST, 1, 0);
			}
		});

		sendGreedPixelsToAll(world, Vec3.m_82512_(pos), player, GREED_CHEST_PIXEL_COUNT, 0);
		GreedChestOpenedMessage.sendToNearbyPlayers(world, pos, loot.size(), doubled, player);
	}

	public record GreedChestRoll(List<ItemStack> items, int reputation) {
	}

	/**
	 * One roll is a greed cache at the chest tier plus greed chest treasure, drawn from a Random
	 * seeded off the player's own random.
	 */
	private GreedChestRoll rollGreedChestLoot(ServerPlayer player, int chestCrateTier) {
		int playerVaultLevel = PlayerVaultStatsData.get(player.m_183503_()).getVaultStats(player).getVaultLevel();
		Random random = new Random(player.m_21187_().nextLong());
		GreedBoxConfig.GreedCacheLoot crate = ModConfigs.GREED_BOX.rollCacheLoot(chestCrateTier,
				playerVaultLevel, random);
		List<ItemStack> loot = new ArrayList<>(crate.rewards());
		loot.addAll(ModConfigs.GREED_BOX.rollGreedChestTreasure(chestCrateTier, playerVaultLevel, random));

		return new GreedRushObjective.GreedChestRoll(loot, crate.reputation());
	}

	/**
	 * The chest tier is the active tier plus a bonus rolled from the vault id and chest position,
	 * so a chest always gets the same bonus; it is empty without a Greed Rush objective.
	 */
	public static Optional<Integer> rollGreedChestCrateTier(Vault vault, BlockPos chestPos) {
		return getActiveTier(vault)
				.map(activeTier -> activeTier + ModConfigs.GREED_WAGERS
						.rollGreedChestTierBonus(greedChestTierRandom(vault, chestPos)));
	}

	private static RandomSource greedChestTierRandom(Vault vault, BlockPos chestPos) {
		UUID vaultId = vault.get(Vault.ID);
		return JavaRandom.ofScrambled(vaultId.getMostSignificantBits()
				^ vaultId.getLeastSignificantBits() ^ chestPos.m_121878_());
	}

	/**
	 * Crates go only to party members, cashed out or not; others get nothing.
	 */
	public void awardTrialCrates(ServerPlayer player, int crateTier, int crates) {
		if (this.get(GOALS).get(player.m_142081_()) == null) {
			return;
		}

		for (int crate = 0; crate < crates; ++crate) {
			this.addEarnedCrate(player.m_142081_(), VaultCrateBlock.rollGreedCrate(player, crateTier));
		}
	}

	/**
	 * Stores the crate for cash-out and counts it on the runner's goal, which feeds the HUD crate
	 * count and the claim message.
	 */
	private void addEarnedCrate(UUID playerId, ItemStack crate) {
		if (!this.has(EARNED_CRATES)) {
			this.set(EARNED_CRATES, new GreedRushObjective.GreedChestLootMap());
		}

		this.get(EARNED_CRATES).computeIfAbsent(playerId, id -> ItemStackList.create()).add(crate);
		GreedRushGoal goal = this.get(GOALS).get(playerId);
		if (goal != null) {
			goal.countEarnedCrate();
		}
	}

	/**
	 * Removes the runner's crates and returns a copy, so a second call returns an empty list.
	 */
	private List<ItemStack> takeEarnedCrates(UUID playerId) {
		if (!this.has(EARNED_CRATES)) {
			return List.of();
		}

		ItemStackList crates = this.get(EARNED_CRATES).remove(playerId);

		return crates == null ? List.of() : new ArrayList<>(crates);
	}

	private List<ItemStack> takeGreedChestLoot(UUID playerId) {
		if (!this.has(GREED_CHEST_LOOT)) {
			return List.of();
		}

		ItemStackList loot = this.get(GREED_CHEST_LOOT).remove(playerId);

		return loot == null ? List.of() : new ArrayList<>(loot);
	}

	private int getSharedCompletedBars() {
		return this.has(SHARED_GOAL) ? this.get(SHARED_GOAL).get(GreedRushGoal.COMPLETED_BARS) : 0;
	}

	/**
	 * True when there is at least one completed bar and some party member is still collecting.
	 */
	public boolean hasAnyClaimableBars() {
		return this.getSharedCompletedBars() > 0
				&& this.get(GOALS).keySet().stream().anyMatch(this::isCollecting);
	}

	/**
	 * Static helpers that find the Greed Rush objective in a vault and fall back to defaults when
	 * it has none.
	 */
	public static int getCompletedBars(Vault vault) {
		return findInVault(vault).map(GreedRushObjective::getSharedCompletedBars).orElse(0);
	}

	/**
	 * A cashed-out or unknown player has 0 claimable bars, even if the party has completed some.
	 */
	public static int getClaimableBars(Vault vault, UUID playerId) {
		return findInVault(vault).filter(objective -> objective.isCollecting(playerId))
				.map(GreedRushObjective::getSharedCompletedBars).orElse(0);
	}

	/**
	 * Before the shared goal exists the active tier is the base tier.
	 */
	public static Optional<Integer> getActiveTier(Vault vault) {
		return findInVault(vault).map(objective -> objective.has(SHARED_GOAL)
				? objective.get(SHARED_GOAL).get(GreedRushGoal.ACTIVE_TIER)
				: objective.get(BASE_TIER));
	}

	/**
	 * False for vaults without a Greed Rush objective, even if their timer has started.
	 */
	public static boolean hasRunStarted(Vault vault) {
		return findInVault(vault).isPresent() && VaultUtils.hasTimerStarted(vault);
	}

	public static Optional<GreedWager> findWagerAt(Vault vault, BlockPos pillarPos) {
		return findInVault(vault).flatMap(objective -> objective.findWager(pillarPos));
	}

	public static int getBaseTier(Vault vault) {
		return findInVault(vault).map(objective -> objective.get(BASE_TIER)).orElse(1);
	}

	public static Optional<GreedRushObjective> findInVault(Vault vault) {
		if (!vault.has(Vault.OBJECTIVES)) {
			return Optional.empty();
		}

		return vault.get(Vault.OBJECTIVES).findFirst(GreedRushObjective.class);
	}

	@Override
	public boolean shouldRender(Vault vault, Player player) {
		return true;
	}

	/**
	 * Draws the bar HUD for a collecting runner. Players outside the party get nothing, with true
	 * returned; cashed-out runners see the child objectives instead.
	 */
	@Override
	@OnlyIn(Dist.CLIENT)
	public boolean render(Vault vault, PoseStack matrixStack, Window window, float partialTicks, Player player) {
		GreedRushGoal runnerGoal = this.get(GOALS).get(player.m_142081_());
		if (runnerGoal == null) {
			return true;
		}
		if (runnerGoal.has(GreedRushGoal.CASHED_OUT)) {
			boolean rendered = false;
			for (Objective objective : this.get(CHILDREN)) {
				rendered |= objective.render(vault, matrixStack, window, partialTicks, player);
			}
			return rendered;
		}
		if (!this.has(SHARED_GOAL)) {
			return true;
		}

		GreedRushGoal goal = this.get(SHARED_GOAL);
		int current = goal.get(GreedRushGoal.CURRENT);
		int target = goal.getPartyTarget(this.getPartySize());
		int completedBars = goal.get(GreedRushGoal.COMPLETED_BARS);
		// Progress is capped at 1, so overflow within a tick draws a full bar.
		float progress = Math.min(1f, (float) current / target);
		int fillEndX = HUD_FILL_START_X + (int) (HUD_BAR_WIDTH * progress);

		matrixStack.m_85836_();
		RenderSystem.m_157427_(GameRenderer::m_172817_);
		RenderSystem.m_157429_(1f, 1f, 1f, 1f);

		// The texture bound to slot 0 is saved and restored after the blit, so later HUD drawing
		// is unaffected.
		int previousTexture = RenderSystem.m_157203_(0);
		RenderSystem.m_157456_(0, HUD);

		matrixStack.m_85837_(-80.0, 0.0, 0.0);

		// The shake is applied inside the pushed pose, so it moves the bar and its overlays but
		// not the text drawn after the pop.
		float barShockProgress = getBarShockProgress();
		applyBarShockShake(matrixStack, barShockProgress);

		blitHudBar(matrixStack, progress);

		RenderSystem.m_157453_(0, previousTexture);

		renderNearlyFullGlow(matrixStack, progress, fillEndX);
		renderFillShimmer(matrixStack, fillEndX);
		this.renderBarBurst(matrixStack, player.m_142081_(), completedBars);
		renderBarShockFlash(matrixStack, barShockProgress);
		GreedBarPreview.render(matrixStack, this, goal.getWageredBarPercent(), partialTicks,
				HUD_FILL_START_X, HUD_FILL_TOP_Y, HUD_BAR_WIDTH + 15, HUD_FILL_BOTTOM_Y);
		GreedTaxmanHud.renderBarWarning(matrixStack, HUD_FILL_START_X, HUD_FILL_TOP_Y,
				HUD_BAR_WIDTH + 15, HUD_FILL_BOTTOM_Y);

		matrixStack.m_85849_();

		// The viewer's own placed bet supplies the target tier shown by the crate hoard; 0 means
		// no bet.
		Optional<GreedWager> bet = this.getWagers().stream()
				.filter(wager -> wager.isPlaced() && wager.isBet() && wager.isBuyer(player.m_142081_()))
				.findFirst();

		GreedCrateHoard.render(matrixStack, HUD_HOARD_RIGHT_EDGE_X, HUD_BAR_CENTER_Y,
						this.getShownGreedCrates(player.m_142081_(), completedBars), completedBars == 0,
						goal.get(GreedRushGoal.ACTIVE_TIER),
						bet
								.map(placedBet -> placedBet.getTargetGreedTier(this.get(BASE_TIER))).orElse(0));

		// Each HUD block returns the y where the next one starts, so they stack downward and the
		// player list is held below the last one.
		float eventRowTopY = renderHudText(matrixStack, goal.get(GreedRushGoal.ACTIVE_TIER), current,
				target);

		float belowEventRowY = GreedEventObjectiveHud.renderUnderGreedBar(matrixStack, eventRowTopY,
				partialTicks);
		float taxmanTopY = renderBarShockLine(matrixStack, belowEventRowY);
		Font font = Minecraft.m_91087_().f_91062_;
		float trialTopY = GreedTaxmanHud.renderBelowGreedHud(matrixStack, font, taxmanTopY);
		float overviewTopY = GreedTrialHud.renderBelowGreedHud(matrixStack, font, trialTopY);
		float hudBottomY = GreedClusterTabOverview.render(matrixStack, font, overviewTopY);
		PlayerListPlacement.holdBelowHud(ScreenProjection.guiScreenY(matrixStack, hudBottomY));
		return true;
	}

	/**
	 * Draws the frame, then the fill strip from x 0 with width fillEndX. Progress 0.5 gives 15 +
	 * 65 = 80, and the value is clamped to 0..1 first.
	 */
	@OnlyIn(Dist.CLIENT)
	public static void blitHudBar(PoseStack matrixStack, float progress) {
		int fillEndX = HUD_FILL_START_X + (int) (HUD_BAR_WIDTH * Mth.m_14036_(progress, 0f, 1f));

		GuiComponent.m_93133_(matrixStack, 0, 0, 0f, 0f, 200, 26, 200, 50);
		GuiComponent.m_93133_(matrixStack, 0, HUD_FILL_TOP_Y, 0f, 28f, fillEndX, 10, 200, 50);
	}

	@OnlyIn(Dist.CLIENT)
	private void renderNearlyFullGlow(PoseStack matrixStack, float progress, int fillEndX) {
		if (progress < HUD_GLOW_THRESHOLD) {
			return;
		}

		float pulse = GuiMotion.pulse(System.currentTimeMillis(), HUD_GLOW_PULSE_MS);
		int alpha = Math.round(HUD_GLOW_PEAK_ALPHA * pulse);

		if (alpha <= 0) {
			return;
		}

		GuiComponent.m_93172_(matrixStack, HUD_FILL_START_X, HUD_FILL_TOP_Y, fillEndX, HUD_FILL_BOTTOM_Y,
				(alpha << 24) | HUD_GLOW_RGB);
	}

	@OnlyIn(Dist.CLIENT)
	private void renderFillShimmer(PoseStack matrixStack, int fillEndX) {
		long cycleTime = System.currentTimeMillis() % HUD_SHIMMER_PERIOD_MS;

		if (cycleTime >= HUD_SHIMMER_SWEEP_MS || GuiMotion.isOff()) {
			return;
		}

		int bandCenterX = getShimmerBandCenterX(cycleTime);

		for (int offset = -HUD_SHIMMER_HALF_WIDTH; offset <= HUD_SHIMMER_HALF_WIDTH; offset++) {
			int x = bandCenterX + offset;

			if (x < HUD_FILL_START_X || x >= fillEndX) {
				continue;
			}

			int alpha = Math.round(HUD_SHIMMER_PEAK_ALPHA
					* (1f - Math.abs(offset) / (float) (HUD_SHIMMER_HALF_WIDTH + 1)));

			GuiComponent.m_93172_(matrixStack, x, HUD_FILL_TOP_Y, x + 1, HUD_FILL_BOTTOM_Y, (alpha << 24) | 0xFFFFFF);
		}
	}

	// The band sweeps slightly past both ends of the fill so it enters and leaves smoothly.
	private static int getShimmerBandCenterX(long cycleTime) {
		float sweep = cycleTime / (float) HUD_SHIMMER_SWEEP_MS;

		// The centre runs from 5 at cycle 0 to nearly 155 at the end of the sweep, past both ends
		// of the 15..145 fill; at 450 ms it is 80.
		return 5 + Math.round(sweep * 150f);
	}

	@OnlyIn(Dist.CLIENT)
	private static float renderHudText(PoseStack matrixStack, int activeTier, int current, int target) {
		Font font = Minecraft.m_91087_().f_91062_;
		MultiBufferSource.BufferSource buffer = MultiBufferSource.m_109898_(Tesselator.m_85913_().m_85915_());

		HudCenteredText.draw(matrixStack, font, buffer, coloredText("Greed", HUD_GREED_LABEL_RGB),
				0f, HUD_GREED_LABEL_CENTER_Y, HUD_GREED_LABEL_SCALE);
		renderCenteredTextWithColouredShadow(matrixStack, font, buffer, String.valueOf(activeTier),
				Style.f_131099_.m_131136_(true),
				HUD_TIER_NUMBER_CENTER_Y, HUD_TIER_NUMBER_SCALE,
				getTierNumberRgb(), HUD_TIER_NUMBER_SHADOW_RGB);

		float eventRowTopY = HUD_EVENT_ROW_TOP_Y;
		if (ModOptions.ELIXIR_ORB_NUMBERS.getValue()) {
			HudCenteredText.draw(matrixStack, font, buffer,
					coloredText(current + " / " + target, HUD_NUMBERS_TEXT_RGB),
					0f, HUD_FIRST_LINE_BELOW_BAR_CENTER_Y, HUD_NUMBERS_TEXT_SCALE);
			eventRowTopY += HUD_EVENT_ROW_SHIFT_UNDER_NUMBERS;
		}
		buffer.m_109911_();

		return eventRowTopY;
	}

	@OnlyIn(Dist.CLIENT)
	private static float renderBarShockLine(PoseStack matrixStack, float belowEventRowY) {
		float nextLineCenterY = Math.max(HUD_FIRST_LINE_BELOW_BAR_CENTER_Y, belowEventRowY + 2.5f);

		if (getBarShockProgress() >= 0f) {
			MultiBufferSource.BufferSource buffer = MultiBufferSource.m_109898_(Tesselator.m_85913_().m_85915_());
			renderBarShockText(matrixStack, Minecraft.m_91087_().f_91062_, buffer, nextLineCenterY);
			buffer.m_109911_();
			nextLineCenterY += HUD_NUMBERS_LINE_HEIGHT;
		}

		return nextLineCenterY + HUD_NUMBERS_LINE_HEIGHT;
	}

	@OnlyIn(Dist.CLIENT)
	public static void showBarShock(String text, int rgb) {
		clientBarShockStartedAtMs = System.currentTimeMillis();
		clientBarShockText = text;
		clientBarShockRgb = rgb;
	}

	@OnlyIn(Dist.CLIENT)
	private static float getBarShockProgress() {
		long age = System.currentTimeMillis() - clientBarShockStartedAtMs;

		return age < 0 || age >= HUD_BAR_SHOCK_DURATION_MS
				? -1f
				: age / (float) HUD_BAR_SHOCK_DURATION_MS;
	}

	@OnlyIn(Dist.CLIENT)
	private static void applyBarShockShake(PoseStack matrixStack, float growthProgress) {
		if (growthProgress < 0f || GuiMotion.isOff()) {
			return;
		}

		float intensity = 1f - growthProgress;
		Random shakeRandom = new Random(System.currentTimeMillis() / 40L);
		matrixStack.m_85837_(
				(shakeRandom.nextFloat() * 2f - 1f) * HUD_BAR_SHOCK_SHAKE_PIXELS * intensity,
				(shakeRandom.nextFloat() * 2f - 1f) * HUD_BAR_SHOCK_SHAKE_PIXELS * intensity, 0.0);
	}

	@OnlyIn(Dist.CLIENT)
	private static void renderBarShockFlash(PoseStack matrixStack, float growthProgress) {
		if (growthProgress < 0f || GuiMotion.isOff()) {
			return;
		}

		float pulseCycle = System.currentTimeMillis() % HUD_BAR_SHOCK_FLASH_PULSE_MS
				/ (float) HUD_BAR_SHOCK_FLASH_PULSE_MS;
		float pulse = 0.5f + 0.5f * Mth.m_14031_(pulseCycle * (float) (Math.PI * 2));
		int alpha = Math.round(HUD_BAR_SHOCK_FLASH_PEAK_ALPHA * pulse * (1f - growthProgress));

		if (alpha <= 0) {
			return;
		}

		GuiComponent.m_93172_(matrixStack, HUD_FILL_START_X, HUD_FILL_TOP_Y,
				HUD_FILL_START_X + HUD_BAR_WIDTH, HUD_FILL_BOTTOM_Y,
				(alpha << 24) | HUD_BAR_SHOCK_FLASH_RGB);
	}

	@OnlyIn(Dist.CLIENT)
	private static void renderBarShockText(PoseStack matrixStack, Font font, MultiBufferSource buffer, float centerY) {
		float growthProgress = getBarShockProgress();
		if (growthProgress < 0f) {
			return;
		}

		// The text starts at 1.5 times its 0.75 scale and shrinks back within the first quarter of
		// the shock. It stays opaque until two thirds through, then fades out.
		float pop = GuiMotion.isOff() ? 0f : 1f - Math.min(1f, growthProgress * 4f);
		float scale = HUD_BAR_SHOCK_TEXT_SCALE * (1f + HUD_BAR_SHOCK_TEXT_POP_SCALE * pop * pop);
		float alpha = GuiMotion.isOff() ? 1f : Math.min(1f, (1f - growthProgress) * 3f);

		HudCenteredText.draw(matrixStack, font, buffer,
				coloredText(clientBarShockText, clientBarShockRgb),
				0f, centerY, scale, FontHelper.fadedTextColor(alpha));
	}

	private static MutableComponent coloredText(String text, int rgb) {
		return new TextComponent(text).m_130948_(Style.f_131099_.m_178520_(rgb));
	}

	/**
	 * Draws the text twice: the shadow one pixel down and right first, then the face nudged
	 * forward in depth, both fully lit.
	 */
	@OnlyIn(Dist.CLIENT)
	private static void renderCenteredTextWithColouredShadow(PoseStack matrixStack, Font font,
			MultiBufferSource buffer, String text, Style uncolouredStyle, float centerY, float scale, int rgb,
			int shadowRgb) {
		FormattedCharSequence characters = new TextComponent(text).m_130948_(uncolouredStyle).m_7532_();
		float left = -font.m_92724_(characters) / 2f;
		float top = -3.5f;
		int light = LightmapHelper.getPackedFullbrightCoords();

		matrixStack.m_85836_();
		matrixStack.m_85837_(0.0, centerY, 0.0);
		matrixStack.m_85841_(scale, scale, 1f);

		font.m_92733_(characters, left + 1f, top + 1f, shadowRgb, false, matrixStack.m_85850_().m_85861_(),
				buffer, false, 0, light);
		matrixStack.m_85837_(0.0, 0.0, HUD_TEXT_SHADOW_Z_STEP);
		font.m_92733_(characters, left, top, rgb, false, matrixStack.m_85850_().m_85861_(), buffer,
				false, 0, light);

		matrixStack.m_85849_();
	}

	@OnlyIn(Dist.CLIENT)
	private static int getTierNumberRgb() {
		long now = System.currentTimeMillis();
		long cycleTime = now % HUD_SHIMMER_PERIOD_MS;
		boolean shineSweep = now / HUD_SHIMMER_PERIOD_MS % HUD_TIER_NUMBER_SHINE_EVERY_SWEEPS == 0;

		if (!shineSweep || cycleTime >= HUD_SHIMMER_SWEEP_MS || GuiMotion.isOff()) {
			return HUD_TIER_NUMBER_RGB;
		}

		int bandCenterX = getShimmerBandCenterX(cycleTime);
		int textCenterX = (HUD_FILL_START_X + HUD_FILL_START_X + HUD_BAR_WIDTH) / 2;
		int distance = Math.abs(bandCenterX - textCenterX);
		float shine = Math.max(0f,
				1f - distance / (float) (HUD_SHIMMER_HALF_WIDTH + 1));

		return lerpRgb(HUD_TIER_NUMBER_RGB, HUD_TIER_NUMBER_SHINE_RGB, shine);
	}

	/**
	 * Crates shown are the completed bars plus the viewer's own earned crates.
	 */
	private int getShownGreedCrates(UUID playerId, int completedBars) {
		GreedRushGoal ownGoal = this.get(GOALS).get(playerId);

		return Math.max(0, completedBars) + (ownGoal == null ? 0 : ownGoal.getEarnedCrateCount());
	}

	/**
	 * Blends each 8-bit channel separately; amount 0 gives fromRgb and 1 gives toRgb.
	 */
	private static int lerpRgb(int fromRgb, int toRgb, float amount) {
		int red = Math.round(Mth.m_14179_(amount, fromRgb >> 16 & 255, toRgb >> 16 & 255));
		int green = Math.round(Mth.m_14179_(amount, fromRgb >> 8 & 255, toRgb >> 8 & 255));
		int blue = Math.round(Mth.m_14179_(amount, fromRgb & 255, toRgb & 255));

		return red << 16 | green << 8 | blue;
	}

	private static String formatGreedCaches(int count) {
		return count + " " + greedCachesLabel(count);
	}

	public static String greedCachesLabel(int count) {
		return count == 1 ? "Greed Crate" : "Greed Crates";
	}

	@OnlyIn(Dist.CLIENT)
	private void renderBarBurst(PoseStack matrixStack, UUID playerId, int completedBars) {
		Integer previousBars = CLIENT_COMPLETED_BARS.get(playerId);

		if (previousBars == null || completedBars < previousBars) {
			CLIENT_COMPLETED_BARS.put(playerId, completedBars);
			return;
		}

		if (completedBars > previousBars) {
			CLIENT_COMPLETED_BARS.put(playerId, completedBars);
			CLIENT_BAR_BURSTS.put(playerId, new ClientBarBurst());
		}

		ClientBarBurst burst = CLIENT_BAR_BURSTS.get(playerId);

		if (burst == null) {
			return;
		}

		if (GuiMotion.isOff()) {
			CLIENT_BAR_BURSTS.remove(playerId);
			return;
		}

		int age = (int) (System.currentTimeMillis() - burst.startedAt);

		if (age >= HUD_BURST_DURATION_MS) {
			CLIENT_BAR_BURSTS.remove(playerId);
			return;
		}

		float progress = age / (float) HUD_BURST_DURATION_MS;
		RenderSystem.m_157427_(GameRenderer::m_172811_);

		for (GreedRushObjective.ClientBarParticle particle : burst.particles) {
			float t = age / (float) particle.lifeMs;

			if (t < 0f || t > 1f) {
				continue;
			}

			int alpha = Math.max(0, Math.min(255, (int) (255f * (1f - t))));
			int color = (alpha << 24) | particle.rgb;
			// Each particle moves by velocity times age / 16 plus a drop of 18 * progress squared,
			// so it arcs upward and then falls, fading out over its own life.
			int x = Math.round(particle.x + particle.velocityX * age / 16f);
			int y = Math.round(
					particle.y + particle.velocityY * age / 16f + 18f * progress * progress);

			GuiComponent.m_93172_(matrixStack, x, y, x + particle.size, y + particle.size, color);
		}
	}

	@Override
	public boolean isActive(VirtualWorld world, Vault vault, Objective objective) {
		if (objective == this) {
			return true;
		}

		for (Objective child : this.get(CHILDREN)) {
			if (child.isActive(world, vault, objective)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * A burst of 34 particles spawned just past the right end of the fill, moving upward with a
	 * random sideways drift. Each is 1 to 3 pixels in one of four gold tones and lives 560 to 899
	 * ms.
	 */
	@OnlyIn(Dist.CLIENT)
	private static class ClientBarBurst {
		private final long startedAt = System.currentTimeMillis();
		private final List<GreedRushObjective.ClientBarParticle> particles = new ArrayList<>();

		private ClientBarBurst() {
			Random random = new Random();

			for (int i = 0; i < 34; i++) {
				int rgb = switch (random.nextInt(4)) {
					case 0 -> 0xFFE45C;
					case 1 -> 0xF4B83E;
					case 2 -> 0xB8C72A;
					default -> HUD_GLOW_RGB;
				};

				this.particles.add(new GreedRushObjective.ClientBarParticle(HUD_FILL_START_X + HUD_BAR_WIDTH + random.nextFloat() * 18f,
						HUD_FILL_TOP_Y - 1f + random.nextFloat() * 8f, -1.65f + random.nextFloat() * 3.3f,
						-2.4f - random.nextFloat() * 2.4f, 1 + random.nextInt(3), rgb,
						560 + random.nextInt(340)));
			}
		}
	}

	@OnlyIn(Dist.CLIENT)
	private record ClientBarParticle(float x, float y, float velocityX, float velocityY, int size, int rgb, int lifeMs) {
	}

	/**
	 * UUID-keyed goal map; values are saved as compounds through GreedRushGoal.
	 */
	public static class GoalMap extends DataMap<GreedRushObjective.GoalMap, UUID, GreedRushGoal> {
		public GoalMap() {
			super(new HashMap<>(), Adapters.UUID, CompoundAdapter.of(GreedRushGoal::new));
		}
	}

	/**
	 * UUID-keyed item lists, used for both stored chest loot and earned crates.
	 */
	public static class GreedChestLootMap extends DataMap<GreedRushObjective.GreedChestLootMap, UUID, ItemStackList> {
		public GreedChestLootMap() {
			super(new HashMap<>(), Adapters.UUID, CompoundAdapter.of(ItemStackList::create));
		}
	}

	/**
	 * Plain list of room keys saved as block positions.
	 */
	public static class RoomKeyList extends DataList<GreedRushObjective.RoomKeyList, BlockPos> {
		public RoomKeyList() {
			super(new ArrayList<>(), Adapters.BLOCK_POS);
		}
	}
}
