/*
 * Holds challenge curses keyed by resource location and named weighted pools of curse ids.
 * getCurse(String, Random) turns a pool string into at most one curse: a blank string gives
 * nothing, a string starting with "@" picks a weighted id from curseWeights under the key after the "@"
 * and then looks the id up, and any other string is parsed as a single curse id. reset installs a
 * few stat, mob effect, ability and trinket curses and one pool.
 */
package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.VaultMod;
import selnenor.vault.core.vault.challenge.curse.ChallengeCurse;
import selnenor.vault.core.vault.challenge.curse.DisableAbilityChallengeCurse;
import selnenor.vault.core.vault.challenge.curse.DisableTrinketChallengeCurse;
import selnenor.vault.core.vault.challenge.curse.MobEffectChallengeCurse;
import selnenor.vault.core.vault.challenge.curse.PlayerStatChallengeCurse;
import selnenor.vault.core.vault.challenge.curse.renderer.VignetteChallengeCurseRenderer;
import selnenor.vault.core.world.roll.FloatRoll;
import selnenor.vault.core.world.roll.IntRoll;
import selnenor.vault.init.ModEffects;
import selnenor.vault.util.calc.PlayerStat;
import selnenor.vault.util.data.WeightedList;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

import lombok.Getter;

import net.minecraft.resources.ResourceLocation;

public class ChallengeCurseConfig extends Config {
    @Expose
    @Getter
    private Map<ResourceLocation, ChallengeCurse<?>> curses;

    @Expose
    private Map<String, WeightedList<ResourceLocation>> curseWeights;

    @Override
    public String getName() {
        return "challenge/curses";
    }

    @Override
    protected void reset() {
        // Map.ofEntries gives an immutable map and throws IllegalArgumentException if two entries
        // share an id.
        this.curses = Map.ofEntries(
            Map.entry(
                VaultMod.id("reduced_damage"),
                new PlayerStatChallengeCurse(
                    new PlayerStatChallengeCurse.Config(
                        PlayerStat.DAMAGE_DAMAGE,
                        FloatRoll.ofUniform(-5F, -1.5F)
                    )
                )
            ),
            Map.entry(
                VaultMod.id("reduced_aoe"),
                new PlayerStatChallengeCurse(
                    new PlayerStatChallengeCurse.Config(
                        PlayerStat.AREA_OF_EFFECT,
                        FloatRoll.ofUniform(-0.4F, -0.2F)
                    )
                ).setRenderer(new VignetteChallengeCurseRenderer().setColor(0x3A1F4A).setAlpha(0.6F))
            ),
            Map.entry(
                VaultMod.id("weakening_aura"),
                new MobEffectChallengeCurse(
                    new MobEffectChallengeCurse.Config(
                        ModEffects.WEAKNESS,
                        IntRoll.ofUniform(160, 220),
                        IntRoll.ofUniform(0, 1),
                        false,
                        false
                    )
                )
            ),
            Map.entry(
                VaultMod.id("disable_dash"),
                new DisableAbilityChallengeCurse(
                    new DisableAbilityChallengeCurse.Config("DashAbility")
                )
            ),
            Map.entry(
                VaultMod.id("disable_wings"),
                new DisableTrinketChallengeCurse(
                    new DisableTrinketChallengeCurse.Config(VaultMod.id("wings"))
                )
            )
        );

        // Double-brace initialisation builds anonymous subclasses of HashMap and WeightedList;
        // unlike curses, this map stays mutable.
        this.curseWeights = new HashMap<>() {{
            this.put("raid", new WeightedList<>() {{
                this.add(VaultMod.id("example"), 1);
            }});
        }};
    }

    public Optional<WeightedList<ResourceLocation>> getCurseWeights(String key) {
        // Empty when no pool is stored under the key.
        return Optional.ofNullable(this.curseWeights.get(key));
    }

    public Optional<ChallengeCurse<?>> getCurse(ResourceLocation id) {
        return Optional.ofNullable(this.curses.get(id));
    }

    public Optional<ChallengeCurse<?>> getCurse(String pool, Random randomSource) {
        // A blank pool means no curse rather than an attempt to parse an empty id.
        if (pool.isBlank()) {
            return Optional.empty();
        }

        if (pool.startsWith("@")) {
            // The lookup key drops the "@", so "@raid" is looked up as "raid"; if the picked id
            // has no curse entry, the result is empty.
            return this.getCurseWeights(pool.substring(1))
                .map(weights -> weights.getRandom(randomSource))
                .flatMap(this::getCurse);
        }

        // Any other string is treated as one curse id and resolved directly, with no weighting.
        return this.getCurse(ResourceLocation.parse(pool));
    }
}
