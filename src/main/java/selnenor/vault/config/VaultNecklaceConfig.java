/*
 * Holds the necklace settings: an IntRoll for how many uses a necklace gets, and a list of model
 * ids. reset supplies defaults of a uniform 7-to-8 roll and one default model. Callers roll uses
 * with a RandomSource and pick a model with java.util.Random.
 */
package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.VaultMod;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.world.roll.IntRoll;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.resources.ResourceLocation;

public class VaultNecklaceConfig extends Config {

    @Expose
    private IntRoll usesRoll;

    @Expose
    private List<ResourceLocation> models;

    @Override
    public String getName() {
        return "vault_necklace";
    }

    @Override
    protected void reset() {
        this.usesRoll = IntRoll.ofUniform(7,8);

        ResourceLocation defaultModel = VaultMod.id("gear/necklace/default");
        this.models = new ArrayList<>() {{
            add(defaultModel);
        }};
    }


    public IntRoll getUsesRoll() {
        return usesRoll;
    }

    /**
     * Rolls fresh on each call, so repeated calls can give different counts.
     */
    public int getUses(RandomSource source) { return usesRoll.get(source); }

    public ResourceLocation getRandomModel(Random random) {
        // Each model is equally likely. The list must not be empty, since nextInt(0) throws
        // IllegalArgumentException.
        return this.models.get(random.nextInt(this.models.size()));
    }
}
