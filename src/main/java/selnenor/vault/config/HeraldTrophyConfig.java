package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.block.HeraldTrophyBlock;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Herald trophies: the clear time, in ticks, each trophy variant stands for (beating the Herald
 * within it earns the variant).
 */
public class HeraldTrophyConfig extends Config {

    @Expose
    private Map<HeraldTrophyBlock.Variant, Integer> times;

    @Override
    public String getName() {
        return "herald_trophy";
    }

    @Override
    protected void reset() {
        this.times = new LinkedHashMap<>();
        this.times.put(HeraldTrophyBlock.Variant.BRONZE, 20 * 60 * 10);
        this.times.put(HeraldTrophyBlock.Variant.SILVER, 20 * 60 * 7);
        this.times.put(HeraldTrophyBlock.Variant.GOLD, 20 * 60 * 5);
        this.times.put(HeraldTrophyBlock.Variant.PLATINUM, 20 * 60 * 3);
    }

    public int getTime(HeraldTrophyBlock.Variant variant) {
        return this.times.getOrDefault(variant, 0);
    }
}
