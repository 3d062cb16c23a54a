/*
 * Supplies weighted random ability names, talent names and modifier identifiers for skill scrolls
 * from three pools, and reset gives each pool one default entry.
 */
package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.VaultMod;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.util.data.WeightedList;

import java.util.Random;

import net.minecraft.resources.ResourceLocation;

public class SkillScrollConfig extends Config {

    @Expose private WeightedList<String> abilities;
    @Expose private WeightedList<String> talents;
    @Expose private WeightedList<ResourceLocation> modifiers;

    @Override
    public String getName() {
        return "skill_scrolls";
    }

    /**
     * Seeds a new java.util.Random from one long drawn from rand, so each call advances rand by
     * one draw and the pick follows rand's sequence.
     */
    public String getRandomAbility(RandomSource rand) {
        return this.abilities.getRandom(new Random(rand.nextLong()));
    }

    public String getRandomTalent(RandomSource rand) {
        return this.talents.getRandom(new Random(rand.nextLong()));
    }

    public ResourceLocation getRandomModifier(RandomSource rand) {
        return this.modifiers.getRandom(new Random(rand.nextLong()));
    }

    @Override
    protected void reset() {
        this.abilities = new WeightedList<>();
        this.talents = new WeightedList<>();

        // With one entry per pool, every draw returns that entry.
        this.abilities.add("Heal_Base", 1);
        this.talents.add("Last_Stand", 1);

        this.modifiers = new WeightedList<>();
        this.modifiers.add(VaultMod.id("speedy"), 1);
    }

}
