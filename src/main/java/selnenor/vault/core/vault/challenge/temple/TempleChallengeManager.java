/*
 * Runs a stealth carry challenge: clicking the controller seals the room and starts a run in which
 * runners carry a crate past a roaming spotlight to a rolled pedestal, one stage at a time, and at
 * stage 5 to a door. Each server tick `onTick` dispatches on `phase`: `tickRun` moves the
 * spotlight, updates each runner's visibility meter and banks the crate, while `tickAlarm` holds
 * the beam on a caught runner until the run ends. `bank` records each stage's reward by pedestal
 * index and rolls the next crate. `finish` unseals the room and pays out the rewards at their
 * pedestals. All of this state is carried across saves by `writeNbt` and `readNbt`.
 */
package selnenor.vault.core.vault.challenge.temple;

import selnenor.vault.block.PlaceholderBlock;
import selnenor.vault.block.entity.TemplePedestalBlockEntity;
import selnenor.vault.block.entity.challenge.ChallengeControllerBlockEntity;
import selnenor.vault.client.render.challenge.TempleRoomHud;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.challenge.action.ChallengeAction;
import selnenor.vault.core.vault.challenge.action.TileRewardChallengeAction;
import selnenor.vault.core.vault.challenge.base.ChallengeManager;
import selnenor.vault.core.vault.challenge.base.ChallengeRewardDrop;
import selnenor.vault.core.vault.challenge.base.ChallengeRoomSeal;
import selnenor.vault.core.vault.challenge.curse.renderer.context.ChallengeRenderContext;
import selnenor.vault.core.vault.objective.raid.RaidHoardKind;
import selnenor.vault.core.world.storage.BlockCuboid;
import selnenor.vault.core.world.storage.IZonedWorld;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.entity.entity.MobGatewayEntity;
import selnenor.vault.entity.entity.TempleCrateEntity;
import selnenor.vault.init.ModEffects;
import selnenor.vault.init.ModEntities;
import selnenor.vault.init.ModSounds;
import selnenor.vault.network.message.GreedPixelBurstMessage;
import selnenor.vault.world.data.ServerVaults;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * `phase` goes from IDLE to RUNNING on a click, from RUNNING to ALARM when a runner is caught, and
 * from RUNNING or ALARM to DONE in `finish`. A DONE room is deleted on its next tick.
 */
public class TempleChallengeManager extends ChallengeManager {
	/**
	 * `crateRgb` returns this colour for any kind outside the hoard kind range, including the -1
	 * that the stage-5 crate always carries.
	 */
	public static final int UNIQUE_CRATE_RGB = 0x7CF0D2;
	/** How long the alarm lasts before the run ends, in ticks (2 s). */
	public static final int ALARM_TICKS = 40;

	/** The visibility level at which the heartbeat begins. */
	private static final float HEARTBEAT_FROM = 75.0f;

	/** The visibility level at which the heartbeat quickens. */
	private static final float FAST_HEARTBEAT_FROM = 90.0f;

	/** Ticks between heartbeats in the slow band. */
	private static final int HEARTBEAT_TICKS = 14;

	/** Ticks between heartbeats in the fast band. */
	private static final int FAST_HEARTBEAT_TICKS = 9;

	/** Owner prefix of the room seal. */
	private static final String SEAL_OWNER_PREFIX = "temple_room/";

	/** Ticks the crate entity may be missing before it counts as lost. */
	private static final int CRATE_MISSING_TICKS = 40;

	/** How often, in ticks, stray crates in the room are swept away. */
	private static final int STRAY_CRATE_SWEEP_TICKS = 40;

	/** Ticks the room may stay empty before the run is abandoned and unsealed. */
	private static final int EMPTY_ROOM_TICKS = 200;

	/** Horizontal reach, in blocks, for dropping the crate on altar/door. */
	private static final double BANK_REACH = 2.0;

	/** Vertical reach, in blocks, for dropping the crate on altar/door. */
	private static final double BANK_HEIGHT = 1.5;

	/** Radius, in blocks, over which a banked reward rains from its pedestal. */
	private static final int REWARD_RAIN_RADIUS = 4;

	/** How long a caught runner is slowed during the alarm, in ticks. */
	private static final int ALARM_SLOW_TICKS = 40;

	/** Slowness amplifier during the alarm (level III). */
	private static final int ALARM_SLOW_AMPLIFIER = 2;

	/** Upward launch the alarm gives a caught runner, in blocks/tick. */
	private static final double ALARM_LIFT = 0.45;

	/** Half width, in blocks, of the gateway standing on the unique crate door. */
	private static final float GATEWAY_HALF_WIDTH = 1.0f;

	/** Pixel count and radius of the ground puff shown when a crate is banked or paid out. */
	private static final int BANK_PUFF_PIXELS = 40;
	private static final float BANK_PUFF_RADIUS = 1.4f;

	/** The spotlight starts this far from the centre, capped at the roam half width. */
	private static final double LIGHT_START_DISTANCE = 16.0;
	/** Share of the first stage's beam radius the spotlight starts with. */
	private static final float LIGHT_START_RADIUS_SHARE = 0.3f;

	/** Minimum distance, in blocks, for a fresh roam target. */
	private static final double LIGHT_MIN_HOP_BLOCKS = 6.0;

	/** Roam-target draws before accepting the last one. */
	private static final int LIGHT_TARGET_TRIES = 6;

	/** Minimum distance of a search target from the last sighting, as a share of searchBlocks. */
	private static final double SEARCH_MIN_SHARE = 0.35;

	/**
	 * Relative to `pos`. It is offset by `pos` before use as a world box in `discardStrayCrates`
	 * and the room events.
	 */
	private BlockCuboid zone;

	/** Null for rooms without a current config; such rooms are ended on their next tick. */
	@Nullable private TempleWatchersConfig config;

	/**
	 * Derived from the config's eyes and rebuilt in the constructor and in `readNbt`; it is not
	 * written to NBT. It stays empty while `config` is null, so `raiseAlarm` then plays no face
	 * sounds and gives no shove.
	 */
	private final List<WatcherFace> faces = new ArrayList<>();
	/**
	 * Sealed in `startRun`, unsealed in `finish`, `endOutdatedRoom` and `onRemove`, and ticked on
	 * every live `onTick` whatever the phase.
	 */
	private final ChallengeRoomSeal seal = new ChallengeRoomSeal(SEAL_OWNER_PREFIX);
	/**
	 * Maps each pedestal index to the reward banked there. Its keys exclude pedestals from
	 * `rollDestination`, and insertion order sets both the payout order and the order written to
	 * NBT. A value read back without a reward is null and is skipped at payout.
	 */
	private final Map<Integer, ChallengeAction<?>> banked = new LinkedHashMap<>();
	/**
	 * Per-runner meter keyed by player UUID, cleared at the start of each run.
	 */
	private final TempleVisibility visibility = new TempleVisibility();

	/**
	 * Null until the first `wakeSpotlight`. `tickRun` stops before moving or sighting anything
	 * while it is null.
	 */
	@Nullable private TempleSpotlight spotlight;
	private Phase phase = Phase.IDLE;
	/**
	 * Runs 1 to 5. Stages 1–4 use pedestals and stage 5 uses a door; `stage` picks the chest
	 * count, the reward and the kind of destination.
	 */
	private int stage = 1;
	/**
	 * UUID of the one crate this room tracks. It is replaced whenever the crate is respawned and
	 * cleared when the crate is banked or discarded.
	 */
	@Nullable private UUID crateId;
	/**
	 * UUID of the runner riding the crate, or null while it is on the ground. `releaseFromCarrier`
	 * always clears it.
	 */
	@Nullable private UUID carrierId;
	@Nullable private UUID gatewayId;
	/**
	 * Reward the current crate pays once banked. It is null on stage 5, whose door crate pays from
	 * the loot table instead.
	 */
	@Nullable private ChallengeAction<?> crateReward;
	/** -1 when the current crate has no hoard kind; see {@link #getCrateKind()}. */
	private int crateKind = -1;
	/**
	 * Chest count of the current tile reward, and 0 for the stage-5 crate.
	 */
	private int crateCount;
	/**
	 * Index of the pedestal (or, on the last stage, the door) the crate must be brought to, or -1
	 * before one is rolled.
	 */
	private int crateDestination = -1;
	/** Ticks the crate entity has been missing; it is respawned after {@link #CRATE_MISSING_TICKS}. */
	private int crateMissingTicks;
	/** Ticks with no runner in the room; the run is abandoned after {@link #EMPTY_ROOM_TICKS}. */
	private int emptyTicks;
	/** Door index holding the extra loot-table crate, or -1 while the run is unfinished. */
	private int uniqueCrateDoor = -1;
	/**
	 * Game time when the alarm was raised. Both `alarmShare` and `tickAlarm` measure from it.
	 */
	private long alarmTick;
	/** Entity of the caught runner, looked up with {@link net.minecraft.world.level.Level#m_6815_(int)}. */
	private int alarmEntityId = -1;
	/** Eye position of the caught runner when the alarm was raised. */
	private Vec3 alarmTarget = Vec3.f_82478_;

	/**
	 * Leaves `zone` and `config` null and `faces` empty; `readNbt` fills them.
	 */
	public TempleChallengeManager() {
		super();
	}

	public TempleChallengeManager(
			UUID id,
			ResourceKey<Level> dimension,
			BlockPos pos,
			BlockCuboid zone,
			@Nullable TempleWatchersConfig config
	) {
		// A null config still builds a room, but one with no faces and no clickable run; its first
		// tick ends it through `endOutdatedRoom`.
		super(id, dimension, pos);
		this.zone = zone;
		this.config = config;

		if (config != null) {
			this.faces.addAll(WatcherFace.groupEyes(config.eyes()));
		}
	}

	@Override
	public BlockCuboid getZone() {
		return this.zone;
	}

	@Override
	public void setZone(BlockCuboid zone) {
		this.zone = zone;
	}

	public static int crateRgb(int kind) {
		RaidHoardKind[] kinds = RaidHoardKind.values();
		// Example: crateKind 2 with at least three hoard kinds gives that kind's colour, while -1
		// or any index at or past the number of kinds gives `UNIQUE_CRATE_RGB`.
		return (kind >= 0 && kind < kinds.length) ? kinds[kind].getRgb() : UNIQUE_CRATE_RGB;
	}

	public int getStage() {
		return this.stage;
	}

	public int getCrateKind() {
		return this.crateKind;
	}

	public int getCrateCount() {
		return this.crateCount;
	}

	/**
	 * Returns the live list rather than a copy, so changes made by a caller reach `raiseAlarm` and
	 * `pushAwayFromNearestFace`.
	 */
	public List<WatcherFace> getFaces() {
		return this.faces;
	}

	@Nullable
	public TempleWatchersConfig getConfig() {
		return this.config;
	}

	@Nullable
	public TempleSpotlight getSpotlight() {
		return this.spotlight;
	}

	public TempleVisibility getVisibility() {
		return this.visibility;
	}

	public boolean isRunning() {
		return this.phase == Phase.RUNNING;
	}

	/** True while the spotlight is active, including during the alarm. */
	public boolean isSpotlightOn() {
		return (this.phase == Phase.RUNNING || this.phase == Phase.ALARM)
				&& this.config != null && this.spotlight != null;
	}

	public boolean isAlarm() {
		return this.phase == Phase.ALARM;
	}

	/** Alarm progress in [0, 1] at {@code now}, for rendering. */
	public float alarmShare(long now, float partialTicks) {
		// Example: with alarmTick 1000, now 1020 and partialTicks 0.5, the share is 20.5 / 40 =
		// 0.5125. From tick 1040 on it stays at 1.
		return Mth.m_14036_((now - this.alarmTick + partialTicks) / ALARM_TICKS, 0.0f, 1.0f);
	}

	public int getAlarmEntityId() {
		return this.alarmEntityId;
	}

	public Vec3 getAlarmTarget() {
		return this.alarmTarget;
	}

	/** World-Y of the hall's floor: one block above the height of the first door. */
	public int hallFloorY() {
		// Doors are stored relative to `pos`. Example: controller Y 64 and first door offset -3
		// give 64 - 3 + 1 = 62. This needs a config with at least one door.
		return this.pos.m_123342_() + this.requireConfig().doors().get(0).m_123342_() + 1;
	}

	/** World-Y of the light ceiling: spotting is checked between {@code hallFloorY} and this height. */
	public double lightCeilingY() {
		// The ceiling in the config is an offset from the controller's Y, just like the door
		// positions.
		return this.pos.m_123342_() + this.requireConfig().spotlight().ceiling();
	}

	/**
	 * Every path that reads tuning numbers goes through this method. `onTick` sends null-config
	 * rooms to `endOutdatedRoom` before any of those paths run.
	 */
	private TempleWatchersConfig requireConfig() {
		if (this.config == null) {
			throw new IllegalStateException("temple room at " + this.pos + " has no watchers config");
		}

		return this.config;
	}

	// == Lifecycle =============================================================

	@Override
	public void onClick(ServerLevel world, Player player) {
		// Only an IDLE room with a config starts a run, so clicks during or after a run do
		// nothing. `super.onClick` runs only when a run really starts.
		if (this.phase != Phase.IDLE || this.config == null || !(player instanceof ServerPlayer)) {
			return;
		}

		super.onClick(world, player);
		this.startRun(world);
	}

	private void startRun(ServerLevel world) {
		this.phase = Phase.RUNNING;
		// `stage` must be reset before `spawnCrate`, because the chest count, the reward and the
		// choice between pedestal and door all read it.
		this.stage = 1;
		this.visibility.clear();
		this.seal.seal(world, this.uuid, this.pos, ModSounds.RAID_CHAIN_LOCK);
		this.wakeSpotlight(world);
		// Each roll draws a fresh seed from the world's random, so separate rolls share no
		// sequence.
		this.spawnCrate(world, JavaRandom.ofInternal(world.m_5822_().nextLong()));
		world.m_5594_(null, this.pos, SoundEvents.f_11736_, SoundSource.BLOCKS, 1.4f, 0.7f);
	}

	/** Places the spotlight at a random bearing from the centre, heading back toward it, with a narrow beam. */
	private void wakeSpotlight(ServerLevel world) {
		RandomSource random = JavaRandom.ofInternal(world.m_5822_().nextLong());
		double angle = random.nextDouble() * Math.PI * 2.0;
		double halfWidth = this.requireConfig().spotlight().roamHalfWidth();
		// Example: roamHalfWidth 10 gives distance min(16, 10) = 10. Angle 0 then places the light
		// at centreX + 10, centreZ, facing angle + π, back toward the centre.
		double distance = Math.min(LIGHT_START_DISTANCE, halfWidth);
		double x = this.centreX() + Math.cos(angle) * distance;
		double z = this.centreZ() + Math.sin(angle) * distance;
		// Example: a stage-1 lightRadius of 5 starts the beam at 1.5. `moveSpotlight` widens it
		// toward the stage radius on later ticks.
		float radius = this.requireConfig().stage(1).lightRadius() * LIGHT_START_RADIUS_SHARE;
		this.spotlight = TempleSpotlight.startingAt(x, z, angle + Math.PI, radius);
	}

	private double centreX() {
		// Block centre of the controller. The roam square and every clamp are centred here.
		return this.pos.m_123341_() + 0.5;
	}

	private double centreZ() {
		return this.pos.m_123343_() + 0.5;
	}

	@Override
	public void onTick(ServerLevel world) {
		// A deleted room skips everything, including the seal tick and the base tick.
		if (this.isDeleted()) {
			return;
		}

		// Players and zone are refreshed before the phase logic so `runners` and `hasPlayer` see
		// this tick's occupants.
		this.refreshPlayers(world);
		this.registerZone(world);

		if (this.config == null) {
			this.endOutdatedRoom(world);
		} else if (this.phase == Phase.RUNNING) {
			this.tickRun(world);
		} else if (this.phase == Phase.ALARM) {
			this.tickAlarm(world);
		} else if (this.phase == Phase.DONE) {
			// `finish` only marks the phase DONE, so deletion comes one tick later, after the seal
			// and base tick have run once more.
			this.setDeleted(true);
		}

		// The seal ticks after the phase logic, so a seal or unseal done this tick is ticked right
		// away.
		this.seal.tick(world, this.uuid, this.pos);
		super.onTick(world);
	}

	/** A room without a config: free whatever it holds, unseal it and delete it. */
	private void endOutdatedRoom(ServerLevel world) {
		this.discardCrate(world);
		this.removeGateway(world);
		this.seal.unseal(world, this.uuid, this.pos, ModSounds.RAID_GATE_OPEN);
		this.setControllerState(world, ChallengeControllerBlockEntity.State.DESTROYED);
		this.phase = Phase.DONE;
		this.setDeleted(true);
	}

	private void tickRun(ServerLevel world) {
		long now = world.m_46467_();
		List<ServerPlayer> runners = this.runners(world);

		if (runners.isEmpty()) {
			// The count covers consecutive empty ticks. With `EMPTY_ROOM_TICKS` at 200, 200 ticks
			// in a row with no runner end the run as a failure; any tick with a runner resets the
			// count below. While the room is empty the crate, light and meters are frozen, because
			// this branch returns early.
			if (++this.emptyTicks >= EMPTY_ROOM_TICKS) {
				this.finish(world, false);
			}

			return;
		}

		this.emptyTicks = 0;

		// Based on world time, so the sweep runs on ticks that are multiples of 40, not 40 ticks
		// after the run starts.
		if (now % STRAY_CRATE_SWEEP_TICKS == 0) {
			this.discardStrayCrates(world);
		}

		// Besides looking the crate up, `findCrate` counts missing ticks and may respawn the
		// crate, in which case it returns null for this tick.
		TempleCrateEntity crate = this.findCrate(world);

		if (crate != null) {
			this.tickCrate(world, crate);
		}

		// Banking the crate can finish the run.
		if (this.phase != Phase.RUNNING || this.spotlight == null) {
			return;
		}

		this.moveSpotlight(world, this.spotlight, runners);
		this.tickVisibility(world, this.spotlight, runners, now, crate);

		// `tickVisibility` can raise the alarm, so the phase is checked again before the gateway
		// is kept up.
		if (this.phase == Phase.RUNNING) {
			this.keepGateway(world);
		}
	}

	/** Online participants who are alive, not spectating and in this world. */
	private List<ServerPlayer> runners(ServerLevel world) {
		List<ServerPlayer> runners = new ArrayList<>();

		for (ServerPlayer player : this.getOnlinePlayers(world)) {
			if (player.m_6084_() && !player.m_5833_() && player.f_19853_ == world) {
				runners.add(player);
			}
		}

		return runners;
	}

	@Nullable
	private static ServerPlayer runnerWithId(List<ServerPlayer> runners, @Nullable UUID playerId) {
		if (playerId == null) {
			return null;
		}

		for (ServerPlayer runner : runners) {
			if (runner.m_142081_().equals(playerId)) {
				return runner;
			}
		}

		return null;
	}

	// == Spotlight =============================================================

	private void moveSpotlight(ServerLevel world, TempleSpotlight light, List<ServerPlayer> runners) {
		TempleWatchersConfig.Spotlight numbers = this.requireConfig().spotlight();
		WatcherStage stageNumbers = this.requireConfig().stage(this.stage);
		// The beam grows toward the stage radius before any move, even while locked, so a newly
		// raised stage widens it over time.
		light.growToward(stageNumbers.lightRadius(), numbers.growBlocksPerTick());

		// While the locked runner is present, the locked branch returns early, so roam targets and
		// edge bounces are ignored until the lock drops.
		if (light.isLocked()) {
			ServerPlayer target = runnerWithId(runners, light.getLockedPlayer());

			if (target != null) {
				this.huntLockedPlayer(world, light, target, stageNumbers);
				return;
			}

			// The locked player is no longer among the runners: drop the lock.
			light.releaseLock();
		}

		if (light.needsNewTarget()) {
			this.pickSpotlightTarget(world, light, runners);
		}

		boolean hitTheEdge = light.move(
				light.getTargetX(), light.getTargetZ(),
				stageNumbers.lightBlocksPerTick(), numbers.turnRadiansPerTick(),
				this.centreX(), this.centreZ(), numbers.roamHalfWidth());

		if (hitTheEdge) {
			// It bounced off the wall: take a fresh heading instead of ploughing into it.
			this.pickSpotlightTarget(world, light, runners);
		}
	}

	/** Chases a locked runner while they stand under open light, otherwise searches around the last sighting. */
	private void huntLockedPlayer(ServerLevel world, TempleSpotlight light, ServerPlayer target, WatcherStage stageNumbers) {
		TempleWatchersConfig.Spotlight numbers = this.requireConfig().spotlight();

		if (TempleSpotlight.isUnderOpenLight(world, target.m_20182_(), this.lightCeilingY(), this.hallFloorY())) {
			// Each tick under open light refreshes the last-seen spot that `pickSearchTarget`
			// centres on once the runner hides.
			light.sawAt(target.m_20185_(), target.m_20189_());
			light.move(target.m_20185_(), target.m_20189_(),
					numbers.chaseBlocksPerTick(), numbers.chaseTurnRadiansPerTick(),
					this.centreX(), this.centreZ(), numbers.roamHalfWidth());
			return;
		}

		// Out of sight: search the area of the last sighting.
		if (light.needsNewTarget()) {
			this.pickSearchTarget(world, light);
		}

		// Searching uses the stage's normal speed with the chase turn rate.
		light.move(light.getTargetX(), light.getTargetZ(),
				stageNumbers.lightBlocksPerTick(), numbers.chaseTurnRadiansPerTick(),
				this.centreX(), this.centreZ(), numbers.roamHalfWidth());
	}

	/**
	 * A search target at a random bearing from the last sighting, between {@link #SEARCH_MIN_SHARE}
	 * and all of {@code searchBlocks} away, clamped to the roam area.
	 */
	private void pickSearchTarget(ServerLevel world, TempleSpotlight light) {
		TempleWatchersConfig.Spotlight numbers = this.requireConfig().spotlight();
		RandomSource random = JavaRandom.ofInternal(world.m_5822_().nextLong());
		double halfWidth = numbers.roamHalfWidth();
		double angle = random.nextDouble() * Math.PI * 2.0;
		// The factor runs from 0.35 to just under 1.0. Example: searchBlocks 10 gives a distance
		// from 3.5 to under 10 blocks.
		double distance = numbers.searchBlocks() * (SEARCH_MIN_SHARE + 0.65 * random.nextDouble());
		// Each axis is clamped to the roam square on its own, so a sighting near a wall can give a
		// target closer than the minimum share.
		double targetX = Mth.m_14008_(light.getLastSeenX() + Math.cos(angle) * distance,
				this.centreX() - halfWidth, this.centreX() + halfWidth);
		double targetZ = Mth.m_14008_(light.getLastSeenZ() + Math.sin(angle) * distance,
				this.centreZ() - halfWidth, this.centreZ() + halfWidth);
		light.roamTo(targetX, targetZ);
	}

	/**
	 * A fresh roam target, sometimes near the carrier (or a random runner), otherwise anywhere in the
	 * roam area, redrawn up to {@link #LIGHT_TARGET_TRIES} times until it is at least
	 * {@link #LIGHT_MIN_HOP_BLOCKS} away.
	 */
	private void pickSpotlightTarget(ServerLevel world, TempleSpotlight light, List<ServerPlayer> runners) {
		TempleWatchersConfig.Spotlight numbers = this.requireConfig().spotlight();
		RandomSource random = JavaRandom.ofInternal(world.m_5822_().nextLong());
		ServerPlayer carrier = runnerWithId(runners, this.carrierId);
		// The carrier is always preferred. A random runner is drawn only when nobody carries the
		// crate; with no runners at all, every attempt uses the whole roam area.
		ServerPlayer focus = (carrier != null) ? carrier : (runners.isEmpty() ? null : runners.get(random.nextInt(runners.size())));
		double halfWidth = numbers.roamHalfWidth();
		double targetX = this.centreX();
		double targetZ = this.centreZ();

		// The centre defaults are always overwritten, because the loop runs at least once.
		for (int attempt = 0; attempt < LIGHT_TARGET_TRIES; attempt++) {
			if (focus != null && random.nextFloat() < numbers.nearPlayerShare()) {
				double angle = random.nextDouble() * Math.PI * 2.0;
				double distance = random.nextDouble() * numbers.nearPlayerBlocks();
				targetX = focus.m_20185_() + Math.cos(angle) * distance;
				targetZ = focus.m_20189_() + Math.sin(angle) * distance;
			} else {
				targetX = this.centreX() + (random.nextDouble() * 2.0 - 1.0) * halfWidth;
				targetZ = this.centreZ() + (random.nextDouble() * 2.0 - 1.0) * halfWidth;
			}

			targetX = Mth.m_14008_(targetX, this.centreX() - halfWidth, this.centreX() + halfWidth);
			targetZ = Mth.m_14008_(targetZ, this.centreZ() - halfWidth, this.centreZ() + halfWidth);

			// If all six draws land within 6 blocks of the light, the sixth is still used.
			// Example: a light at the centre of a 4-block-wide roam area can never hop 6 blocks
			// along one axis, so it keeps the last draw.
			if (light.distanceTo(targetX, targetZ) >= LIGHT_MIN_HOP_BLOCKS) {
				break;
			}
		}

		light.roamTo(targetX, targetZ);
	}

	// == Visibility ============================================================

	private void tickVisibility(ServerLevel world, TempleSpotlight light, List<ServerPlayer> runners, long now, @Nullable TempleCrateEntity crate) {
		TempleWatchersConfig.Visibility rates = this.requireConfig().visibility();
		double ceilingY = this.lightCeilingY();
		double floorY = this.hallFloorY();
		Set<UUID> present = new HashSet<>();

		for (ServerPlayer runner : runners) {
			present.add(runner.m_142081_());
			boolean open = TempleSpotlight.isUnderOpenLight(world, runner.m_20182_(), ceilingY, floorY);
			boolean lit = open && light.reaches(runner.m_20185_(), runner.m_20189_());
			this.visibility.setSight(runner.m_142081_(),
					lit ? TempleVisibility.Sight.LIT : (open ? TempleVisibility.Sight.EXPOSED : TempleVisibility.Sight.HIDDEN));
			boolean carrying = runner.m_142081_().equals(this.carrierId);
			float level = this.visibility.update(runner, lit, carrying, rates);

			// The first runner to reach 100 raises the alarm and returns at once. Runners after
			// them are not updated this tick, and the forget and lock steps below are skipped.
			if (level >= 100.0f) {
				this.raiseAlarm(world, light, runner, now, crate);
				return;
			}

			this.heartbeat(runner, level, now);
		}

		// Only runners seen this tick are kept, so players who left, died or went offline are
		// dropped from the data this call holds.
		this.visibility.forgetMotionOfAllBut(present);
		this.updateLock(world, light, runners, rates);
	}

	/** A heartbeat to the watched player at 75+, quickening at 90 — the warning before the alarm. */
	private void heartbeat(ServerPlayer runner, float level, long now) {
		if (level < HEARTBEAT_FROM) {
			return;
		}

		// Example: level 80 beats when the game time is a multiple of 14, level 95 when it is a
		// multiple of 9, and anything below 75 stays silent.
		int every = (level >= FAST_HEARTBEAT_FROM) ? FAST_HEARTBEAT_TICKS : HEARTBEAT_TICKS;

		if (now % every == 0) {
			runner.m_6330_(SoundEvents.f_12208_, SoundSource.HOSTILE, 0.9f, 0.5f);
		}
	}

	/** Locks onto the most visible runner at or above {@code lockAt}, and releases the lock at or below {@code releaseAt}. */
	private void updateLock(ServerLevel world, TempleSpotlight light, List<ServerPlayer> runners, TempleWatchersConfig.Visibility rates) {
		// While locked the light never switches to another runner. It only releases, and a new
		// target is picked on a later tick.
		if (light.isLocked()) {
			ServerPlayer target = runnerWithId(runners, light.getLockedPlayer());

			// Example: with releaseAt 30, a locked runner whose level falls to 30 is released, and
			// so is one who left the runner list.
			if (target == null || this.visibility.levelOf(target.m_142081_()) <= rates.releaseAt()) {
				light.releaseLock();

				if (target != null) {
					// Tell the released player the lock is gone.
					target.m_6330_(SoundEvents.f_11738_, SoundSource.HOSTILE, 0.7f, 1.6f);
				}
			}

			return;
		}

		ServerPlayer spotted = null;
		// Starting `highest` at lockAt means nobody below it is chosen. Because of `>=`, ties go
		// to the later runner. Example: with lockAt 60 and levels 55, 70, 70, the third runner is
		// locked.
		float highest = rates.lockAt();

		for (ServerPlayer runner : runners) {
			float level = this.visibility.levelOf(runner.m_142081_());

			if (level >= highest) {
				highest = level;
				spotted = runner;
			}
		}

		if (spotted == null) {
			return;
		}

		this.lockOnto(world, light, spotted);
	}

	/** Snaps the beam onto the spotted runner, locks on and plays the spotting sounds. */
	private void lockOnto(ServerLevel world, TempleSpotlight light, ServerPlayer spotted) {
		// The snap gets the same centre and half width that `move` uses, so the snapped beam is
		// held in the same roam square.
		light.snapTo(spotted.m_20185_(), spotted.m_20189_(), this.centreX(), this.centreZ(),
				this.requireConfig().spotlight().roamHalfWidth());
		light.lockOn(spotted.m_142081_(), spotted.m_142049_());
		world.m_6269_(null, spotted, SoundEvents.f_12503_, SoundSource.HOSTILE, 1.4f, 0.6f);
		world.m_6269_(null, spotted, SoundEvents.f_12001_, SoundSource.HOSTILE, 1.2f, 0.9f);
	}

	/** After a bank, the banker is raised to the lock level and the spotlight locks onto them. */
	private void spotTheBanker(ServerLevel world, @Nullable ServerPlayer banker) {
		// Called from `bank` after the next crate has spawned, so the banker is spotted while the
		// new stage begins. Nothing happens if the banker went offline.
		if (banker == null || this.spotlight == null) {
			return;
		}

		// Lifting the banker's level to lockAt lets them be locked the same way `updateLock` would
		// lock them.
		this.visibility.raiseTo(banker.m_142081_(), this.requireConfig().visibility().lockAt());
		this.lockOnto(world, this.spotlight, banker);
	}

	/**
	 * The caught player is slowed, lifted and shoved away from the nearest watcher while the alarm
	 * sounds at every face. The run ends after {@link #ALARM_TICKS}.
	 */
	private void raiseAlarm(ServerLevel world, TempleSpotlight light, ServerPlayer caught, long now, @Nullable TempleCrateEntity crate) {
		this.phase = Phase.ALARM;
		this.alarmTick = now;
		this.alarmEntityId = caught.m_142049_();
		// `alarmEntityId` and `alarmTarget` are kept for rendering through their getters and for
		// `tickAlarm`, which follows the entity.
		this.alarmTarget = caught.m_146892_();
		// Locking here keeps `getLockedPlayer` on the caught runner for as long as the alarm
		// lasts.
		light.lockOn(caught.m_142081_(), caught.m_142049_());

		// The crate is dropped whenever anyone carries it, even if the carrier is not the caught
		// runner.
		if (crate != null && this.carrierId != null) {
			// The carried crate is set down on the spot.
			this.setDown(world, crate);
		}

		this.pushAwayFromNearestFace(caught);
		caught.m_7292_(new MobEffectInstance(ModEffects.SLOWNESS, ALARM_SLOW_TICKS, ALARM_SLOW_AMPLIFIER, false, false, true));
		world.m_5594_(null, this.pos, SoundEvents.f_11699_, SoundSource.HOSTILE, 3.0f, 0.6f);
		world.m_6269_(null, caught, SoundEvents.f_11738_, SoundSource.HOSTILE, 1.4f, 1.4f);

		for (WatcherFace face : this.faces) {
			world.m_5594_(null, new BlockPos(face.eyeCentre(this.pos)), SoundEvents.f_12507_, SoundSource.HOSTILE, 2.0f, 0.5f);
		}
	}

	/** The horizontal shove directly away from the nearest watcher face, plus a lift. */
	private void pushAwayFromNearestFace(ServerPlayer caught) {
		Vec3 nearest = null;

		for (WatcherFace face : this.faces) {
			Vec3 eyes = face.eyeCentre(this.pos);

			// Compares squared distances, which orders the faces the same as true distance without
			// a square root.
			if (nearest == null || eyes.m_82557_(caught.m_20182_()) < nearest.m_82557_(caught.m_20182_())) {
				nearest = eyes;
			}
		}

		if (nearest == null) {
			return;
		}

		Vec3 away = new Vec3(caught.m_20185_() - nearest.f_82479_, 0.0, caught.m_20189_() - nearest.f_82481_);
		// Example: caught at x 10, z 0 with the nearest eyes at x 4, z 0 gives away = (6, 0, 0),
		// so the unit vector (1, 0, 0) is scaled by alarmPush. A runner almost straight below the
		// face gets no sideways shove but is still lifted.
		Vec3 push = (away.m_82556_() < 1.0E-4) ? Vec3.f_82478_ : away.m_82541_().m_82490_(this.requireConfig().alarmPush());
		caught.m_20334_(push.f_82479_, ALARM_LIFT, push.f_82481_);
		caught.f_19864_ = true;
	}

	/** Keeps the beam on the caught runner until the alarm times out and the run ends. */
	private void tickAlarm(ServerLevel world) {
		// The caught entity may be gone; the beam then stays where it is, and the run still ends
		// on time.
		Entity caught = world.m_6815_(this.alarmEntityId);

		if (this.spotlight != null && caught != null) {
			TempleWatchersConfig.Spotlight numbers = this.requireConfig().spotlight();
			this.spotlight.move(caught.m_20185_(), caught.m_20189_(),
					numbers.chaseBlocksPerTick(), numbers.chaseTurnRadiansPerTick(),
					this.centreX(), this.centreZ(), numbers.roamHalfWidth());
		}

		// Example: alarmTick 1000 ends the run at game time 1040 as a failed run. Banked rewards
		// are still paid out.
		if (world.m_46467_() - this.alarmTick >= ALARM_TICKS) {
			this.finish(world, false);
		}
	}

	// == The crate =============================================================

	@Nullable
	private TempleCrateEntity findCrate(ServerLevel world) {
		if (this.crateId == null) {
			return null;
		}

		Entity entity = world.m_8791_(this.crateId);

		// A live crate resets the missing count, so only consecutive misses count.
		if (entity instanceof TempleCrateEntity crate && crate.m_6084_()) {
			this.crateMissingTicks = 0;
			return crate;
		}

		// Example: a crate unloaded or killed for 40 straight ticks is respawned. It keeps the
		// same reward and destination but gets a new UUID, and the carrier is dropped.
		if (++this.crateMissingTicks >= CRATE_MISSING_TICKS) {
			// Missing for too long: spawn a fresh crate.
			this.carrierId = null;
			this.respawnCrate(world);
		}

		return null;
	}

	/** Removes every temple crate in the room other than the current one. */
	private void discardStrayCrates(ServerLevel world) {
		// The zone is offset by `pos` to get the world box.
		AABB room = this.zone.offset(this.pos).toAABB();

		// When `crateId` is null the filter matches every crate, so all temple crates in the room
		// are removed. Strays are dismounted first so no player is left riding one.
		for (TempleCrateEntity stray : world.m_6443_(TempleCrateEntity.class, room, crate -> !crate.m_142081_().equals(this.crateId))) {
			stray.m_8127_();
			stray.m_146870_();
		}
	}

	/** Rolls the crate reward for the current stage, spawns the crate and rolls its destination. */
	private void spawnCrate(ServerLevel world, RandomSource random) {
		// Stage 5 rolls no reward, which leaves the kind at -1 and the count at 0.
		boolean uniqueCrate = this.stage == 5;
		this.crateReward = uniqueCrate ? null : this.rollCrateReward(world, random);
		RaidHoardKind kind = (this.crateReward instanceof TileRewardChallengeAction tile) ? kindOf(tile) : null;
		// Kind and count are set before `respawnCrate`, because `configure` reads both.
		this.crateKind = (kind == null) ? -1 : kind.ordinal();
		this.crateCount = (this.crateReward instanceof TileRewardChallengeAction tile) ? tile.getConfig().count : 0;
		// The destination is reset so `respawnCrate` does not put the previous stage's spot on the
		// new crate. `rollDestination` then sets the new spot on the spawned entity.
		this.crateDestination = -1;
		this.carrierId = null;
		this.respawnCrate(world);
		this.rollDestination(world, random);
		world.m_5594_(null, this.pos, SoundEvents.f_11889_, SoundSource.BLOCKS, 1.2f, 0.6f);
	}

	private void respawnCrate(ServerLevel world) {
		// The old entity is discarded first, so the room tracks at most one crate.
		this.discardCrate(world);
		TempleCrateEntity crate = ModEntities.TEMPLE_CRATE.m_20615_(world);

		if (crate == null) {
			throw new IllegalStateException("the temple crate entity could not be created");
		}

		// The crate is told its owner room, controller position, floor height, kind, count and
		// carry-speed share before it enters the world.
		crate.configure(this.uuid, this.pos, this.hallFloorY(), this.crateKind, this.crateCount, this.requireConfig().carrySpeedShare());
		// On a respawn after the crate went missing, the destination already rolled is put on the
		// new entity.
		this.crateDestination().ifPresent(crate::setDestination);

		// Spawned with the zone bypass enabled.
		IZonedWorld.runWithBypass(world, true, () -> world.m_7967_(crate));
		this.crateId = crate.m_142081_();
		this.crateMissingTicks = 0;
	}

	private void discardCrate(ServerLevel world) {
		// If the crate is not loaded, the ids are still cleared, and that entity is no longer
		// tracked.
		Entity crate = (this.crateId == null) ? null : world.m_8791_(this.crateId);

		if (crate != null) {
			this.releaseFromCarrier(crate);
			crate.m_146870_();
		}

		this.crateId = null;
		this.carrierId = null;
	}

	/**
	 * Rolls the crate rewards and takes the first tile reward, with its count set to the current
	 * stage's chest count.
	 */
	@Nullable
	private ChallengeAction<?> rollCrateReward(ServerLevel world, RandomSource random) {
		TempleWatchersConfig numbers = this.requireConfig();
		int chests = numbers.stage(this.stage).chests();

		// Works on a copy of the reward pool, flattened at the vault level. Every action is
		// populated, but only the first tile reward is kept, with its count overwritten by the
		// stage's chest count. If the roll yields no tile reward, an exception is thrown.
		return numbers.crateRewards().copy()
				.flatten(random, this.getVaultLevel(world))
				.peek(action -> action.onPopulate(random))
				.filter(action -> action instanceof TileRewardChallengeAction)
				.map(action -> {
					((TileRewardChallengeAction) action).getConfig().count = chests;
					return action;
				})
				.findFirst()
				.orElseThrow(() -> new IllegalStateException("temple crate rewards "
						+ numbers.crateRewards().getText().getString() + " rolled no chest reward"));
	}

	/** The hoard kind of a crate reward, or null when its tile is not a hoard tile. */
	@Nullable
	private static RaidHoardKind kindOf(TileRewardChallengeAction tile) {
		// Reads the placeholder type of the reward's tile state. A tile that maps to no hoard
		// kind, or to one that is not a tile kind, gives null, so `crateKind` becomes -1.
		return RaidHoardKind.ofPlaceholder(tile.getConfig().tile.getState().get(PlaceholderBlock.TYPE))
				.filter(RaidHoardKind::isTile)
				.orElse(null);
	}

	/**
	 * Sets the crate down when its carrier is gone, dead, dismounted, out of the room or sneaking;
	 * banks it at its destination and updates its glow.
	 */
	private void tickCrate(ServerLevel world, TempleCrateEntity crate) {
		ServerPlayer carrier = (this.carrierId == null) ? null : world.m_142572_().m_6846_().m_11259_(this.carrierId);

		// A carrier who logged out, died, was dismounted, left the room or is sneaking drops the
		// crate where it is.
		if (this.carrierId != null && (carrier == null || !carrier.m_6084_() || crate.m_20202_() != carrier
				|| !this.hasPlayer(carrier) || carrier.m_6144_())) {
			this.setDown(world, crate);
			carrier = null;
		}

		TempleCrateEntity.Mode mode = crate.getMode();

		// ALTAR and RETURNING crates shine fully and are never banked from here.
		if (mode == TempleCrateEntity.Mode.ALTAR || mode == TempleCrateEntity.Mode.RETURNING) {
			crate.setGlowShare(1.0f);
			return;
		}

		Optional<BlockPos> destination = this.crateDestination();

		if (destination.isPresent()
				&& this.isAtDestination(carrier != null ? carrier.m_20182_() : crate.m_20182_(), destination.get())) {
			this.bank(world, crate, destination.get());
			return;
		}

		float carrierLevel = (carrier == null) ? 0.0f : this.visibility.levelOf(carrier.m_142081_());
		// Example: a carrier at level 40 gives glow 0.6. A crate on the ground gives 1.0.
		crate.setGlowShare(1.0f - carrierLevel / 100.0f);
	}

	private boolean isAtDestination(Vec3 holder, BlockPos destination) {
		double dx = holder.f_82479_ - (destination.m_123341_() + 0.5);
		double dz = holder.f_82481_ - (destination.m_123343_() + 0.5);
		// A door is stood on one block above its position; a pedestal at its own height.
		double standY = this.isDoorDestination() ? destination.m_123342_() + 1.0 : destination.m_123342_();

		// Example: for a pedestal at 10, 64, 10, a holder at 10.7, 64.5, 10.5 has dx 0.2, dz 0 and
		// a height gap of 0.5, so it banks. For a door at Y 64, height is measured from 65.
		return dx * dx + dz * dz <= BANK_REACH * BANK_REACH
				&& Math.abs(holder.f_82480_ - standY) <= BANK_HEIGHT;
	}

	/** Runner right-click: picks up the current crate when nobody carries it. */
	public void onCrateInteract(ServerLevel world, ServerPlayer player, TempleCrateEntity crate) {
		// Only the current crate can be picked up, and only during RUNNING, so stray crates and
		// the alarm ignore clicks.
		if (this.phase != Phase.RUNNING || !crate.m_142081_().equals(this.crateId)) {
			return;
		}

		if (this.carrierId != null) {
			return;
		}

		// Refused for players outside the room, spectators, players already carrying through
		// `TempleCarry`, and players who already have passengers.
		if (!this.hasPlayer(player) || player.m_5833_() || TempleCarry.isCarrying(player) || !player.m_20197_().isEmpty()) {
			return;
		}

		if (crate.getMode() == TempleCrateEntity.Mode.RETURNING) {
			return;
		}

		// `carrierId` and the mode are set only after the mount works, so a failed mount changes
		// nothing.
		if (!crate.m_7998_(player, true)) {
			return;
		}

		crate.setMode(TempleCrateEntity.Mode.CARRIED);
		this.carrierId = player.m_142081_();
		// Sync the new passenger to the carrier's client.
		player.f_8906_.m_141995_(new ClientboundSetPassengersPacket(player));
		player.m_6858_(false);
		world.m_6269_(null, player, SoundEvents.f_11678_, SoundSource.PLAYERS, 1.0f, 0.8f);
	}

	/** Rolls the pedestal (or, on the last stage, the door) the current crate must be brought to. */
	private void rollDestination(ServerLevel world, RandomSource random) {
		TempleWatchersConfig numbers = this.requireConfig();

		// Stage 5 may pick any door, even one used before.
		if (this.stage == 5) {
			this.crateDestination = random.nextInt(numbers.doors().size());
		} else {
			List<Integer> open = new ArrayList<>();

			// Example: four pedestals with 0 and 2 banked leave [1, 3]. Stages 1–4 each bank one
			// pedestal, so a config needs at least four pedestals to get through them.
			for (int index = 0; index < numbers.pedestals().size(); index++) {
				if (!this.banked.containsKey(index)) {
					open.add(index);
				}
			}

			if (open.isEmpty()) {
				throw new IllegalStateException("temple stage " + this.stage + " has no unbanked pedestal left");
			}

			this.crateDestination = open.get(random.nextInt(open.size()));
		}

		Optional<BlockPos> destination = this.crateDestination();

		if (destination.isPresent() && this.crateId != null && world.m_8791_(this.crateId) instanceof TempleCrateEntity crate) {
			crate.setDestination(destination.get());
		}

		// The chime plays at the destination so runners can hear where to go.
		destination.ifPresent(spot -> world.m_5594_(null, spot, SoundEvents.f_11739_, SoundSource.BLOCKS, 1.4f, 1.4f));
	}

	private boolean isDoorDestination() {
		return this.stage == 5;
	}

	private Optional<BlockPos> crateDestination() {
		// Empty before a roll, after `spawnCrate` resets the index, or without a config.
		if (this.crateDestination < 0 || this.config == null) {
			return Optional.empty();
		}

		List<BlockPos> spots = this.isDoorDestination()
				? this.config.doors()
				: this.config.pedestals();
		// The stored spot is relative and is offset by `pos` to get a world position.
		return Optional.of(this.pos.m_141952_(spots.get(this.crateDestination)));
	}

	/** Dismounts the crate from its carrier and forgets the carrier. */
	private void releaseFromCarrier(Entity crate) {
		// The vehicle is read before the dismount because it is gone afterwards.
		Entity vehicle = crate.m_20202_();
		crate.m_8127_();

		// Re-sync the former carrier's passengers to their client.
		if (vehicle instanceof ServerPlayer carrier) {
			// Every carrier case is re-synced, including the bank path, so no client still shows
			// the crate on the player.
			carrier.f_8906_.m_141995_(new ClientboundSetPassengersPacket(carrier));
		}

		this.carrierId = null;
	}

	private void setDown(ServerLevel world, TempleCrateEntity crate) {
		this.releaseFromCarrier(crate);
		crate.setMode(TempleCrateEntity.Mode.DOWN);
		crate.setGlowShare(1.0f);
		world.m_5594_(null, crate.m_142538_(), SoundEvents.f_12635_, SoundSource.PLAYERS, 1.0f, 0.8f);
	}

	/** Banks the crate at its destination: a pedestal keeps its reward and the next stage starts, a door ends the run. */
	private void bank(ServerLevel world, TempleCrateEntity crate, BlockPos destination) {
		// The banker is looked up before `releaseFromCarrier` clears `carrierId`; afterwards the
		// banker would be lost.
		ServerPlayer banker = (this.carrierId == null) ? null : world.m_142572_().m_6846_().m_11259_(this.carrierId);
		this.releaseFromCarrier(crate);
		crate.m_146870_();
		// The id is cleared before `spawnCrate`, so its `respawnCrate` finds nothing left to
		// discard.
		this.crateId = null;
		this.removeGateway(world);

		// A door puff rises one block above the door, where it is stood on; a pedestal puff sits
		// at the pedestal itself.
		Vec3 puff = this.isDoorDestination() ? Vec3.m_82539_(destination.m_7494_()) : Vec3.m_82539_(destination);
		GreedPixelBurstMessage.sendGroundPuff(world, puff, false, BANK_PUFF_PIXELS, BANK_PUFF_RADIUS);
		world.m_5594_(null, destination, SoundEvents.f_11739_, SoundSource.BLOCKS, 1.6f, 0.9f);
		world.m_5594_(null, destination, SoundEvents.f_144243_, SoundSource.BLOCKS, 1.6f, 0.8f);

		if (this.isDoorDestination()) {
			// The door index is kept so `payOut` can place the unique crate over it.
			this.uniqueCrateDoor = this.crateDestination;
			this.finish(world, true);
			return;
		}

		// Stored under the pedestal index before `stage++`, so the next `rollDestination` leaves
		// this pedestal out.
		this.banked.put(this.crateDestination, this.crateReward);

		if (world.m_7702_(destination) instanceof TemplePedestalBlockEntity pedestal) {
			pedestal.bank(this.crateKind, this.facingTheAltar(destination));
		}

		// The stage is raised before `spawnCrate`, which rolls the chest count and destination for
		// the new stage.
		this.stage++;
		this.spawnCrate(world, JavaRandom.ofInternal(world.m_5822_().nextLong()));
		this.spotTheBanker(world, banker);
	}

	/** The direction from the given spot toward the controller. */
	private Direction facingTheAltar(BlockPos from) {
		// Only the x and z differences between the spot and the controller are used, so the height
		// gap never changes the facing.
		return Direction.m_122372_(this.pos.m_123341_() - from.m_123341_(), 0.0f, this.pos.m_123343_() - from.m_123343_());
	}

	/** On the door stage, keeps a gateway standing above the destination door. */
	private void keepGateway(ServerLevel world) {
		// Stage 5 only, and only once a door has been rolled.
		if (!this.isDoorDestination() || this.crateDestination < 0) {
			return;
		}

		// A gateway that still exists is kept, and a missing one is rebuilt, so killing it only
		// makes it reappear on the next running tick.
		if (this.gatewayId != null && world.m_8791_(this.gatewayId) instanceof MobGatewayEntity) {
			return;
		}

		BlockPos door = this.pos.m_141952_(this.requireConfig().doors().get(this.crateDestination));
		MobGatewayEntity gateway = ModEntities.MOB_GATEWAY.m_20615_(world);

		if (gateway == null) {
			throw new IllegalStateException("the temple unique crate door could not create its gateway");
		}

		// It stands one block above the door, where the crate is banked.
		gateway.configureDriven(Vec3.m_82539_(door.m_7494_()), GATEWAY_HALF_WIDTH, MobGatewayEntity.Look.TEMPLE, true);
		IZonedWorld.runWithBypass(world, true, () -> world.m_7967_(gateway));
		this.gatewayId = gateway.m_142081_();
	}

	private void removeGateway(ServerLevel world) {
		if (this.gatewayId == null) {
			return;
		}

		Entity gateway = world.m_8791_(this.gatewayId);

		if (gateway != null) {
			gateway.m_146870_();
		}

		this.gatewayId = null;
	}

	private void finish(ServerLevel world, boolean fullRun) {
		// Only RUNNING or ALARM rooms finish, so a second call, or a call on an IDLE or DONE room,
		// does nothing.
		if (this.phase != Phase.RUNNING && this.phase != Phase.ALARM) {
			return;
		}

		// DONE is set first, so nothing this call starts can end the run a second time.
		this.phase = Phase.DONE;
		this.discardCrate(world);
		this.removeGateway(world);
		this.seal.unseal(world, this.uuid, this.pos, ModSounds.RAID_GATE_OPEN);
		// Payout runs only when a vault exists for this world.
		ServerVaults.get(world).ifPresent(vault -> this.payOut(world, vault, fullRun));
		this.setControllerState(world, ChallengeControllerBlockEntity.State.DESTROYED);
		SoundEvent finale = fullRun ? ModSounds.PUZZLE_COMPLETION_MAJOR
				: (this.banked.isEmpty() ? ModSounds.PUZZLE_COMPLETION_FAIL : ModSounds.PUZZLE_COMPLETION_MINOR);
		world.m_5594_(null, this.pos, finale, SoundSource.MASTER, 1.0f, 1.0f);
	}

	/**
	 * Fires the room event, rains every banked reward at its pedestal and, on a full run, places the
	 * unique crate above its door.
	 */
	private void payOut(ServerLevel world, Vault vault, boolean fullRun) {
		// A full run fires the complete event, while both an empty-room timeout and an alarm fire
		// the fail event.
		if (fullRun) {
			CommonEvents.CHALLENGE_ROOM_COMPLETE.invoke(vault, world, this.players, this, this.pos, this.zone.offset(this.pos));
		} else {
			CommonEvents.CHALLENGE_ROOM_FAIL.invoke(vault, world, this.players, this, this.pos, this.zone.offset(this.pos));
		}

		RandomSource random = JavaRandom.ofInternal(world.m_5822_().nextLong());
		TempleWatchersConfig numbers = this.requireConfig();

		// Runs in banking order for every banked pedestal, on full and failed runs alike.
		for (Map.Entry<Integer, ChallengeAction<?>> entry : this.banked.entrySet()) {
			BlockPos pedestalPos = this.pos.m_141952_(numbers.pedestals().get(entry.getKey()));

			// Clear the pedestal before its reward rains.
			if (world.m_7702_(pedestalPos) instanceof TemplePedestalBlockEntity pedestal) {
				// The pedestal is cleared before its reward drops.
				pedestal.clear();
			}

			GreedPixelBurstMessage.sendGroundPuff(world, Vec3.m_82539_(pedestalPos.m_7494_()), false, BANK_PUFF_PIXELS, BANK_PUFF_RADIUS);

			// Rewards rain only in a `VirtualWorld` and only for entries that have a reward.
			if (world instanceof VirtualWorld virtualWorld && entry.getValue() != null) {
				ChallengeRewardDrop.rain(virtualWorld, vault, pedestalPos, REWARD_RAIN_RADIUS, List.of(entry.getValue()), random);
			}
		}

		// Needs a full run and a recorded door. The crate goes one block above the door, facing
		// the controller.
		if (fullRun && this.uniqueCrateDoor >= 0 && world instanceof VirtualWorld virtualWorld) {
			BlockPos door = this.pos.m_141952_(numbers.doors().get(this.uniqueCrateDoor)).m_7494_();
			ChallengeRewardDrop.placeUniqueCrate(virtualWorld, vault, door, this.facingTheAltar(door), numbers.uniqueCrateLootTable());
		}

		// Cleared after payout so a later pass cannot pay the same rewards twice.
		this.banked.clear();
	}

	// == Lifecycle ending ======================================================

	/** Removing the room frees its crate and gateway and unseals it. */
	@Override
	public void onRemove(MinecraftServer server) {
		super.onRemove(server);
		ServerLevel world = server.m_129880_(this.dimension);

		// If the dimension is not loaded, nothing is freed here.
		if (world == null) {
			return;
		}

		this.discardCrate(world);
		this.removeGateway(world);
		this.seal.unseal(world, this.uuid, this.pos, ModSounds.RAID_GATE_OPEN);
		this.setControllerState(world, ChallengeControllerBlockEntity.State.DESTROYED);
	}

	@Override
	public boolean shouldRenderObjectives() {
		// The base objectives are shown only once the run is over.
		return this.phase == Phase.DONE;
	}

	@Override
	@OnlyIn(Dist.CLIENT)
	public void onRender(ChallengeRenderContext context) {
		super.onRender(context);

		// The temple HUD is drawn only for a room that is not done and still has a config.
		if (this.phase == Phase.DONE || this.config == null) {
			return;
		}

		TempleRoomHud.render(this, context.getMatrices(), context.getWidth());
	}

	// == NBT ===================================================================

	@Override
	public Optional<CompoundTag> writeNbt() {
		// Fields are added to whatever the base manager writes. Faces are left out because
		// `readNbt` rebuilds them from the config.
		return super.writeNbt().map(nbt -> {
			Adapters.BLOCK_CUBOID.writeNbt(this.zone).ifPresent(tag -> nbt.m_128365_("zone", tag));

			if (this.config != null) {
				nbt.m_128365_("config", this.config.writeNbt());
			}

			ListTag banked = new ListTag();
			// Written in the map's insertion order, so after loading, payout follows the original
			// banking order.
			this.banked.forEach((pedestal, reward) -> {
				CompoundTag entry = new CompoundTag();
				entry.m_128405_("pedestal", pedestal);
				Adapters.CHALLENGE_ACTION.writeNbt(reward).ifPresent(tag -> entry.m_128365_("reward", tag));
				banked.add(entry);
			});
			nbt.m_128365_("banked", banked);
			nbt.m_128365_("visibility", this.visibility.writeNbt());

			if (this.spotlight != null) {
				nbt.m_128365_("spotlight", this.spotlight.writeNbt());
			}

			nbt.m_128359_("phase", this.phase.name());
			nbt.m_128405_("stage", this.stage);

			// The UUIDs are written only when set, and `readNbt` reads a missing key as null.
			if (this.crateId != null) {
				nbt.m_128362_("crate", this.crateId);
			}

			if (this.carrierId != null) {
				nbt.m_128362_("carrier", this.carrierId);
			}

			if (this.gatewayId != null) {
				nbt.m_128362_("gateway", this.gatewayId);
			}

			Adapters.CHALLENGE_ACTION.writeNbt(this.crateReward).ifPresent(tag -> nbt.m_128365_("crateReward", tag));
			nbt.m_128405_("crateKind", this.crateKind);
			nbt.m_128405_("crateCount", this.crateCount);
			nbt.m_128405_("crateDestination", this.crateDestination);
			nbt.m_128405_("uniqueCrateDoor", this.uniqueCrateDoor);
			nbt.m_128356_("alarmTick", this.alarmTick);
			nbt.m_128405_("alarmEntityId", this.alarmEntityId);
			nbt.m_128347_("alarmTargetX", this.alarmTarget.f_82479_);
			nbt.m_128347_("alarmTargetY", this.alarmTarget.f_82480_);
			nbt.m_128347_("alarmTargetZ", this.alarmTarget.f_82481_);
			this.seal.writeNbt(nbt);
			return nbt;
		});
	}

	@Override
	public void readNbt(CompoundTag nbt) {
		super.readNbt(nbt);
		// Tag type 10 marks a compound.
		this.zone = Adapters.BLOCK_CUBOID.readNbt(nbt.m_128423_("zone")).orElse(null);

		// A missing config or one in an older shape loads as null, ending the room on its next tick.
		CompoundTag configTag = nbt.m_128469_("config");
		// A config that is missing or in an older shape loads as null. The room is then ended on
		// its next tick, without paying out.
		this.config = nbt.m_128425_("config", 10) && TempleWatchersConfig.isCurrentShape(configTag)
				? TempleWatchersConfig.readNbt(configTag)
				: null;
		// Faces are rebuilt from the loaded config, the same way the constructor builds them.
		this.faces.clear();

		if (this.config != null) {
			this.faces.addAll(WatcherFace.groupEyes(this.config.eyes()));
		}

		// Cleared before reading so a second load does not merge old entries.
		this.banked.clear();
		ListTag banked = nbt.m_128437_("banked", 10);

		for (int index = 0; index < banked.size(); index++) {
			CompoundTag entry = banked.m_128728_(index);
			this.banked.put(entry.m_128451_("pedestal"),
					Adapters.CHALLENGE_ACTION.readNbt(entry.m_128423_("reward")).orElse(null));
		}

		this.visibility.readNbt(nbt.m_128437_("visibility", 10));
		this.spotlight = nbt.m_128425_("spotlight", 10)
				? TempleSpotlight.readNbt(nbt.m_128469_("spotlight"))
				: null;
		// The phase is stored by constant name, so renaming a `Phase` constant breaks saved rooms.
		this.phase = Phase.valueOf(nbt.m_128461_("phase"));
		this.stage = nbt.m_128451_("stage");
		this.crateId = nbt.m_128403_("crate") ? nbt.m_128342_("crate") : null;
		this.carrierId = nbt.m_128403_("carrier") ? nbt.m_128342_("carrier") : null;
		this.gatewayId = nbt.m_128403_("gateway") ? nbt.m_128342_("gateway") : null;
		this.crateReward = Adapters.CHALLENGE_ACTION.readNbt(nbt.m_128423_("crateReward")).orElse(null);
		this.crateKind = nbt.m_128451_("crateKind");
		this.crateCount = nbt.m_128451_("crateCount");
		this.crateDestination = nbt.m_128451_("crateDestination");
		this.uniqueCrateDoor = nbt.m_128451_("uniqueCrateDoor");
		this.alarmTick = nbt.m_128454_("alarmTick");
		// A missing key gives -1, as in a room that never raised an alarm.
		this.alarmEntityId = nbt.m_128441_("alarmEntityId") ? nbt.m_128451_("alarmEntityId") : -1;
		this.alarmTarget = new Vec3(nbt.m_128459_("alarmTargetX"), nbt.m_128459_("alarmTargetY"), nbt.m_128459_("alarmTargetZ"));
		this.seal.readNbt(nbt);
	}

	/**
	 * Saved by name in `writeNbt`.
	 */
	public enum Phase {
		IDLE,
		RUNNING,
		ALARM,
		DONE
	}
}
