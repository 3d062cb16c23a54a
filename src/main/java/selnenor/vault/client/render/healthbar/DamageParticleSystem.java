/*
 * Turns damage entries from the server into HUD popups, animates them once per client tick and
 * draws them each frame as an overlay. receive() sorts each update's entries into single popups,
 * grouped area numbers, per-target over-time counters and one running total. onClientTick ages
 * everything, advances anchors and counting numbers, and drops whatever has expired. render() asks
 * each live item for a DrawCall for the frame, sorts the calls and draws each one with its edge at
 * a slightly nearer depth. All of this state is static and belongs to one tracked client level; it
 * is wiped when that level changes, disappears, or the player logs out.
 */
package selnenor.vault.client.render.healthbar;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.math.Matrix4f;

import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.helper.ShimmerText;
import selnenor.vault.client.util.ScreenProjection;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.core.vault.ClientVaults;
import selnenor.vault.entity.dummy.TrainingDummyEntity;
import selnenor.vault.init.ModOptions;
import selnenor.vault.network.message.ClientboundDamageNumbersMessage;
import selnenor.vault.util.TextUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.gui.ForgeIngameGui;
import net.minecraftforge.client.gui.IIngameOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Damage numbers drawn over the HUD:
 * <ul>
 *   <li>popups for your own hits and heals, following their target's live position each frame,</li>
 *   <li>area hits: a group of hits catching five targets or more in one update becomes one number at the middle
 *       of the targets, with the target count beside it,</li>
 *   <li>smaller, dimmer popups for other players' hits,</li>
 *   <li>one counting number per target for damage over time,</li>
 *   <li>a running total of your damage on a single focused target,</li>
 *   <li>words sent by the server, shown at a world position or above the crosshair.</li>
 * </ul>
 * Popups pop in with an overshoot, flash white, hop up and fade out while shrinking. Number text is drawn with its
 * own edge ({@link DamageNumberEdge}).
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "the_vault", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DamageParticleSystem implements IIngameOverlay {
	/**
	 * The only instance, since the constructor is private; render reads nothing but static state,
	 * so any registration of it sees the same popups.
	 */
	public static final DamageParticleSystem OVERLAY = new DamageParticleSystem();

	/** Absolute outer limits for the number size option; the option's value is clamped into this range. */
	public static final float MIN_SIZE_MULTIPLIER = 0.1F;
	/**
	 * chosenSize clamps the size option into this range, so for example an option value of 5 still
	 * draws at 3 times the base size.
	 */
	public static final float MAX_SIZE_MULTIPLIER = 3.0F;

	/** Limits for the fade-time option, in seconds of a normal popup's lifetime. */
	public static final float MIN_FADE_TIME_SECONDS = 0.9F;
	/**
	 * withChosenFadeTime turns these limits into lifetime multipliers against the 36-tick
	 * lifetime: 0.9 s gives 0.9*20/36 = 0.5 and 5.4 s gives 3.0.
	 */
	public static final float MAX_FADE_TIME_SECONDS = 5.4F;

	/** Base size multiplier of numbers at a size option of 1. */
	private static final float SIZE_AT_100_PERCENT = 0.5F;
	/** Popups in flight at once; the oldest are dropped first. */
	private static final int MAX_NUMBERS = 80;

	/** World anchor height above the top of the entity's bounding box, before the upward hop. */
	private static final double ANCHOR_ABOVE_HEAD = 0.6;
	/** Height of the font's capitals, used to center text vertically. */
	private static final float FONT_CAP_HEIGHT = 7.0F;
	/** Lowest alpha passed to the font, so fully faded text is not drawn opaque. */
	private static final int MIN_FONT_ALPHA = 8;
	/** Depth of the first drawn number and the step toward the camera per later number. */
	private static final float FIRST_NUMBER_DEPTH = -50.0F;
	/**
	 * render gives draw call i the depth -50 + 0.1*i, so the eleventh call sits at -49.0; later
	 * calls in the sorted list land nearer the camera and cover earlier ones.
	 */
	private static final float DEPTH_PER_NUMBER = 0.1F;
	/** How far the fill sits in front of its own edge. */
	private static final float TEXT_IN_FRONT_OF_EDGE = 0.03F;

	/** Base size multiplier at which the font is painted; everything else is relative to it. */
	private static final float TEXT_SCALE = 1.5F;
	/** Extra size the critical style adds on top of the base. */
	private static final float CRIT_SCALE = 1.35F;
	/**
	 * Applied whenever a DrawCall's bold flag is set, which collect sets for crits and for room
	 * words alike.
	 */
	private static final Style CRIT_STYLE = Style.f_131099_.m_131136_(true);
	/** Size added per unit of the target's max health dealt (damage / max health), stacking with the crit. */
	private static final float SIZE_BY_HEALTH_SHARE = 0.35F;
	/** Size multiplier at the smallest distance and beyond; between full size distance and that it shrinks linearly. */
	private static final float FAR_SCALE = 0.7F;
	/**
	 * Example: at 19 blocks the farness is (19-6)/(32-6) = 0.5, so sizeByDistance gives 1 -
	 * 0.3*0.5 = 0.85.
	 */
	private static final double FULL_SIZE_DISTANCE = 6.0;
	private static final double SMALLEST_DISTANCE = 32.0;

	/** Spawn pop: start scale, overshoot peaks, and the ticks to reach the peak and to settle back to 1. */
	private static final float POP_START_SCALE = 0.5F;
	/**
	 * popScale starts at 0.5 at age 0, reaches the peak at age 2 and eases back to 1 by age 6 (2
	 * ticks in plus 4 settling).
	 */
	private static final float POP_PEAK_SCALE = 1.6F;
	private static final float CRIT_POP_PEAK_SCALE = 2.0F;
	private static final float POP_IN_TICKS = 2.0F;
	private static final float POP_SETTLE_TICKS = 4.0F;

	/** Ticks over which the spawn flash fades to the popup's own color, and its peak pull toward white. */
	private static final float FLASH_TICKS = 4.0F;
	/**
	 * Example: at 2 ticks old the spawn flash is 0.85*(1 - 2/4) = 0.425; from 4 ticks on it is 0.
	 */
	private static final float FLASH_STRENGTH = 0.85F;
	/** Ticks of the extra size pulse after a number is added to. */
	private static final float PUNCH_TICKS = 4.0F;

	/** Hop height and rise duration, then how far and how long it drops back. */
	private static final float HOP_PIXELS = 20.0F;
	/**
	 * Together with hopOffset: the popup rises 20 px by tick 6, sinks back 4 px to -16 by tick 14,
	 * then climbs up to 6 px more as the fade runs.
	 */
	private static final float HOP_TICKS = 6.0F;
	private static final float DROP_BACK_PIXELS = 4.0F;
	private static final float DROP_BACK_TICKS = 8.0F;
	/** Horizontal kick toward the popup's side, eased in over the hop. */
	private static final float SIDE_KICK_PIXELS = 8.0F;
	/** Max random horizontal offset from the spawn spot. */
	private static final float SPAWN_JITTER_PIXELS = 3.0F;
	/** Upward drift while fading out. */
	private static final float FADE_RISE_PIXELS = 6.0F;

	/** Shake applied to crits and shaking words for the first ticks, decaying linearly. */
	private static final float CRIT_SHAKE_PIXELS = 1.5F;
	/**
	 * Example: at 2 ticks the shake amplitude is 1.5*(1 - 2/5) = 0.9 px on each axis; from 5 ticks
	 * on there is none.
	 */
	private static final float CRIT_SHAKE_TICKS = 5.0F;

	/** How long a popup lingers before the fade-time option stretches it; crits linger longer. */
	private static final int LIFETIME_TICKS = 36;
	/**
	 * Passed through withChosenFadeTime, so at a multiplier of 1 a hit lives 36 ticks (1.8 s) and
	 * a crit 46.
	 */
	private static final int CRIT_LIFETIME_TICKS = 46;

	/** Final ticks of a popup's life spent fading out while shrinking; never longer than the popup itself. */
	private static final float FADE_TICKS = 10.0F;
	/**
	 * fadeProgress runs 0 to 1 over these last ticks; collect turns it into alpha 1 - fade² and a
	 * size that falls linearly to 0.6.
	 */
	private static final float FADE_SHRINK_TO = 0.6F;

	/** How many targets one group of hits has to catch to be grouped; fewer keep their normal popups. */
	private static final int AREA_MIN_TARGETS = 5;
	/** Age in ticks up to which further hits of the same group join an area number, and the squared distance
	 *  (blocks) counted as the same detonation. */
	private static final int AREA_JOIN_TICKS = 4;
	/**
	 * Stored squared so it can be compared straight against distanceToSqr; 100 means a radius of
	 * 10 blocks.
	 */
	private static final double AREA_JOIN_DISTANCE_SQUARED = 10.0 * 10.0;
	/** Fraction of the remaining gap a grouped number closes toward the middle of its targets per tick. */
	private static final double AREA_ANCHOR_CATCH_UP_PER_TICK = 0.35;
	/** Size punch when hits join an area number. */
	private static final float AREA_JOIN_PUNCH = 0.3F;
	/** A joining hit's flash strength relative to the spawn flash, and the ticks it fades over. */
	private static final float AREA_JOIN_FLASH_SHARE = 0.6F;
	/**
	 * A join therefore re-flashes at 0.6*0.85 = 0.51 and is gone 3 ticks later; flash() keeps the
	 * larger of this and the spawn flash.
	 */
	private static final float AREA_JOIN_FLASH_TICKS = 3.0F;
	/** Count text size relative to the amount, the gap between them and the count's opacity. */
	private static final float AREA_COUNT_SCALE = 0.7F;
	private static final float AREA_COUNT_GAP_PIXELS = 2.0F;
	/**
	 * Applied through fontAlpha, so at full popup alpha the count draws at round(0.92*255) = 235.
	 */
	private static final float AREA_COUNT_ALPHA = 0.92F;
	/** Toward-white share mixed into the count text's color, so "x13" sits a tone above the damage it describes. */
	private static final float AREA_COUNT_TOWARD_WHITE = 0.45F;
	/** Growth of an area number per doubling of its target count, and the growth cap. */
	private static final float AREA_GROWTH_PER_DOUBLING = 0.1F;
	/**
	 * Growth is 1 + 0.1*log2(targets): 8 targets give 1.3, and the 1.6 cap is reached at 64
	 * targets.
	 */
	private static final float AREA_MAX_GROWTH = 1.6F;

	/** Running total: height above the anchor, size, idle ticks before fading, fade ticks and punch. */
	private static final float TOTAL_ABOVE_PIXELS = 30.0F;
	private static final float TOTAL_SCALE = 0.85F;
	private static final int TOTAL_IDLE_TICKS = 30;
	private static final int TOTAL_FADE_TICKS = 10;
	/**
	 * The running total's fade starts only after withChosenFadeTime(30) idle ticks and then takes
	 * 10 fixed ticks; the punch adds at most 35% size on a new hit.
	 */
	private static final float TOTAL_PUNCH = 0.35F;

	/** Over-time counter: size, idle ticks before fading, fade ticks and punch. */
	private static final float OVER_TIME_SCALE = 0.85F;
	private static final int OVER_TIME_IDLE_TICKS = 24;
	private static final int OVER_TIME_FADE_TICKS = 8;
	/**
	 * The idle ticks stretch with the fade-time option; the 8 fade ticks do not.
	 */
	private static final float OVER_TIME_PUNCH = 0.25F;
	/** Over-time counter's horizontal offset to its side and its drop below the anchor. */
	private static final float OVER_TIME_SIDE_PIXELS = 12.0F;
	/**
	 * Both offsets are multiplied by the spot's size multiplier, so they shrink with distance
	 * along with the text.
	 */
	private static final float OVER_TIME_BELOW_PIXELS = 6.0F;

	/** Other players' hits: smaller, dimmer, with a lower pop and hop and a shorter life. */
	private static final float OTHER_PLAYER_SCALE = 0.65F;
	private static final float OTHER_PLAYER_ALPHA = 0.6F;
	private static final float OTHER_PLAYER_POP_PEAK_SCALE = 1.24F;
	private static final float OTHER_PLAYER_HOP_SHARE = 0.5F;
	/**
	 * Other players' hits skip the flash, crit size, health-share growth and join punch in
	 * collect; only these factors change them.
	 */
	private static final int OTHER_PLAYER_LIFETIME_TICKS = 29;

	/** Room words draw bigger than numbers and jackpot words bigger still; both linger longer. */
	private static final float ROOM_WORD_SCALE = 1.35F;
	private static final float JACKPOT_WORD_SCALE = 2.0F;
	private static final int ROOM_WORD_LIFETIME_TICKS = 50;
	/**
	 * Both go through withChosenFadeTime as well; room-word status is checked before the
	 * other-player kind, so a word from another player keeps these lifetimes.
	 */
	private static final int JACKPOT_WORD_LIFETIME_TICKS = 80;
	/** Toward-white mixed into the body color for the shimmer's light end. */
	private static final float SHIMMER_LIFT_TOWARD_WHITE = 0.75F;

	/** Extra size of words anchored to the screen. */
	private static final float SCREEN_WORD_SCALE = 1.6F;
	/** Screen words' heights above the crosshair, in GUI pixels; jackpots sit higher. */
	private static final float GRADE_ABOVE_CROSSHAIR = 34.0F;
	/**
	 * These pixel heights are not scaled by the size option, unlike the text drawn there.
	 */
	private static final float JACKPOT_ABOVE_CROSSHAIR = 62.0F;

	/** Share of the gap a counting number closes toward its total per tick, for a quick count-up. */
	private static final double COUNT_UP_PER_TICK = 0.45;

	/**
	 * Draw-list layers, back to front. Within a layer farther numbers draw first and, at equal distance, newer
	 * numbers draw on top.
	 */
	public enum DrawLayer {
		/**
		 * DRAW_ORDER compares layers by declaration order, so reordering these constants changes
		 * which kinds cover which.
		 */
		OTHER_PLAYERS, OVER_TIME, HIT, AREA, CRIT, RUNNING_TOTAL, ROOM_WORD
	}

	/** A popup's spot in GUI space: pixel coordinates, distance to the camera and the size multiplier for offsets. */
	public record ScreenSpot(float x, float y, double distance, float sizeMultiplier) {}

	/** Where a popup sits right now; positions of world anchors are projected per frame. */
	public interface Anchor {
		/**
		 * Empty means the popup is skipped for this frame only; it still ages and expires as
		 * usual.
		 */
		Optional<ScreenSpot> screenSpot(ClientLevel level, Vec3 cameraPosition, float partialTick);

		/** Advance any internal animation state by one client tick; no-op for anchors that are only read. */
		default void tick() {}
	}

	/**
	 * World-placed anchors only have to give a world position; projection and distance scaling
	 * come from projectToScreen.
	 */
	private interface WorldAnchor extends Anchor {
		Vec3 positionAt(ClientLevel level, float partialTick);

		@Override
		default Optional<ScreenSpot> screenSpot(ClientLevel level, Vec3 cameraPosition, float partialTick) {
			return projectToScreen(positionAt(level, partialTick), cameraPosition);
		}
	}

	/** A fixed point in the world. */
	private record FixedAnchor(Vec3 position) implements WorldAnchor {
		@Override
		public Vec3 positionAt(ClientLevel level, float partialTick) {
			// The position never moves, so interpolation over the partial tick has no effect here.
			return position;
		}
	}

	/** A spot above the crosshair, independent of the world and the distance to anything. */
	private record ScreenAnchor(float aboveCrosshair) implements Anchor {
		@Override
		public Optional<ScreenSpot> screenSpot(ClientLevel level, Vec3 cameraPosition, float partialTick) {
			// The spot has distance 0, so within its layer it sorts as nearest and draws last; its
			// size leaves out the distance shrink.
			Window window = Minecraft.m_91087_().m_91268_();
			return Optional.of(new ScreenSpot(window.m_85445_() / 2F,
					window.m_85446_() / 2F - this.aboveCrosshair, 0.0,
					SIZE_AT_100_PERCENT * chosenSize() * SCREEN_WORD_SCALE));
		}
	}

	/** Follows an entity by id, held at its last known position once the entity is gone. */
	public static final class EntityAnchor implements WorldAnchor {
		/**
		 * Only the id is kept, so the entity is looked up again on every frame rather than held.
		 */
		private final int entityId;
		private Vec3 lastKnownPosition;

		private EntityAnchor(Entity entity) {
			this.entityId = entity.m_142049_();
			// Filled at creation with the full-tick position, so the anchor has a place even if
			// the entity is gone before the first frame.
			this.lastKnownPosition = anchorOf(entity, 1F);
		}

		@Override
		public Vec3 positionAt(ClientLevel level, float partialTick) {
			// Reading the position also refreshes lastKnownPosition, so a removed entity leaves
			// its popups at the last place this method saw it.
			Entity entity = level.m_6815_(this.entityId);
			if (entity != null && !entity.m_146910_()) {
				this.lastKnownPosition = anchorOf(entity, partialTick);
			}
			return this.lastKnownPosition;
		}
	}

	/**
	 * The middle of an area number's targets, easing toward the middle of every joining hit. Holds a current and a
	 * previous position so frames interpolate between ticks like the entity-following numbers do.
	 */
	private static final class AreaAnchor implements WorldAnchor {
		/**
		 * previous and current are what frames interpolate between; target is where the latest
		 * joins have pulled the middle to.
		 */
		private Vec3 previous;
		private Vec3 current;
		private Vec3 target;

		private AreaAnchor(Vec3 position) {
			this.previous = position;
			this.current = position;
			this.target = position;
		}

		private void moveToward(Vec3 newMiddleOfTargets) {
			// Each join moves the target only halfway to the new middle, so later detonations
			// shift an area number less than a full jump.
			this.target = this.target.m_165921_(newMiddleOfTargets, 0.5);
		}

		@Override
		public void tick() {
			this.previous = this.current;
			// Example: with the target 4 blocks off, one tick moves current 1.4 blocks closer and
			// leaves 2.6 blocks to go.
			this.current = this.current.m_165921_(this.target, AREA_ANCHOR_CATCH_UP_PER_TICK);
		}

		@Override
		public Vec3 positionAt(ClientLevel level, float partialTick) {
			// Interpolates between the last two ticked positions, which is why tick() has to run
			// once per client tick.
			return this.previous.m_165921_(this.current, partialTick);
		}
	}

	/**
	 * A reported total chasing its latest values with a short spring, so stepped reports read as
	 * smooth count-ups. Snaps to exact once within half a unit so it cannot crawl forever.
	 */
	private static final class CountingNumber {
		/**
		 * total is the exact reported sum; shown is what is drawn, updated only in tick().
		 */
		private double total;
		private double shown;
		private double previousShown;

		private CountingNumber(double startAt) {
			this.total = startAt;
			this.shown = startAt;
			this.previousShown = startAt;
		}

		private void add(double amount) {
			this.total += amount;
		}

		private void tick() {
			this.previousShown = this.shown;
			// Example: total 100 and shown 0 give 45 after one tick, then 69.75, then 83.6, until
			// the gap drops below 0.5 and it snaps.
			this.shown += (this.total - this.shown) * COUNT_UP_PER_TICK;
			if (Math.abs(this.total - this.shown) < 0.5) {
				this.shown = this.total;
			}
		}

		private double shownAt(float partialTick) {
			// Frames interpolate between the last two ticked values, so the count moves smoothly
			// between ticks.
			return Mth.m_14139_(partialTick, this.previousShown, this.shown);
		}
	}

	public enum PopKind {
		HIT, AREA, OTHER_PLAYER
	}

	/**
	 * One spawned popup. What it shows is computed when drawn: its text, its color (a white flash fading to the
	 * group's color), alpha, size and screen position, projected each frame from its anchor.
	 */
	private static final class PopNumber {
		/**
		 * kind picks lifetime, layer and the animation branch; group supplies the color, any word
		 * and the word look.
		 */
		private final PopKind kind;
		private final DamageNumberGroup group;
		private final Anchor anchor;
		/**
		 * side is -1 or 1 for entity hits and 0 for area numbers and words, which leaves those
		 * with no sideways kick.
		 */
		private final int side;
		private final float kick;
		private final float jitter;
		private final int sequence;
		/**
		 * For area numbers this is the sum over all caught targets; collect shows damageSum /
		 * targetCount.
		 */
		private float damageSum;
		private int targetCount;
		/**
		 * For area numbers this holds the mean share per target, not the sum.
		 */
		private float healthShare;
		private int age;
		/**
		 * Starting at the join window length leaves both the join punch and the join flash already
		 * spent for a fresh popup.
		 */
		private int ticksSinceJoin = AREA_JOIN_TICKS;

		private PopNumber(PopKind kind, DamageNumberGroup group, Anchor anchor, float damageSum, int targetCount, float healthShare,
						  int side, float kick, float jitter) {
			this.kind = kind;
			this.group = group;
			this.anchor = anchor;
			this.damageSum = damageSum;
			this.targetCount = targetCount;
			this.healthShare = healthShare;
			this.side = side;
			this.kick = kick;
			this.jitter = jitter;
			// Taken from a static counter that clear() never resets, so a later popup always has a
			// higher sequence than an earlier one.
			this.sequence = nextSequence++;
		}

		private boolean isCritical() {
			return this.group == DamageNumberGroup.CRIT;
		}

		private boolean isRoomWord() {
			return this.group.getWordLook().isRoomWord();
		}

		private float wordScale() {
			if (this.group.getWordLook() == DamageNumberGroup.WordLook.JACKPOT) {
				return JACKPOT_WORD_SCALE;
			}
			return this.isRoomWord() ? ROOM_WORD_SCALE : 1F;
		}

		private int lifetimeTicks() {
			if (this.isRoomWord()) {
				// Jackpot words get the longest life; both word lifetimes stretch with the
				// fade-time option like everything else.
				return withChosenFadeTime(this.group.getWordLook() == DamageNumberGroup.WordLook.JACKPOT
						? JACKPOT_WORD_LIFETIME_TICKS : ROOM_WORD_LIFETIME_TICKS);
			}
			if (this.kind == PopKind.OTHER_PLAYER) {
				return withChosenFadeTime(OTHER_PLAYER_LIFETIME_TICKS);
			}
			return withChosenFadeTime(this.isCritical() ? CRIT_LIFETIME_TICKS : LIFETIME_TICKS);
		}

		/** Hits from the same detonation land inside this number: fold them in as more catches. */
		private void joinArea(float addedDamage, int addedTargets, float addedHealthShare) {
			// The stored mean is weighted by target count, and addedHealthShare is a sum. Example:
			// 5 targets at a mean of 0.2 plus 5 new targets summing 1.5 give (1.0 + 1.5)/10 =
			// 0.25.
			this.healthShare = (this.healthShare * this.targetCount + addedHealthShare) / (this.targetCount + addedTargets);
			this.damageSum += addedDamage;
			this.targetCount += addedTargets;
			// Restarting this counter fires the join punch and the join flash in collect.
			this.ticksSinceJoin = 0;
		}

		private void tick() {
			this.age++;
			this.ticksSinceJoin++;
			// Area anchors move toward their target here; the other anchors ignore tick().
			this.anchor.tick();
		}

		private boolean isExpired() {
			// The lifetime is read again from the option on every call, so changing the fade time
			// mid-flight changes when popups already on screen expire.
			return this.age >= this.lifetimeTicks();
		}

		private DrawLayer drawLayer() {
			// Room words come first, so another player's room word still sorts into the top layer.
			if (this.isRoomWord()) {
				return DrawLayer.ROOM_WORD;
			}
			if (this.kind == PopKind.OTHER_PLAYER) {
				return DrawLayer.OTHER_PLAYERS;
			}
			if (this.isCritical()) {
				return DrawLayer.CRIT;
			}
			return this.kind == PopKind.AREA ? DrawLayer.AREA : DrawLayer.HIT;
		}

		/** The spawn flash and, for area hits, the re-flash of a fresh join - whichever is brighter. */
		private float flash(float ticksAlive, float partialTick) {
			// Clamped at 0, so from FLASH_TICKS on there is no spawn flash.
			float spawnFlash = FLASH_STRENGTH * Math.max(0F, 1F - ticksAlive / FLASH_TICKS);
			if (this.kind != PopKind.AREA) {
				return spawnFlash;
			}
			float joinFlash = AREA_JOIN_FLASH_SHARE * FLASH_STRENGTH
					* Math.max(0F, 1F - (this.ticksSinceJoin + partialTick) / AREA_JOIN_FLASH_TICKS);
			return Math.max(spawnFlash, joinFlash);
		}

		private void collect(ClientLevel level, Vec3 cameraPosition, float partialTick, List<DrawCall> drawCalls) {
			float ticksAlive = this.age + partialTick;
			int lifetime = this.lifetimeTicks();
			// The partial tick can carry a popup past its lifetime before the next tick removes
			// it, so it is skipped here rather than drawn at zero alpha.
			if (ticksAlive >= lifetime) {
				return;
			}

			Optional<ScreenSpot> projected = this.anchor.screenSpot(level, cameraPosition, partialTick);
			if (projected.isEmpty()) {
				return;
			}
			ScreenSpot spot = projected.get();
			float fade = fadeProgress(ticksAlive, lifetime);

			// Squaring keeps the popup nearly opaque early in the fade: half way through, alpha is
			// still 0.75.
			float alpha = 1F - fade * fade;
			float scale = TEXT_SCALE * spot.sizeMultiplier() * Mth.m_14179_(fade, 1F, FADE_SHRINK_TO);
			float hopPixels = HOP_PIXELS;

			int baseRgb = this.group.getColor();
			int rgb = baseRgb;
			if (this.kind == PopKind.OTHER_PLAYER) {
				scale *= OTHER_PLAYER_SCALE * popScale(ticksAlive, OTHER_PLAYER_POP_PEAK_SCALE);
				alpha *= OTHER_PLAYER_ALPHA;
				hopPixels *= OTHER_PLAYER_HOP_SHARE;
			} else {
				// Room words share the crit's higher pop peak but not the crit's extra size.
				scale *= popScale(ticksAlive, this.isCritical() || this.isRoomWord() ? CRIT_POP_PEAK_SCALE : POP_PEAK_SCALE)
						* (this.isCritical() ? CRIT_SCALE : 1F)
						* (1F + SIZE_BY_HEALTH_SHARE * this.healthShare)
						* punchScale(this.ticksSinceJoin + partialTick, AREA_JOIN_PUNCH);
				if (this.kind == PopKind.AREA) {
					// Example: 8 targets give 3 doublings; a single-target area number gives 0 and
					// no growth.
					float doublings = (float) (Math.log(this.targetCount) / Math.log(2D));
					scale *= Math.min(AREA_MAX_GROWTH, 1F + AREA_GROWTH_PER_DOUBLING * doublings);
				}
				// Alpha bits are masked off so fontAlpha's bits can be ORed in later; other
				// players' popups keep the plain group color and never flash.
				rgb = ColorUtil.blendColors(0xFFFFFF, baseRgb, this.flash(ticksAlive, partialTick)) & 0xFFFFFF;
			}
			scale *= this.wordScale();

			float hopProgress = Mth.m_14036_(ticksAlive / HOP_TICKS, 0F, 1F);
			// The kick eases in over the hop; the jitter is constant. Both are scaled by the
			// spot's size below, so they shrink with distance.
			float sideOffset = this.side * this.kick * SIDE_KICK_PIXELS * Easing.EASE_OUT_CUBIC.calc(hopProgress) + this.jitter;
			float x = spot.x() + sideOffset * spot.sizeMultiplier();
			float y = spot.y() + hopOffset(ticksAlive, hopPixels, fade) * spot.sizeMultiplier();
			// RANDOM is drawn on every frame, so the shake changes each frame and is not tied to
			// ticks.
			if ((this.isCritical() || this.group.getWordLook().shakes()) && ticksAlive < CRIT_SHAKE_TICKS) {
				float amplitude = CRIT_SHAKE_PIXELS * (1F - ticksAlive / CRIT_SHAKE_TICKS);
				x += (RANDOM.nextFloat() * 2F - 1F) * amplitude;
				y += (RANDOM.nextFloat() * 2F - 1F) * amplitude;
			}

			// Only area numbers carry a count; draw() lays it out beside the amount.
			String countText = this.kind == PopKind.AREA ? "\u00D7" + this.targetCount : null;
			// Words replace the number; otherwise the average per target is shown. Example: 5
			// targets with 200 in total read "40" beside "×5", and healing gets a leading "+".
			String amountText = this.group.getWord() != null ? this.group.getWord()
					: (this.group == DamageNumberGroup.MOB_HEALING ? "+" : "") + formatDamage(this.damageSum / this.targetCount);
			drawCalls.add(new DrawCall(this.drawLayer(), spot.distance(), this.sequence, amountText, countText,
					baseRgb, rgb, this.isCritical() || this.isRoomWord(), this.group.getWordLook().shimmers(),
					x, y, scale, alpha));
		}
	}

	/**
	 * Damage over time, visibly accumulating: one counter per target that counts up and punches on every new
	 * damage tick, and fades out once no more damage comes in.
	 */
	private static final class OverTimeCounter {
		/**
		 * The anchor is held so the counter follows its target even after the entity goes away.
		 */
		private final EntityAnchor anchor;
		private final CountingNumber amount;
		private final int side;
		private int idleTicks;
		/**
		 * idleTicks drives the fade and expiry; ticksSinceHit drives the punch. Both restart on
		 * each new damage tick.
		 */
		private int ticksSinceHit;

		private OverTimeCounter(EntityAnchor anchor, float firstDamage, int side) {
			this.anchor = anchor;
			this.amount = new CountingNumber(firstDamage);
			this.side = side;
		}

		private void add(float damage) {
			this.amount.add(damage);
			this.idleTicks = 0;
			this.ticksSinceHit = 0;
		}

		private void tick() {
			this.idleTicks++;
			this.ticksSinceHit++;
			this.amount.tick();
		}

		private boolean isExpired() {
			// Expires once the stretched idle time plus the 8 fade ticks have passed, so at a
			// multiplier of 1 that is 33 idle ticks.
			return this.idleTicks > withChosenFadeTime(OVER_TIME_IDLE_TICKS) + OVER_TIME_FADE_TICKS;
		}

		private void collect(ClientLevel level, Vec3 cameraPosition, float partialTick, List<DrawCall> drawCalls) {
			// Stays 0 until the stretched idle time and rises to 1 over the following 8 ticks.
			float fade = Mth.m_14036_((this.idleTicks + partialTick - withChosenFadeTime(OVER_TIME_IDLE_TICKS)) / OVER_TIME_FADE_TICKS, 0F, 1F);
			if (fade >= 1F) {
				return;
			}
			Optional<ScreenSpot> projected = projectToScreen(this.anchor.positionAt(level, partialTick), cameraPosition);
			if (projected.isEmpty()) {
				return;
			}
			ScreenSpot spot = projected.get();
			float scale = TEXT_SCALE * spot.sizeMultiplier() * OVER_TIME_SCALE
					* punchScale(this.ticksSinceHit + partialTick, OVER_TIME_PUNCH);
			int rgb = DamageNumberGroup.OVER_TIME.getColor();
			// Sequence 0 for every counter, so ties at equal distance stand as the sort leaves
			// them.
			drawCalls.add(new DrawCall(DrawLayer.OVER_TIME, spot.distance(), 0, formatDamage(this.amount.shownAt(partialTick)), null,
					rgb, rgb, false, false,
					spot.x() + this.side * OVER_TIME_SIDE_PIXELS * spot.sizeMultiplier(),
					spot.y() + OVER_TIME_BELOW_PIXELS * spot.sizeMultiplier(),
					scale, 1F - fade * fade));
		}
	}

	/**
	 * Your own damage on one focused target, summed while hits keep coming. The focus moves to a target only when
	 * an update hits exactly one target directly with a {@link DamageNumberGroup#startsRunningTotal() starter}
	 * group; the total clears once it has been idle long enough.
	 */
	private static final class RunningTotal {
		/**
		 * The id -1 marks no focus; isActive and addIfFocused compare against it.
		 */
		private static final int NO_TARGET = -1;

		private int targetEntityId = NO_TARGET;
		@Nullable private EntityAnchor anchor;
		@Nullable private CountingNumber amount;
		private int hits;
		private int idleTicks;
		private int ticksSinceHit;

		private void focusOn(@Nullable Entity target) {
			// Focusing the current target again is a no-op, so repeated single-target updates keep
			// adding to one total.
			if (target == null || target.m_142049_() == this.targetEntityId) {
				return;
			}
			this.targetEntityId = target.m_142049_();
			this.anchor = new EntityAnchor(target);
			this.amount = null;
			this.hits = 0;
			this.idleTicks = 0;
			// Starting at PUNCH_TICKS means no punch shows until the first damage arrives.
			this.ticksSinceHit = (int) PUNCH_TICKS;
		}

		private void addIfFocused(int entityId, float damage) {
			if (entityId != this.targetEntityId) {
				return;
			}
			// The first hit seeds the CountingNumber at its own value so it does not count up from
			// 0.
			if (this.amount == null) {
				this.amount = new CountingNumber(damage);
			} else {
				this.amount.add(damage);
			}
			this.hits++;
			this.idleTicks = 0;
			this.ticksSinceHit = 0;
		}

		private void tick() {
			if (!this.isActive()) {
				return;
			}
			this.idleTicks++;
			this.ticksSinceHit++;
			if (this.amount != null) {
				this.amount.tick();
			}
			// The focus is dropped only after the stretched idle time plus the full fade, so the
			// total stays readable until it has faded out.
			if (this.idleTicks > withChosenFadeTime(TOTAL_IDLE_TICKS) + TOTAL_FADE_TICKS) {
				this.clear();
			}
		}

		private boolean isActive() {
			return this.targetEntityId != NO_TARGET;
		}

		private void clear() {
			this.targetEntityId = NO_TARGET;
			this.anchor = null;
			this.amount = null;
			this.hits = 0;
		}

		private void collect(ClientLevel level, Vec3 cameraPosition, float partialTick, List<DrawCall> drawCalls) {
			// The total waits for a second hit, so a lone hit shows just once, as its own popup.
			if (this.anchor == null || this.amount == null || this.hits < 2) {
				return; // a single hit already shows as itself
			}
			float fade = Mth.m_14036_((this.idleTicks + partialTick - withChosenFadeTime(TOTAL_IDLE_TICKS)) / TOTAL_FADE_TICKS, 0F, 1F);
			if (fade >= 1F) {
				return;
			}
			Optional<ScreenSpot> projected = projectToScreen(this.anchor.positionAt(level, partialTick), cameraPosition);
			if (projected.isEmpty()) {
				return;
			}
			ScreenSpot spot = projected.get();
			float scale = TEXT_SCALE * spot.sizeMultiplier() * TOTAL_SCALE
					* punchScale(this.ticksSinceHit + partialTick, TOTAL_PUNCH);
			int rgb = DamageNumberGroup.RUNNING_TOTAL.getColor();
			drawCalls.add(new DrawCall(DrawLayer.RUNNING_TOTAL, spot.distance(), 0, formatDamage(this.amount.shownAt(partialTick)), null,
					rgb, rgb, false, false,
					spot.x(),
					spot.y() - TOTAL_ABOVE_PIXELS * spot.sizeMultiplier(),
					scale, 1F - fade * fade));
		}
	}

	/** One popup's worth of draw data, computed this frame; drawing sorts for overlap legibility. */
	public record DrawCall(DrawLayer layer, double distance, int sequence, String text, @Nullable String countText,
							int baseRgb, int rgb, boolean bold, boolean shimmer,
							float x, float y, float scale, float alpha) {}

	/**
	 * The order is layer first, then farther before nearer, then older before newer; render draws
	 * in this order, each call nearer the camera than the last.
	 */
	private static final Comparator<DrawCall> DRAW_ORDER =
			Comparator.comparing(DrawCall::layer)
					.thenComparing(Comparator.comparingDouble(DrawCall::distance).reversed())
					// Newer on top among same-layer numbers at the same distance.
					.thenComparingInt(DrawCall::sequence);

	/**
	 * Appended in creation order, so index 0 is always the oldest popup; receive trims from there.
	 */
	private static final List<PopNumber> POP_NUMBERS = new ArrayList<>();
	/**
	 * Keyed by target entity id, one counter per target.
	 */
	private static final Map<Integer, OverTimeCounter> OVER_TIME_COUNTERS = new HashMap<>();
	private static final RunningTotal RUNNING_TOTAL = new RunningTotal();
	private static final Random RANDOM = new Random();

	/**
	 * The level the current state belongs to; render draws nothing unless the live level is this
	 * one.
	 */
	@Nullable private static ClientLevel trackedLevel;
	private static int nextSequence;

	private DamageParticleSystem() {}

	/** Turns the server's damage entries into popups, area numbers, over-time counters and the running total. */
	public static void receive(List<ClientboundDamageNumbersMessage.Entry> entries) {
		// Updates that arrive with no level loaded are dropped.
		ClientLevel level = Minecraft.m_91087_().f_91073_;
		if (level == null) {
			return;
		}
		// Entries for a new level first wipe the popups left from the previous one.
		trackLevel(level);

		// The EnumMap visits groups in their declaration order when popups are created below.
		Map<DamageNumberGroup, Map<Integer, Float>> directDamageByGroup = new EnumMap<>(DamageNumberGroup.class);
		// This is filled before the over-time branch, so damage over time on the focused target
		// also adds to the running total.
		Map<Integer, Float> ownDamageByTarget = new HashMap<>();
		Set<Integer> runningTotalTargets = new HashSet<>();
		// Heals summed per target, in arrival order.
		Map<Integer, Float> healByTarget = new LinkedHashMap<>();
		for (ClientboundDamageNumbersMessage.Entry entry : entries) {
			// Words are placed whatever the display option says, since isShown is checked only for
			// entity targets below.
			if (entry.isWordAtPosition()) {
				// Positioned entries are words, not hits on an entity.
				addWordAt(entry.wordPosition(), DamageNumberGroup.of(entry.damageType()), entry.kind());
				continue;
			}
			// Entries for entities the client doesn't know or has chosen not to show are dropped
			// here.
			Entity target = level.m_6815_(entry.targetEntityId());
			if (target == null || !isShown(target)) {
				continue;
			}
			// Other players' hits never join area grouping or the running total.
			if (entry.kind() == ClientboundDamageNumbersMessage.Kind.OTHER_PLAYER_HIT) {
				// Other players' hits keep their own group only when it shows a word.
				DamageNumberGroup otherPlayerGroup = DamageNumberGroup.of(entry.damageType()).getWord() != null
						? DamageNumberGroup.of(entry.damageType()) : DamageNumberGroup.OTHER_PLAYERS;
				addHit(PopKind.OTHER_PLAYER, otherPlayerGroup, target, entry.damage());
				continue;
			}
			if (entry.kind() == ClientboundDamageNumbersMessage.Kind.HEAL) {
				// Heals are not added to ownDamageByTarget, so healing never moves the running
				// total.
				healByTarget.merge(target.m_142049_(), entry.damage(), Float::sum);
				continue;
			}
			ownDamageByTarget.merge(target.m_142049_(), entry.damage(), Float::sum);
			DamageNumberGroup group = DamageNumberGroup.of(entry.damageType());
			if (group == DamageNumberGroup.OVER_TIME) {
				// Over-time damage doesn't count as a direct target, so it can neither create area
				// numbers nor move the running total's focus.
				addOverTime(target, entry.damage());
				continue;
			}
			// Merging per target means repeated hits on one target in one update count once toward
			// the area threshold, and the LinkedHashMap keeps spawn order equal to arrival order.
			directDamageByGroup.computeIfAbsent(group, ignored -> new LinkedHashMap<>())
					.merge(target.m_142049_(), entry.damage(), Float::sum);
			if (group.startsRunningTotal()) {
				runningTotalTargets.add(target.m_142049_());
			}
		}

		Set<Integer> directTargets = new HashSet<>();
		// The threshold applies per group: a group that caught 5 targets becomes one area number,
		// while one that caught 4 gives four popups.
		directDamageByGroup.forEach((group, damageByTarget) -> {
			directTargets.addAll(damageByTarget.keySet());
			if (damageByTarget.size() >= AREA_MIN_TARGETS) {
				addAreaHit(level, group, damageByTarget);
			} else {
				// The entity is looked up again; a null result makes addHit do nothing.
				damageByTarget.forEach((targetId, damage) -> addHit(PopKind.HIT, group, level.m_6815_(targetId), damage));
			}
		});
		if (healByTarget.size() >= AREA_MIN_TARGETS) {
			// Same threshold as damage.
			addAreaHit(level, DamageNumberGroup.MOB_HEALING, healByTarget);
		} else {
			healByTarget.forEach((targetId, healed) -> addHit(PopKind.HIT, DamageNumberGroup.MOB_HEALING, level.m_6815_(targetId), healed));
		}

		// The total only moves its focus when this update hit exactly one target directly.
		if (directTargets.size() == 1 && runningTotalTargets.size() == 1) {
			RUNNING_TOTAL.focusOn(level.m_6815_(runningTotalTargets.iterator().next()));
		}
		// Added after refocusing, so the hit that moved the focus is already the first one in the
		// new total.
		ownDamageByTarget.forEach(RUNNING_TOTAL::addIfFocused);

		// Removing from the front drops the oldest popups first, which also makes the new ones the
		// survivors.
		while (POP_NUMBERS.size() > MAX_NUMBERS) {
			POP_NUMBERS.remove(0);
		}
	}

	private static boolean isShown(Entity target) {
		HealthbarDisplayOption displayOption = ModOptions.DAMAGE_PARTICLES.getValue();
		// DISABLED hides everything; otherwise training dummies always show and other targets show
		// either outside VAULT_ONLY or while a vault is active.
		return displayOption != HealthbarDisplayOption.DISABLED
				&& (target instanceof TrainingDummyEntity
				|| displayOption != HealthbarDisplayOption.VAULT_ONLY
				|| ClientVaults.getActive().isPresent());
	}

	/** One popup on its own target; sides alternate with the number of popups already on that target. */
	private static void addHit(PopKind kind, DamageNumberGroup group, @Nullable Entity target, float damage) {
		if (target == null) {
			return;
		}
		// Parity of popups already on the target: the first goes to -1, the second to 1, and so
		// on.
		int side = countNumbersOn(target.m_142049_()) % 2 == 0 ? -1 : 1;
		// The kick ranges from 0.6 to 1.2, giving a sideways move of 4.8 to 9.6 px before distance
		// scaling.
		float kick = 0.6F + RANDOM.nextFloat() * 0.6F;
		float jitter = (RANDOM.nextFloat() * 2F - 1F) * SPAWN_JITTER_PIXELS;
		POP_NUMBERS.add(new PopNumber(kind, group, new EntityAnchor(target), damage, 1, healthShareOf(target, damage),
				side, kick, jitter));
	}

	/**
	 * Words carry damage 0 and a target count of 1, which keeps the average in collect from
	 * dividing by zero.
	 */
	private static void addWordAt(Vec3 position, DamageNumberGroup group, ClientboundDamageNumbersMessage.Kind kind) {
		if (kind == ClientboundDamageNumbersMessage.Kind.OTHER_PLAYER_HIT) {
			// Other players' words stay at the world position they were sent for.
			POP_NUMBERS.add(new PopNumber(PopKind.OTHER_PLAYER, group, new FixedAnchor(position),
					0F, 1, 0F, 0, 0F, 0F));
			return;
		}
		// Own words show above the crosshair, jackpots higher than the rest.
		float aboveCrosshair = group.getWordLook() == DamageNumberGroup.WordLook.JACKPOT
				? JACKPOT_ABOVE_CROSSHAIR : GRADE_ABOVE_CROSSHAIR;
		// Side and kick are 0, so screen words neither move sideways nor jitter.
		POP_NUMBERS.add(new PopNumber(PopKind.HIT, group, new ScreenAnchor(aboveCrosshair),
				0F, 1, 0F, 0, 0F, 0F));
	}

	/**
	 * Only entity-anchored popups count, so area numbers and words don't affect which side the
	 * next hit takes.
	 */
	private static int countNumbersOn(int entityId) {
		int count = 0;
		for (PopNumber number : POP_NUMBERS) {
			if (number.anchor instanceof EntityAnchor entityAnchor && entityAnchor.entityId == entityId) {
				count++;
			}
		}
		return count;
	}

	/**
	 * One detonation, one number: join the in-flight area number of the same group close to the hits, or open a
	 * new one at the middle of the targets.
	 */
	private static void addAreaHit(ClientLevel level, DamageNumberGroup group, Map<Integer, Float> damageByTarget) {
		// The totals skip targets that have gone missing, so targetCount can end up below the map
		// size.
		Vec3 anchorSum = Vec3.ZERO;
		float damageSum = 0F;
		float healthShareSum = 0F;
		int targetCount = 0;
		for (Map.Entry<Integer, Float> hit : damageByTarget.entrySet()) {
			Entity target = level.m_6815_(hit.getKey());
			if (target == null) {
				continue;
			}
			anchorSum = anchorSum.m_82549_(anchorOf(target, 1F));
			damageSum += hit.getValue();
			healthShareSum += healthShareOf(target, hit.getValue());
			targetCount++;
		}
		// If every target vanished there is nothing to place, and no area number is made.
		if (targetCount == 0) {
			return;
		}
		// The mean of the targets' anchor points, each already raised above its head.
		Vec3 middleOfTargets = anchorSum.m_82490_(1D / targetCount);
		for (PopNumber number : POP_NUMBERS) {
			// A join needs the same group, an area number at most 4 ticks old, and its anchor's
			// target within 10 blocks; the distance is checked against the target, not the drawn
			// position.
			if (number.kind != PopKind.AREA || number.group != group || number.age > AREA_JOIN_TICKS
					|| !(number.anchor instanceof AreaAnchor areaAnchor)
					|| areaAnchor.target.m_82557_(middleOfTargets) >= AREA_JOIN_DISTANCE_SQUARED) {
				continue;
			}
			// Only the first matching number joins; the health shares go in as a sum, which
			// joinArea turns back into a mean.
			number.joinArea(damageSum, targetCount, healthShareSum);
			areaAnchor.moveToward(middleOfTargets);
			return;
		}
		// A new area number stores the mean health share per target, matching what joinArea keeps.
		POP_NUMBERS.add(new PopNumber(PopKind.AREA, group, new AreaAnchor(middleOfTargets),
				damageSum, targetCount, healthShareSum / targetCount, 0, 0F, 0F));
	}

	private static void addOverTime(Entity target, float damage) {
		// Each new damage tick restarts the counter's idle time, so steady damage keeps one
		// counter alive indefinitely.
		OverTimeCounter counter = OVER_TIME_COUNTERS.get(target.m_142049_());
		if (counter == null) {
			OVER_TIME_COUNTERS.put(target.m_142049_(), new OverTimeCounter(new EntityAnchor(target),
					damage, RANDOM.nextBoolean() ? 1 : -1));
		} else {
			counter.add(damage);
		}
	}

	private static Vec3 anchorOf(Entity target, float partialTick) {
		// Raised above the top of the bounding box, so the anchor follows the entity's height.
		return target.m_20318_(partialTick).m_82520_(0D, target.m_20206_() + ANCHOR_ABOVE_HEAD, 0D);
	}

	private static float healthShareOf(Entity target, float damage) {
		// Only living entities with a positive max health count; the clamp keeps overkill at 1.
		// Example: 30 damage against 20 max health gives 1.
		if (target instanceof LivingEntity living && living.m_21233_() > 0F) {
			return Mth.m_14036_(damage / living.m_21233_(), 0F, 1F);
		}
		return 0F;
	}

	public static String formatDamage(double damage) {
		// Math.rint rounds halves to even, so 2.5 shows as 2 and 3.5 as 4; the floored option
		// turns 2.9 into 2.
		double shown = ModOptions.FLOORED_DAMAGE_NUMBERS.getValue() ? Math.floor(damage) : Math.rint(damage);
		// Zero and negative amounts are left as rounded.
		if (damage > 0 && shown < 1) {
			// Anything that landed reads as at least 1.
			shown = 1;
		}
		return TextUtil.shortNumber(shown);
	}

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		// Only the END phase counts, so everything advances once per tick, and popups freeze while
		// the game is paused.
		if (event.phase != TickEvent.Phase.END || Minecraft.m_91087_().m_91104_()) {
			return;
		}
		ClientLevel level = Minecraft.m_91087_().f_91073_;
		if (level == null) {
			// Leaving the world empties everything at once, not by fading.
			clear();
			return;
		}
		trackLevel(level);

		// Popups tick before the expiry check, so one reaching its lifetime this tick is removed
		// in the same tick.
		POP_NUMBERS.forEach(PopNumber::tick);
		POP_NUMBERS.removeIf(PopNumber::isExpired);
		OVER_TIME_COUNTERS.values().forEach(OverTimeCounter::tick);
		// Removing through values() also removes the counter's key from the map.
		OVER_TIME_COUNTERS.values().removeIf(OverTimeCounter::isExpired);
		// The running total ticks only while it has a focus and clears itself once idle long
		// enough.
		RUNNING_TOTAL.tick();
	}

	@SubscribeEvent
	public static void onLoggedOut(ClientPlayerNetworkEvent.LoggedOutEvent event) {
		clear();
	}

	private static void trackLevel(ClientLevel level) {
		// Compared by reference, so any new ClientLevel object, even for the same dimension, wipes
		// the state.
		if (trackedLevel != level) {
			clear();
			trackedLevel = level;
		}
	}

	private static void clear() {
		POP_NUMBERS.clear();
		OVER_TIME_COUNTERS.clear();
		RUNNING_TOTAL.clear();
		// Resetting trackedLevel keeps render quiet until the next tick or update ties the state
		// to a level again.
		trackedLevel = null;
	}

	private static boolean isEmpty() {
		return POP_NUMBERS.isEmpty() && OVER_TIME_COUNTERS.isEmpty() && !RUNNING_TOTAL.isActive();
	}

	@Override
	public void render(ForgeIngameGui gui, PoseStack poseStack, float partialTick, int width, int height) {
		Minecraft minecraft = Minecraft.m_91087_();
		ClientLevel level = minecraft.f_91073_;
		// level != trackedLevel blocks drawing stale state from an old level until the next tick
		// claims the new one; hideGui hides numbers together with the HUD.
		if (level == null || level != trackedLevel || minecraft.f_91066_.f_92062_ || isEmpty()) {
			return;
		}

		Vec3 cameraPosition = minecraft.f_91063_.m_109153_().m_90583_();
		List<DrawCall> drawCalls = new ArrayList<>();
		for (PopNumber number : POP_NUMBERS) {
			number.collect(level, cameraPosition, partialTick, drawCalls);
		}
		for (OverTimeCounter counter : OVER_TIME_COUNTERS.values()) {
			counter.collect(level, cameraPosition, partialTick, drawCalls);
		}
		RUNNING_TOTAL.collect(level, cameraPosition, partialTick, drawCalls);
		if (drawCalls.isEmpty()) {
			return;
		}
		// Sorting per frame is needed because distances change as the camera and targets move.
		drawCalls.sort(DRAW_ORDER);

		Font font = minecraft.f_91062_;
		DamageNumberEdge edge = ModOptions.DAMAGE_NUMBER_EDGE.getValue();
		// Every popup goes into one immediate buffer source and endBatch flushes it once after the
		// loop.
		MultiBufferSource.BufferSource buffers =
				MultiBufferSource.m_109898_(Tesselator.m_85913_().m_85915_());
		for (int index = 0; index < drawCalls.size(); index++) {
			DrawCall drawCall = drawCalls.get(index);
			draw(poseStack, font, buffers, edge, drawCall, FIRST_NUMBER_DEPTH + index * DEPTH_PER_NUMBER);
		}
		buffers.m_109911_();
	}

	private static void draw(PoseStack poseStack, Font font, MultiBufferSource buffers, DamageNumberEdge edge, DrawCall drawCall, float depth) {
		// The edge is built from baseRgb, the edge option's color share and black, so the white
		// flash brightens only the fill.
		int edgeRgb = ColorUtil.blendColors(drawCall.baseRgb(), 0, edge.getColorShare()) & 0xFFFFFF;
		// The same alpha bits go on both fill and edge so they fade together.
		int alphaBits = fontAlpha(drawCall.alpha());
		Style style = drawCall.bold() ? CRIT_STYLE : Style.f_131099_;
		FormattedCharSequence text = FormattedCharSequence.m_13714_(drawCall.text(), style);
		// Scaled width, used to center the text on x.
		float textWidth = font.m_92724_(text) * drawCall.scale();

		if (drawCall.shimmer()) {
			// Shimmer between the number's color and a lighter shade of it; the edge keeps the plain text.
			FormattedCharSequence shimmering = ShimmerText.shimmer(drawCall.text(), drawCall.rgb(),
					ColorUtil.liftTowardWhite(drawCall.rgb(), SHIMMER_LIFT_TOWARD_WHITE)).m_130948_(style).m_7532_();
			// Shimmer text skips the count layout, so a shimmering area number would draw without
			// its "×n".
			drawWithEdge(poseStack, font, buffers, edge, text, shimmering,
					drawCall.x() - textWidth / 2F, drawCall.y(), depth, drawCall.scale(),
					alphaBits | drawCall.rgb(), alphaBits | edgeRgb);
			return;
		}
		if (drawCall.countText() == null) {
			drawWithEdge(poseStack, font, buffers, edge, text, text,
					drawCall.x() - textWidth / 2F, drawCall.y(), depth, drawCall.scale(),
					alphaBits | drawCall.rgb(), alphaBits | edgeRgb);
			return;
		}
		// Area count text: smaller, brighter, on the baseline so its edge bottoms out with the number's own.
		FormattedCharSequence count = FormattedCharSequence.m_13714_(drawCall.countText(), Style.f_131099_);
		float countScale = drawCall.scale() * AREA_COUNT_SCALE;
		float gap = AREA_COUNT_GAP_PIXELS * drawCall.scale();
		// Amount, gap and count are centered as one block. Example: an amount 30 px wide, a 3 px
		// gap and a count 14 px wide start 23.5 px left of x.
		float left = drawCall.x() - (textWidth + gap + font.m_92724_(count) * countScale) / 2F;
		drawWithEdge(poseStack, font, buffers, edge, text, text,
				left, drawCall.y(), depth, drawCall.scale(),
				alphaBits | drawCall.rgb(), alphaBits | edgeRgb);

		// The bottom of the amount's capitals: its center plus half the scaled cap height.
		float baseline = drawCall.y() + (FONT_CAP_HEIGHT / 2F) * drawCall.scale();
		int countAlphaBits = fontAlpha(drawCall.alpha() * AREA_COUNT_ALPHA);
		int countRgb = ColorUtil.blendColors(0xFFFFFF, drawCall.baseRgb(), AREA_COUNT_TOWARD_WHITE) & 0xFFFFFF;
		// Centering the count at baseline minus half its own cap height puts its bottom on the
		// amount's baseline.
		drawWithEdge(poseStack, font, buffers, edge, count, count,
				left + textWidth + gap, baseline - (FONT_CAP_HEIGHT / 2F) * countScale, depth, countScale,
				countAlphaBits | countRgb, countAlphaBits | edgeRgb);
	}

	/** Draws the edge copies underneath, then the fill in front, starting at left and vertically centered on centerY. */
	private static void drawWithEdge(PoseStack poseStack, Font font, MultiBufferSource buffers, DamageNumberEdge edge,
			FormattedCharSequence edgeText, FormattedCharSequence text, float left, float centerY, float depth, float scale,
			int argb, int edgeArgb) {
		// The pose is pushed and popped, so the translate and scale stay inside this call.
		poseStack.m_85836_();
		// The scale is applied after the translation, so left and centerY are in unscaled GUI
		// pixels and the edge offsets below are in scaled text pixels.
		poseStack.m_85837_(left, centerY, depth);
		poseStack.m_85841_(scale, scale, 1F);
		float top = -FONT_CAP_HEIGHT / 2F;// centered vertically on centerY
		Matrix4f edgeMatrix = poseStack.m_85850_().m_85861_();
		// One full copy of the text per edge offset, all at the same depth behind the fill.
		for (int[] offset : edge.getPixelOffsets()) {
			// 0xF000F0 is the full-bright packed light value, so numbers keep their color whatever
			// the lighting.
			font.m_92733_(edgeText, offset[0], top + offset[1], edgeArgb,
					false, edgeMatrix, buffers, false, 0, 0xF000F0);
		}
		poseStack.m_85837_(0, 0, TEXT_IN_FRONT_OF_EDGE);// the fill sits in front of its own edge
		font.m_92733_(text, 0F, top, argb,
				false, poseStack.m_85850_().m_85861_(), buffers, false, 0, 0xF000F0);
		poseStack.m_85849_();
	}

	private static int fontAlpha(float alpha) {
		// Example: alpha 0.5 gives 128 in the top byte; alpha 0 still gives 8.
		return Math.max(MIN_FONT_ALPHA, Math.round(Mth.m_14036_(alpha, 0F, 1F) * 255F)) << 24;
	}

	/** World position to GUI pixels plus the popup size multiplier for that distance; empty when it has no screen spot. */
	private static Optional<ScreenSpot> projectToScreen(Vec3 anchor, Vec3 cameraPosition) {
		// The size multiplier combines the distance shrink, the 0.5 base and the size option.
		// Example: 19 blocks at option 1 give 0.85*0.5 = 0.425.
		return ScreenProjection.worldToGuiScreen(anchor)
				.map(screen -> {
					double distance = anchor.m_82554_(cameraPosition);
					return new ScreenSpot(screen.x, screen.y, distance,
							sizeByDistance(distance) * SIZE_AT_100_PERCENT * chosenSize());
				});
	}

	/** The damage-numbers size option, clamped to its absolute limits. */
	private static float chosenSize() {
		// The option is read on every call, so size changes apply to popups already on screen.
		return Mth.m_14036_(ModOptions.DAMAGE_NUMBER_SIZE.getValue().floatValue(), MIN_SIZE_MULTIPLIER, MAX_SIZE_MULTIPLIER);
	}

	/** The fade-out time in seconds of a normal popup for a fade-time multiplier, at 20 ticks per second. */
	public static float fadeTimeSecondsAt(float fadeTimeMultiplier) {
		// Example: a multiplier of 1 gives 36/20 = 1.8 s, and 2 gives 3.6 s.
		return LIFETIME_TICKS * fadeTimeMultiplier / 20F;
	}

	/** Inverse of {@link #fadeTimeSecondsAt}: the multiplier for a displayed duration in seconds. */
	public static float fadeTimeMultiplierFor(float seconds) {
		return seconds * 20F / LIFETIME_TICKS;
	}

	/**
	 * A base lifetime stretched by the fade-time multiplier, so one option changes every
	 * lifetime - popups, counters and screen words - by the same factor.
	 */
	private static int withChosenFadeTime(int ticks) {
		// The limits in seconds are converted to multipliers here: 0.5 and 3.0.
		float minMultiplier = fadeTimeMultiplierFor(MIN_FADE_TIME_SECONDS);
		float maxMultiplier = fadeTimeMultiplierFor(MAX_FADE_TIME_SECONDS);
		// Rounded to whole ticks. Example: the 36-tick lifetime at a multiplier of 2 gives 72, and
		// an out-of-range option of 10 is held to 3, giving 108.
		return Math.round(ticks * Mth.m_14036_(ModOptions.DAMAGE_NUMBER_FADE_TIME.getValue().floatValue(), minMultiplier, maxMultiplier));
	}

	/** Linear shrink from 1 at full size distance to {@link #FAR_SCALE} at the smallest distance. */
	private static float sizeByDistance(double distance) {
		// Clamped so anything within 6 blocks draws at full size and anything past 32 at 0.7.
		float farness = (float) Mth.m_14008_((distance - FULL_SIZE_DISTANCE) / (SMALLEST_DISTANCE - FULL_SIZE_DISTANCE), 0D, 1D);
		return 1F - (1F - FAR_SCALE) * farness;
	}

	/** Growth toward peak fraction during the quick in phase, then settle back to the base size. */
	private static float popScale(float age, float peakScale) {
		if (age < POP_IN_TICKS) {
			// Age 0 gives POP_START_SCALE and age POP_IN_TICKS gives the peak.
			return Mth.m_14179_(Easing.EASE_OUT_QUAD.calc(age / POP_IN_TICKS), POP_START_SCALE, peakScale);
		}
		float settle = (age - POP_IN_TICKS) / POP_SETTLE_TICKS;
		// From POP_IN_TICKS + POP_SETTLE_TICKS on, the pop has no more effect on size.
		return settle < 1F ? Mth.m_14179_(Easing.EASE_IN_OUT_QUAD.calc(settle), peakScale, 1F) : 1F;
	}

	/**
	 * Decaying extra-size pulse driven by the time since the latest update; at zero it adds the full
	 * punch fraction and decays quadratically to none over {@link #PUNCH_TICKS}.
	 */
	private static float punchScale(float ticksSincePunch, float punch) {
		// With ticksSinceJoin starting at 4 and ticksSinceHit set to PUNCH_TICKS on refocus,
		// nothing punches until a real update.
		if (ticksSincePunch >= PUNCH_TICKS) {
			return 1F;
		}
		float remaining = 1F - ticksSincePunch / PUNCH_TICKS;
		// Example: a punch of 0.35 at 2 ticks leaves (1 - 0.5)² = 0.25 of it, giving 1.0875.
		return 1F + punch * remaining * remaining;
	}

	/** 0..1 linear progress through the final {@link #FADE_TICKS} of a lifetime. */
	private static float fadeProgress(float ticksAlive, int lifetime) {
		// The min keeps the fade from starting before age 0 when a lifetime is under 10 ticks.
		float fadeTicks = Math.min(FADE_TICKS, lifetime);
		// Example: with a 36-tick lifetime the fade starts at 26, and at 31 it is 0.5.
		return Mth.m_14036_((ticksAlive - (lifetime - fadeTicks)) / fadeTicks, 0F, 1F);
	}

	/** Screen-Y offset: a quick hop up (Quad-OUT), a small drop back (Quad-IN-OUT), then a rise while fading. */
	private static float hopOffset(float age, float hopPixels, float fade) {
		// Negative values move up on screen; once the drop-back finishes the popup holds at
		// -hopPixels + 4 until it fades.
		float rise = age < HOP_TICKS
				? -hopPixels * Easing.EASE_OUT_QUAD.calc(age / HOP_TICKS)
				: -hopPixels + DROP_BACK_PIXELS * Easing.EASE_IN_OUT_QUAD.calc(Mth.m_14036_((age - HOP_TICKS) / DROP_BACK_TICKS, 0F, 1F));
		// The fade rise adds to the hop, so fading popups drift upward as they shrink.
		return rise - FADE_RISE_PIXELS * fade;
	}
}
