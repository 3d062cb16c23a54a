package selnenor.vault.fixes.walkitems;

import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.config.PlayerTitlesConfig;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.TitleScrollItem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 50: dyeing a title scroll at the anvil takes one dye of the stack, as the recipe's take does, and its cost in levels. */
class AnvilDyeWalkTest {

    @Test
    void dyeingATitleScrollTakesOneDye() {
        ServerPlayer player = TestHost.get().getPlayer();
        ItemStack scroll = new ItemStack(ModItems.TITLE_SCROLL);
        TitleScrollItem.setTitle(scroll, "omega", PlayerTitlesConfig.Affix.PREFIX);
        int levels = player.f_36078_;
        try {
            player.m_5893_(new SimpleMenuProvider((containerId, inventory, p) -> new AnvilMenu(containerId, inventory, ContainerLevelAccess.f_39287_), new TextComponent("Anvil")));
            AnvilMenu anvil = assertInstanceOf(AnvilMenu.class, player.f_36096_);
            anvil.m_38853_(0).m_5852_(scroll);
            anvil.m_38853_(1).m_5852_(new ItemStack(Items.f_42497_, 16));
            player.f_36078_ = 1;
            anvil.m_150399_(2, 0, ClickType.PICKUP, player);
            assertEquals("#B02E26", anvil.m_142621_().m_41783_().m_128461_("color"));
            assertTrue(anvil.m_38853_(0).m_7993_().m_41619_());
            assertEquals(15, anvil.m_38853_(1).m_7993_().m_41613_());
            assertEquals(0, player.f_36078_);
            anvil.m_142503_(ItemStack.f_41583_);
        } finally {
            player.m_6915_();
            player.f_36078_ = levels;
        }
    }
}
