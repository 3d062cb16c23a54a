/*
 * Equips five deck shapes one after another through wear and checks each shape's perk through real
 * interactions in a BlockTestKit world. The perks checked are the wooden chest loot count, a shop
 * price, zombie coin drops, bounty renown and the artifact count in an award crate. Perks that
 * depend on chance are retried up to 100 times until the outcome shows; fixed perks are checked
 * once. The outer finally empties the deck slot, sets renown back to its starting value and clears
 * the kit.
 */
package selnenor.vault.core;

import selnenor.vault.block.BlockTestKit;
import selnenor.vault.block.VaultCrateBlock;
import selnenor.vault.block.entity.ShopPedestalBlockTile;
import selnenor.vault.block.entity.VaultChestTileEntity;
import selnenor.vault.bounty.board.BountyBoardActions;
import selnenor.vault.bounty.board.BountyScroll;
import selnenor.vault.container.oversized.OverSizedItemStack;
import selnenor.vault.core.card.Card;
import selnenor.vault.core.card.deck.DeckShape;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.objective.AwardCrateObjective;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.vault.stat.StatCollector;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.integration.IntegrationCurios;
import selnenor.vault.item.CardDeckItem;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.objective.ChaosCrystalObjective;
import selnenor.vault.world.data.ServerVaults;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.TickEvent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A worn deck's shape perk does what its text says: chest loot, bartering, coin drops, renown and artifacts. */
class DeckPerksTest {

    /**
     * One kit serves the whole test, and its player is the one every deck is worn on.
     */
    private final BlockTestKit kit = new BlockTestKit();

    @Test
    void wornDeckPerksActInPlay() {
        ServerPlayer player = kit.player();
        // The starting renown is saved so that the finally block can undo everything the bounty
        // step adds.
        int renownBefore = BountyBoardActions.boardOf(player).getRenown();
        try {
            wear("standard"); // +24% Item Quantity from wooden chests: some chest rolls a third draw
            int draws = 0;
            // A new chest is placed on each pass. The loop stops at the first chest whose
            // inventory holds 3 non-empty stacks, or after 100 chests. draws is reset on each
            // pass, so only the last chest opened decides the assert.
            for (int n = 0; n < 100 && draws < 3; n++) {
                BlockPos chest = kit.place(ModBlocks.WOODEN_CHEST.m_49966_());
                ((VaultChestTileEntity) kit.tile(chest)).setVaultLootTable(new ResourceLocation("the_vault", "chest/wooden"));
                kit.hold(ItemStack.f_41583_);
                kit.use(chest);
                Container loot = (Container) kit.tile(chest);
                draws = 0;
                for (int i = 0; i < loot.m_6643_(); i++) draws += loot.m_8020_(i).m_41619_() ? 0 : 1;
                loot.m_6211_();
                player.m_6915_();
            }
            assertEquals(3, draws);

            wear("merchant"); // +24% Bartering: 10 bronze cost 8
            BlockPos shop = kit.place(ModBlocks.SHOP_PEDESTAL);
            ((ShopPedestalBlockTile) kit.tile(shop)).setOffer(new ItemStack(Items.f_42415_), new OverSizedItemStack(new ItemStack(ModBlocks.VAULT_BRONZE), 10));
            player.m_150109_().m_36054_(new ItemStack(ModBlocks.VAULT_BRONZE, 10));
            kit.use(shop);
            // The offer costs 10 bronze and the player is given exactly 10. With the 24% bartering
            // perk the price drops to 8, so 2 bronze must be left after the purchase.
            assertEquals(2, kit.count(ModBlocks.VAULT_BRONZE));

            wear("coin"); // a 24% chance for a kill to drop a Bronze Coin
            boolean coin = false;
            // Each pass spawns a zombie at the player's position and deals it 10000 damage through
            // a damage source built from the player. The loop ends on the first kill whose drops
            // include a VAULT_BRONZE item.
            for (int n = 0; n < 100 && !coin; n++) {
                Zombie zombie = EntityType.f_20501_.m_20615_(kit.level());
                zombie.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_());
                kit.level().m_7967_(zombie);
                zombie.m_6469_(DamageSource.m_19344_(player), 10000.0F);
                coin = kit.drops(zombie.m_142538_()).stream().anyMatch(s -> s.m_150930_(ModBlocks.VAULT_BRONZE));
            }
            assertTrue(coin);

            wear("lost"); // +48% Renown from bounties
            kit.use(kit.place(ModBlocks.BOUNTY_BLOCK));
            // The first offered bounty that is not a greed bounty is taken.
            BountyScroll scroll = BountyBoardActions.boardOf(player).getScrolls().stream()
                    .filter(s -> s.isOffered() && !s.isGreedBounty()).findFirst().orElseThrow();
            BountyBoardActions.take(player, scroll.getId());
            BountyBoardActions.completeActive(player);
            // Renown is read after completion but before the claim, so the difference measures
            // only what claiming pays.
            int renown = BountyBoardActions.boardOf(player).getRenown();
            BountyBoardActions.claim(player, scroll.getId());
            // The expected gain is the scroll's paid renown times 1.48, rounded. For example, 25
            // paid renown gives 37.
            assertEquals(Math.round(scroll.getPaidRenown() * 1.48F), BountyBoardActions.boardOf(player).getRenown() - renown);

            wear("double"); // an 18% chance to find two artifacts instead of one
            // A chaos-objective vault is created and added to ServerVaults so that its world can
            // be fetched. The runner stands for the test player through the player's id.
            Vault vault = VaultFactory.create(Version.latest(), CrystalData.empty().setObjective(new ChaosCrystalObjective()), player);
            ServerVaults.add(vault);
            VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
            Runner runner = new Runner();
            runner.set(Runner.ID, player.m_142081_());
            try {
                // The runner is added inside an inner try, so the finally block removes it and
                // marks the world for deletion even if the artifact check fails.
                vault.get(Vault.LISTENERS).add(world, vault, runner);
                String crate = "";
                // Each pass builds a monolith award with ARTIFACT_CHANCE forced to 1.0, which
                // leaves only the perk's doubling to chance. It then reads the tag text of the
                // n-th REWARD entry. The perk shows as an amount of 2 on the unidentified artifact
                // stack.
                for (int n = 0; n < 100 && !crate.contains("amount:2,stack:{Count:1b,id:\"the_vault:unidentified_artifact"); n++) {
                    AwardCrateObjective award = AwardCrateObjective.ofConfig(VaultCrateBlock.Type.MONOLITH, "monolith", 0, true);
                    award.set(AwardCrateObjective.ARTIFACT_CHANCE, 1.0F);
                    award.tickListener(world, vault, runner);
                    // REWARD is indexed by n, so each award ticked on a pass is expected to add
                    // exactly one entry.
                    crate = vault.get(Vault.STATS).get(runner).get(StatCollector.REWARD).get(n).m_41783_().toString();
                }
                assertTrue(crate.contains("amount:2,stack:{Count:1b,id:\"the_vault:unidentified_artifact"), crate);
            } finally {
                vault.get(Vault.LISTENERS).remove(world, vault, runner);
                world.markForDeletion();
                ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
            }
        } finally {
            IntegrationCurios.setCurioItemStack(player, ItemStack.f_41583_, CardDeckItem.CURIO_SLOT, 0);
            // addRenown is given the saved renown minus the current renown. For example, a start
            // of 100 and a current value of 137 add -37, which brings the board back to where it
            // began.
            BountyBoardActions.addRenown(player, renownBefore - BountyBoardActions.boardOf(player).getRenown());
            kit.clear();
        }
    }

    /** Wears a deck of the shape with every slot holding a card. */
    private void wear(String shape) {
        DeckShape deckShape = DeckShape.of(shape).orElseThrow();
        // The deck takes its look from the shape, and every slot the shape lists gets a card. The
        // new deck is put in slot 0, where the previously worn shape was, so each wear call swaps
        // the active perk.
        ItemStack deck = CardDeckItem.create(deckShape.look(), deckShape);
        CardDeckItem.getCardDeck(deck).ifPresent(d -> {
            deckShape.slots().forEach(pos -> d.setCard(pos, new Card()));
            CardDeckItem.setCardDeck(deck, d);
        });
        assertTrue(IntegrationCurios.setCurioItemStack(kit.player(), deck, CardDeckItem.CURIO_SLOT, 0));
    }
}
