/*
 * Caches the four HUD currency counts in static arrays indexed by Currency ordinal, and every
 * accessor shares them. Each public getter calls refresh first. refresh reads all currencies from
 * the current HUD player only when the player or its f_19797_ value has moved on, so repeated
 * reads within a tick hit the cache. A change in a count stores the signed delta and the frame
 * time. Positive gold deltas add to a per-vault tally that trackVault zeroes when the vault id
 * changes. trackVault runs before the deltas, so gold seen on the tick of a vault change goes into
 * the new vault's tally.
 */
package selnenor.vault.client.hud.piece;

import selnenor.vault.client.data.ClientGreedTreeData;
import selnenor.vault.client.render.hud.VaultHudPlayer;
import selnenor.vault.client.util.ClientScheduler;
import selnenor.vault.core.vault.ClientVaults;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.CoinPouchItem;

import java.util.Arrays;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The four currencies shown on the HUD: vault gold, soul shards, embers and greed coins.
 *
 * <p>Counts are polled at most once per player tick; each change records its delta and the frame
 * time it was seen at.
 *
 * <p>It also keeps a tally of vault gold gained in the current vault, summed from the positive gold
 * deltas between ticks and reset whenever the vault id changes.
 */
public final class HudCurrencies {

    /**
     * Each constant pairs a piece id and title with how its count is read; ordinal order indexes
     * the static arrays below.
     */
    public enum Currency {
        GOLD("currency_gold", "Vault Gold", 8),
        SOUL_SHARDS("currency_soul_shards", "Soul Shards", 21),
        EMBERS("currency_embers", "Embers", 34),
        GREED_COINS("currency_greed_coins", "Greed Coins", 47);

        private final String pieceId;
        private final String title;
        /** The resting top of this currency's piece. */
        private final int homeTop;

        /**
         * Built on the first icon call and reused after that.
         */
        @Nullable
        private ItemStack icon;

        Currency(String pieceId, String title, int homeTop) {
            this.pieceId = pieceId;
            this.title = title;
            this.homeTop = homeTop;
        }

        public String pieceId() {
            return pieceId;
        }

        public String title() {
            return title;
        }

        public int homeTop() {
            return homeTop;
        }

        public ItemStack icon() {
            if (icon == null)
                icon = new ItemStack(iconItem());
            return icon;
        }

        private Item iconItem() {
            return switch (this) {
                case GOLD -> ModBlocks.VAULT_GOLD;
                case SOUL_SHARDS -> ModItems.SOUL_SHARD;
                case EMBERS -> ModItems.EMBER;
                case GREED_COINS -> ModItems.GREED_COIN;
            };
        }

        /**
         * Gold comes from the player's m_150109_ contents and shards and embers from the player,
         * while greed coins come from client-side greed tree data without using the player.
         */
        private int read(Player player) {
            return switch (this) {
                case GOLD -> CoinPouchItem.getGoldAmount(player.m_150109_());
                case SOUL_SHARDS -> CoinPouchItem.getSoulShardCount(player);
                case EMBERS -> CoinPouchItem.getEmberCount(player);
                case GREED_COINS -> ClientGreedTreeData.getGreedCoinCount();
            };
        }
    }

    private static final Currency[] CURRENCIES = Currency.values();

    private static final int[] COUNTS = new int[CURRENCIES.length];
    private static final int[] LAST_DELTAS = new int[CURRENCIES.length];
    /**
     * Starts at negative infinity, so the current time minus this value is positive infinity for a
     * currency that has never changed.
     */
    private static final double[] CHANGED_AT_MS = new double[CURRENCIES.length];

    static {
        Arrays.fill(CHANGED_AT_MS, Double.NEGATIVE_INFINITY);
    }

    /**
     * Together with refreshedFor, identifies the last poll; a poll is skipped only when both
     * match.
     */
    private static int refreshedAtTick = Integer.MIN_VALUE;
    @Nullable
    private static Player refreshedFor;

    @Nullable
    private static UUID trackedVaultId;
    private static long goldGainedThisVault;

    private HudCurrencies() {
    }

    public static int count(Currency currency) {
        refresh();
        return COUNTS[currency.ordinal()];
    }

    public static int lastDelta(Currency currency) {
        refresh();
        return LAST_DELTAS[currency.ordinal()];
    }

    public static double changedAtMs(Currency currency) {
        refresh();
        return CHANGED_AT_MS[currency.ordinal()];
    }

    /** Vault gold gained in the current vault; zero while not in a vault. */
    public static long goldGainedThisVault() {
        refresh();
        return goldGainedThisVault;
    }

    private static void refresh() {
        Player player = VaultHudPlayer.get();
        // With no player the counts keep their last values. Clearing refreshedFor makes the next
        // read unprimed for any player, so no delta spans the gap.
        if (player == null) {
            refreshedFor = null;
            return;
        }

        if (player == refreshedFor && player.f_19797_ == refreshedAtTick)
            return;

        // Deltas only count once the counts have been read for this same player.
        boolean primed = player == refreshedFor;
        refreshedFor = player;
        refreshedAtTick = player.f_19797_;

        trackVault(player);

        double nowMs = ClientScheduler.INSTANCE.getFrameMillis();
        for (Currency currency : CURRENCIES) {
            int index = currency.ordinal();
            int value = currency.read(player);
            // Example: a stored 100 and a read of 130 give delta 30, which is recorded as the last
            // delta and, inside a vault, added to the tally. A later read of 90 records -40 but
            // leaves the tally unchanged.
            int delta = value - COUNTS[index];
            COUNTS[index] = value;

            if (primed && delta != 0) {
                LAST_DELTAS[index] = delta;
                CHANGED_AT_MS[index] = nowMs;

                if (currency == Currency.GOLD && delta > 0 && trackedVaultId != null)
                    goldGainedThisVault += delta;
            }
        }
    }

    private static void trackVault(Player player) {
        // Only a vault level yields a vault id; any change of id resets the tally.
        UUID vaultId = VaultUtils.isVaultLevel(player.f_19853_)
                ? ClientVaults.getActive().map(vault -> vault.get(Vault.ID)).orElse(null)
                : null;

        // True when exactly one side is null or the two ids differ, so entering, leaving or
        // switching vaults resets the tally, while staying in the same vault keeps the running
        // total.
        if (vaultId == null ? trackedVaultId != null : !vaultId.equals(trackedVaultId)) {
            trackedVaultId = vaultId;
            goldGainedThisVault = 0L;
        }
    }
}
