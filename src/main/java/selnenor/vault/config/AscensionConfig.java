package selnenor.vault.config;

import com.google.gson.annotations.Expose;

/**
 * Ascension: what a soul flame is worth in embers, growing with how many times it was stacked.
 */
public class AscensionConfig extends Config {

    @Expose
    private int baseEmbers;
    @Expose
    private int embersPerStack;

    @Override
    public String getName() {
        return "ascension";
    }

    @Override
    protected void reset() {
        this.baseEmbers = 1;
        this.embersPerStack = 1;
    }

    /** Embers a soul flame stacked this many times is worth. */
    public int getEmberCount(int stacks) {
        return this.baseEmbers + Math.max(0, stacks) * this.embersPerStack;
    }
}
