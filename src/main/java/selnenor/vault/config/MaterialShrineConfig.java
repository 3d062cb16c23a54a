/*
 * Keeps a per-level table of weighted material rewards for a shrine and rolls one reward from it.
 * After loading, onLoad makes sure LEVELS exists and strips each pool of rewards that lack an
 * item, count or rarity, so Reward.roll can run without null checks. rollReward asks LEVELS for
 * the pool for the vault level, picks a weighted Reward from it and turns it into a ShrineReward
 * with a fixed count. reset supplies default pools at levels 0, 20, 40, 60 and 80, built with the
 * chaining add helper.
 */
package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.VaultMod;
import selnenor.vault.config.entry.LevelEntryList;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.core.world.roll.IntRoll;
import selnenor.vault.util.VaultRarity;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public class MaterialShrineConfig extends Config {

    /**
     * Each RewardPool carries its own level, and getForLevel uses that level to pick a pool for a
     * vault level.
     */
    @Expose
    private LevelEntryList<RewardPool> LEVELS;

    @Override
    public String getName() {
        return "material_shrine";
    }

    @Override
    protected void onLoad(@Nullable Config oldConfigInstance) {
        // A config file without this entry leaves the field null, so an empty list stands in to
        // keep rollReward from dereferencing null.
        if (LEVELS == null) LEVELS = new LevelEntryList<>();

        // Cleanup runs here, after data is read, because Reward.roll assumes item, count and
        // rarity are all set.
        LEVELS.forEach(RewardPool::dropBrokenRewards);
    }

    /**
     * Empty when no pool fits the level or the chosen pool gives no reward, for example when all
     * its entries were dropped as broken. The count is rolled again on every call, so two calls
     * for the same level can differ in both item and amount.
     */
    public Optional<ShrineReward> rollReward(int vaultLevel, RandomSource random) {
        return LEVELS.getForLevel(vaultLevel)
            .flatMap(pool -> pool.rewards.getRandom(random))
            .map(reward -> reward.roll(random));
    }

    /**
     * Value handed to callers, holding the already rolled count (at least 1) instead of the
     * config's count roll.
     */
    public record ShrineReward(Item item, int count, VaultRarity rarity) {}

    @Override
    protected void reset() {
        // Weights are relative within a pool, not percentages: the level 0 pool sums to 88 (66
        // common, 19 rare, 3 epic), so its first entry comes up about 10 times in 88 and each epic
        // entry once in 88. At level 20 the single omega entry has 0.5 out of 73.5.
        this.LEVELS = LevelEntryList.of(
            new RewardPool(0)
                .add(Items.f_41837_, 32, 64, VaultRarity.COMMON, 10.0D)
                .add(Items.f_41838_, 32, 64, VaultRarity.COMMON, 8.0D)
                .add(Items.f_41839_, 32, 64, VaultRarity.COMMON, 8.0D)
                .add(Items.f_41830_, 32, 64, VaultRarity.COMMON, 8.0D)
                .add(Items.f_41832_, 32, 64, VaultRarity.COMMON, 6.0D)
                .add(Items.f_42461_, 32, 64, VaultRarity.COMMON, 6.0D)
                .add(Items.f_42413_, 24, 48, VaultRarity.COMMON, 6.0D)
                .add(Items.f_42500_, 16, 32, VaultRarity.COMMON, 5.0D)
                .add(Items.f_42401_, 16, 32, VaultRarity.COMMON, 5.0D)
                .add(Items.f_41909_, 8, 16, VaultRarity.COMMON, 4.0D)

                .add(Items.f_42416_, 12, 24, VaultRarity.RARE, 4.0D)
                .add(Items.f_151052_, 24, 48, VaultRarity.RARE, 4.0D)
                .add(Items.f_42451_, 24, 48, VaultRarity.RARE, 3.0D)
                .add(Items.f_42534_, 16, 32, VaultRarity.RARE, 3.0D)
                .add(Items.f_42417_, 8, 16, VaultRarity.RARE, 3.0D)
                .add(Items.f_42518_, 8, 16, VaultRarity.RARE, 2.0D)

                .add(Items.f_41999_, 8, 16, VaultRarity.EPIC, 1.0D)
                .add(Items.f_42584_, 4, 8, VaultRarity.EPIC, 1.0D)
                .add(Items.f_42415_, 3, 6, VaultRarity.EPIC, 1.0D)
            ,
            new RewardPool(20)
                .add(Items.f_41837_, 64, 128, VaultRarity.COMMON, 8.0D)
                .add(Items.f_41842_, 64, 128, VaultRarity.COMMON, 6.0D)
                .add(Items.f_41830_, 64, 128, VaultRarity.COMMON, 6.0D)
                .add(Items.f_41832_, 64, 128, VaultRarity.COMMON, 5.0D)
                .add(Items.f_42461_, 64, 128, VaultRarity.COMMON, 5.0D)
                .add(Items.f_42413_, 48, 96, VaultRarity.COMMON, 5.0D)
                .add(Items.f_42048_, 64, 128, VaultRarity.COMMON, 4.0D)
                .add(Items.f_42049_, 32, 64, VaultRarity.COMMON, 4.0D)

                .add(Items.f_42416_, 24, 48, VaultRarity.RARE, 5.0D)
                .add(Items.f_42417_, 16, 32, VaultRarity.RARE, 4.0D)
                .add(Items.f_42451_, 48, 96, VaultRarity.RARE, 4.0D)
                .add(Items.f_42534_, 32, 64, VaultRarity.RARE, 3.0D)
                .add(Items.f_42692_, 32, 64, VaultRarity.RARE, 3.0D)
                .add(Items.f_42525_, 32, 64, VaultRarity.RARE, 3.0D)
                .add(Items.f_42695_, 16, 32, VaultRarity.RARE, 2.0D)

                .add(Items.f_41999_, 16, 32, VaultRarity.EPIC, 2.0D)
                .add(Items.f_42584_, 8, 16, VaultRarity.EPIC, 2.0D)
                .add(Items.f_42585_, 6, 12, VaultRarity.EPIC, 1.0D)
                .add(Items.f_42415_, 6, 12, VaultRarity.EPIC, 1.0D)

                .add(Items.f_42616_, 8, 16, VaultRarity.OMEGA, 0.5D)
            ,
            new RewardPool(40)
                .add(Items.f_41837_, 96, 192, VaultRarity.COMMON, 6.0D)
                .add(Items.f_41830_, 96, 192, VaultRarity.COMMON, 5.0D)
                .add(Items.f_42461_, 96, 192, VaultRarity.COMMON, 4.0D)
                .add(Items.f_42048_, 128, 256, VaultRarity.COMMON, 4.0D)
                .add(Items.f_42049_, 64, 128, VaultRarity.COMMON, 4.0D)

                .add(Items.f_42416_, 48, 96, VaultRarity.RARE, 5.0D)
                .add(Items.f_42417_, 32, 64, VaultRarity.RARE, 4.0D)
                .add(Items.f_42451_, 96, 192, VaultRarity.RARE, 3.0D)
                .add(Items.f_42692_, 64, 128, VaultRarity.RARE, 3.0D)
                .add(Items.f_42525_, 64, 128, VaultRarity.RARE, 3.0D)
                .add(Items.f_42695_, 32, 64, VaultRarity.RARE, 2.0D)

                .add(Items.f_41999_, 32, 64, VaultRarity.EPIC, 2.0D)
                .add(Items.f_42584_, 16, 32, VaultRarity.EPIC, 2.0D)
                .add(Items.f_42585_, 12, 24, VaultRarity.EPIC, 2.0D)
                .add(Items.f_42415_, 10, 20, VaultRarity.EPIC, 1.0D)

                .add(Items.f_42616_, 16, 32, VaultRarity.OMEGA, 0.5D)
                .add(Items.f_42419_, 1, 2, VaultRarity.OMEGA, 0.25D)
            ,
            new RewardPool(60)
                .add(Items.f_41837_, 128, 256, VaultRarity.COMMON, 5.0D)
                .add(Items.f_41830_, 128, 256, VaultRarity.COMMON, 4.0D)
                .add(Items.f_42048_, 192, 384, VaultRarity.COMMON, 3.0D)
                .add(Items.f_42049_, 96, 192, VaultRarity.COMMON, 3.0D)

                .add(Items.f_42416_, 64, 128, VaultRarity.RARE, 5.0D)
                .add(Items.f_42417_, 48, 96, VaultRarity.RARE, 4.0D)
                .add(Items.f_42451_, 128, 256, VaultRarity.RARE, 3.0D)
                .add(Items.f_42692_, 96, 192, VaultRarity.RARE, 3.0D)
                .add(Items.f_42525_, 96, 192, VaultRarity.RARE, 3.0D)

                .add(Items.f_41999_, 48, 96, VaultRarity.EPIC, 2.0D)
                .add(Items.f_42584_, 24, 48, VaultRarity.EPIC, 2.0D)
                .add(Items.f_42585_, 16, 32, VaultRarity.EPIC, 2.0D)
                .add(Items.f_42415_, 14, 28, VaultRarity.EPIC, 1.5D)

                .add(Items.f_42616_, 24, 48, VaultRarity.OMEGA, 0.75D)
                .add(Items.f_42419_, 2, 4, VaultRarity.OMEGA, 0.5D)
            ,
            new RewardPool(80)
                .add(Items.f_41837_, 192, 384, VaultRarity.COMMON, 4.0D)
                .add(Items.f_42048_, 256, 512, VaultRarity.COMMON, 3.0D)

                .add(Items.f_42416_, 96, 192, VaultRarity.RARE, 5.0D)
                .add(Items.f_42417_, 64, 128, VaultRarity.RARE, 4.0D)
                .add(Items.f_42451_, 192, 384, VaultRarity.RARE, 3.0D)
                .add(Items.f_42692_, 128, 256, VaultRarity.RARE, 3.0D)
                .add(Items.f_42525_, 128, 256, VaultRarity.RARE, 3.0D)

                .add(Items.f_41999_, 64, 128, VaultRarity.EPIC, 2.0D)
                .add(Items.f_42584_, 32, 64, VaultRarity.EPIC, 2.0D)
                .add(Items.f_42585_, 24, 48, VaultRarity.EPIC, 2.0D)
                .add(Items.f_42415_, 20, 40, VaultRarity.EPIC, 1.5D)

                .add(Items.f_42616_, 32, 64, VaultRarity.OMEGA, 1.0D)
                .add(Items.f_42419_, 3, 6, VaultRarity.OMEGA, 0.75D)
        );
    }

    /**
     * One level's weighted rewards; getLevel lets LevelEntryList match the pool against a vault
     * level.
     */
    public static class RewardPool implements LevelEntryList.ILevelEntry {

        @Expose private int level;
        /**
         * Pools built in code get this list, but a pool read from JSON can still end up with null
         * here, which dropBrokenRewards replaces.
         */
        @Expose private WeightedList<Reward> rewards = new WeightedList<>();

        public RewardPool(int level) {
            this.level = level;
        }

        @Override
        public int getLevel() {
            return this.level;
        }

        /**
         * Wraps min and max counts into a uniform IntRoll and returns this, so reset can chain the
         * default entries.
         */
        private RewardPool add(Item item, int minCount, int maxCount, VaultRarity rarity, double weight) {
            this.rewards.add(new Reward(item, IntRoll.ofUniform(minCount, maxCount), rarity), weight);
            return this;
        }

        /**
         * Entries are removed through the list's key view, and a warning naming the pool's level
         * is logged for each removed one; the remaining rewards keep their weights.
         */
        private void dropBrokenRewards() {
            if (this.rewards == null) this.rewards = new WeightedList<>();

            this.rewards.keySet().removeIf(reward -> {
                boolean broken = (reward == null) || !reward.isUsable();
                if (broken) {
                    VaultMod.LOGGER.warn("material_shrine.json: skipped a reward in the level {} pool, it needs a valid item, count and rarity", this.level);
                }
                return broken;
            });
        }

    }

    /**
     * Configured form of a reward: the count is a roll, not a number, so each roll can give a
     * different amount.
     */
    public static class Reward {

        @Expose private Item item;
        @Expose private IntRoll count;
        @Expose private VaultRarity rarity;

        public Reward(Item item, IntRoll count, VaultRarity rarity) {
            this.item = item;
            this.count = count;
            this.rarity = rarity;
        }

        private boolean isUsable() {
            // Needs a non-null item other than the one excluded Items constant, plus a count roll
            // and a rarity; anything else is dropped on load.
            return (this.item != null) && (this.item != Items.f_41852_) && (this.count != null) && (this.rarity != null);
        }

        public ShrineReward roll(RandomSource random) {
            // Clamps the rolled count to at least 1, so a roll giving 0 or less still yields one
            // item, while a roll of 40 stays 40.
            return new ShrineReward(this.item, Math.max(1, this.count.get(random)), this.rarity);
        }

    }

}
