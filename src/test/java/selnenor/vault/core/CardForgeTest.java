/*
 * Places a deck crafting station, opens it and gives the player 5 card juice. It then sends the
 * menu a forge request for an attack-damage stat card and a take request. It scans the inventory
 * for a card and checks that DeckRows gives it positive worth for that attribute. The kit clears
 * what it placed after each test.
 */
package selnenor.vault.core;

import selnenor.vault.TestHost;
import selnenor.vault.block.BlockTestKit;
import selnenor.vault.container.CardForgeMenu;
import selnenor.vault.core.card.Card;
import selnenor.vault.core.card.CardPos;
import selnenor.vault.core.card.deck.DeckRows;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.CardItem;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 35: the card forge, with the configs the mod ships, deals a stat card whose worth comes from the gear
 * catalogue line its deck rules name.
 */
class CardForgeTest {
    /**
     * JUnit's default lifecycle makes a new test instance for each method, so each test gets its
     * own kit.
     */
    private final BlockTestKit kit = new BlockTestKit();

    @AfterEach
    void clear() {
        kit.clear();
    }

    @Test
    void aForgedAttackDamageCardIsWorthItsCatalogueRoll() {
        TestHost.get();
        BlockPos pos = kit.place(ModBlocks.DECK_CRAFTING_STATION);
        kit.use(pos);
        // kit.output() is the failure message, showing what the use produced if the forge menu did
        // not open.
        CardForgeMenu menu = assertInstanceOf(CardForgeMenu.class, kit.player().f_36096_, kit.output());
        kit.player().m_150109_().m_36054_(new ItemStack(ModItems.CARD_JUICE, 5));

        // The forge is addressed by a "stat:" prefix followed by the attribute key.
        menu.handle(kit.player(), CardForgeMenu.Action.FORGE, "stat:the_vault:attack_damage", 0, false);
        menu.handle(kit.player(), CardForgeMenu.Action.TAKE, "", 0, true);

        ItemStack taken = null;
        // Every slot is scanned and no loop exits early, so if several slots hold cards the last
        // one found is used.
        for (int i = 0; i < kit.player().m_150109_().m_6643_(); i++) {
            if (kit.player().m_150109_().m_8020_(i).m_150930_(ModItems.CARD)) {
                taken = kit.player().m_150109_().m_8020_(i);
            }
        }
        assertTrue(taken != null, "the forge handed over a card");
        Card card = CardItem.getCard(taken);
        double worth = DeckRows.worth(card, new CardPos(0, 0), null, "the_vault:attack_damage", 50).value();
        assertTrue(worth > 0, "worth " + worth);
    }
}
