/*
 * For each of four recharge and type pairs, writes both tags on a new legacy bottle and checks the
 * hover name built from them.
 */
package selnenor.vault.item;

import selnenor.vault.TestHost;
import selnenor.vault.init.ModItems;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Every kind of legacy bottle shows its recharge and its tier in English. */
class LegacyBottleNameTest {

    @Test
    void eachLegacyBottleKindHasAReadableName() {
        TestHost.get();
        // Each row holds the recharge tag, the type tag and the expected name; for example, mobs
        // with brew must read Mob Brew.
        String[][] kinds = {{"time", "vial", "Time Vial"}, {"mobs", "mixture", "Mob Mixture"}, {"chests", "potion", "Chest Potion"}, {"mobs", "brew", "Mob Brew"}};
        for (String[] kind : kinds) {
            ItemStack bottle = new ItemStack(ModItems.LEGACY_BOTTLE);
            CompoundTag tag = bottle.m_41784_();
            tag.m_128359_("recharge", kind[0]);
            tag.m_128359_("type", kind[1]);
            assertEquals(kind[2], bottle.m_41786_().getString());
        }
    }
}
