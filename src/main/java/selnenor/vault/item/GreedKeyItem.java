/*
 * Builds greed keys by writing a vault UUID into the stack's tag, plus a seal flag for seal keys,
 * and says whether a stack opens the seals or the chests of a given vault. Both checks share isFor
 * and then split on the flag, so a key that passes isFor opens exactly one of the two kinds.
 */
package selnenor.vault.item;

import selnenor.vault.init.ModItems;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * A greed key, bound to the vault it was found in: a plain key opens that vault's greed chests, a
 * seal key opens its greed seals. Outside its vault it opens nothing.
 */
public class GreedKeyItem extends BasicItem {
    private static final String VAULT = "vault";
    private static final String SEAL = "seal";

    public GreedKeyItem(ResourceLocation id) {
        super(id);
    }

    public static ItemStack create(UUID vaultId) {
        ItemStack stack = new ItemStack(ModItems.GREED_KEY);
        stack.m_41784_().m_128362_(VAULT, vaultId);
        return stack;
    }

    public static ItemStack createSealKey(UUID vaultId) {
        ItemStack stack = create(vaultId);
        // The seal key is a plain key with the flag added, so it carries the same vault id and
        // passes isFor as well.
        stack.m_41784_().m_128379_(SEAL, true);
        return stack;
    }

    private static boolean isFor(ItemStack stack, UUID vaultId) {
        CompoundTag tag = stack.m_41783_();
        // All four checks must hold: a stack of another item, with no tag, no stored id or a
        // different id matches no vault, and the item check keeps foreign stacks out of the id
        // comparison.
        return stack.m_41720_() instanceof GreedKeyItem && tag != null && tag.m_128403_(VAULT) && tag.m_128342_(VAULT).equals(vaultId);
    }

    private static boolean isSealKey(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // A missing flag reads as false, so a key made by create alone counts as a chest key.
        return tag != null && tag.m_128471_(SEAL);
    }

    public static boolean opensSealsIn(ItemStack stack, UUID vaultId) {
        return isFor(stack, vaultId) && isSealKey(stack);
    }

    public static boolean opensChestsIn(ItemStack stack, UUID vaultId) {
        return isFor(stack, vaultId) && !isSealKey(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // The text depends only on the seal flag, not on which vault the key is bound to.
        tooltip.add(new TextComponent(isSealKey(stack) ? "Opens greed seals in the vault it was found in" : "Opens greed chests in the vault it was found in")
                .m_130940_(ChatFormatting.GRAY));
    }
}
