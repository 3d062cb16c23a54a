/*
 * Exercises cards and decks at four levels: DeckRows' placement rules on an empty "standard" deck,
 * a card's round trip through its item stack and through the modifier adapter's JSON, a card
 * binder's side-specific item handlers, and a worn deck's effect on the player's attack stats. The
 * static helpers build cards with one entry whose modifier is either a gear modifier naming STAT
 * or a task-loot modifier. The shared host must be up before any test runs, and the @BeforeAll
 * hook does that. The worn-deck test changes the shared host player, so its finally block restores
 * the held item, curio slot 0 and open menu.
 */
package selnenor.vault.core;

import selnenor.vault.TestHost;
import selnenor.vault.block.entity.CardBinderTileEntity;
import selnenor.vault.container.inventory.CardDeckContainerMenu;
import selnenor.vault.core.card.Card;
import selnenor.vault.core.card.CardDeck;
import selnenor.vault.core.card.CardEntry;
import selnenor.vault.core.card.CardPos;
import selnenor.vault.core.card.deck.DeckLooks;
import selnenor.vault.core.card.deck.DeckRowKey;
import selnenor.vault.core.card.deck.DeckRows;
import selnenor.vault.core.card.deck.DeckShape;
import selnenor.vault.core.card.modifier.card.CardModifier;
import selnenor.vault.core.card.modifier.card.GearCardModifier;
import selnenor.vault.core.card.modifier.card.TaskLootCardModifier;
import selnenor.vault.core.world.roll.FloatRoll;
import selnenor.vault.gear.VaultGearState;
import selnenor.vault.gear.attribute.type.VaultGearAttributeTypeMerger;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.integration.IntegrationCurios;
import selnenor.vault.item.CardDeckItem;
import selnenor.vault.item.CardItem;
import selnenor.vault.item.crystal.objective.MonolithCrystalObjective;
import selnenor.vault.network.message.OpenCardDeckMessage;
import selnenor.vault.snapshot.AttributeSnapshotHelper;
import selnenor.vault.world.data.CardBinderStore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.CapabilityItemHandler;
import net.minecraftforge.items.IItemHandler;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Cards and decks as the deck container, the binder and card items handle them (shapes from card/deck_rules). */
class CardDeckTest {

    /**
     * Attribute key written into every stat card by statCard, and compared after each round trip
     * and after extraction from the binder.
     */
    static final String STAT = "the_vault:attack_damage";

    @BeforeAll
    static void start() {
        // Called only to bring up the shared host; the returned instance is not used here.
        TestHost.get();
    }

    static Card statCard(CardEntry.Color color) {
        // The config is filled from a tag holding the stat key under "attribute", the same path
        // saved data takes.
        GearCardModifier.Config config = new GearCardModifier.Config();
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("attribute", STAT);
        config.readNbt(tag);
        return card(new GearCardModifier<>(config), color);
    }

    static Card resourceCard() {
        // Resource cards always get the first declared colour.
        return card(new TaskLootCardModifier(), CardEntry.Color.values()[0]);
    }

    static Card card(selnenor.vault.core.card.modifier.card.CardModifier<?> modifier, CardEntry.Color color) {
        // A mutable HashSet is handed to the entry, not the immutable result of Set.of.
        Set<CardEntry.Color> colors = new HashSet<>(Set.of(color));
        // Only the name, colours, an empty set and the modifier are filled; the other three
        // arguments are null.
        CardEntry entry = new CardEntry(new TextComponent("test"), colors, new HashSet<>(), null, modifier, null, null);
        return new Card(1, new ArrayList<>(List.of(entry)));
    }

    @Test
    void aDeckTakesOneRowPerStatInsideItsShapeWhileResourcesMayRepeat() {
        // With 4 columns indexed 0 to 3, the column index 4 used below lies just past the last
        // column.
        CardDeck deck = CardDeck.empty(DeckShape.of("standard").orElseThrow()); // 6 rows of 4
        Card stat = statCard(CardEntry.Color.values()[0]);

        // CardPos takes column first and row second, so (4, 0) is refused as NOT_A_SLOT rather
        // than for a row conflict.
        assertTrue(DeckRows.takes(deck, new CardPos(0, 0), stat));
        assertEquals(DeckRows.Refusal.NOT_A_SLOT, DeckRows.refusal(deck, new CardPos(4, 0), stat).orElseThrow().refusal());

        deck.setCard(new CardPos(0, 0), stat);
        // A different colour of the same stat still joins row 0, so colour does not split rows.
        assertTrue(DeckRows.takes(deck, new CardPos(1, 0), statCard(CardEntry.Color.values()[1])), "same stat, same row");
        // Row 1 is refused because the stat already owns row 0, and a stat may have only one row.
        assertEquals(DeckRows.Refusal.ALREADY_HAS_ROW, DeckRows.refusal(deck, new CardPos(0, 1), statCard(CardEntry.Color.values()[0])).orElseThrow().refusal());
        // A resource card cannot join row 0, whose key is the stat's.
        assertEquals(DeckRows.Refusal.ROW_IS_OTHER, DeckRows.refusal(deck, new CardPos(1, 0), resourceCard()).orElseThrow().refusal());
        // Only checks the placement; nothing is written, so (0, 0) still holds the stat card
        // afterwards.
        assertTrue(DeckRows.takes(deck, new CardPos(0, 0), resourceCard()), "replacing the row's only card may change its key");

        deck.setCard(new CardPos(0, 1), resourceCard());
        // Unlike stats, a second resource row is accepted alongside row 1.
        assertTrue(DeckRows.takes(deck, new CardPos(0, 2), resourceCard()), "resource rows repeat");
        // Only the two setCard calls placed cards: (0, 0) and (0, 1). The takes and refusal checks
        // leave the deck unchanged.
        assertEquals(2, DeckRows.cardCount(deck));
    }

    @Test
    void aCardItemKeepsItsEntries() {
        // Uses the third colour, so the colour check cannot pass by matching the first colour the
        // other helpers use.
        Card card = statCard(CardEntry.Color.values()[2]);
        ItemStack stack = CardItem.create(card);
        Card read = CardItem.getCard(stack);

        assertEquals(1, read.getEntries().size());
        CardEntry entry = read.getEntries().get(0);
        GearCardModifier<?> gear = assertInstanceOf(GearCardModifier.class, entry.getModifier());
        assertEquals(STAT, gear.getAttributeKey());
        assertEquals(Set.of(CardEntry.Color.values()[2]), entry.getColors());
        // Equal row keys mean a deck would file the read card in the same row as the original.
        assertEquals(DeckRowKey.of(card), DeckRowKey.of(read));
    }

    // A rolled stat card saved to JSON and read back keeps what it rolled, as it does through NBT and bits.
    @Test
    void aRolledStatCardKeepsItsRollThroughJson() {
        // Uniform roll between 1 and 100; onPopulate draws the value, so there is a rolled value
        // for the round trip to keep.
        GearCardModifier<?> gear = new GearCardModifier<>(GearCardModifier.Config.of(STAT, 1, FloatRoll.ofUniform(1.0F, 100.0F)));
        gear.onPopulate();
        // Each Optional is unwrapped with orElseThrow, so a failed write or read fails the test
        // instead of being skipped.
        CardModifier<?> read = CardModifier.ADAPTER.readJson(CardModifier.ADAPTER.writeJson(gear).orElseThrow()).orElseThrow();

        // An unpopulated result would mean the roll was dropped and would be drawn again later.
        assertTrue(read.isPopulated());
        assertTrue(assertInstanceOf(GearCardModifier.class, read).hasSameValues(gear));
    }

    @Test
    void hoppersFeedCardsIntoABinderAndPullMarkedCardsOutOfItsBottom() {
        // Try-with-resources closes the run even when an assertion fails.
        try (VaultRuns.Run run = VaultRuns.open(new MonolithCrystalObjective())) {
            BlockPos pos = new BlockPos(4, 70, 4);
            run.world().m_7731_(pos, ModBlocks.CARD_BINDER.m_49966_(), 3);
            CardBinderTileEntity binder = (CardBinderTileEntity) run.world().m_7702_(pos);
            // Insertion goes through the top face and extraction through the bottom face, as
            // hoppers would use them.
            IItemHandler in = binder.getCapability(CapabilityItemHandler.ITEM_HANDLER_CAPABILITY, Direction.UP).orElseThrow(IllegalStateException::new);
            IItemHandler out = binder.getCapability(CapabilityItemHandler.ITEM_HANDLER_CAPABILITY, Direction.DOWN).orElseThrow(IllegalStateException::new);

            ItemStack cards = CardItem.create(statCard(CardEntry.Color.values()[0]));
            // A stack of two, so the store's total must read 2 after a single insert.
            cards.m_41764_(2);
            // With simulate false, insertItem returns the remainder; an empty remainder means both
            // cards were accepted.
            assertTrue(in.insertItem(0, cards, false).m_41619_());
            ItemStack dirt = new ItemStack(net.minecraft.world.item.Items.f_41839_);
            // A non-card stack comes back whole as the remainder, and the total stays at 2.
            assertEquals(dirt, in.insertItem(0, dirt, false), "only cards go in");
            assertEquals(2, binder.getStore().getTotalCards());

            // Extraction yields an empty stack while no entry is marked.
            assertTrue(out.extractItem(0, 1, false).m_41619_(), "nothing is marked yet");
            CardBinderStore.Entry entry = binder.getStore().getEntries().iterator().next();
            // Marks one card of the first stored entry; only marked cards can be pulled out.
            binder.getStore().setMarked(entry, 1);

            ItemStack taken = out.extractItem(0, 1, false);
            assertTrue(taken.m_41720_() instanceof CardItem);
            assertEquals(STAT, ((GearCardModifier<?>) CardItem.getCard(taken).getEntries().get(0).getModifier()).getAttributeKey());
            // Taking the one marked card drops the total from 2 to 1.
            assertEquals(1, binder.getStore().getTotalCards());
        }
    }

    // A card put into the worn deck through the deck's menu reaches the wearer's stats and adds to his
    // attack on top of his vault sword's; the worn deck then stays as it is from tick to tick.
    @Test
    void aCardInTheWornDeckReachesTheWearersStats() {
        ServerPlayer player = TestHost.get().getPlayer();
        // Kept so the finally block can give it back.
        ItemStack held = player.m_21205_();
        ItemStack sword = new ItemStack(ModItems.SWORD);
        VaultGearData data = VaultGearData.read(sword);
        // The sword is set IDENTIFIED and given 5 attack damage before it is written back to its
        // stack.
        data.setState(VaultGearState.IDENTIFIED);
        data.createOrReplaceAttributeValue(ModGearAttributes.ATTACK_DAMAGE, 5.0F);
        data.write(sword);
        player.m_21008_(InteractionHand.MAIN_HAND, sword);
        DeckShape shape = DeckShape.of("standard").orElseThrow();
        IntegrationCurios.setCurioItemStack(player, CardDeckItem.create(DeckLooks.defaultLook(shape), shape), CardDeckItem.CURIO_SLOT, 0);
        try {
            // One tick before reading the baselines, so they include the sword and the empty deck.
            TestHost.get().tick();
            float before = attackDamage(player);
            // A second baseline from the player's plain attack attribute, checked separately from
            // the gear snapshot.
            double attackBefore = player.m_21133_(Attributes.f_22281_);
            TestHost.run("/the_vault give card 1 GREEN attack_damage");
            // The next line requires the player's open container to be the deck menu once this
            // message is sent.
            ModNetwork.sendToServer(new OpenCardDeckMessage(0, true));
            CardDeckContainerMenu menu = assertInstanceOf(CardDeckContainerMenu.class, player.f_36096_);
            Slot card = menu.getPlayerSlots().stream().filter(slot -> slot.m_7993_().m_41720_() instanceof CardItem).findFirst().orElseThrow();
            // A PICKUP click on the first player slot holding a card puts it on the cursor.
            menu.m_150399_(card.f_40219_, 0, ClickType.PICKUP, player);
            // Picks the first active card slot that accepts the carried card; a second PICKUP
            // click drops it there.
            Slot into = menu.getCardSlots().stream().filter(slot -> slot.m_6659_() && slot.m_5857_(menu.m_142621_())).findFirst().orElseThrow();
            menu.m_150399_(into.f_40219_, 0, ClickType.PICKUP, player);
            player.m_6915_();
            // Curio changes reach the snapshot with its periodic rebuild, once a second.
            for (int tick = 0; tick < 20; tick++) {
                TestHost.get().tick();
            }
            // With the sword's 5 in the baseline, the card must raise the summed snapshot value
            // above it.
            assertTrue(attackDamage(player) > before);
            // The plain attribute must rise by exactly 1.0, to within 1e-6.
            assertEquals(attackBefore + 1.0, player.m_21133_(Attributes.f_22281_), 1.0E-6);
            // The worn deck's tag at this point is compared with its tag one tick later, so
            // ticking must not rewrite the worn deck.
            CompoundTag worn = CardDeckItem.getWornDeckStack(player).m_41783_().m_6426_();
            TestHost.get().tick();
            assertEquals(worn, CardDeckItem.getWornDeckStack(player).m_41783_());
        } finally {
            // Restores the shared player in this order: close any menu, empty curio slot 0, give
            // back the held item.
            player.m_6915_();
            IntegrationCurios.setCurioItemStack(player, ItemStack.f_41583_, CardDeckItem.CURIO_SLOT, 0);
            player.m_21008_(InteractionHand.MAIN_HAND, held);
        }
    }

    static float attackDamage(ServerPlayer player) {
        // The floatSum merger adds the attack-damage values from every source the snapshot holds.
        return AttributeSnapshotHelper.getInstance().getSnapshot(player).getAttributeValue(ModGearAttributes.ATTACK_DAMAGE, VaultGearAttributeTypeMerger.floatSum());
    }
}
