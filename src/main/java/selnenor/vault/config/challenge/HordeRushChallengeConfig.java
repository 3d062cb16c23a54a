/*
 * Holds the settings for the horde rush challenge: named pools of weighted shop items, weighted
 * texture choices per imposter entity, rolls for imposter shard counts and for shard loss, and a
 * duration in ticks. reset() fills the defaults, and getName() supplies the config path
 * "challenge/horde_rush". getPool gives callers a pool by its string id.
 */
package selnenor.vault.config.challenge;

import com.google.gson.annotations.Expose;

import selnenor.vault.VaultMod;
import selnenor.vault.config.Config;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.core.vault.challenge.horderush.shop.ItemShop;
import selnenor.vault.core.vault.challenge.horderush.shop.ShopItem;
import selnenor.vault.core.world.roll.IntRoll;
import selnenor.vault.init.ModItems;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class HordeRushChallengeConfig extends Config {

    /**
     * Pool lists keyed by id; reset() builds them in a LinkedHashMap, so iteration follows
     * insertion order "one" to "four".
     */
    @Expose
    public Map<String, WeightedList<ShopItem<?>>> pools;

    @Expose
    @Getter
    public WeightedList<ImposterTextureEntry> imposterTextures;

    @Expose
    public IntRoll imposterShardCount;

    @Expose
    public IntRoll incorrectNegativeShardLoss;

    @Expose
    @Getter
    private int durationTicks;

    @Override
    protected void reset() {
        this.pools = new LinkedHashMap<>();
        // Default pool "one" holds a single example item whose cost rolls uniformly between 10 and
        // 20, with weight 1; the other three pools start empty.
        this.pools.put("one", new WeightedList<ShopItem<?>>() {{ this.add(new ItemShop((ItemShop.ItemConfig) new ItemShop.ItemConfig().setStack(new ItemStack(ModItems.VAULT_DIAMOND)).setCost(IntRoll.ofUniform(10, 20)).setId(VaultMod.id("example"))), 1); }});
        this.pools.put("two", new WeightedList<>());
        this.pools.put("three", new WeightedList<>());
        this.pools.put("four", new WeightedList<>());

        // 20 ticks per second times 60 seconds times 2 gives 2400 ticks, two minutes.
        this.durationTicks = 20 * 60 * 2;
        this.imposterTextures = new WeightedList<>();
        // One default entry, weight 1, pairs the vanilla zombie id with a one-texture weighted
        // list.
        this.imposterTextures.put(new ImposterTextureEntry(ResourceLocation.withDefaultNamespace("zombie"), new WeightedList<ResourceLocation>() {{ this.add(VaultMod.id("textures/entity/tier2/zombie.png"), 1); }}), 1);
        this.imposterShardCount = IntRoll.ofUniform(1, 5);
        this.incorrectNegativeShardLoss = IntRoll.ofUniform(1, 3);
    }

    @Override
    public String getName() {
        return "challenge/horde_rush";
    }

    public WeightedList<ShopItem<?>> getPool(String id) {
        // An unknown id returns WeightedList.empty() instead of null, so callers can use the
        // result without a null check.
        return pools.getOrDefault(id, WeightedList.empty());
    }

    @Data
    @AllArgsConstructor
    public static class ImposterTextureEntry {
        @Expose
        private ResourceLocation entityId;

        @Expose
        private WeightedList<ResourceLocation> textures;

    }

}
