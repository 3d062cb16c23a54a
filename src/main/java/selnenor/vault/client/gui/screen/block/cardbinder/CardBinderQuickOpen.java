/*
 * Plays queued card-pack openings one after another around a given origin point, and reports each
 * revealed card once its animation ends. queue adds a pack with a start time placed behind the
 * previous one. reveal later attaches the card to the oldest opening still waiting, and until that
 * happens draw freezes the opening at its tear point. Each frame, draw advances every started
 * opening, draws backdrop, pack, paper bits and card by phase, and calls Landing for openings past
 * their end time before dropping them.
 */
package selnenor.vault.client.gui.screen.block.cardbinder;

import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.render.drip.DripSlotDecorations;
import selnenor.vault.core.card.binder.CardBinderView;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * The card pack opening animation: the pack appears, shakes and tears into paper bits, then the
 * revealed card is shown with its name before fading out. Openings queue one after another.
 */
final class CardBinderQuickOpen {

	/**
	 * Called from draw once per finished opening, with the entry id of its card.
	 */
	interface Landing {
		void landed(long entryId);
	}

	private static final int BACKDROP_RGB = 0x0E0904;
	private static final float BACKDROP_ALPHA = 0.55f;
	private static final int[] RIP_BIT_RGB = {0xFFF4D0, 0xD8B070};
	private static final int SPARKLE_RGB = 0xFFF0B0;
	private static final int NAME_RGB = 0xFFFFFF;
	private static final int NAME_MAX_WIDTH = 110;
	// Wobble as the seal breaks: decaying oscillations.
	private static final float SHAKE_WIGGLES = 7f;
	private static final float SHAKE_PIXELS = 2f;
	// Paper bits flying off the torn pack.
	private static final float RIP_SPREAD = 18f;
	private static final float RIP_FALL = 10f;
	// Starting scale of the pack and card as they appear.
	private static final float PACK_APPEAR_START_SCALE = 0.6f;

	/**
	 * Phase offsets are measured from startMs: appear, then shake, tear, card reveal and hold,
	 * then fade out. Example, if scaledMs returns its input: shake at 200, tear at 420, leave at
	 * 420 + 240 + 900 = 1560 for a full hold, end at 1710.
	 */
	public static final class Opening {
		private final ItemStack pack;
		/**
		 * Not final, because draw pushes it forward while the opening waits at the tear for its
		 * card.
		 */
		private long startMs;
		private final long holdMs;
		/**
		 * card and name stay null until reveal fills them; newCell records whether the card goes
		 * into a new collection cell.
		 */
		@Nullable private CardBinderView.Entry card;
		@Nullable private String name;
		private boolean newCell;

		private Opening(ItemStack pack, long startMs, long holdMs) {
			this.pack = pack;
			this.startMs = startMs;
			this.holdMs = holdMs;
		}

		private long shakeAt() {
			return GuiMotion.scaledMs(200L);
		}

		private long ripAt() {
			return this.shakeAt() + GuiMotion.scaledMs(220L);
		}

		private long leaveAt() {
			// holdMs is added unscaled, after the scaled reveal time.
			return this.ripAt() + GuiMotion.scaledMs(240L) + this.holdMs;
		}

		private long endAt() {
			return this.leaveAt() + GuiMotion.scaledMs(150L);
		}
	}

	private final List<Opening> openings = new ArrayList<>();

	void queue(ItemStack packStack, long now) {
		// More packs already queued shorten the hold on the revealed card.
		long inFlight = this.openings.size();
		Opening last = this.openings.isEmpty() ? null : this.openings.get(this.openings.size() - 1);
		// leaveAt is an offset, so it is added to the previous opening's start; the next pack
		// starts when the previous card begins fading, overlapping that fade-out.
		long startMs = last == null ? now : Math.max(now, last.startMs + last.leaveAt());
		// Example: with two openings already listed, the hold starts as 900 - 2*150 = 600 before
		// the call with 300L and 900L.
		long holdMs = Mth.m_14053_(900L - inFlight * 150L, 300L, 900L);
		this.openings.add(new Opening(packStack.m_41777_(), startMs, holdMs));
	}

	void reveal(CardBinderView.Entry card, String cardName, boolean newCollection) {
		for (Opening opening : this.openings) {
			// Cards are matched to openings in queue order, so the oldest waiting opening gets the
			// first reveal; if none is waiting, the card is never shown.
			if (opening.card != null) continue;
			opening.card = card;
			// Example: "Stat Card" is shown as "Stat", while names without that suffix are kept
			// whole.
			opening.name = cardName.endsWith(" Card") ? cardName.substring(0, cardName.length() - " Card".length()) : cardName;
			opening.newCell = newCollection;
			return;
		}
	}

	/** Removes the most recently queued opening that has no card yet. */
	void cancelNewestWaiting() {
		for (int index = this.openings.size() - 1; index >= 0; index--) {
			if (this.openings.get(index).card != null) continue;
			this.openings.remove(index);
			return;
		}
	}

	/** Whether a revealed card of an opening is going into a new cell. */
	boolean isArriving(long entryId) {
		for (Opening opening : this.openings) {
			// True for as long as the opening stays in the list, including its fade-out, and only
			// when reveal marked it as a new collection.
			if (opening.card != null && opening.newCell && opening.card.getId() == entryId) return true;
		}
		return false;
	}

	boolean isEmpty() {
		return this.openings.isEmpty();
	}

	void draw(OptionsCanvas canvas, long now, float originX, float originY, Landing landing) {
		List<Opening> finished = new ArrayList<>();
		for (Opening opening : this.openings) {
			long elapsed = now - opening.startMs;
			if (elapsed < 0L) continue; // waiting behind the earlier pack

			// Until the card is known, hold the animation at the rip point.
			if (opening.card == null && elapsed > opening.ripAt()) {
				// Moving startMs back keeps elapsed pinned at ripAt, so once the card arrives the
				// reveal continues from the tear instead of jumping ahead.
				opening.startMs = now - opening.ripAt();
				elapsed = opening.ripAt();
			}
			// An opening without a card is never finished here, because its elapsed time is held
			// at the tear.
			if (elapsed >= opening.endAt() && opening.card != null) {
				finished.add(opening);
				landing.landed(opening.card.getId());
				continue;
			}
			this.drawOpening(canvas, opening, elapsed, originX, originY);
		}
		// Removal waits until after the loop, so the list is not changed while it is being
		// iterated.
		this.openings.removeAll(finished);
	}

	private void drawOpening(OptionsCanvas canvas, Opening opening, long elapsed, float originX, float originY) {
		// Backdrop glow fades in at the start and out at the end.
		float flash = Math.min(GuiMotion.progress(elapsed, 200L), GuiMotion.progress(opening.endAt() - elapsed, 150L));
		// flash is the smaller of a 200 ms fade-in from the start and a 150 ms fade-out toward
		// endAt, then scaled by BACKDROP_ALPHA and the canvas opacity.
		DripSlotDecorations.renderGlow(canvas.pose(), originX - 26, originY - 26, 0f, 52, BACKDROP_RGB, flash * BACKDROP_ALPHA * canvas.opacity());

		// The pack keeps drawing 140 ms past the tear so its fade-out in drawPack can finish; 140
		// is unscaled while ripAt is scaled.
		if (elapsed < opening.ripAt() + 140L) this.drawPack(canvas, opening, elapsed, originX, originY);
		// Called every frame; before the tear sinceRip is negative and drawRipBits returns without
		// drawing.
		this.drawRipBits(canvas, elapsed - opening.ripAt(), originX, originY);
		if (opening.card != null && elapsed >= opening.ripAt()) this.drawCard(canvas, opening, elapsed, originX, originY);
	}

	private void drawPack(OptionsCanvas canvas, Opening opening, long elapsed, float originX, float originY) {
		float appear = Easing.EASE_OUT_BACK.calc(GuiMotion.progress(elapsed, 200L));
		// shake goes from 0 to 1 over 220 ms starting at shakeAt, and the wiggle amplitude shrinks
		// from SHAKE_PIXELS to half of it across that window.
		float shake = GuiMotion.progress(elapsed - opening.shakeAt(), 220L);
		// Decaying side wobble as the seal breaks; rest of the time the pack just sits still.
		float wiggle = shake > 0f && shake < 1f ? Mth.m_14031_(shake * 3.1415927f * SHAKE_WIGGLES) * SHAKE_PIXELS * (1f - shake * 0.5f) : 0f;
		// After the tear the pack fades out over 140 ms.
		float fade = elapsed >= opening.ripAt() ? 1f - GuiMotion.progress(elapsed - opening.ripAt(), 140L) : 1f;

		float size = 16f * Mth.m_14179_(appear, PACK_APPEAR_START_SCALE, 2f);
		canvas.pushOpacity(fade);
		// Offsetting by half the size keeps the item centred on the origin while it grows.
		canvas.item(opening.pack, originX + wiggle - size / 2f, originY - size / 2f, size);
		canvas.popOpacity();
	}

	private void drawRipBits(OptionsCanvas canvas, long sinceRip, float originX, float originY) {
		// Bits fly for 360 ms after the tear; a negative t means the tear hasn't happened yet.
		float t = GuiMotion.playingProgress(sinceRip, 360L);
		if (t < 0f) return;

		int bits = 10;
		for (int bit = 0; bit < bits; bit++) {
			// Interleaved so neighbouring angles never share a shade.
			double angle = bit / (double) bits * Math.PI * 2 + 0.4;
			// Each bit moves outward from 6 to 6 + 18 = 24 pixels along its angle, while
			// t*t*RIP_FALL drops it by up to 10 pixels with growing speed, and its alpha falls
			// from 1 to 0.
			float spread = 6f + Easing.EASE_OUT_CUBIC.calc(t) * RIP_SPREAD;
			// Coordinates are rounded so the 1x1 fills land on whole pixels.
			float x = Math.round(originX + Math.cos(angle) * spread);
			float y = Math.round(originY - 8f + Math.sin(angle) * spread + t * t * RIP_FALL);
			canvas.fill(x, y, 1f, 1f, RIP_BIT_RGB[bit % 2], 1f - t);
		}
	}

	private void drawCard(OptionsCanvas canvas, Opening opening, long elapsed, float originX, float originY) {
		CardBinderView.Entry card = opening.card;
		if (card == null) return;
		// pop rises over 240 ms from the tear and drives the card's growth, the twinkle brightness
		// and the name's fade-in.
		float pop = GuiMotion.progress(elapsed - opening.ripAt(), 240L);
		float scale = Mth.m_14179_(Easing.EASE_OUT_BACK.calc(pop), PACK_APPEAR_START_SCALE, 2f);
		float size = 16f * scale;

		// During this fade the twinkles and name are not drawn.
		if (elapsed >= opening.leaveAt()) {
			// Past the hold: fade the card out.
			float fade = 1f - GuiMotion.progress(elapsed - opening.leaveAt(), 150L);
			canvas.pushOpacity(fade);
			canvas.item(card.getStack(), originX - size / 2f, originY - size / 2f, size);
			canvas.popOpacity();
			return;
		}

		canvas.item(card.getStack(), originX - size / 2f, originY - size / 2f, size);

		// Reveal twinkles while the card is held.
		float held = (float)(elapsed - opening.ripAt()) / Math.max(1L, opening.leaveAt() - opening.ripAt());
		// held is the fraction of the time from tear to leave that has passed, and Math.max(1L,
		// ...) keeps the divisor above zero.
		float revealedSize = 32f;
		// When GuiMotion.isOff() is true, the loop condition stops before the first twinkle.
		for (int twinkle = 0; twinkle < 4 && !GuiMotion.isOff(); twinkle++) {
			// The four twinkles are a quarter cycle apart and repeat 1.6 times per full hold;
			// example: at held 0.5, twinkle 1 has phase (0.8 + 0.25) % 1 = 0.05.
			float phase = (held * 1.6f + twinkle / 4f) % 1f;
			double angle = twinkle * 1.7 + 0.5;
			// Twinkles drift outward from 19 to 25 pixels and upward by up to 6 pixels as their
			// phase advances.
			float dist = revealedSize / 2f + 3f + phase * 6f;
			float x = Math.round(originX + Math.cos(angle) * dist);
			float y = Math.round(originY + Math.sin(angle) * (revealedSize / 2f + 2f) - phase * 6f);
			canvas.fill(x, y, 1f, 1f, SPARKLE_RGB, Mth.m_14031_(phase * 3.1415927f) * pop);
		}

		if (opening.name != null) {
			canvas.pushOpacity(pop);
			// The name is cut to fit NAME_MAX_WIDTH and drawn at originY + 20, 4 pixels below the
			// 32-pixel card area.
			canvas.textCentered(canvas.fitText(opening.name, NAME_MAX_WIDTH), originX, originY + revealedSize / 2f + 4f, NAME_RGB, true);
			canvas.popOpacity();
		}
	}
}
