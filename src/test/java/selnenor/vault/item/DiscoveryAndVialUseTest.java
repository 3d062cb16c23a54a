/*
 * Uses two items the way the game does, by calling the item's m_7203_ for the main hand of a
 * freshly joined player. A model discovery carrying a modelId tag must add that model to
 * DiscoveredModelsData under the player's UUID. A legacy bottle must leave a BottleItem in the
 * main hand once the returned stack is written back. Each test makes its player leave in a finally
 * block.
 */
package selnenor.vault.item;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.command.HostPlayers;
import selnenor.vault.init.ModDynamicModels;
import selnenor.vault.init.ModItems;
import selnenor.vault.integration.IntegrationCurios;
import selnenor.vault.item.bottle.BottleItem;
import selnenor.vault.world.data.DiscoveredModelsData;

import java.lang.reflect.Field;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** A discovery grants an open model; a legacy vial leaves its new potion in the hand. */
class DiscoveryAndVialUseTest {

    @Test
    void aDiscoveryGrantsAModelOpenToEveryone() {
        TestHost.get();
        ServerPlayer player = HostPlayers.join("model_discoverer");
        try {
            ItemStack discovery = new ItemStack(ModItems.MODEL_DISCOVERY);
            // The tag stores the model id as a string, while the assert compares against the id
            // itself, so the item must turn the string back into the same id.
            discovery.m_41784_().m_128359_("modelId", ModDynamicModels.VoidStones.VOIDSTONE_01.getId().toString());
            player.m_21008_(InteractionHand.MAIN_HAND, discovery);
            ModItems.MODEL_DISCOVERY.m_7203_(player.f_19853_, player, InteractionHand.MAIN_HAND);
            assertTrue(DiscoveredModelsData.get(player.m_183503_()).getDiscoveredModels(player.m_142081_())
                    .contains(ModDynamicModels.VoidStones.VOIDSTONE_01.getId()));
        } finally {
            HostPlayers.leave(player);
        }
    }

    @Test
    void aLegacyVialLeavesItsPotionInTheHand() throws ReflectiveOperationException {
        TestHost.get();
        ServerPlayer player = HostPlayers.join("legacy_vial_user");
        try {
            // The potion slot is taken, so the new potion goes to the inventory: the emptied hand.
            IntegrationCurios.setCurioItemStack(player, BottleItem.create(), "vault_potion", 0);
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.LEGACY_BOTTLE));
            InteractionResultHolder<ItemStack> result = ModItems.LEGACY_BOTTLE.m_7203_(player.f_19853_, player, InteractionHand.MAIN_HAND);
            // As the game does, the stack the use returns is written back into the hand.
            Field object = InteractionResultHolder.class.getDeclaredField("object");
            object.setAccessible(true);
            player.m_21008_(InteractionHand.MAIN_HAND, (ItemStack) object.get(result));
            assertTrue(player.m_21120_(InteractionHand.MAIN_HAND).m_41720_() instanceof BottleItem);
        } finally {
            HostPlayers.leave(player);
        }
    }
}
