package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.item.AugmentItem;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Which theme augment a vault's loot gives, by the pool the augment was found in (usually the
 * vault's theme): a weighted list of themes. A pool this config does not list is left to the
 * theme's own series.
 */
public class AugmentConfig extends Config {

    @Expose
    private Map<ResourceLocation, WeightedList<ResourceLocation>> pools;

    @Override
    public String getName() {
        return "augment";
    }

    @Override
    protected void reset() {
        this.pools = new LinkedHashMap<>();
    }

    @Override
    protected boolean isValid() {
        return this.pools != null;
    }

    /** An augment of a theme drawn from the pool; empty for an unlisted or empty pool. */
    public Optional<ItemStack> generate(ResourceLocation pool, RandomSource random) {
        WeightedList<ResourceLocation> themes = this.pools.get(pool);
        return themes == null ? Optional.empty() : themes.getRandom(random).map(AugmentItem::create);
    }
}
