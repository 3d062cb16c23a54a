/*
 * Rune item whose tag holds a boss modifier string and a list of item stacks, read back through
 * the static getters, and which draws through a shared custom renderer. When m_6883_ runs with a
 * Player entity and level.f_46443_ unset, the rune replaces itself with an equal count of soul
 * dust. That dust goes into the player's inventory, or to m_36176_ when it does not fit.
 */
package selnenor.vault.item;

import selnenor.vault.init.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.IItemRenderProperties;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import java.util.function.Consumer;

public class BossRuneItem extends BasicItem {
    public BossRuneItem(ResourceLocation id) {
        super(id, new Item.Properties().m_41487_(1));
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        return super.m_7626_(stack).m_6881_().m_130940_(ChatFormatting.GOLD);
    }

    /**
     * The boss modifier the rune carries (its "Modifier" string); empty when it has none.
     */
    public static String getModifier(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag == null ? "" : tag.m_128461_("Modifier");
    }

    /**
     * The items stored on the rune (its "Items" list), in order; none when it holds nothing.
     */
    public static List<ItemStack> getItems(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128425_("Items", 9)) {
            return List.of();
        }
        ListTag list = tag.m_128437_("Items", 10);
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            ItemStack item = ItemStack.m_41712_(list.m_128728_(i));
            // Entries that read back as empty stacks are skipped, so the returned list can be
            // shorter than the stored one.
            if (!item.m_41619_()) {
                items.add(item);
            }
        }
        return items;
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int itemSlot, boolean isSelected) {
        // Nothing changes while level.f_46443_ is set; the conversion only runs when it is false.
        if (level.f_46443_)
            return;

        if (entity instanceof Player player) {
            // The count is read before the rune stack is zeroed, and swapping these steps would
            // hand out zero dust; a stack of 3 runes yields 3 soul dust.
            ItemStack soulDust = new ItemStack(ModItems.SOUL_DUST, stack.m_41613_());
            stack.m_41764_(0);
            // When the inventory add reports failure, the same dust stack is passed to m_36176_
            // instead.
            if (!player.m_150109_().m_36054_(soulDust))
                player.m_36176_(soulDust, false);
            return;
        }
    }

    @Override
    public void initializeClient(Consumer<IItemRenderProperties> consumer) {
        // Every call hands over the single BossRuneItemRenderer.INSTANCE as the stack renderer.
        consumer.accept(new IItemRenderProperties() {
            @Override
            public BlockEntityWithoutLevelRenderer getItemStackRenderer() {
                return BossRuneItemRenderer.INSTANCE;
            }
        });
    }
}
