package selnenor.vault.item;

import selnenor.vault.core.vault.Vault;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.item.VaultGearItem;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.core.VaultLevelItem;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * A pouch of jewels of the vault level it dropped at, opened at an unboxing station: its jewels
 * are rolled once (some of them already identified, as the owner's jewel expertise grants) and
 * the one picked is identified as it is taken.
 */
public class JewelPouchItem extends BasicItem implements VaultLevelItem {
    public static final int JEWEL_COUNT = 3;

    private static final String LEVEL = "vaultLevel";
    private static final String JEWELS = "jewels";
    private static final String IDENTIFIED = "identified";

    /** One jewel of the pouch, and whether it is already identified. */
    public record RolledJewel(ItemStack stack, boolean identified) {
    }

    public JewelPouchItem(ResourceLocation id) {
        super(id);
    }

    public static int getStoredLevel(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag == null ? 0 : tag.m_128451_(LEVEL);
    }

    @Override
    public void initializeVaultLoot(int level, ItemStack stack, @Nullable BlockPos pos, @Nullable Vault vault) {
        stack.m_41784_().m_128405_(LEVEL, level);
    }

    /** The rolled jewels; empty while the pouch has not been rolled. */
    public static List<RolledJewel> getJewels(ItemStack stack) {
        List<RolledJewel> jewels = new ArrayList<>();
        CompoundTag tag = stack.m_41783_();
        if (tag == null) {
            return jewels;
        }
        for (Tag entry : tag.m_128437_(JEWELS, 10)) {
            CompoundTag jewelTag = (CompoundTag) entry;
            jewels.add(new RolledJewel(ItemStack.m_41712_(jewelTag), jewelTag.m_128471_(IDENTIFIED)));
        }
        return jewels;
    }

    /**
     * Rolls the pouch's jewels at its level; the first additionalIdentifiedJewels of them come
     * identified.
     */
    public static void generateJewels(ItemStack pouch, int additionalIdentifiedJewels) {
        int level = getStoredLevel(pouch);
        ListTag list = new ListTag();
        for (int i = 0; i < JEWEL_COUNT; i++) {
            ItemStack jewel = new ItemStack(ModItems.JEWEL);
            VaultGearData data = VaultGearData.read(jewel);
            data.setItemLevel(level);
            data.write(jewel);
            boolean identified = i < additionalIdentifiedJewels;
            if (identified) {
                jewel = identifyRolledJewel(jewel);
            }
            CompoundTag jewelTag = jewel.m_41739_(new CompoundTag());
            jewelTag.m_128379_(IDENTIFIED, identified);
            list.add(jewelTag);
        }
        pouch.m_41784_().m_128365_(JEWELS, list);
    }

    /** A copy of the unidentified jewel, rolled and identified. */
    public static ItemStack identifyRolledJewel(ItemStack jewel) {
        ItemStack copy = jewel.m_41777_();
        if (copy.m_41720_() instanceof VaultGearItem gearItem) {
            gearItem.instantIdentify(null, copy, false);
        }
        return copy;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(new TextComponent("Level: " + getStoredLevel(stack)).m_130940_(ChatFormatting.GRAY));
        tooltip.add(new TextComponent("Open at an Unboxing Station").m_130940_(ChatFormatting.GRAY));
    }
}
