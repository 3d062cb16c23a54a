/*
 * Puts a deck holding one loot-task card in the player's curio deck slot, opens a monolith vault,
 * adds the player as its runner and kills zombies there while counting granite among the runner's
 * extra crate items. Helpers build the card modifier from NBT, post bare server tick events and
 * sum the granite. A tick is posted after each batch of kills before the count is read. The outer
 * finally clears the deck slot and posts one more tick.
 */
package selnenor.vault.core;

import selnenor.vault.TestHost;
import selnenor.vault.core.card.Card;
import selnenor.vault.core.card.CardEntry;
import selnenor.vault.core.card.CardPos;
import selnenor.vault.core.card.deck.DeckShape;
import selnenor.vault.core.card.modifier.card.TaskLootCardModifier;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.world.roll.IntRoll;
import selnenor.vault.integration.IntegrationCurios;
import selnenor.vault.item.CardDeckItem;
import selnenor.vault.item.crystal.objective.MonolithCrystalObjective;
import selnenor.vault.task.KillEntityTask;
import selnenor.vault.task.counter.TaskCounter;
import selnenor.vault.task.counter.TaskCounterPredicate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.InterModComms;

import top.theillusivec4.curios.api.SlotTypeMessage;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 37: a loot-task card in the deck a runner wears gets a live task; each time that task is done in a vault the
 * card's loot goes into the runner's crate, and the task starts over.
 */
class LootTaskCardTest {

    /**
     * Builds the modifier through Config.readNbt from a tag with task, loot, counts and uuid keys.
     * The task is a kill-entity task whose counter targets a constant 2 and is met at
     * greater-or-equal; the loot is one granite stack, and counts maps "0" to 3, the amount the
     * test expects per completion.
     */
    static TaskLootCardModifier killTwoForThreeGranite() {
        CompoundTag nbt = new CompoundTag();
        KillEntityTask task = new KillEntityTask(new KillEntityTask.Config(), TaskCounter.ofTargetInt(IntRoll.ofConstant(2), TaskCounterPredicate.GREATER_OR_EQUAL_TO));
        nbt.m_128365_("task", Adapters.TASK_NBT.writeNbt(task).orElseThrow());
        nbt.m_128365_("loot", Adapters.ITEM_STACK.writeNbt(new ItemStack(Items.f_41830_)).orElseThrow());
        CompoundTag counts = new CompoundTag();
        counts.m_128405_("0", 3);
        nbt.m_128365_("counts", counts);
        nbt.m_128362_("uuid", UUID.randomUUID());
        TaskLootCardModifier.Config config = new TaskLootCardModifier.Config();
        config.readNbt(nbt);
        return new TaskLootCardModifier(config);
    }

    /**
     * Posts a START then an END server tick event on the Forge bus; only the listeners of those
     * events run, and the server itself does not advance.
     */
    static void serverTick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
    }

    /**
     * Spawns a zombie at 1.5, 80, 1.5 in the given level, deals it 1000 damage, far past a
     * zombie's health, from a source built from the player, then calls m_146870_ on it.
     */
    static void kill(ServerLevel world, ServerPlayer player) {
        Zombie zombie = EntityType.f_20501_.m_20615_(world);
        zombie.m_7678_(1.5, 80, 1.5, 0, 0);
        world.m_7967_(zombie);
        zombie.m_6469_(DamageSource.m_19344_(player), 1000.0F);
        zombie.m_146870_();
    }

    /**
     * Sums the counts of every granite stack in the runner's ADDITIONAL_CRATE_ITEMS; 0 when that
     * key holds nothing.
     */
    static int granite(Runner runner) {
        return runner.getOptional(Runner.ADDITIONAL_CRATE_ITEMS).map(items -> items.stream()
                .filter(stack -> stack.m_41720_() == Items.f_41830_).mapToInt(ItemStack::m_41613_).sum()).orElse(0);
    }

    @Test
    void everyTwoKillsInAVaultPutTheCardsLootIntoTheCrate() {
        ServerPlayer player = TestHost.get().getPlayer();
        ServerLevel home = player.m_183503_();
        Vec3 at = player.m_20182_();
        Set<CardEntry.Color> colors = new HashSet<>(Set.of(CardEntry.Color.values()[0]));
        CardEntry entry = new CardEntry(new TextComponent("test"), colors, new HashSet<>(), null, killTwoForThreeGranite(), null, null);
        // The card goes to position 0, 0 of a standard deck and setCardDeck writes the deck back
        // into the stack; if getCardDeck finds no deck, no card is placed.
        ItemStack deck = CardDeckItem.create("default", DeckShape.of("standard").orElseThrow());
        CardDeckItem.getCardDeck(deck).ifPresent(cards -> {
            cards.setCard(new CardPos(0, 0), new Card(1, new ArrayList<>(List.of(entry))));
            CardDeckItem.setCardDeck(deck, cards);
        });
        // The deck slot comes from Curios' slot data in a game, which the host lacks: declare it as that data would.
        InterModComms.sendTo("curios", "register_type", () -> new SlotTypeMessage.Builder(CardDeckItem.CURIO_SLOT).size(1).build());
        // Fails here, naming the slot, if the slot was not created, rather than later at a granite
        // count.
        assertTrue(IntegrationCurios.setCurioItemStack(player, deck, CardDeckItem.CURIO_SLOT, 0), "the deck slot exists");

        try (VaultRuns.Run run = VaultRuns.open(new MonolithCrystalObjective())) {
            Vault vault = run.vault();
            Runner runner = new Runner();
            runner.set(Runner.ID, player.m_142081_());
            // A runner carrying only the player's id joins the vault's listeners, which ties the
            // player's kills to this vault.
            vault.get(Vault.LISTENERS).add(run.world(), vault, runner);
            player.m_8999_(run.world(), 0.5, 80, 0.5, 0, 0);
            try {
                serverTick();
                kill(run.world(), player);
                serverTick();
                // One kill leaves the counter at 1, below the target of 2, so nothing is paid.
                assertEquals(0, granite(runner), "one kill is not the task");

                // The second kill meets the target of 2 and pays the 3 granite from counts.
                kill(run.world(), player);
                serverTick();
                assertEquals(3, granite(runner));

                // Two more kills in one batch pay again only if the counter started over after the
                // first payout: 3 + 3 = 6.
                kill(run.world(), player);
                kill(run.world(), player);
                serverTick();
                assertEquals(6, granite(runner), "the task started over");
            } finally {
                // Removes the listener the vault now holds for the player's id, not the Runner
                // built above.
                vault.get(Vault.LISTENERS).remove(run.world(), vault, vault.get(Vault.LISTENERS).get(player.m_142081_()));
                player.m_8999_(home, at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
            }
        } finally {
            // Empties the deck slot and ticks once so later tests on the shared host player start
            // without the deck.
            IntegrationCurios.setCurioItemStack(player, ItemStack.f_41583_, CardDeckItem.CURIO_SLOT, 0);
            serverTick();
        }
    }
}
