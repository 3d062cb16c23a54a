package selnenor.vault.fixes.items;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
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

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Item 10: a unique the player identified is collected, so the wardrobe displays it. */
class UniqueWardrobeCollectTest {

    @Test
    void anIdentifiedUniqueCanBeDisplayed() {
        ServerPlayer player = TestHost.get().getPlayer();
        ResourceLocation jester = VaultMod.id("jester");
        ItemStack hat = new ItemStack(ModItems.HELMET);
        VaultGearData data = VaultGearData.read(hat);
        data.setItemLevel(10);
        data.createOrReplaceAttributeValue(ModGearAttributes.UNIQUE_ITEM_KEY, jester);
        data.write(hat);
        ((IdentifiableItem) ModItems.HELMET).instantIdentify(player, hat);

        ModNetwork.sendToServer(new UniqueWardrobeDisplayMessage(jester, false));
        try {
            assertTrue(UniqueWardrobeCollectionData.get(player.m_183503_()).getDisplayedUniques(player.m_142081_()).containsValue(jester));
        } finally {
            ModNetwork.sendToServer(new UniqueWardrobeDisplayMessage(jester, true));
        }
    }
}
