package selnenor.vault.client.gui.helper;

import net.minecraft.Util;
import net.minecraft.sounds.SoundEvents;

/**
 * Feedback for a refused slot click: a short horizontal shake of that one
 * slot's item plus a tick sound. Timed by wall-clock milliseconds.
 */
public final class SlotRefusal {

	/** The tick answering a refused slot click. */
	private static final float TICK_PITCH = 1.6F;
	private static final float TICK_VOLUME = 0.4F;

	/**
	 * -1 means no shake. A slot shakes only when both its container id and slot index match.
	 */
	private static final int NOTHING_SHAKING = -1;
	private static int shakingContainerId = NOTHING_SHAKING;
	private static int shakingSlotIndex = NOTHING_SHAKING;
	private static long shakeStartedAtMs;

	private SlotRefusal() {}

	/** Shakes one slot's item and plays the refusal tick. */
	public static void refuse(int containerId, int slotIndex) {
		shake(containerId, slotIndex);
		playRefusalTick();
	}

	/** Starts the shake without the sound. */
	public static void shake(int containerId, int slotIndex) {
		// Only one slot shakes at a time; a new refusal replaces the previous one and restarts its
		// timer.
		shakingContainerId = containerId;
		shakingSlotIndex = slotIndex;
		shakeStartedAtMs = Util.m_137550_();
	}

	/** The refusal tick on its own. */
	public static void playRefusalTick() {
		UiSound.play(SoundEvents.f_12490_, TICK_PITCH, TICK_VOLUME);
	}

	/** Horizontal shake offset (px) of this slot's item right now, 0 for other slots. */
	public static int itemOffsetX(int containerId, int slotIndex) {
		if (containerId != shakingContainerId || slotIndex != shakingSlotIndex) {
			return 0;
		}

		return shakeOffsetSince(shakeStartedAtMs);
	}

	/** Shake offset (px) for a shake started at {@code startedAtMs}, over 260ms with 3px amplitude. */
	public static int shakeOffsetSince(long startedAtMs) {
		// The elapsed time is taken on the same clock that shake() stamps.
		return GuiMotion.shakeOffset(Util.m_137550_() - startedAtMs, 260L, 3f);
	}
}
