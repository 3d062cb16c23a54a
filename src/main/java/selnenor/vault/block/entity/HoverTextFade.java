package selnenor.vault.block.entity;

import net.minecraft.util.Mth;

// Shared hover-text opacity ticker: fades toward 1 while shown, 0 while hidden,
// clamped to [0, 1]. Lerp between updates by the partial tick for smooth motion.
public final class HoverTextFade {
    private static final float FADE_PER_TICK = 0.2F; // 5 ticks fade-in / fade-out

    private float alpha;
    private float previousAlpha;

    public void tick(boolean shown) {
        // Saved before the update so get() interpolates between the last two ticks.
        this.previousAlpha = this.alpha;
        this.alpha = Mth.m_14036_(this.alpha + (shown ? FADE_PER_TICK : -FADE_PER_TICK), 0.0F, 1.0F);
    }

    /**
     * With previous 0.4, current 0.6 and partial tick 0.5, this returns 0.5.
     */
    public float get(float partialTick) {
        return Mth.m_14179_(partialTick, this.previousAlpha, this.alpha);
    }
}
