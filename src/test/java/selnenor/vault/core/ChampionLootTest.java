/*
 * A monolith vault is created for the host player, and kill spawns a tagged zombie champion, kills
 * it as the player and gathers the champion crates it drops. There are three checks: a plain kill
 * gives one crate with one loot entry. After greed tier 1 and learning champion_loot, a kill gives
 * two entries. With a champion deck whose slots are all filled in curio slot 0, kills repeat until
 * one drops two crates. The finally block clears the curio, resets the greed tree, restores the
 * saved tier and deletes the vault's world.
 */
package selnenor.vault.core;

import selnenor.vault.TestHost;
import selnenor.vault.block.VaultCrateBlock;
import selnenor.vault.core.card.Card;
import selnenor.vault.core.card.deck.DeckShape;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.entity.champion.ChampionLogic;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.integration.IntegrationCurios;
import selnenor.vault.item.CardDeckItem;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.objective.MonolithCrystalObjective;
import selnenor.vault.world.data.PlayerGreedTreeData;
import selnenor.vault.world.data.ServerVaults;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A champion a player kills drops a champion crate of its table's roll; greed's Champion loot rolls twice, the Champion Deck may double the crate. */
class ChampionLootTest {

    /**
     * Each test instance holds the shared host player.
     */
    private final ServerPlayer player = TestHost.get().getPlayer();

    @Test
    void aKilledChampionDropsItsCrate() {
        Vault vault = VaultFactory.create(Version.latest(), CrystalData.empty().setObjective(new MonolithCrystalObjective()), player);
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
        // Saved so the finally block can put the tier back after the greed changes.
        int tier = PlayerGreedTreeData.get(player.m_183503_()).getGreedTier(player);
        try {
            List<ItemStack> crates = kill(world);
            assertEquals(1, crates.size());
            assertTrue(crates.get(0).m_150930_(ModBlocks.VAULT_CRATE_CHAMPION.m_5456_()));
            assertEquals(1, VaultCrateBlock.readLoot(crates.get(0)).size()); // one roll of champion/lvl0: 2-4 bronze

            TestHost.run("/the_vault greed set_tier HostPlayer 1");
            assertTrue(TestHost.run("/the_vault greed tree learn HostPlayer champion_loot").contains("Learned"));
            // A tick after learning, before the next kill counts the power.
            TestHost.get().tick();
            assertEquals(2, VaultCrateBlock.readLoot(kill(world).get(0)).size()); // the power's second roll

            DeckShape shape = DeckShape.of("champion").orElseThrow(); // a chance to double a champion's loot
            ItemStack deck = CardDeckItem.create(shape.look(), shape);
            // Every slot of the shape gets an empty Card, and the deck is written back into the
            // stack.
            CardDeckItem.getCardDeck(deck).ifPresent(d -> { shape.slots().forEach(pos -> d.setCard(pos, new Card())); CardDeckItem.setCardDeck(deck, d); });
            assertTrue(IntegrationCurios.setCurioItemStack(player, deck, CardDeckItem.CURIO_SLOT, 0));
            int crates2 = 1;
            // Doubling is a chance per kill, so up to 100 kills are made, stopping at the first
            // that drops two crates; with none, the count stays 1 and the assertion fails.
            for (int n = 0; n < 100 && crates2 < 2; n++) crates2 = kill(world).size();
            assertEquals(2, crates2);
        } finally {
            IntegrationCurios.setCurioItemStack(player, ItemStack.f_41583_, CardDeckItem.CURIO_SLOT, 0);
            TestHost.run("/the_vault greed tree reset HostPlayer");
            PlayerGreedTreeData.get(player.m_183503_()).setGreedTier(player, tier);
            TestHost.get().tick();
            world.markForDeletion();
            ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        }
    }

    /** Kills a zombie champion in the vault by the player and takes up what it dropped. */
    private List<ItemStack> kill(VirtualWorld world) {
        Zombie champion = EntityType.f_20501_.m_20615_(world);
        // The champion tag is added before spawning; an untagged zombie would not drop a champion
        // crate.
        champion.m_20049_(ChampionLogic.CHAMPION_TAG);
        champion.m_6034_(50.5, 80, 50.5);
        world.m_7967_(champion);
        // 100000 damage credited to the player kills the zombie outright as a player kill.
        champion.m_6469_(DamageSource.m_19344_(player), 100000.0F);
        // Gathers item entities in a box from 48 to 53 on x and z and from 78 to 83 on y, around
        // the spawn point.
        List<ItemEntity> items = world.m_6443_(ItemEntity.class, new AABB(48, 78, 48, 53, 83, 53), e -> true);
        // The entities are removed so they are not counted again by the next kill.
        items.forEach(ItemEntity::m_146870_);
        // Only champion-crate stacks are returned; other drops are left out of the count.
        return items.stream().map(ItemEntity::m_32055_).filter(s -> s.m_41720_() == ModBlocks.VAULT_CRATE_CHAMPION.m_5456_()).toList();
    }
}
