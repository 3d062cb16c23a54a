/*
 * Keeps a catalyst's data in the stack tag: a size, super and greedy flags, and a list of modifier
 * ids stored as strings. create writes the size and the modifiers, and the getters read a missing
 * tag or key as empty, false or absent. normalizeTag strips flags that are off and a zero size, so
 * catalysts holding the same data end up with equal tags. The tooltip reads the same keys back,
 * and on the client every stack draws through CatalystItemRenderer.
 */
package selnenor.vault.item;

import selnenor.vault.core.vault.modifier.registry.VaultModifierRegistry;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.init.ModItems;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import selnenor.vault.item.render.CatalystItemRenderer;
import net.minecraftforge.client.IItemRenderProperties;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import java.util.function.Consumer;

/**
 * A catalyst infused with vault modifiers, which it adds to the crystal (or personal vault) it is
 * used on. It has a size, and may be super or greedy.
 */
public class InfusedCatalystItem extends BasicItem {
    private static final String MODIFIERS = "modifiers";
    private static final String SIZE = "size";
    private static final String SUPER = "super";
    private static final String GREEDY = "greedy";

    public InfusedCatalystItem(ResourceLocation id) {
        super(id);
    }

    /**
     * Modifier ids are stored in the given order, and an empty list still writes an empty list
     * under its key; the flags stay unset, which the getters read as false.
     */
    public static ItemStack create(int size, List<ResourceLocation> modifiers) {
        ItemStack stack = new ItemStack(ModItems.VAULT_CATALYST_INFUSED);
        setSize(stack, size);
        ListTag list = new ListTag();
        modifiers.forEach(id -> list.add(StringTag.m_129297_(id.toString())));
        stack.m_41784_().m_128365_(MODIFIERS, list);
        return stack;
    }

    /**
     * Each stored string becomes a ResourceLocation again, in stored order; with no tag or no list
     * the result is empty. A new list is built on each call, so changing it leaves the stack
     * unchanged.
     */
    public static List<ResourceLocation> getModifiers(ItemStack stack) {
        List<ResourceLocation> modifiers = new ArrayList<>();
        CompoundTag tag = stack.m_41783_();
        if (tag != null) {
            ListTag list = tag.m_128437_(MODIFIERS, 8);
            for (int i = 0; i < list.size(); i++) {
                modifiers.add(new ResourceLocation(list.m_128778_(i)));
            }
        }
        return modifiers;
    }

    /** The catalyst's size; empty when none is stored. */
    public static java.util.Optional<Integer> getSize(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // A plain int read would give 0 for a missing key, so the key is checked first to tell an
        // unset size from a stored one; after normalizeTag removes a size of 0, this returns
        // empty.
        return tag == null || !tag.m_128441_(SIZE) ? java.util.Optional.empty() : java.util.Optional.of(tag.m_128451_(SIZE));
    }

    public static void setSize(ItemStack stack, int size) {
        // The tag is created when the stack has none.
        stack.m_41784_().m_128405_(SIZE, size);
    }

    public static boolean isSuper(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // A stack without a tag or without the key is not super.
        return tag != null && tag.m_128471_(SUPER);
    }

    public static void setSuper(ItemStack stack, boolean isSuper) {
        // Writing false keeps the key in the tag; normalizeTag removes it later.
        stack.m_41784_().m_128379_(SUPER, isSuper);
    }

    public static boolean isGreedy(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128471_(GREEDY);
    }

    public static void setGreedy(ItemStack stack, boolean greedy) {
        stack.m_41784_().m_128379_(GREEDY, greedy);
    }

    /**
     * Drops flags that are off, so catalysts that differ only by a cleared flag stack together.
     */
    public static void normalizeTag(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // A stack without a tag is left as it is, and no tag is created.
        if (tag == null) {
            return;
        }
        // Only keys that are present and false are removed; a true flag stays.
        if (tag.m_128441_(SUPER) && !tag.m_128471_(SUPER)) {
            tag.m_128473_(SUPER);
        }
        if (tag.m_128441_(GREEDY) && !tag.m_128471_(GREEDY)) {
            tag.m_128473_(GREEDY);
        }
        // A size of 0 counts as unset and is removed, so getSize then returns empty rather than 0.
        if (tag.m_128441_(SIZE) && tag.m_128451_(SIZE) == 0) {
            tag.m_128473_(SIZE);
        }
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // Flags are listed first, then one bullet line per modifier.
        if (isSuper(stack)) {
            tooltip.add(new TextComponent("Super").m_130940_(ChatFormatting.GOLD));
        }
        if (isGreedy(stack)) {
            tooltip.add(new TextComponent("Greedy").m_130940_(ChatFormatting.YELLOW));
        }
        for (ResourceLocation id : getModifiers(stack)) {
            // Ids the registry does not know are skipped, so the tooltip can show fewer bullets
            // than the stack stores.
            VaultModifier<?> modifier = VaultModifierRegistry.get(id);
            if (modifier != null) {
                tooltip.add(new TextComponent(" \u2022 ").m_130940_(ChatFormatting.GRAY).m_7220_(modifier.getNameComponentFormatted(1)));
            }
        }
    }

    @Override
    public void initializeClient(Consumer<IItemRenderProperties> consumer) {
        // Every stack of this item is drawn by the one shared CatalystItemRenderer instance.
        consumer.accept(new IItemRenderProperties() {
            @Override
            public BlockEntityWithoutLevelRenderer getItemStackRenderer() {
                return CatalystItemRenderer.INSTANCE;
            }
        });
    }
}
