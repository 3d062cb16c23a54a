package selnenor.vault.core.card;

import selnenor.vault.init.ModConfigs;

import java.util.OptionalInt;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/**
 * The greed cards of the former greed card set, which no longer exist: a card whose entry names a
 * "greed_" card key that card/modifiers.json no longer lists. A binder that holds such cards pays
 * them out in coins, COINS_PER_TIER for each tier of the card.
 */
public final class RetiredGreedCards {
    public static final int COINS_PER_TIER = 25;
    private static final String RETIRED_PREFIX = "greed_";

    private RetiredGreedCards() {
    }

    /**
     * The coins one copy of the card (its item tag) is worth, empty when it is no retired greed
     * card.
     */
    public static OptionalInt coinsForCardTag(CompoundTag cardTag) {
        if (cardTag == null) {
            return OptionalInt.empty();
        }

        CompoundTag data = cardTag.m_128469_("data");

        for (Tag tag : data.m_128437_("entries", 10)) {
            CompoundTag entry = (CompoundTag) tag;
            String key = entry.m_128461_("key");

            if (key.startsWith(RETIRED_PREFIX) && (ModConfigs.CARD_MODIFIERS == null || ModConfigs.CARD_MODIFIERS.getEntry(key) == null)) {
                int tier = Math.max(1, data.m_128441_("tier") ? data.m_128451_("tier") : 1);
                return OptionalInt.of(COINS_PER_TIER * tier);
            }
        }

        return OptionalInt.empty();
    }
}
