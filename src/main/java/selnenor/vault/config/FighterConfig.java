package selnenor.vault.config;

import com.google.gson.annotations.Expose;

/**
 * Vault fighters: the chance per tick (one in chancerPerTick) that a fighter throws a brick at, or
 * a champion teleports to, a target out of reach, and how hard the brick knocks back.
 */
public class FighterConfig extends Config {

    /** One in this many ticks; at least 2, since champions use half of it as a bound. */
    @Expose
    public int chancerPerTick;
    @Expose
    public float knockback;

    @Override
    public String getName() {
        return "fighter";
    }

    @Override
    protected void reset() {
        this.chancerPerTick = 100;
        this.knockback = 1.0F;
    }

    @Override
    protected boolean isValid() {
        return this.chancerPerTick >= 2;
    }
}
