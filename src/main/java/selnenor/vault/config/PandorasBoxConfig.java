package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.core.vault.pandora.PandoraAction;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * What a Pandora's box does: weighted pools of actions by path. A path may be written with a
 * leading "@"; actions that reference another path resolve through this config too.
 */
public class PandorasBoxConfig extends Config {

    @Expose
    private Map<String, WeightedList<PandoraAction<?>>> pools;

    @Override
    public String getName() {
        return "pandoras_box";
    }

    @Override
    protected void reset() {
        this.pools = new LinkedHashMap<>();
    }

    @Override
    protected boolean isValid() {
        return this.pools != null;
    }

    /** One action drawn from the pool at the path; empty for an unknown or empty pool. */
    public Optional<PandoraAction<?>> getRandom(String path, RandomSource random) {
        String key = path.startsWith("@") ? path.substring(1) : path;
        WeightedList<PandoraAction<?>> pool = this.pools.get(key);
        return pool == null ? Optional.empty() : pool.getRandom(random);
    }
}
