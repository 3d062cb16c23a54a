/*
 * Puts a level 50 crystal in slot 9, ahead of a level 100 crystal in slot 10, with four echo gems
 * in slot 11, and asks the personal vault's crafting tab to craft. The result must carry a
 * PersonalCrystalObjective. Slot 10 must be empty, and slot 9 must still hold a crystal at level
 * 50. The player's greed tier is set to 1 for the test and restored afterwards from the value read
 * when the instance was built.
 */
package selnenor.vault.block;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.container.PersonalVaultContainer;
import selnenor.vault.container.PersonalVaultCraftingContainer;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.VaultCrystalItem;
import selnenor.vault.item.crystal.objective.PersonalCrystalObjective;
import selnenor.vault.network.message.PersonalVaultRequestCraftMessage;
import selnenor.vault.network.message.ServerboundPersonalVaultTabMessage;
import selnenor.vault.world.data.PlayerGreedTreeData;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Blocks job 3 / gui job 17: the crafting tab enables its button when ANY carried crystal is level 100+, so the server
 * must craft from that crystal even when a lower one is carried first, and must take that one, not the lower one.
 */
class PersonalVaultCrystalPickTest {

    private final BlockTestKit kit = new BlockTestKit();
    /**
     * Read when the instance is built; JUnit makes one instance per test, so each test restores
     * its own starting tier.
     */
    private final int tierBefore = PlayerGreedTreeData.get(kit.level()).getGreedTier(kit.player());

    @AfterEach
    void tearDown() {
        PlayerGreedTreeData.get(kit.level()).setGreedTier(kit.player(), tierBefore);
        kit.clear();
    }

    /**
     * Creates a crystal with default data, replaces its properties with a tag holding only the
     * level, and writes the data back onto the stack.
     */
    private static ItemStack crystalOfLevel(int level) {
        ItemStack crystal = VaultCrystalItem.create(data -> {
        });
        CrystalData data = CrystalData.read(crystal);
        CompoundTag properties = new CompoundTag();
        properties.m_128405_("level", level);
        data.getProperties().readNbt(properties);
        data.write(crystal);
        return crystal;
    }

    @Test
    void theLevelHundredCrystalIsUsedThoughALowerOneComesFirst() {
        PlayerGreedTreeData.get(kit.level()).setGreedTier(kit.player(), 1);
        BlockPos pos = kit.place(ModBlocks.PERSONAL_VAULT);
        kit.use(pos);
        PersonalVaultContainer vault = (PersonalVaultContainer) kit.player().f_36096_;
        // Switches the open personal vault to its crafting tab; the cast below fails if the
        // player's menu was not replaced by the crafting menu.
        ModNetwork.sendToServer(new ServerboundPersonalVaultTabMessage(ServerboundPersonalVaultTabMessage.Action.CRAFT, vault.getBlockPos()));
        PersonalVaultCraftingContainer crafting = (PersonalVaultCraftingContainer) kit.player().f_36096_;
        // The crystals are placed after the crafting menu is open, level 50 first, so a craft that
        // took the first crystal it found would take the wrong one.
        kit.player().m_150109_().m_6836_(9, crystalOfLevel(50));
        kit.player().m_150109_().m_6836_(10, crystalOfLevel(100));
        kit.player().m_150109_().m_6836_(11, new ItemStack(ModItems.ECHO_GEM, 4));

        ModNetwork.sendToServer(new PersonalVaultRequestCraftMessage(false));

        assertInstanceOf(PersonalCrystalObjective.class, CrystalData.read(crafting.getResultSlot().m_7993_()).getObjective());
        ItemStack left = kit.player().m_150109_().m_8020_(9);
        assertFalse(left.m_41619_(), "the level-50 crystal stays");
        // orElse(0) turns a missing level into a failed equality instead of an exception.
        assertEquals(50, CrystalData.read(left).getProperties().getLevel().orElse(0));
        assertTrue(kit.player().m_150109_().m_8020_(10).m_41619_());
    }
}
