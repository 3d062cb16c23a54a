package selnenor.vault.core.card;

import net.minecraft.network.FriendlyByteBuf;

/**
 * The result of an upgrade, sent to the client that asked for it: where the card was (a deck
 * card, a binder card, the result or the upgrade slot), whether it worked, why not, the price, the
 * card's tier and its binder entry id or slot (-1 when it has none).
 */
public record CardUpgradeResult(Source source, boolean succeeded, CardUpgrades.Refusal refusal, int cost, int tier, long entryId, int slot) {

    public static CardUpgradeResult of(Source source, CardUpgrades.Outcome outcome, long entryId, int slot) {
        return new CardUpgradeResult(source, outcome.succeeded(), outcome.refusal(), outcome.cost(), outcome.tier(), entryId, slot);
    }

    public void write(FriendlyByteBuf buf) {
        buf.m_130068_(this.source);
        buf.writeBoolean(this.succeeded);
        buf.m_130068_(this.refusal);
        buf.m_130130_(this.cost);
        buf.m_130130_(this.tier);
        buf.writeLong(this.entryId);
        buf.writeInt(this.slot);
    }

    public static CardUpgradeResult read(FriendlyByteBuf buf) {
        return new CardUpgradeResult(buf.m_130066_(Source.class), buf.readBoolean(), buf.m_130066_(CardUpgrades.Refusal.class),
                buf.m_130242_(), buf.m_130242_(), buf.readLong(), buf.readInt());
    }

    public enum Source {
        DECK_CARD, BINDER_CARD, RESULT_SLOT, UPGRADE_SLOT
    }
}
