package selnenor.vault.skill.ability.effect.spi.core;

/**
 * A running ability cooldown: ticks left out of the ticks it started with.
 */
public class Cooldown {

    private int remainingTicks;
    private final int maxTicks;

    public Cooldown(int remainingTicks, int maxTicks) {
        this.remainingTicks = remainingTicks;
        this.maxTicks = maxTicks;
    }

    public Cooldown(int ticks) {
        this(ticks, ticks);
    }

    public int getRemainingTicks() {
        return this.remainingTicks;
    }

    public int getMaxTicks() {
        return this.maxTicks;
    }

    /**
     * The share of the cooldown still to run, from 1 down to 0.
     */
    public float getProgress() {
        return this.maxTicks <= 0 ? 0.0F : (float) this.remainingTicks / (float) this.maxTicks;
    }

    /**
     * Counts one tick down; true once the cooldown has run out.
     */
    public boolean tick() {
        if (this.remainingTicks > 0) {
            this.remainingTicks--;
        }

        return this.remainingTicks <= 0;
    }

    public void reduceBy(int ticks) {
        this.remainingTicks = Math.max(0, this.remainingTicks - Math.max(0, ticks));
    }

    public boolean isOver() {
        return this.remainingTicks <= 0;
    }
}
