/*
 * Holds the saved and client-synced state of one seal. This covers where its exit room is and
 * which way it leads, its state, theme, corner mask, optional trial and event data, perks, opening
 * cost share and the face's block bounds. create fills the required fields from a SealSpot, the
 * face box and an Offer. The getters read those fields back, rebuilding SealSpot and BoundingBox
 * values on every call. Optional data lives in keys that are either present or absent, with Void
 * keys acting as flags, so getters check has() before get() and fall back to an empty Optional, an
 * empty value or a default.
 */
package selnenor.vault.core.vault.objective.greed;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.DataList;
import selnenor.vault.core.data.DataObject;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.basic.EnumAdapter;
import selnenor.vault.core.data.adapter.vault.CompoundAdapter;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.ThemeKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.core.vault.objective.greed.cluster.ClusterCorner;
import selnenor.vault.core.vault.objective.greed.cluster.RoomSpot;
import selnenor.vault.core.vault.objective.greed.cluster.SealSpot;
import selnenor.vault.core.vault.objective.greed.cluster.TravelDirection;
import selnenor.vault.core.vault.objective.scavenger.ScavengerGoal;
import selnenor.vault.greed.tree.GreedTreeMechanics;
import selnenor.vault.task.BingoTask;
import selnenor.vault.task.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Runtime state of a single Greed portal seal on a cluster's face.
 */
public class GreedSeal extends DataObject<GreedSeal> {

	/** Fallback colour used when no theme colour is present. */
	public static final int DEFAULT_THEME_COLOR = 0xFCBA03;

	/**
	 * Shared by every seal: each key below adds itself through register(FIELDS), and getFields
	 * hands this registry to the DataObject base, so it holds exactly the keys declared in this
	 * class.
	 */
	public static final FieldRegistry FIELDS = new FieldRegistry();

	/**
	 * create always starts a seal as OPEN; isPassable treats only CHOSEN and CONNECTED as
	 * passable, so OPEN and CLOSED seals are not.
	 */
	public enum State { OPEN, CHOSEN, CLOSED, CONNECTED;

		public boolean isPassable() {
			return this == CHOSEN || this == CONNECTED;
		}
	}

	// Exit-room coordinates and direction of the seal's SealSpot. Face geometry
	// is carried as explicit BlockPos corners below.
	public static final FieldKey<Integer>           EXIT_ROOM_X        = FieldKey.of("exit_room_x", Integer.class)
		.with(Version.v1_68, Adapters.INT, DISK.all().or(CLIENT.all()))
		.register(FIELDS);
	/**
	 * The exit room is stored as separate x and z ints, and getSpot combines them back into a
	 * RoomSpot together with EXIT_DIRECTION.
	 */
	public static final FieldKey<Integer>           EXIT_ROOM_Z        = FieldKey.of("exit_room_z", Integer.class)
		.with(Version.v1_68, Adapters.INT, DISK.all().or(CLIENT.all()))
		.register(FIELDS);
	public static final FieldKey<TravelDirection>   EXIT_DIRECTION     = FieldKey.of("exit_direction", TravelDirection.class)
		.with(Version.v1_68, Adapters.ofEnum(TravelDirection.class, EnumAdapter.Mode.NAME), DISK.all().or(CLIENT.all()))
		.register(FIELDS);
	public static final FieldKey<State>             STATE              = FieldKey.of("state", State.class)
		.with(Version.v1_68, Adapters.ofEnum(State.class, EnumAdapter.Mode.NAME), DISK.all().or(CLIENT.all()))
		.register(FIELDS);

	/** The theme's identifier and its display name. */
	public static final FieldKey<ResourceLocation>  THEME              = FieldKey.of("theme", ResourceLocation.class)
		.with(Version.v1_68, Adapters.IDENTIFIER, DISK.all().or(CLIENT.all()))
		.register(FIELDS);
	public static final FieldKey<String>            THEME_NAME         = FieldKey.of("theme_name", String.class)
		.with(Version.v1_68, Adapters.UTF_8, DISK.all().or(CLIENT.all()))
		.register(FIELDS);
	/**
	 * Bit set of cluster corners; getRoomCount counts only the bits that fall inside
	 * ClusterCorner.ALL_CORNERS_MASK, so any other bits have no effect there.
	 */
	public static final FieldKey<Integer>           CORNER_MASK        = FieldKey.of("corner_mask", Integer.class)
		.with(Version.v1_68, Adapters.INT, DISK.all().or(CLIENT.all()))
		.register(FIELDS);
	/**
	 * A value-less flag: create sets it only when the offer asks for an omega room, and
	 * hasOmegaRoom just tests whether it is present.
	 */
	public static final FieldKey<Void>              OMEGA_ROOM         = FieldKey.of("omega_room", Void.class)
		.with(Version.v1_68, Adapters.ofVoid(), DISK.all().or(CLIENT.all()))
		.register(FIELDS);
	/**
	 * Read by getTrial but not written in this class; setTrial neither sets nor removes it.
	 */
	public static final FieldKey<GreedNatives.Faction> TRIAL_FACTION   = FieldKey.of("trial_faction", GreedNatives.Faction.class)
		.with(Version.v1_68, Adapters.ofEnum(GreedNatives.Faction.class, EnumAdapter.Mode.NAME), DISK.all().or(CLIENT.all()))
		.register(FIELDS);
	/** Id of the trial's kind. */
	public static final FieldKey<String>            TRIAL_KIND         = FieldKey.of("trial_kind", String.class)
		.with(Version.v1_79, Adapters.UTF_8, DISK.all().or(CLIENT.all()))
		.register(FIELDS);
	/** Present iff the trial is a mega trial. */
	public static final FieldKey<Void>              TRIAL_MEGA         = FieldKey.of("trial_mega", Void.class)
		.with(Version.v1_79, Adapters.ofVoid(), DISK.all().or(CLIENT.all()))
		.register(FIELDS);

	/** The reward the trial pays, copied from the offered trial. */
	public static final FieldKey<GreedEventReward>  EVENT_REWARD       = FieldKey.of("event_reward", GreedEventReward.class)
		.with(Version.v1_83, CompoundAdapter.of(GreedEventReward::new), DISK.all().or(CLIENT.all()))
		.register(FIELDS);
	/** The goal list of a scavenger-hunt trial. */
	public static final FieldKey<ScavengerGoal.ObjList> EVENT_HUNT     = FieldKey.of("event_hunt", ScavengerGoal.ObjList.class)
		.with(Version.v1_83, CompoundAdapter.of(ScavengerGoal.ObjList::new), DISK.all().or(CLIENT.all()))
		.register(FIELDS);
	/** The trial's bingo card. In-place card changes go through {@link #markEventBingoChanged()}. */
	public static final FieldKey<Task>              EVENT_BINGO        = FieldKey.of("event_bingo", Task.class)
		.with(Version.v1_83, Adapters.TASK_NBT, DISK.all().or(CLIENT.all()))
		.register(FIELDS);

	/** The braziers of the room's event. */
	public static final FieldKey<GreedEventBrazier.BrazierList> EVENT_BRAZIERS = FieldKey.of("event_braziers", GreedEventBrazier.BrazierList.class)
		.with(Version.v1_83, CompoundAdapter.of(GreedEventBrazier.BrazierList::new), DISK.all().or(CLIENT.all()))
		.register(FIELDS);

	/** The cake of a cake room. */
	public static final FieldKey<GreedEventCake> EVENT_CAKE = FieldKey.of("event_cake", GreedEventCake.class)
		.with(Version.v1_83, CompoundAdapter.of(GreedEventCake::new), DISK.all().or(CLIENT.all()))
		.register(FIELDS);

	/** State of the room's gambling event. */
	public static final FieldKey<GreedEventGamble> EVENT_GAMBLE = FieldKey.of("event_gamble", GreedEventGamble.class)
		.with(Version.v1_86, CompoundAdapter.of(GreedEventGamble::new), DISK.all().or(CLIENT.all()))
		.register(FIELDS);

	/**
	 * Fraction of the vault's bar target charged to open this portal.
	 */
	public static final FieldKey<Float>             COST_SHARE_OF_BAR  = FieldKey.of("cost_share_of_bar", Float.class)
		.with(Version.v1_68, Adapters.FLOAT, DISK.all().or(CLIENT.all()))
		.register(FIELDS);

	/**
	 * With FACE_MAX, the face box is kept as two corner positions written by create; getFace reads
	 * the three coordinates of each back in the same order to rebuild the box.
	 */
	public static final FieldKey<BlockPos>          FACE_MIN           = FieldKey.of("face_min", BlockPos.class)
		.with(Version.v1_68, Adapters.BLOCK_POS, DISK.all().or(CLIENT.all()))
		.register(FIELDS);
	public static final FieldKey<BlockPos>          FACE_MAX           = FieldKey.of("face_max", BlockPos.class)
		.with(Version.v1_68, Adapters.BLOCK_POS, DISK.all().or(CLIENT.all()))
		.register(FIELDS);

	/** Index of the {@code ProtectionZone} registered for this portal. Disk-only runtime state. */
	public static final FieldKey<Integer>           PROTECTION_ZONE_INDEX = FieldKey.of("protection_zone_index", Integer.class)
		.with(Version.v1_68, Adapters.INT, DISK.all())
		.register(FIELDS);

	/** Theme palette colour, synced to the client alongside {@link #THEME}. */
	public static final FieldKey<Integer>           THEME_COLOR        = FieldKey.of("theme_color", Integer.class)
		.with(Version.v1_68, Adapters.INT, DISK.all().or(CLIENT.all()))
		.register(FIELDS);

	/** The perks offered by this seal. */
	public static final FieldKey<GreedClusterPerks> PERKS              = FieldKey.of("perks", GreedClusterPerks.class)
		.with(Version.v1_68, CompoundAdapter.of(GreedClusterPerks::new), DISK.all().or(CLIENT.all()))
		.register(FIELDS);

	/**
	 * Everything a seal is created from — the theme, its corner mask, the omega-room flag, the
	 * (optional) trial, the perks and the cost share of the bar.
	 */
	public record Offer(
		ResourceLocation theme,
		String themeName,
		int themeColor,
		int cornerMask,
		boolean omegaRoom,
		@Nullable GreedTrial trial,
		GreedClusterPerks perks,
		float costShareOfBar
	) {}

	/**
	 * Builds a new OPEN seal from the spot, face and offer. The omega flag and trial keys are
	 * written only when the offer has them, so a seal without them simply lacks those keys.
	 * CORNER_MASK, COST_SHARE_OF_BAR, THEME_COLOR and PERKS are always set here, which is what
	 * lets getCornerMask and getCostShareOfBar call get without a has check.
	 */
	public static GreedSeal create(SealSpot spot, BoundingBox face, Offer offer) {
		GreedSeal s = new GreedSeal();
		s.set(EXIT_ROOM_X, spot.exitRoom().x());
		s.set(EXIT_ROOM_Z, spot.exitRoom().z());
		s.set(EXIT_DIRECTION, spot.exitDirection());
		s.set(STATE, State.OPEN);
		s.set(THEME, offer.theme());
		s.set(THEME_NAME, offer.themeName());
		s.set(THEME_COLOR, offer.themeColor());
		s.set(CORNER_MASK, offer.cornerMask());
		if (offer.omegaRoom()) s.set(OMEGA_ROOM);
		if (offer.trial() != null) s.setTrial(offer.trial());
		s.set(COST_SHARE_OF_BAR, offer.costShareOfBar());
		s.set(PERKS, offer.perks());
		s.set(FACE_MIN, new BlockPos(face.m_162395_(), face.m_162396_(), face.m_162398_()));
		s.set(FACE_MAX, new BlockPos(face.m_162399_(), face.m_162400_(), face.m_162401_()));
		return s;
	}

	@Override
	public FieldRegistry getFields() {
		return FIELDS;
	}

	/**
	 * Returns a new SealSpot on each call, rebuilt from the two exit coordinates and the exit
	 * direction.
	 */
	public SealSpot getSpot() {
		return new SealSpot(new RoomSpot(get(EXIT_ROOM_X), get(EXIT_ROOM_Z)), get(EXIT_DIRECTION));
	}

	public State getState() {
		return get(STATE);
	}

	public boolean isOpen() {
		return getState() == State.OPEN;
	}

	public void setState(State state) {
		this.set(STATE, state);
	}

	public ResourceLocation getTheme() {
		return get(THEME);
	}

	public String getThemeName() {
		return get(THEME_NAME);
	}

	/** Colour of the given theme, or the fallback colour when there is none. */
	public static int themeColorOf(@Nullable ThemeKey theme) {
		// A null theme maps to DEFAULT_THEME_COLOR, the same fallback getThemeColor uses for seals
		// that store no colour.
		return theme == null ? DEFAULT_THEME_COLOR : theme.getColor();
	}

	public int getThemeColor() {
		return has(THEME_COLOR) ? get(THEME_COLOR) : DEFAULT_THEME_COLOR;
	}

	/**
	 * When PERKS is absent, a fresh empty GreedClusterPerks is returned but not stored, so changes
	 * made to it are not kept on the seal.
	 */
	public GreedClusterPerks getPerks() {
		return has(PERKS) ? get(PERKS) : new GreedClusterPerks();
	}

	public int getCornerMask() {
		return get(CORNER_MASK);
	}

	/** The cluster's room count — 5 base rooms plus assigned corners. */
	public int getRoomCount() {
		// Example: if three of the mask's bits inside ALL_CORNERS_MASK are set, bitCount gives 3
		// and the room count is 8; with none set the result is the base 5.
		return 5 + Integer.bitCount(getCornerMask() & ClusterCorner.ALL_CORNERS_MASK);
	}

	/** Whether this seal's portal will open into an Omega room. */
	public boolean hasOmegaRoom() {
		return has(OMEGA_ROOM);
	}

	/** Number of reward lines this seal offers. */
	public int countRewardLines() {
		// Counts how many of eight checks are true, one for each REWARD entry of GreedSealLine, so
		// the result runs from 0 to 8. The greed boost counts only when strictly above zero. A new
		// reward line is not counted until it gets its own check here.
		GreedClusterPerks perks = getPerks();
		return (int) Stream.of(
			hasOmegaRoom(),
			perks.getClusterModifier().isPresent(),
			perks.getCascade().isPresent(),
			perks.getGreedBoost() > 0f,
			perks.hasGreedChest(),
			perks.hasTimeFromKills(),
			perks.hasKeyholder(),
			perks.hasWagerPillar()
		).filter(Boolean::booleanValue).count();
	}

	public void setTrial(GreedTrial trial) {
		// The mega flag and reward are removed when the new trial lacks them, so calling this over
		// an earlier trial leaves none of that trial's flag or reward behind.
		this.set(TRIAL_KIND, trial.kind().getId());
		if (trial.mega()) this.set(TRIAL_MEGA);
		else this.remove(TRIAL_MEGA);
		if (trial.reward() != null) this.set(EVENT_REWARD, trial.reward().copy());
		else this.remove(EVENT_REWARD);
	}

	public Optional<GreedTrial> getTrial() {
		// Absent keys are passed as null, and the mega flag as false when missing; GreedTrial.of
		// builds the Optional from these values.
		return GreedTrial.of(
			has(TRIAL_KIND) ? get(TRIAL_KIND) : null,
			has(TRIAL_MEGA),
			has(TRIAL_FACTION) ? get(TRIAL_FACTION) : null,
			has(EVENT_REWARD) ? get(EVENT_REWARD) : null
		);
	}

	public Optional<ScavengerGoal.ObjList> getEventHunt() {
		return has(EVENT_HUNT) ? Optional.of(get(EVENT_HUNT)) : Optional.empty();
	}

	public List<ScavengerGoal> getEventHuntGoals() {
		// Returns the stored goal list itself, or an immutable empty list when there is no hunt,
		// so callers must not add to the result in that case.
		return has(EVENT_HUNT) ? get(EVENT_HUNT) : List.of();
	}

	public void setEventHunt(ScavengerGoal.ObjList goals) {
		this.set(EVENT_HUNT, goals);
	}

	public void clearEventHunt() {
		this.remove(EVENT_HUNT);
	}

	public Optional<BingoTask> getEventBingo() {
		// EVENT_BINGO is typed as any Task; only a BingoTask is returned, and any other stored
		// task reads as empty.
		return has(EVENT_BINGO) && get(EVENT_BINGO) instanceof BingoTask bt ? Optional.of(bt) : Optional.empty();
	}

	public void setEventBingo(BingoTask card) {
		this.set(EVENT_BINGO, card);
	}

	/** Marks the bingo card dirty after it was changed in place. */
	public void markEventBingoChanged() {
		this.markDirty(EVENT_BINGO);
	}

	public void clearEventBingo() {
		this.remove(EVENT_BINGO);
	}

	public Optional<GreedEventBrazier.BrazierList> getEventBraziers() {
		return has(EVENT_BRAZIERS) ? Optional.of(get(EVENT_BRAZIERS)) : Optional.empty();
	}

	public void setEventBraziers(GreedEventBrazier.BrazierList braziers) {
		this.set(EVENT_BRAZIERS, braziers);
	}

	public void clearEventBraziers() {
		this.remove(EVENT_BRAZIERS);
	}

	public Optional<GreedEventCake> getEventCake() {
		return has(EVENT_CAKE) ? Optional.of(get(EVENT_CAKE)) : Optional.empty();
	}

	public void setEventCake(GreedEventCake cake) {
		this.set(EVENT_CAKE, cake);
	}

	public void clearEventCake() {
		this.remove(EVENT_CAKE);
	}

	public Optional<GreedEventGamble> getEventGamble() {
		return has(EVENT_GAMBLE) ? Optional.of(get(EVENT_GAMBLE)) : Optional.empty();
	}

	public void setEventGamble(GreedEventGamble gamble) {
		this.set(EVENT_GAMBLE, gamble);
	}

	public void clearEventGamble() {
		this.remove(EVENT_GAMBLE);
	}

	public float getCostShareOfBar() {
		return get(COST_SHARE_OF_BAR);
	}

	public void setCostShareOfBar(float costShareOfBar) {
		this.set(COST_SHARE_OF_BAR, costShareOfBar);
	}

	/**
	 * Cost of opening this portal, scaled against the vault's bar target and clamped to
	 * non-negative before the player's seal discount is applied.
	 */
	public int getCostAmount(int soloBarTarget, Player player) {
		// Example: a bar target of 200 and a share of 0.25 gives round(50.0) = 50 before the
		// discount. A negative share gives a negative product, which max turns into 0.
		int base = Math.max(0, Math.round(soloBarTarget * get(COST_SHARE_OF_BAR)));
		return GreedTreeMechanics.applySealDiscount(player, base);
	}

	public BoundingBox getFace() {
		BlockPos min = get(FACE_MIN);
		BlockPos max = get(FACE_MAX);
		// Builds a fresh box from the two stored corners on every call, and isOnFace goes through
		// this each time it is asked.
		return new BoundingBox(min.m_123341_(), min.m_123342_(), min.m_123343_(), max.m_123341_(), max.m_123342_(), max.m_123343_());
	}

	/** Index of the seal's {@code ProtectionZone}, or empty if none is registered. */
	public OptionalInt getProtectionZoneIndex() {
		// Unlike the other keys, this one is only in the DISK set, not the CLIENT set.
		return has(PROTECTION_ZONE_INDEX) ? OptionalInt.of(get(PROTECTION_ZONE_INDEX)) : OptionalInt.empty();
	}

	public void setProtectionZoneIndex(int index) {
		this.set(PROTECTION_ZONE_INDEX, index);
	}

	public void clearProtectionZoneIndex() {
		this.remove(PROTECTION_ZONE_INDEX);
	}

	/**
	 * Whether the position lies inside the seal's face.
	 */
	public boolean isOnFace(BlockPos pos) {
		// Tests the position against the box that getFace rebuilds from FACE_MIN and FACE_MAX.
		return getFace().m_71051_(pos);
	}

	/**
	 * List of seals whose elements are adapted by a CompoundAdapter with a blank-GreedSeal
	 * factory, so every element uses the same FIELDS registry.
	 */
	public static class SealList extends DataList<SealList, GreedSeal> {

		public SealList() {
			super(new ArrayList<>(), CompoundAdapter.of(GreedSeal::new));
		}
	}
}
