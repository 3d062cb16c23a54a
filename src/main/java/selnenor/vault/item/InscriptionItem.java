/*
 * Reads an inscription's data from the stack through InscriptionData and shows it: getColor passes
 * on the data's colour, and the tooltip lists the super flag, one line per entry and any extra
 * time.
 */
package selnenor.vault.item;

import selnenor.vault.item.data.InscriptionData;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * An inscription: rooms, modifiers and time (its InscriptionData) to put on a crystal or into a
 * personal vault.
 */
public class InscriptionItem extends BasicItem {
    public InscriptionItem(ResourceLocation id) {
        super(id);
    }

    public static int getColor(ItemStack stack) {
        return InscriptionData.from(stack).getColor();
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        InscriptionData data = InscriptionData.from(stack);
        if (data.isSuper()) {
            tooltip.add(new TextComponent("Super").m_130940_(ChatFormatting.GOLD));
        }
        for (InscriptionData.Entry entry : data.getEntries()) {
            // An entry is named by its type when it has one, otherwise by the path of its pool id,
            // otherwise as room; a count 2 entry with neither shows " • 2x room".
            String what = entry.getType() != null ? entry.getType().name().toLowerCase() : entry.getPool() != null ? entry.getPool().m_135815_() : "room";
            tooltip.add(new TextComponent(" \u2022 " + entry.getCount() + "x " + what).m_130940_(ChatFormatting.GRAY));
        }
        // A null time adds no line; otherwise the time is divided by 20 to give the shown seconds.
        if (data.getTime() != null) {
            tooltip.add(new TextComponent(" \u2022 +" + data.getTime() / 20 + "s").m_130940_(ChatFormatting.GRAY));
        }
    }
}
