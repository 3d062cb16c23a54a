package selnenor.vault.item;

import selnenor.vault.init.ModItems;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * A plain item of the mod, named by its id: in the mod's creative tab, stacking to 64 unless the
 * properties given say otherwise. Lines given through withTooltip are added to its tooltip.
 */
public class BasicItem extends Item {
    private final List<Component> tooltip = new ArrayList<>();

    public BasicItem(ResourceLocation id) {
        this(id, new Item.Properties().m_41491_(ModItems.VAULT_MOD_GROUP).m_41487_(64));
    }

    public BasicItem(ResourceLocation id, Item.Properties properties) {
        super(properties);
        this.setRegistryName(id);
    }

    /** Adds the lines, in order, to the item's tooltip. */
    public BasicItem withTooltip(Component... lines) {
        this.tooltip.addAll(List.of(lines));
        return this;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        tooltip.addAll(this.tooltip);
    }
}
