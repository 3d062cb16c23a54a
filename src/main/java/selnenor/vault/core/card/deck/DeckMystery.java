/*
 * Runs the Mystery deck perk on every tick of a worn deck, using the vault ID stored on the stack
 * as its only state. When that mark names a vault the wearer is not in, tick clears it and
 * refreshes attributes. When there is no mark, the deck has the Mystery perk and the wearer is a
 * Runner in a non-royale vault, grantMysteryRow picks a row. It stores the row index together with
 * the vault ID, so each vault gets one pick and later ticks in that vault do nothing.
 */
package selnenor.vault.core.card.deck;

import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.item.CardDeckItem;
import selnenor.vault.snapshot.AttributeSnapshotHelper;
import selnenor.vault.util.MiscUtils;
import selnenor.vault.world.data.ServerVaults;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Mystery deck perk: in each vault a runner enters (royales excluded), one unranked stat
 * row with cards of the worn deck counts as Legendary. The pick is cleared once the
 * wearer is no longer in the vault it was made for.
 */
public final class DeckMystery {

    /**
     * Stored as the row when no row qualifies, so the vault still counts as handled.
     */
    private static final int NO_ROW = -1;

    private DeckMystery() {}

    /** One worn-deck tick; clears a stale pick or picks the row for the current vault. */
    public static void tick(ServerPlayer wearer, ItemStack worn) {
        Optional<Vault> vault = ServerVaults.get(wearer.f_19853_);

        // Outside any vault currentVault is null, so any existing mark counts as stale.
        UUID currentVault = vault.map(current -> current.get(Vault.ID)).orElse(null);
        UUID markedVault = CardDeckItem.getMysteryVault(worn);
        // The pick belongs to another vault (or there is no vault any more).
        boolean stale = markedVault != null && !markedVault.equals(currentVault);
        if (stale) {
            CardDeckItem.clearMysteryRow(worn);
            AttributeSnapshotHelper.getInstance().refreshSnapshotDelayed(wearer);
            return;
        }
        // An existing mark for the current vault blocks this branch, which keeps the pick to once
        // per vault.
        if (markedVault == null
            && !vault.isEmpty()
            && CardDeckItem.stackPerk(worn, DeckPerk.Kind.MYSTERY, null) > 0) {
            if (!VaultUtils.isAnyRoyale(vault.get())
                && vault.get().get(Vault.LISTENERS).get(wearer.m_142081_()) instanceof Runner) {
                DeckMystery.grantMysteryRow(vault.get(), wearer, worn);
            }
        }
    }

    private static void grantMysteryRow(Vault vault, ServerPlayer wearer, ItemStack worn) {
        CardDeckItem.getCardDeck(worn).ifPresent(deck -> {
            // Only rows with a stat key, no rank and at least one card qualify. Ability, resource
            // and ranked rows are never picked.
            List<DeckRows.Row> eligible = DeckRows.rows(deck, CardDeckItem.getBakedLevel(worn)).stream()
                .filter(candidate -> candidate.key() != null
                    && candidate.key().isStat()
                    && candidate.rank() == null
                    && candidate.cardCount() > 0)
                .toList();
            if (eligible.isEmpty()) {
                // The vault ID is stored even with no row, so the deck does not search again on
                // every tick in this vault.
                CardDeckItem.setMysteryRow(worn, NO_ROW, vault.get(Vault.ID));
                return;
            }
            DeckRows.Row row = MiscUtils.getRandomEntry(eligible, wearer.m_21187_());
            CardDeckItem.setMysteryRow(worn, row.index(), vault.get(Vault.ID));
            wearer.m_6352_(new TextComponent("Mystery Deck: your " + row.key().displayName()
                + " row counts as Legendary this vault").m_130940_(ChatFormatting.GOLD), Util.f_137441_);
            // The attribute snapshot is refreshed so the row chosen as Legendary takes effect.
            AttributeSnapshotHelper.getInstance().refreshSnapshotDelayed(wearer);
        });
    }
}
