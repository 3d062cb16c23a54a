package selnenor.vault.config.card;

import com.google.gson.annotations.Expose;

import selnenor.vault.config.Config;
import selnenor.vault.core.card.CardScaler;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.util.WeightedList;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Weighted pools of card scalers (what makes a linked card grow with its neighbours), by pool name.
 * A pool may be asked for with a leading "@".
 */
public class CardScalersConfig extends Config {

    @Expose
    private Map<String, WeightedList<CardScaler>> pools;

    @Override
    public String getName() {
        return "card" + File.separator + "scalers";
    }

    @Override
    protected void reset() {
        this.pools = new LinkedHashMap<>();
    }

    @Override
    protected boolean isValid() {
        return this.pools != null;
    }

    /**
     * A fresh copy of a scaler drawn from the pool, so populating it leaves the configured one as it
     * is; empty for an unknown or empty pool.
     */
    public Optional<CardScaler> getRandom(String pool, RandomSource random) {
        WeightedList<CardScaler> scalers = this.pools.get(pool.startsWith("@") ? pool.substring(1) : pool);
        if (scalers == null) {
            return Optional.empty();
        }
        return scalers.getRandom(random)
            .flatMap(CardScaler.ADAPTER::writeJson)
            .flatMap(CardScaler.ADAPTER::readJson);
    }
}
