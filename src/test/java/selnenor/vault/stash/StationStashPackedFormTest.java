package selnenor.vault.stash;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import selnenor.vault.block.BlockTestKit;
import selnenor.vault.config.Config;
import selnenor.vault.config.VaultStashConfig;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A station paying a packed form from the stash takes only whole packed items, so no base units are lost. */
class StationStashPackedFormTest {

    @Test
    void payingPackedItemsLeavesTheBaseUnitsItCannotPack() {
        BlockTestKit kit = new BlockTestKit();
        // The shipped config plus a ladder of bone meal packed three to a bone.
        JsonObject json = Config.GSON.toJsonTree(ModConfigs.VAULT_STASH).getAsJsonObject();
        json.getAsJsonArray("categories").get(0).getAsJsonObject().getAsJsonArray("items").add("minecraft:bone_meal");
        JsonArray ladders = new JsonArray();
        ladders.add(JsonParser.parseString("{\"forms\":[{\"item\":\"minecraft:bone_meal\",\"factor\":1},"
                + "{\"item\":\"minecraft:bone\",\"factor\":3}]}"));
        json.add("ladders", ladders);
        VaultStashConfig shipped = ModConfigs.VAULT_STASH;
        ModConfigs.VAULT_STASH = Config.GSON.fromJson(json, VaultStashConfig.class);
        PlayerStash stash = VaultStash.of(kit.player());
        try {
            assertTrue(VaultStash.insert(stash, new ItemStack(Items.f_42499_, 7), false).m_41619_());
            kit.use(kit.place(ModBlocks.JEWEL_CRAFTING_TABLE));

            // Three bones need 9 bone meal; 7 make two bones, and the 1 left stays in the stash.
            assertEquals(2, StationStash.paymentFor(kit.player()).pay(new ItemStack(Items.f_42500_), 3, false));
            assertEquals(1, stash.count("minecraft:bone_meal"));
        } finally {
            stash.takeUnits("minecraft:bone_meal", 1, Long.MAX_VALUE);
            ModConfigs.VAULT_STASH = shipped;
            kit.clear();
        }
    }
}
