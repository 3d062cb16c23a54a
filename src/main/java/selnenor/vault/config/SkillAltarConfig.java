package selnenor.vault.config;

import com.google.gson.annotations.Expose;

/**
 * The skill altar: what loading a saved skill build costs per vault level of the player.
 */
public class SkillAltarConfig extends Config {

    @Expose
    private float perLevelCost;

    @Override
    public String getName() {
        return "skill_altar";
    }

    @Override
    protected void reset() {
        this.perLevelCost = 0.5F;
    }

    public float getPerLevelCost() {
        return this.perLevelCost;
    }
}
