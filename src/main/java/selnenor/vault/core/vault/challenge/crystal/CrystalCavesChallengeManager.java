/*
 * Runs one crystal-mining challenge room from idle through mining to done, driven each server tick
 * by onTick. When the room can start, it collects the crystal cores loaded in the room's zone as
 * LitCrystal entries, seals the room and allows the surgery's breakable blocks. Each mining tick
 * the first player mining a ready core grips it, and gripped crystals advance pop by pop until
 * they are banked or shattered. Banked ores are thrown onto pile spots around the pillar, and a
 * shatter starts a cave-in. Once every crystal is done the room unseals and may pay a jackpot, and
 * all of this state round-trips through NBT so a reload resumes the run.
 */
package selnenor.vault.core.vault.challenge.crystal;

import selnenor.vault.block.CrystalCoreBlock;
import selnenor.vault.block.entity.CrystalCoreTileEntity;
import selnenor.vault.block.entity.challenge.ChallengeControllerBlockEntity;
import selnenor.vault.client.render.challenge.CrystalCavesRoomHud;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.challenge.action.ChallengeAction;
import selnenor.vault.core.vault.challenge.action.FloatingItemRewardChallengeAction;
import selnenor.vault.core.vault.challenge.base.ChallengeManager;
import selnenor.vault.core.vault.challenge.base.ChallengeRewardDrop;
import selnenor.vault.core.vault.challenge.base.ChallengeRoomSeal;
import selnenor.vault.core.vault.challenge.curse.renderer.context.ChallengeRenderContext;
import selnenor.vault.core.vault.objective.greed.GreedNatives;
import selnenor.vault.core.vault.wave.SpawnerMob;
import selnenor.vault.core.world.storage.BlockCuboid;
import selnenor.vault.core.world.storage.IZonedWorld;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.entity.entity.VaultDamageNumberEntity;
import selnenor.vault.init.ModSounds;
import selnenor.vault.mixin.AccessorServerPlayerGameMode;
import selnenor.vault.util.VaultDamageHelper;
import selnenor.vault.world.BlockCracks;
import selnenor.vault.world.LoadedBlockEntities;
import selnenor.vault.world.ThrownBlocks;
import selnenor.vault.world.data.ServerVaults;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.common.ToolActions;

/**
 * Holds one room's run; the phase field gates which part of onTick runs, and the crystals list is
 * the only record of per-crystal progress.
 */
public class CrystalCavesChallengeManager extends ChallengeManager {

	/**
	 * Passed to the room seal as its owner prefix.
	 */
	private static final String SEAL_OWNER_PREFIX = "crystal_caves/";

	// Fallback room size around the pillar, and the room's vertical reach.
	private static final int ROOM_HALF_SIZE = 23;
	/**
	 * Used as a signed offset, so the room spans -46 to 46, which is 93 blocks tall;
	 * ROOM_HALF_SIZE gives a 47-block-wide fallback square and is also the outer radius of the
	 * second pile refill pass.
	 */
	private static final int ROOM_REACH_UP_AND_DOWN = 46;

	// Pile spots: the ring around the pillar, growing out to the whole room.
	private static final int PILE_MIN_RADIUS = 2;
	private static final int PILE_MAX_LAYERS = 5;

	// Stagger and cap for the ores thrown from a banked crystal.
	private static final int FLIGHT_STAGGER_MILLIS = 60;
	/**
	 * Both go to ThrownBlocks.throwFrom, which receives every throw in the list together with this
	 * cap.
	 */
	private static final int MAX_FLIGHTS = 24;
	// The shatter particle count per lost ore and its cap.
	private static final int SHATTER_PARTICLES_PER_ORE = 6;
	/**
	 * The cap is checked before each ore, so with 6 per ore the first 10 ores emit particles (60
	 * in all) and the 11th onward emit none.
	 */
	private static final int MAX_SHATTER_PARTICLES = 60;

	// How many spots a landing ore tries before it drops at the pillar instead.
	private static final int MAX_LANDING_TRIES = 8;

	// Height above the pillar where overflowing ores drop as items.
	private static final int PILLAR_TOP_HEIGHT = 2;
	// The grade marker floats this far above the crystal that earned it. The jackpot's sits above the pillar.
	private static final double GRADE_HEIGHT_ABOVE_GEODE = 0.9;
	private static final double JACKPOT_WORD_HEIGHT_ABOVE_PILLAR = 3.5;
	// The jackpot glow tints.
	private static final int JACKPOT_GLOW_RGB = 0xFF8C1A;
	private static final int JACKPOT_GLOW_BRIGHT_RGB = 0xFFE3A8;

	// Ending a run early asks twice: the first confirms, the second, within this window, ends it.
	private static final int QUICK_END_ARM_TICKS = 60;
	// How long the start cue and the no-crystals cue show.
	private static final int START_CUE_TICKS = 100;
	/**
	 * At 20 ticks a second the start cue lasts 5 seconds and the no-crystals cue 10.
	 */
	private static final int NO_CRYSTALS_CUE_TICKS = 200;
	// Cue translation key root.
	private static final String CUE_KEY = "challenge_pillar.the_vault.crystal_caves_controller.cue.";

	/**
	 * Relative to pos; every world-space use first offsets it by pos.
	 */
	private BlockCuboid zone;
	private CrystalSurgery surgery;
	private CrystalCaveIn.Settings caveInSettings;
	/**
	 * Null means the room has no jackpot, which also makes perfectsForJackpot report 0 and lets
	 * finish complete the room unconditionally.
	 */
	@Nullable private CrystalJackpot jackpot;
	/**
	 * Set once when the jackpot is earned; isJackpotEarned returns false afterwards, so it pays at
	 * most once per run.
	 */
	private boolean jackpotPaid;
	// Game time until which a second sneak-use ends the run, 0 when disarmed.
	private long quickEndArmedUntil;
	/**
	 * Outer radius of the first pile ring, and also the radius the jackpot rewards rain over.
	 */
	private int pileRadius;

	private final ChallengeRoomSeal seal = new ChallengeRoomSeal(SEAL_OWNER_PREFIX);
	private final List<LitCrystal> crystals = new ArrayList<>();
	// Spots for banked ores: the configured ring around the pillar first, the whole room once it is used up.
	private final List<BlockPos> pileSpots = new ArrayList<>();
	// Spots handed out in this mining run, so a refill never hands them out again.
	private final Set<BlockPos> pileHandedOut = new HashSet<>();
	/**
	 * Index of the next unused entry in pileSpots; refillPile resets it to 0 when it swaps in
	 * fresh spots.
	 */
	private int pileSpotsUsed;
	/**
	 * Ticked in every phase, so a cave-in started by the last shatter keeps running while the room
	 * is DONE.
	 */
	private final CrystalCaveIn caveIn = new CrystalCaveIn();

	private Phase phase = Phase.IDLE;
	// The vault level, cached when mining starts, for the pop rolls.
	private int vaultLevel;

	/**
	 * Leaves zone, surgery and caveInSettings null; readNbt fills them, and methods such as
	 * findCores need them set before use.
	 */
	public CrystalCavesChallengeManager() {
	}

	/**
	 * pos is the pillar's position and zone is relative to it; pileRadius is used as given, with
	 * no range check.
	 */
	public CrystalCavesChallengeManager(UUID uuid, ResourceKey<Level> dimension, BlockPos pos,
			BlockCuboid zone, CrystalSurgery surgery, CrystalCaveIn.Settings caveInSettings,
			@Nullable CrystalJackpot jackpot, int pileRadius) {
		super(uuid, dimension, pos);
		this.zone = zone;
		this.surgery = surgery;
		this.caveInSettings = caveInSettings;
		this.jackpot = jackpot;
		this.pileRadius = pileRadius;
	}

	private enum Phase {
		// Waiting for the challenge to start.
		IDLE,
		// The room is live and its crystals can be gripped.
		MINING,
		// Finished; the manager deletes itself once the cave-in is idle.
		DONE
	}

	/**
	 * The room's zone relative to the pillar, taken from the vault's room bounds when there are any.
	 *
	 * @param world      the world the pillar was placed into
	 * @param controller the pillar's block
	 * @return the cuboid of the room, relative to the pillar
	 */
	public static BlockCuboid roomZone(ServerLevel world, BlockPos controller) {
		// Worked example: region bounds with min x 100 and exclusive max x 147 around a pillar at
		// x 123 give -23 and 147-1-123 = 23 on that axis; the vertical span is always the fixed
		// reach, whatever the region's height.
		return ServerVaults.get(world)
				.flatMap(vault -> GreedNatives.getRoomRegion(vault, controller))
				.map(region -> {
					AABB bounds = GreedNatives.getRoomBounds(world, region);
					// relative to the pillar, with the exclusive max corner turned inclusive
					return BlockCuboid.of(
							(int) bounds.f_82288_ - controller.m_123341_(),
							-ROOM_REACH_UP_AND_DOWN,
							(int) bounds.f_82290_ - controller.m_123343_(),
							(int) bounds.f_82291_ - 1 - controller.m_123341_(),
							ROOM_REACH_UP_AND_DOWN,
							(int) bounds.f_82293_ - 1 - controller.m_123343_()
					);
				})
				// without a region the room is sized off the pillar
				.orElseGet(() -> BlockCuboid.of(
						-ROOM_HALF_SIZE, -ROOM_REACH_UP_AND_DOWN, -ROOM_HALF_SIZE,
						ROOM_HALF_SIZE, ROOM_REACH_UP_AND_DOWN, ROOM_HALF_SIZE
				));
	}

	@Override
	public BlockCuboid getZone() {
		return this.zone;
	}

	// The crystal HUD takes the objectives' place while mining.
	@Override
	public boolean shouldRenderObjectives() {
		// True in IDLE and DONE, so the normal objectives show before and after the run.
		return this.phase != Phase.MINING;
	}

	/**
	 * Draws the crystal HUD while the room is mining.
	 *
	 * @param context the render context for the current frame
	 */
	@OnlyIn(Dist.CLIENT)
	@Override
	public void onRender(ChallengeRenderContext context) {
		super.onRender(context);

		if (this.phase != Phase.MINING) {
			return;
		}

		CrystalCavesRoomHud.render(this, context.getMatrices(), context.getWidth());
	}

	// Sneak-using the pillar while mining ends the run, after a confirmation.
	@Override
	public boolean onControllerSneakUse(ServerLevel world, ServerPlayer player) {
		// Only participants of a running room can end it, and only in a VirtualWorld because
		// ending banks crystals, which throws ores there.
		if (this.phase != Phase.MINING || !this.hasPlayer(player) || !(world instanceof VirtualWorld virtualWorld)) {
			return false;
		}

		long now = world.m_46467_();
		// Worked example: a sneak-use at tick 1000 arms the end until 1060; a second one at 1040
		// ends the run, while one at 1061 just arms it again.
		if (now > this.quickEndArmedUntil) {
			this.quickEndArmedUntil = now + QUICK_END_ARM_TICKS;
			// Warn when the jackpot is still unpaid.
			String confirm = this.jackpot != null && !this.jackpotPaid ? "end_confirm_not_completed" : "end_confirm";
			this.showPillarCue(world, new TranslatableComponent(CUE_KEY + confirm).m_130940_(ChatFormatting.GOLD), QUICK_END_ARM_TICKS);
			return true;
		}

		// Disarmed before ending so a later run state never sees a stale window.
		this.quickEndArmedUntil = 0L;
		this.endEarly(virtualWorld);
		return true;
	}

	private void endEarly(VirtualWorld world) {
		// Banking gripped crystals comes before finish, so a jackpot earned by those banks is paid
		// and finish then sees jackpotPaid and fires completion.
		for (LitCrystal crystal : this.crystals) {
			switch (crystal.status()) {
				// A gripped crystal banks what it has so far.
				case GRIPPED -> this.bank(world, crystal, crystal.holder());
				// An untouched crystal is lost.
				case READY -> {
					crystal.lose();
					this.dull(world, crystal);
				}
				// Finished crystals need nothing.
				default -> {
				}
			}
		}

		this.finish(world);
	}

	/** @return perfects the jackpot needs, or 0 when this room has no jackpot */
	public int perfectsForJackpot() {
		// Depends on the current crystal count, so before the room starts it is asked with a count
		// of 0.
		return this.jackpot == null ? 0 : this.jackpot.perfectsNeeded(this.crystals.size());
	}

	/** @return whether the jackpot was already paid out this run */
	public boolean isJackpotPaid() {
		return this.jackpotPaid;
	}

	/**
	 * One crystal's standing for the client HUD.
	 *
	 * @param untouched nobody has gripped it yet
	 * @param grade     its grade, or null when it has none
	 */
	public record CrystalProgress(boolean untouched, @Nullable CrystalGrade grade){}

	/**
	 * Every crystal's standing for the HUD.
	 *
	 * @return one entry per crystal
	 */
	public List<CrystalProgress> crystalProgress() {
		// Entries follow the crystals list order, one per crystal, with its current grade.
		List<CrystalProgress> progress = new ArrayList<>(this.crystals.size());
		for (LitCrystal crystal : this.crystals) {
			progress.add(new CrystalProgress(crystal.status() == LitCrystal.Status.READY, crystal.grade()));
		}

		return progress;
	}

	@Override
	public void onAttach(ServerLevel world) {
		super.onAttach(world);
		// The zone is registered on every attach; a room reattached while MINING gets the
		// surgery's blocks allowed again on that zone.
		this.registerZone(world);
		if (this.phase == Phase.MINING) {
			this.unlockCrystalBlocks(world.m_142572_());
		}
	}

	/**
	 * Allows the surgery's breakable blocks in the room's world zone.
	 *
	 * @param server the server
	 */
	private void unlockCrystalBlocks(MinecraftServer server) {
		// Does nothing when the server has no world zone for this room.
		this.getWorldZone(server).ifPresent(zone -> zone.setAllowedBlocks(this.surgery.breakableBlocks()));
	}

	@Override
	public void onRemove(MinecraftServer server) {
		// Marks the pillar destroyed before the base removal runs; skipped when no controller is
		// found.
		ChallengeControllerBlockEntity<?> controller = this.getController(server);
		if (controller != null) {
			controller.setState(ChallengeControllerBlockEntity.State.DESTROYED);
		}
		super.onRemove(server);
	}

	@Override
	public boolean canStartChallenge(ServerLevel world) {
		// Start leaves IDLE on its first call, whether mining or DONE, so a room can start only
		// once.
		return this.phase == Phase.IDLE && super.canStartChallenge(world);
	}

	@Override
	public void onTick(ServerLevel world) {
		// A deleted manager does no further work, not even seal or cave-in ticks.
		if (this.isDeleted()) {
			return;
		}

		// Seal, players and cave-in tick in every phase, before the phase-specific work below.
		this.seal.tick(world, this.uuid, this.pos);
		super.onTick(world);
		this.refreshPlayers(world);
		this.caveIn.onTick(world);

		switch (this.phase) {
			case IDLE -> {
				// Outside a VirtualWorld the room stays IDLE and retries on later ticks.
				if (this.canStartChallenge(world) && world instanceof VirtualWorld virtualWorld) {
					this.start(virtualWorld);
				}
			}
			case MINING -> {
				if (world instanceof VirtualWorld virtualWorld) {
					this.tickMining(virtualWorld);
				}

				// The room finishes once every crystal is done.
				if (this.crystals.stream().allMatch(crystal -> crystal.status().isDone())) {
					this.finish(world);
				}
			}
			case DONE -> {
				// The manager deletes itself only after the cave-in is idle, so a running cave-in
				// is never cut off.
				if (this.caveIn.isIdle()) {
					this.setDeleted(true);
				}
			}
		}
	}

	private void start(VirtualWorld world) {
		// Cached once so every pop roll in this run uses the same level.
		this.vaultLevel = this.getVaultLevel(world);
		this.crystals.clear();
		for (CrystalCoreTileEntity core : this.findCores(world)) {
			// Only the core's position is kept; the block entity is looked up again by position
			// whenever it is needed.
			this.crystals.add(LitCrystal.ready(core.m_58899_()));
			core.setLook(CrystalCoreTileEntity.Look.READY);
		}

		// An empty room goes straight to DONE without sealing and without firing completion, and
		// unregisters its zone.
		if (this.crystals.isEmpty()) {
			// Nothing to challenge, the controller stops re-attempting via the DONE terminal state.
			this.phase = Phase.DONE;
			this.unregisterZone(world.m_142572_());
			this.showPillarCue(world,
					new TranslatableComponent(CUE_KEY + "no_crystals").m_130940_(ChatFormatting.GRAY),
					NO_CRYSTALS_CUE_TICKS);
			return;
		}

		// Seal the room only once there are crystals in it.
		this.seal.seal(world, this.uuid, this.pos, ModSounds.RAID_CHAIN_LOCK);
		this.phase = Phase.MINING;
		this.unlockCrystalBlocks(world.m_142572_());
		this.showPillarCue(world,
				new TranslatableComponent(CUE_KEY + "start").m_130940_(ChatFormatting.LIGHT_PURPLE),
				START_CUE_TICKS);
	}

	// Found by scanning the loaded block entities in the room.
	private List<CrystalCoreTileEntity> findCores(ServerLevel world) {
		// The zone is offset to world coordinates; only block entities already loaded inside the
		// box are found.
		BlockCuboid area = this.zone.offset(this.pos);
		BoundingBox box = new BoundingBox(area.getMinX(), area.getMinY(), area.getMinZ(),
				area.getMaxX(), area.getMaxY(), area.getMaxZ());
		List<CrystalCoreTileEntity> cores = new ArrayList<>();
		for (BlockEntity entity : LoadedBlockEntities.inBox(world, box,
				candidate -> candidate instanceof CrystalCoreTileEntity)) {
			cores.add((CrystalCoreTileEntity) entity);
		}

		return cores;
	}

	private void tickMining(VirtualWorld world) {
		// Fetched once per tick and shared by every crystal's grip check.
		List<ServerPlayer> online = this.getOnlinePlayers(world);

		for (LitCrystal crystal : this.crystals) {
			// A crystal whose core block is gone is lost.
			if (!crystal.status().isDone() && !(world.m_8055_(crystal.pos()).m_60734_() instanceof CrystalCoreBlock)) {
				crystal.lose();
				continue;
			}

			switch (crystal.status()) {
				case GRIPPED -> this.tickGrip(world, crystal);
				// The first player found mining a ready crystal grips it.
				case READY -> {
					// Players are tried in list order, so when two mine the same core the earlier
					// one in the online list grips it.
					online.stream()
							.filter(player -> this.isHolding(world, player, crystal.pos()))
							.findFirst()
							.ifPresent(player -> this.grip(world, crystal, player));
				}
				// Banked, lost, shattered: nothing to do.
				default -> {
				}
			}
		}
	}

	private boolean isHolding(ServerLevel world, ServerPlayer player, BlockPos core) {
		// Players in another world and non-participants never count as holding.
		if (player.f_19853_ != world || !player.m_6084_() || player.m_5833_() || !this.hasPlayer(player)) {
			return false;
		}

		// Reads the server game mode's in-progress block-breaking state through the accessor
		// interface.
		AccessorServerPlayerGameMode gameMode = (AccessorServerPlayerGameMode) player.f_8941_;
		// Holding means mining this very core with a tool that can dig like a pickaxe.
		return gameMode.isDestroyingBlock()
				&& core.equals(gameMode.getDestroyPos())
				&& player.m_21205_().canPerformAction(ToolActions.PICKAXE_DIG);
	}

	private void grip(ServerLevel world, LitCrystal crystal, ServerPlayer player) {
		// Each grip rolls with a fresh random seeded from the world's random.
		crystal.grip(player.m_142081_(), this.surgery, JavaRandom.ofInternal(world.m_5822_().nextLong()));
		this.coreAt(world, crystal).ifPresent(core -> core.setLook(CrystalCoreTileEntity.Look.GREEN));
		world.m_5594_(null, crystal.pos(), SoundEvents.f_144243_, SoundSource.BLOCKS, 1.0F, 1.4F);
	}

	private void tickGrip(VirtualWorld world, LitCrystal crystal) {
		UUID holderId = crystal.holder();
		// The holder is resolved by UUID through the server's player list each tick, so a holder
		// who left is null here.
		ServerPlayer holder = holderId == null ? null : world.m_142572_().m_6846_().m_11259_(holderId);
		// Banks when the grip never rolled, the holder is gone or the holder stopped mining;
		// holderId may be null and is passed on as is.
		if (!crystal.hasRolledGrip() || holder == null || !this.isHolding(world, holder, crystal.pos())) {
			// The holder stopped mining the crystal, so it banks what it has.
			this.bank(world, crystal, holderId);
			return;
		}

		// Between pops only the crack overlay is updated.
		if (!crystal.tickTowardsPop()) {
			// Between pops the cracks follow the grip's progress.
			int stage = crystal.crackStage();
			// Cracks are sent only when the stage changed since the last one sent; stage -1 clears
			// them.
			if (crystal.takeCrackStageChange(stage)) {
				if (stage == -1) {
					BlockCracks.clear(world, crystal.pos());
				} else {
					BlockCracks.show(world, crystal.pos(), stage);
				}
			}

			return;
		}

		// A collapse happens before any ores are rolled for that pop, and the shatter loses the
		// whole orbit.
		int pop = crystal.nextPop(this.surgery);
		if (crystal.collapsesAt(pop)) {
			this.shatter(world, crystal, holder);
			return;
		}

		RandomSource random = JavaRandom.ofInternal(world.m_5822_().nextLong());
		boolean red = crystal.isRedAt(pop);
		// The red flag for this pop and the cached vault level both feed the roll.
		List<BlockState> ores = this.surgery.rollPop(pop, red, this.vaultLevel, random);

		// The block's showing and reveal sound come from the freshly rolled ores, before the core
		// entity's look is updated.
		this.breakGeode(world, crystal.pos(), ores);

		CrystalCoreTileEntity.Look look = crystal.lookAt(pop);
		this.coreAt(world, crystal).ifPresent(core -> {
			// The stage sound plays only when the look changes.
			if (core.getLook() != look) {
				this.surgery.sounds().playStage(world, crystal.pos(), look);
			}

			core.setLook(look);
			// Ores accumulate in the core's orbit across pops; bank and shatter later read them
			// from there.
			core.addToOrbit(ores);
		});
	}

	// Break particles, the core's new showing and the reveal sound for a pop.
	private void breakGeode(ServerLevel world, BlockPos core, List<BlockState> ores) {
		// If the core block is already gone, the pop shows no particles, showing change or sound.
		BlockState before = world.m_8055_(core);
		if (!(before.m_60734_() instanceof CrystalCoreBlock)) {
			return;
		}

		world.m_46796_(2001, core, Block.m_49956_(before));
		CrystalCoreBlock.Showing showing = showingFor(ores);
		if (before.m_61143_(CrystalCoreBlock.SHOWING) != showing) {
			// The state change runs with the zone bypass, since the room's zone may otherwise
			// restrict block changes.
			IZonedWorld.runWithBypass(world, true,
					() -> world.m_7731_(core, before.m_61124_(CrystalCoreBlock.SHOWING, showing), 2));
		}

		this.playRevealSound(world, core, ores);
	}

	/**
	 * Which look the core shows for a pop: an echo ore first, else a non-chromatic one, else the first rolled;
	 * stone when nothing was rolled.
	 */
	private CrystalCoreBlock.Showing showingFor(List<BlockState> ores) {
		if (ores.isEmpty()) {
			return CrystalCoreBlock.Showing.STONE;
		}

		// Worked example: with rolled ores [chromatic A, echo B] B is shown; with [chromatic A,
		// plain C] C; with only [chromatic A] A.
		BlockState shown = ores.stream().filter(this.surgery::isEcho).findFirst()
				.or(() -> ores.stream().filter(ore -> !this.surgery.isChromatic(ore)).findFirst())
				.orElse(ores.get(0));

		// Every ore the surgery can roll needs a matching Showing, or the pop throws here.
		return CrystalCoreBlock.Showing.ofRolled(shown)
				.orElseThrow(() -> new IllegalStateException(
						"crystal caves rolled " + shown + " but the crystal core has no look for it"));
	}

	// A chromatic-only pop has its own sound; other ores ring, and echo ores add a chime.
	private void playRevealSound(ServerLevel world, BlockPos core, List<BlockState> ores) {
		if (ores.isEmpty()) {
			return;
		}

		// Only reached with a non-empty list, so allMatch here means every rolled ore was
		// chromatic.
		if (ores.stream().allMatch(this.surgery::isChromatic)) {
			world.m_5594_(null, core, SoundEvents.f_12200_, SoundSource.BLOCKS, 0.8F, 1.2F);
			return;
		}

		world.m_5594_(null, core, SoundEvents.f_144050_, SoundSource.BLOCKS, 0.9F, 1.3F);
		if (ores.stream().anyMatch(this.surgery::isEcho)) {
			world.m_5594_(null, core, SoundEvents.f_12275_, SoundSource.BLOCKS, 0.6F, 1.8F);
		}
	}

	// The core's orbit holds the ores gathered during the grip.
	private List<BlockState> orbitOf(ServerLevel world, LitCrystal crystal) {
		// A snapshot copy, because bank and shatter call dull afterwards, which clears the orbit.
		return this.coreAt(world, crystal).map(core -> List.copyOf(core.getOrbit())).orElse(List.of());
	}

	// Shows the grade word above the crystal and plays its sound; nothing without a grade.
	private void popGrade(ServerLevel world, LitCrystal crystal, @Nullable UUID holderId) {
		// A crystal without a grade shows no word and plays no sound.
		CrystalGrade grade = crystal.grade();
		if (grade == null) {
			return;
		}

		VaultDamageHelper.recordWordAt(world,
				Vec3.m_82512_(crystal.pos()).m_82520_(0.0, GRADE_HEIGHT_ABOVE_GEODE, 0.0),
				holderId, grade.word());
		this.surgery.sounds().playGrade(world, crystal.pos(), grade);
	}

	private void bank(VirtualWorld world, LitCrystal crystal, @Nullable UUID holderId) {
		// The orbit is read before dull clears it; bank then sets the grade that popGrade shows.
		List<BlockState> ores = this.orbitOf(world, crystal);
		crystal.bank();
		this.popGrade(world, crystal, holderId);
		this.dull(world, crystal);

		List<ThrownBlocks.Throw> throwsToMake = new ArrayList<>(ores.size());
		for (BlockState ore: ores) {
			// Each ore claims its own spot; once none are left, the rest drop at the pillar.
			Optional<BlockPos> spot = this.nextPileSpot(world);
			// No pile spot left, so the ore drops at the pillar instead.
			if (spot.isEmpty()) {
				this.dropAtPillar(world, ore);
				continue;
			}

			BlockPos target = spot.get();
			// The ore is placed only when its throw lands, by which time the spot may be taken, so
			// landOre checks again.
			throwsToMake.add(new ThrownBlocks.Throw(target, Direction.NORTH, ore,
					() -> this.landOre(world, target, ore)));
		}

		if (!throwsToMake.isEmpty()) {
			ThrownBlocks.throwFrom(world, crystal.pos(), false,
					ThrownBlocks.Path.ARC, FLIGHT_STAGGER_MILLIS,
					MAX_FLIGHTS, throwsToMake, false);
		}

		// Checked after this crystal's grade is set, so the banked crystal itself can complete the
		// required perfects.
		if (this.isJackpotEarned()) {
			this.jackpotPaid = true;
			this.payJackpot(world);
		}
	}

	/**
	 * @return the next pile spot, refilled from the room when the spots run out
	 */
	private Optional<BlockPos> nextPileSpot(VirtualWorld world) {
		// A refill happens only after every current spot was handed out.
		if (this.pileSpotsUsed >= this.pileSpots.size() && !this.refillPile(world)) {
			return Optional.empty();
		}

		// Every spot handed out is remembered, so later refills skip it even when the mound yields
		// it again.
		BlockPos spot = this.pileSpots.get(this.pileSpotsUsed++);
		this.pileHandedOut.add(spot);
		return Optional.of(spot);
	}

	/**
	 * @return whether anything opened: the configured ring first, the whole room once it is full
	 */
	private boolean refillPile(VirtualWorld world) {
		// The room is used in world coordinates, so spots outside it are dropped.
		BlockCuboid room = this.zone.offset(this.pos);
		RandomSource random = JavaRandom.ofInternal(world.m_5822_().nextLong());
		// Worked example: with pileRadius 6, spots within radius 6 are tried first; only when none
		// are left unused inside the room is the wider radius 23 tried.
		for (int radius: new int[] { this.pileRadius, ROOM_HALF_SIZE }) {
			List<BlockPos> fresh = ChallengeRewardDrop.moundSpots(world, this.pos, PILE_MIN_RADIUS,
					radius, PILE_MAX_LAYERS, random).stream()
					.filter(spot -> room.contains(spot) && !this.pileHandedOut.contains(spot))
					.toList();
			if (!fresh.isEmpty()) {
				// The list is replaced, not appended to; it is only refilled once fully used, so
				// no unused spot is discarded.
				this.pileSpots.clear();
				this.pileSpots.addAll(fresh);
				this.pileSpotsUsed = 0;
				return true;
			}
		}

		// Both passes came up empty, so callers drop the ore at the pillar.
		return false;
	}

	private void landOre(VirtualWorld world, BlockPos spot, BlockState ore) {
		BlockPos target = spot;
		// An occupied spot moves the ore on to the next one.
		for (int attempt = 0; attempt < MAX_LANDING_TRIES; attempt++) {
			if (isFreeForOre(world, target)) {
				BlockPos placeAt = target;
				IZonedWorld.runWithBypass(world, true, () -> world.m_7731_(placeAt, ore, 3));
				return;
			}

			Optional<BlockPos> next = this.nextPileSpot(world);
			if (next.isEmpty()) {
				break;
			}

			target = next.get();
		}

		// Reached after 8 occupied spots or when no spot is left.
		this.dropAtPillar(world, ore);
	}

	// Air with no living entity in it.
	private static boolean isFreeForOre(ServerLevel world, BlockPos spot) {
		// Air alone is not enough; a living entity in the block's box also blocks placement.
		return world.m_8055_(spot).m_60795_()
				&& world.m_45976_(LivingEntity.class, new AABB(spot)).isEmpty();
	}

	// Ores without a spot drop as items above the pillar.
	private void dropAtPillar(ServerLevel world, BlockState ore) {
		// Drops the ore's block item 2 blocks above the pillar.
		Block.m_49840_(world, this.pos.m_6630_(PILLAR_TOP_HEIGHT), new ItemStack(ore.m_60734_()));
	}

	private void shatter(ServerLevel world, LitCrystal crystal, ServerPlayer holder) {
		// The lost ores are read before shatter and dull change the crystal and clear the orbit.
		List<BlockState> lost = this.orbitOf(world, crystal);
		crystal.shatter();
		// holder is non-null here because tickGrip banks instead whenever the holder is missing.
		this.popGrade(world, crystal, holder.m_142081_());

		// Shard particles for each lost ore, capped.
		Vec3 burst = Vec3.m_82512_(crystal.pos());
		int particles = 0;
		for (BlockState ore : lost) {
			// The cap is checked before emitting, so the total never passes 60.
			if (particles >= MAX_SHATTER_PARTICLES) {
				break;
			}

			world.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, ore),
					burst.f_82479_, burst.f_82480_, burst.f_82481_,
					SHATTER_PARTICLES_PER_ORE, 0.8, 0.8, 0.8, 0.2);
			particles += SHATTER_PARTICLES_PER_ORE;
		}

		world.m_5594_(null, crystal.pos(), SoundEvents.f_11983_, SoundSource.BLOCKS, 1.2F, 0.6F);
		world.m_5594_(null, crystal.pos(), SoundEvents.f_11913_, SoundSource.BLOCKS, 0.6F, 1.1F);

		// The mobs the core carries for its cave-in.
		List<SpawnerMob> roster = this.coreAt(world, crystal)
				.map(CrystalCoreTileEntity::getCaveInMobs)
				.orElse(List.of());

		this.dull(world, crystal);

		// The cave-in starts where the holder stands.
		this.caveIn.start(world, holder.m_20182_(), roster, this.caveInSettings,
				() -> this.getOnlinePlayers(world),
				JavaRandom.ofInternal(world.m_5822_().nextLong()));
	}

	/**
	 * Clears the cracks and the orbit, and sets the core's look and its block's showing to spent.
	 */
	private void dull(ServerLevel world, LitCrystal crystal) {
		// Safe on a missing core: the entity and block steps are skipped when their checks fail.
		BlockCracks.clear(world, crystal.pos());
		this.coreAt(world, crystal).ifPresent(core -> {
			core.clearOrbit();
			core.setLook(CrystalCoreTileEntity.Look.SPENT);
		});
		BlockState state = world.m_8055_(crystal.pos());
		// Only changed when the block is still a core and not spent already, so repeated calls
		// write nothing.
		if (state.m_60734_() instanceof CrystalCoreBlock
				&& state.m_61143_(CrystalCoreBlock.SHOWING) != CrystalCoreBlock.Showing.SPENT) {
			IZonedWorld.runWithBypass(world, true,
					() -> world.m_7731_(crystal.pos(), state.m_61124_(CrystalCoreBlock.SHOWING, CrystalCoreBlock.Showing.SPENT), 3));
		}
	}

	private Optional<CrystalCoreTileEntity> coreAt(ServerLevel world, LitCrystal crystal) {
		return world.m_7702_(crystal.pos()) instanceof CrystalCoreTileEntity core ? Optional.of(core) : Optional.empty();
	}

	private void finish(ServerLevel world) {
		// DONE is set first so the mining branch never runs for this room again.
		this.phase = Phase.DONE;
		this.seal.unseal(world, this.uuid, this.pos, ModSounds.RAID_GATE_OPEN);
		this.unregisterZone(world.m_142572_());
		// A room with a jackpot only completes once the jackpot was paid.
		if (this.jackpot == null || this.jackpotPaid) {
			this.invokeCompletionEvent(world);
		}
		world.m_5594_(null, this.pos, ModSounds.PUZZLE_COMPLETION_MAJOR, SoundSource.MASTER, 0.6F, 1.0F);
		// The pillar clears its cue and is destroyed.
		ChallengeControllerBlockEntity<?> controller = this.getController(world.m_142572_());
		if (controller != null) {
			controller.clearCue();
			controller.setState(ChallengeControllerBlockEntity.State.DESTROYED);
		}
	}

	/** Whether enough crystals were graded perfect for a jackpot that is not paid yet. */
	private boolean isJackpotEarned() {
		if (this.jackpot == null || this.jackpotPaid) {
			return false;
		}

		// Counts every perfect crystal, including ones banked earlier; worked example: if
		// perfectsNeeded returns 3 and two crystals are perfect, the third perfect bank pays out.
		long perfects = this.crystals.stream()
				.filter(crystal -> crystal.grade() == CrystalGrade.PERFECT)
				.count();

		return perfects >= this.jackpot.perfectsNeeded(this.crystals.size());
	}

	// Rains the rolled jackpot rewards around the pillar and shows the jackpot word above it.
	private void payJackpot(VirtualWorld world) {
		Vault vault = ServerVaults.get(world).orElse(null);
		if (vault == null || this.jackpot == null) {
			return;
		}

		RandomSource random = JavaRandom.ofInternal(world.m_5822_().nextLong());
		List<ChallengeAction<?>> rewards = new ArrayList<>();
		// Rolled against the vault's version with a fresh random, each item wrapped as a glowing
		// floating reward.
		for (ItemStack stack: this.jackpot.roll(vault.get(Vault.VERSION), random)) {
			rewards.add(floatingReward(stack));
		}
		// Rewards rain over the same radius as the first pile ring.
		ChallengeRewardDrop.rain(world, vault, this.pos, this.pileRadius, rewards, random);
		VaultDamageHelper.recordWordAt(world,
				Vec3.m_82539_(this.pos).m_82520_(0.0, JACKPOT_WORD_HEIGHT_ABOVE_PILLAR, 0.0),
				null, VaultDamageNumberEntity.DamageType.CRYSTAL_JACKPOT);
		this.surgery.sounds().playJackpot(world, this.pos);
	}

	// Wraps a jackpot item as a glowing floating reward.
	private static FloatingItemRewardChallengeAction floatingReward(ItemStack stack) {
		FloatingItemRewardChallengeAction.Config config = new FloatingItemRewardChallengeAction.Config();
		config.item = stack;
		config.color1 = JACKPOT_GLOW_RGB;
		config.color2 = JACKPOT_GLOW_BRIGHT_RGB;

		return new FloatingItemRewardChallengeAction(config);
	}

	@Override
	public Optional<CompoundTag> writeNbt() {
		// When the base class writes nothing, none of this room's state is written either.
		return super.writeNbt().map(nbt -> {
			Adapters.BLOCK_CUBOID.writeNbt(this.zone).ifPresent(tag -> nbt.m_128365_("zone", tag));
			nbt.m_128365_("surgery", this.surgery.writeNbt());
			nbt.m_128365_("caveInSettings", this.caveInSettings.writeNbt());
			// Written only when present; readNbt checks for a compound tag under this key to
			// restore null.
			if (this.jackpot != null) {
				nbt.m_128365_("jackpot", this.jackpot.writeNbt());
			}

			nbt.m_128379_("jackpotPaid", this.jackpotPaid);
			nbt.m_128405_("pileRadius", this.pileRadius);
			this.seal.writeNbt(nbt);
			// Stored lower case; readNbt upper-cases it back for valueOf.
			nbt.m_128359_("phase", this.phase.name().toLowerCase(Locale.ROOT));
			nbt.m_128405_("vaultLevel", this.vaultLevel);

			ListTag crystalList = new ListTag();
			this.crystals.forEach(crystal -> crystalList.add(crystal.writeNbt()));
			nbt.m_128365_("crystals", crystalList);
			nbt.m_128365_("caveIn", this.caveIn.writeNbt());

			return nbt;
		});
	}

	@Override
	public void readNbt(CompoundTag nbt) {
		super.readNbt(nbt);

		// A room saved without a zone cannot be restored and throws.
		this.zone = Adapters.BLOCK_CUBOID.readNbt(nbt.m_128423_("zone"))
				.orElseThrow(() -> new IllegalStateException("crystal caves room without a zone: " + nbt));
		this.surgery = CrystalSurgery.readNbt(nbt.m_128469_("surgery"));
		this.caveInSettings = CrystalCaveIn.Settings.readNbt(nbt.m_128469_("caveInSettings"));
		// 10 is the compound tag type
		this.jackpot = nbt.m_128425_("jackpot", 10)
				? CrystalJackpot.readNbt(nbt.m_128469_("jackpot"))
				: null;
		this.jackpotPaid = nbt.m_128471_("jackpotPaid");
		this.pileRadius = nbt.m_128451_("pileRadius");
		this.seal.readNbt(nbt);
		// An unknown phase name makes valueOf throw IllegalArgumentException.
		this.phase = Phase.valueOf(nbt.m_128461_("phase").toUpperCase(Locale.ROOT));
		this.vaultLevel = nbt.m_128451_("vaultLevel");

		// Cleared first so a repeated read replaces the crystals rather than adding to them.
		this.crystals.clear();
		for (Tag tag : nbt.m_128437_("crystals", 10)) {
			this.crystals.add(LitCrystal.readNbt((CompoundTag) tag));
		}

		// Restores the cave-in in place, since the field is final.
		this.caveIn.readNbt(nbt.m_128469_("caveIn"));
	}
}
