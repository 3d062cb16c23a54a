/*
 * Item form of the companion terrarium, limited to a stack size of one, whose tooltip lists the
 * contents of its saved block entity. The tooltip reads BlockEntityTag: it shows an optional theme
 * name, then one line per stored companion disc with its pet name and level, and Empty when no
 * valid disc is found.
 */
package selnenor.vault.block.item;

import selnenor.vault.init.ModItems;
import selnenor.vault.item.CompanionItem;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

public class CompanionTerrariumBlockItem extends BlockItem {

    private static final String BLOCK_ENTITY_TAG = "BlockEntityTag";

    public CompanionTerrariumBlockItem(Block blockIn) {
        super(blockIn, new Properties().m_41491_(ModItems.VAULT_MOD_GROUP).m_41487_(1));
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);

        CompoundTag nbt = stack.m_41783_();
        // A stack with no tag, or with a tag lacking BlockEntityTag, shows only Empty and skips
        // the theme and companion lines.
        if (nbt == null) {
            tooltip.add(new TextComponent("Empty").m_130940_(ChatFormatting.GRAY));
            return;
        }

        if (!nbt.m_128441_(BLOCK_ENTITY_TAG)) {
            tooltip.add(new TextComponent("Empty").m_130940_(ChatFormatting.GRAY));
            return;
        }

        CompoundTag tileData = nbt.m_128469_(BLOCK_ENTITY_TAG);

        if (tileData.m_128441_("ThemeId")) {
            ResourceLocation themeId = new ResourceLocation(tileData.m_128461_("ThemeId"));
            String themeName = themeId.m_135815_();
            // Only the path part of the theme id is shown, with its first letter upper-cased; for
            // example, a path "forest" becomes "Forest".
            themeName = themeName.substring(0, 1).toUpperCase() + themeName.substring(1);
            tooltip.add(new TextComponent("Theme: " + themeName).m_130940_(ChatFormatting.AQUA));
        }

        // Type 10 selects compound entries. Each one is loaded as an ItemStack and counted only if
        // it is non-empty and a CompanionItem, so other entries add no line.
        ListTag companionTags = tileData.m_128437_("Companions", 10);
        int storedCount = 0;
        for (int i = 0; i < companionTags.size(); i++) {
            ItemStack companionDisc = ItemStack.m_41712_(companionTags.m_128728_(i));
            if (!companionDisc.m_41619_() && companionDisc.m_41720_() instanceof CompanionItem) {
                storedCount++;
                String name = CompanionItem.getPetName(companionDisc);
                int companionLevel = CompanionItem.getCompanionLevel(companionDisc);
                // Missing or blank names show as Unnamed, giving a line such as " - Unnamed (Lv.
                // 3)".
                if (name == null || name.isEmpty()) name = "Unnamed";
                tooltip.add(new TextComponent(" - " + name + " (Lv. " + companionLevel + ")").m_130940_(ChatFormatting.GRAY));
            }
        }

        // Empty is still added when a theme line was shown but no valid companion was counted.
        if (storedCount == 0) {
            tooltip.add(new TextComponent("Empty").m_130940_(ChatFormatting.GRAY));
        }
    }
}
