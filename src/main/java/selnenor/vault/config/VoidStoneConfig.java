/*
 * Holds the "void_stone" config: how many uses a void stone gets per gear rarity, and which model
 * it shows. reset fills in defaults: a uniform use roll for five rarities, a flat model pool taken
 * from the void stone registry ids, and every rarity mapped to one fixed model. getRandomModel
 * draws from the flat pool unless rarity model rolls are switched on and a rarity is given.
 */
package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.world.roll.IntRoll;
import selnenor.vault.gear.VaultGearRarity;
import selnenor.vault.init.ModDynamicModels;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

public class VoidStoneConfig extends Config {

    @Expose private Map<VaultGearRarity, IntRoll> usesRoll;
	
	@Expose Map<VaultGearRarity, List<ResourceLocation>> RARITY_MODEL_ROLLS;
	@Expose private boolean useRarityModelRolls = false;
	@Expose private List<ResourceLocation> MODELS;

    @Override
    public String getName() {
        return "void_stone";
    }

    @Override
    protected void reset() {
        // Defaults widen only the upper bound by rarity, from 7 to 8 for SCRAPPY up to 7 to 20 for
        // OMEGA.
        this.usesRoll = new HashMap<VaultGearRarity, IntRoll>() {{
            put(VaultGearRarity.SCRAPPY, IntRoll.ofUniform(7,8));
            put(VaultGearRarity.RARE, IntRoll.ofUniform(7,10));
            put(VaultGearRarity.EPIC, IntRoll.ofUniform(7,12));
            put(VaultGearRarity.OMEGA, IntRoll.ofUniform(7,20));
            put(VaultGearRarity.UNIQUE, IntRoll.ofUniform(7,8));
        }};
        
		this.useRarityModelRolls = false;

		this.MODELS = new ArrayList<ResourceLocation>() {{
			// The pool copies the ids registered at the moment reset runs.
			this.addAll(ModDynamicModels.VoidStones.REGISTRY_VOID_STONES.getIds().stream().toList());
		}}; 

		this.RARITY_MODEL_ROLLS = new HashMap<VaultGearRarity, List<ResourceLocation>>() {{
			for (VaultGearRarity gearRarity : VaultGearRarity.values()) {
				 // Each rarity gets a one-element immutable list of VOIDSTONE_01, so with rarity
				 // rolls on, every draw yields that model.
				 put(gearRarity, List.of(ModDynamicModels.VoidStones.VOIDSTONE_01.getId()));
			}
		}};
    }

    public IntRoll getUsesRoll(VaultGearRarity rarity) {
        // Returns null for a rarity with no roll, unlike getUses.
        return this.usesRoll.get(rarity);
    }

    public int getUses(VaultGearRarity rarity, RandomSource source) {
        // A rarity missing from the map, for example one outside the five defaults, gets a fixed
        // 10 uses and no roll.
        if(!this.usesRoll.containsKey(rarity)) {
            return 10;
        }
        return this.usesRoll.get(rarity).get(source);
    }
	
	public ResourceLocation getRandomModel(@Nullable VaultGearRarity rarity, Random source) {

		// The flat pool is used both here and for a null rarity; an empty MODELS list makes
		// nextInt throw.
		if (!this.useRarityModelRolls) {
			return this.MODELS.get(source.nextInt(this.MODELS.size()));
		}

		if (rarity == null) {
			return this.MODELS.get(source.nextInt(this.MODELS.size()));
		}

		List<ResourceLocation> rarityModels = this.RARITY_MODEL_ROLLS.get(rarity);

		return rarityModels.get(source.nextInt(rarityModels.size()));	 
	}
}
