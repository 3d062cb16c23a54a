/*
 * Drives the unique wardrobe through two paths. In the first, a helmet is built with a unique key,
 * identified directly, then displayed by message. In the second, a shield is given by command and
 * identified through use in the main hand. Both tests read UniqueWardrobeCollectionData for the
 * host player's level, and both undo their changes in finally blocks.
 */
package selnenor.vault.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.VaultMod;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.item.IdentifiableItem;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.UniqueWardrobeDisplayMessage;
import selnenor.vault.world.data.UniqueWardrobeCollectionData;

import java.util.stream.IntStream;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** A unique the player identified is collected, so the wardrobe displays it. */
class UniqueWardrobeCollectTest {

    @Test
    void anIdentifiedUniqueCanBeDisplayed() {
        ServerPlayer player = TestHost.get().getPlayer();
        ResourceLocation jester = VaultMod.id("jester");
        ItemStack hat = new ItemStack(ModItems.HELMET);
        // The level and unique key are set on the data object and written back to the stack before
        // instantIdentify receives it.
        VaultGearData data = VaultGearData.read(hat);
        data.setItemLevel(10);
        data.createOrReplaceAttributeValue(ModGearAttributes.UNIQUE_ITEM_KEY, jester);
        data.write(hat);
        ((IdentifiableItem) ModItems.HELMET).instantIdentify(player, hat);

        // Sending false makes the unique displayed, as the assertion checks; the finally block
        // sends the same message with true to undo it.
        ModNetwork.sendToServer(new UniqueWardrobeDisplayMessage(jester, false));
        try {
            assertTrue(UniqueWardrobeCollectionData.get(player.m_183503_()).getDisplayedUniques(player.m_142081_()).containsValue(jester));
        } finally {
            ModNetwork.sendToServer(new UniqueWardrobeDisplayMessage(jester, true));
        }
    }

    // A unique given by command and identified in hand is collected for the wardrobe.
    @Test
    void aGivenUniqueIsCollectedOnceIdentified() {
        ServerPlayer player = TestHost.get().getPlayer();
        ItemStack held = player.m_21205_();
        TestHost.run("/the_vault give unique castle 10");
        // Finds the first of slots 0 to 35 holding a shield; orElseThrow fails the test if the
        // command put none there.
        int slot = IntStream.range(0, 36).filter(i -> player.m_150109_().m_8020_(i).m_150930_(ModItems.SHIELD)).findFirst().orElseThrow();
        ItemStack shield = player.m_150109_().m_8020_(slot);
        // The shield is taken out of its slot and put in the main hand, so the use call below acts
        // on it and it is not held twice.
        player.m_150109_().m_6836_(slot, ItemStack.f_41583_);
        player.m_21008_(InteractionHand.MAIN_HAND, shield);
        try {
            player.f_8941_.m_6261_(player, player.m_183503_(), shield, InteractionHand.MAIN_HAND);
            assertTrue(UniqueWardrobeCollectionData.get(player.m_183503_()).hasCollected(player.m_142081_(), VaultMod.id("castle")));
        } finally {
            // Restores the item held before the test, which was captured before the command ran.
            player.m_5810_();
            player.m_21008_(InteractionHand.MAIN_HAND, held);
        }
    }
}
