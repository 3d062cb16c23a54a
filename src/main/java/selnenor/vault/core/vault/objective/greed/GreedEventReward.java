/*
 * Models one reward paid out by a Greed event as a DataObject holding a type and an amount, both
 * persisted to disk and sent to the client. The amount is converted on demand and never stored
 * converted. payoutAmount runs coin rewards through GREED_BOX.coinsFor by tier and applies the
 * reward factor. unscaledTimeTicks turns minute rewards into ticks. describe joins either path
 * with depth scaling or the Type labels to build the player-facing text.
 */
package selnenor.vault.core.vault.objective.greed;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.DataObject;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.basic.EnumAdapter;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.core.vault.objective.GreedRushObjective;
import selnenor.vault.init.ModConfigs;

import java.util.Arrays;
import java.util.Optional;

// A single Greed event reward: a type plus an amount. Built via of, which keeps the amount at least 1.
// Time rewards are stored unscaled; depth scaling is applied only when describing them.
public class GreedEventReward extends DataObject<GreedEventReward> {

    /**
     * getFields returns this registry, so TYPE and AMOUNT are the only fields this object reads
     * and writes.
     */
    public static final FieldRegistry FIELDS = new FieldRegistry();
    public static final FieldKey<Type> TYPE = FieldKey.of("type", Type.class)
            .with(Version.v1_83, Adapters.ofEnum(Type.class, EnumAdapter.Mode.NAME), DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<Integer> AMOUNT = FieldKey.of("amount", Integer.class)
            .with(Version.v1_83, Adapters.INT, DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    public static final int TEXT_RGB = 0xFFD86B;
    private static final int LEGACY_TRIAL_CRATES = 1;
    /**
     * 20 ticks per second times 60 seconds gives 1200 ticks per minute.
     */
    private static final int TICKS_PER_MINUTE = 20 * 60;

    public static GreedEventReward of(Type type, int amount) {
        GreedEventReward reward = new GreedEventReward();
        reward.set(TYPE, type);
        // A zero or negative request is stored as 1, so of(CRATES, 0) yields one crate.
        reward.set(AMOUNT, Math.max(1, amount));
        return reward;
    }

    public static GreedEventReward legacyTrialCrates() {
        return of(Type.CRATES, LEGACY_TRIAL_CRATES);
    }

    @Override
    public FieldRegistry getFields() {
        return FIELDS;
    }

    public Type getType() {
        return this.get(TYPE);
    }

    public int getAmount() {
        return this.get(AMOUNT);
    }

    /**
     * Rebuilt through of; the stored amount is already at least 1, so the copy keeps it unchanged.
     */
    public GreedEventReward copy() {
        return of(this.getType(), this.getAmount());
    }

    /**
     * Only GREED_COINS is converted through the config by tier; other types pay their stored
     * amount. A factor of 0 or below counts as 1. Example: 3 GREED_KEYS with factor 2 pays 6, and
     * with factor 0 pays 3.
     */
    public int payoutAmount(int rewardFactor, int greedTier) {
        int unscaled = this.getType() == Type.GREED_COINS
                ? ModConfigs.GREED_BOX.coinsFor(this.getAmount(), greedTier)
                : this.getAmount();
        return unscaled * Math.max(1, rewardFactor);
    }

    /**
     * Non-time rewards give 0 ticks. Example: 2 minutes with factor 3 gives 2 * 3 * 1200 = 7200
     * ticks, before any depth scaling.
     */
    public int unscaledTimeTicks(int rewardFactor) {
        if (this.getType() != Type.TIME_MINUTES) return 0;
        return this.getAmount() * Math.max(1, rewardFactor) * TICKS_PER_MINUTE;
    }

    /**
     * The time branch ignores greedTier and returns before label is reached, which matters because
     * TIME_MINUTES has no labels. Every other type ignores completedBars, for example "+6 Greed
     * Keys".
     */
    public String describe(int rewardFactor, int greedTier, int completedBars) {
        if (this.getType() == Type.TIME_MINUTES) {
            int ticks = ModConfigs.GREED_RUSH.scaleTimeGainForDepth(this.unscaledTimeTicks(rewardFactor), completedBars);
            return "+" + GreedRushObjective.formatTimeReward(ticks);
        }
        int amount = this.payoutAmount(rewardFactor, greedTier);
        return "+" + amount + " " + this.getType().label(amount);
    }

    public enum Type {
        TIME_MINUTES("time_minutes", null, null),
        GREED_CHESTS("greed_chests", "Greed Chest", "Greed Chests"),
        GREED_KEYS("greed_keys", "Greed Key", "Greed Keys"),
        CRATES("crates", null, null),
        GREED_COINS("greed_coins", "Greed Coin", "Greed Coins");

        private final String id;
        private final String singularLabel;
        private final String pluralLabel;

        Type(String id, String singularLabel, String pluralLabel) {
            this.id = id;
            this.singularLabel = singularLabel;
            this.pluralLabel = pluralLabel;
        }

        public String getId() {
            return id;
        }

        /**
         * CRATES takes its text from GreedRushObjective and so never needs its null labels. Any
         * other type without labels throws here. An amount of exactly 1 is singular; every other
         * amount is plural.
         */
        private String label(int amount) {
            if (this == CRATES) {
                return GreedRushObjective.greedCachesLabel(amount);
            }
            if (this.singularLabel == null || this.pluralLabel == null) {
                throw new IllegalStateException("Greed event reward " + this.id + " has no amount label");
            }
            return amount == 1 ? this.singularLabel : this.pluralLabel;
        }

        /**
         * The match is exact and case-sensitive. An unknown or null id gives an empty Optional
         * rather than an error.
         */
        public static Optional<Type> fromId(String id) {
            return Arrays.stream(values()).filter(type -> type.id.equals(id)).findFirst();
        }
    }
}
