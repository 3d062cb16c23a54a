/*
 * Two checks on the English names of the mod's content. The first captures standard output while
 * the host player uses a held chestplate that carries a chosen model, then looks for the
 * chestplate's name in what was printed. The second gathers the description keys of every item and
 * block registered under the the_vault namespace and keeps only those the loaded language cannot
 * resolve.
 */
package selnenor.vault.item;

import selnenor.vault.TestHost;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModItems;

import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Chat names the mod's items by their English names, and every item and block of the mod has one. */
class ItemNamesTest {

    @Test
    void identifyingAChestplateAnnouncesItsTransmogUnderTheChestplatesName() {
        ServerPlayer player = TestHost.get().getPlayer();
        // Resets the player's armor models first, so the outcome does not depend on what earlier
        // tests left behind.
        TestHost.run("/the_vault reset armor_models @s");
        ItemStack gear = new ItemStack(ModItems.CHESTPLATE);
        VaultGearData data = VaultGearData.read(gear);
        // A look of its own, kept where the roll draws none (a look that rolls at special rarity only).
        data.createOrReplaceAttributeValue(ModGearAttributes.GEAR_MODEL, new ResourceLocation("the_vault:gear/armor/royale_crown/chestplate"));
        data.write(gear);
        player.m_21008_(InteractionHand.MAIN_HAND, gear);
        PrintStream out = System.out;
        ByteArrayOutputStream chat = new ByteArrayOutputStream();
        // Chat is read from standard output, so it is redirected into a UTF-8 buffer that flushes
        // on every write; the finally block restores the old stream even when the use throws.
        System.setOut(new PrintStream(chat, true, StandardCharsets.UTF_8));
        try {
            gear.m_41682_(player.f_19853_, player, InteractionHand.MAIN_HAND);
            // Ten server ticks run while output is still captured, so text sent after the use call
            // returns also lands in the buffer.
            for (int i = 0; i < 10; i++) TestHost.get().tick();
        } finally {
            System.setOut(out);
            // Resets the main hand so that later tests sharing the host player do not start out
            // holding the chestplate.
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        }
        String said = chat.toString(StandardCharsets.UTF_8);
        assertTrue(said.contains("(Chestplate) transmog!"), said);
    }

    @Test
    void everyItemAndBlockOfTheModHasAName() {
        TestHost.get();
        List<String> missing = new ArrayList<>();
        // Items and blocks are both gathered, because a block has its own description key besides
        // its item's.
        ForgeRegistries.ITEMS.getEntries().stream().filter(e -> e.getKey().m_135782_().m_135827_().equals("the_vault"))
                .map(e -> e.getValue().m_5524_()).forEach(missing::add);
        ForgeRegistries.BLOCKS.getEntries().stream().filter(e -> e.getKey().m_135782_().m_135827_().equals("the_vault"))
                .map(e -> e.getValue().m_7705_()).forEach(missing::add);
        // Guards against an empty or partly filled registry: with 800 or fewer keys, an empty
        // leftover list would prove little.
        assertTrue(missing.size() > 800);
        // Drops every key the current language can resolve, so what remains is exactly the unnamed
        // entries, and the equality check prints them all on failure.
        missing.removeIf(Language.m_128107_()::m_6722_);
        assertEquals(List.of(), missing);
    }
}
