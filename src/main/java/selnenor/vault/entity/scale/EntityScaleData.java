package selnenor.vault.entity.scale;

import net.minecraft.nbt.CompoundTag;

/**
 * Stores scale transformation data for an entity.
 * Handles smooth interpolation between scale changes using animation ticks.
 */
public class EntityScaleData {

    /**
     * Every stored and returned scale is kept in this range, so setScale(20, n) settles at 8.0 and
     * setScale(0, n) settles at 0.15.
     */
    public static final float MIN_SCALE = 0.15f;
    public static final float MAX_SCALE = 8.0f;
    public static final int DEFAULT_TRANSITION_DURATION = 10; // ticks

    // Target scale the entity is transitioning to
    private float targetScale = 1.0f;

    // Current interpolated scale
    private float currentScale = 1.0f;

    // Scale at start of current transition (for proper interpolation)
    private float startScale = 1.0f;

    // Remaining ticks in current transition (0 = no transition active)
    private int transitionTicks = 0;

    // Total duration of current transition (for interpolation calculation)
    private int transitionDuration = DEFAULT_TRANSITION_DURATION;

    // Flag to track if this entity has been activated (received a non-default scale)
    private boolean activated = false;

    public EntityScaleData() {
    }

    public float getTargetScale() {
        return targetScale;
    }

    public float getCurrentScale() {
        return currentScale;
    }

    public int getTransitionDuration() {
        return transitionDuration;
    }

    public boolean isTransitioning() {
        return transitionTicks > 0;
    }

    public boolean isActivated() {
        return activated;
    }

    /**
     * Set a new target scale with a transition time.
     * Starts an animated transition from current scale to target scale.
     *
     * @param targetScale Target scale (clamped between MIN_SCALE and MAX_SCALE)
     * @param transitionTicks Number of ticks for smooth transition (minimum 1)
     */
    public void setScale(float targetScale, int transitionTicks) {
        // Set even when the target is 1.0, and reset() leaves it set.
        this.activated = true;
        // Starting from currentScale rather than the old target lets a call made mid-transition
        // continue from the visible scale without a jump.
        this.startScale = this.currentScale; // Capture start for interpolation
        this.targetScale = clamp(targetScale);
        this.transitionDuration = Math.max(1, transitionTicks); // Minimum 1 tick
        this.transitionTicks = this.transitionDuration;
    }

    /**
     * Called each tick to update the transition
     */
    public void tick() {
        if (this.transitionTicks > 0) {
            this.transitionTicks--;

            // With duration 10, start 1.0 and target 3.0, the first tick leaves 9, so progress is
            // 0.1 and the scale is 1.2. The tenth tick snaps to exactly 3.0.
            if (this.transitionTicks <= 0) {
                this.currentScale = this.targetScale;
            } else {
                // progress goes from 0 (just starting) to 1 (almost done) as transitionTicks decreases
                float progress = 1.0f - ((float) this.transitionTicks / this.transitionDuration);

                // Linear interpolation: currentScale = startScale -> targetScale
                this.currentScale = this.startScale + (this.targetScale - this.startScale) * progress;
            }

            this.currentScale = clamp(this.currentScale);
        }
    }

    /**
     * Get the interpolated scale for smooth rendering between ticks
     *
     * @param partialTick Partial tick for smooth interpolation (0.0 to 1.0)
     * @return Interpolated scale for rendering
     */
    public float getInterpolatedScale(float partialTick) {
        // With no transition active, the value set by tick() is already final.
        if (this.transitionTicks <= 0) {
            return this.currentScale;
        }

        // Calculate interpolation based on the CURRENT state (after tick())
        // transitionTicks tells us how many ticks remain
        // We need to calculate where we WOULD be in this tick

        // The progress at the moment of rendering
        float tickProgress = 1.0f - ((float) this.transitionTicks - partialTick) / (float) this.transitionDuration;
        // Kept in 0..1 so a partialTick outside that range cannot overshoot start or target. With
        // 9 of 10 ticks left and partialTick 0.5, progress is 0.15.
        tickProgress = Math.max(0, Math.min(1, tickProgress));

        return clamp(this.startScale + (this.targetScale - this.startScale) * tickProgress);
    }

    /**
     * Reset scale to default (1.0) instantly
     */
    public void reset() {
        // Only the scale values and the remaining ticks are cleared; transitionDuration and
        // activated keep their values.
        this.targetScale = 1.0f;
        this.currentScale = 1.0f;
        this.startScale = 1.0f;
        this.transitionTicks = 0;
    }

    /**
     * Check if scale differs from default
     */
    public boolean isScaled() {
        // Exact float comparison. A scale that has reached its target is exactly targetScale,
        // because the last tick assigns it directly.
        return this.currentScale != 1.0f || this.targetScale != 1.0f;
    }

    private static float clamp(float scale) {
        return Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
    }

    public CompoundTag save() {
        CompoundTag nbt = new CompoundTag();
        nbt.m_128350_("targetScale", this.targetScale);
        nbt.m_128350_("currentScale", this.currentScale);
        nbt.m_128350_("startScale", this.startScale);
        nbt.m_128405_("transitionTicks", this.transitionTicks);
        nbt.m_128405_("transitionDuration", this.transitionDuration);
        nbt.m_128379_("activated", this.activated);
        return nbt;
    }

    /**
     * Reads the keys save() writes and takes the values as stored, without clamping them again.
     */
    public void load(CompoundTag nbt) {
        this.targetScale = nbt.m_128457_("targetScale");
        this.currentScale = nbt.m_128457_("currentScale");
        this.startScale = nbt.m_128457_("startScale");
        this.transitionTicks = nbt.m_128451_("transitionTicks");
        this.transitionDuration = nbt.m_128451_("transitionDuration");
        this.activated = nbt.m_128471_("activated");
    }
}
