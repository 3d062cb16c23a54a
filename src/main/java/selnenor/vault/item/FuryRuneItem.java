package selnenor.vault.item;

import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.config.VaultRuneBossConfig;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * A rune carrying a rune-boss strength tier ({@code strength}) and, optionally, a sealed item
 * ({@code sealed}).
 */
public class FuryRuneItem extends BasicItem {
    /**
     * Tag keys on the rune's own compound.
     */
    private static final String STRENGTH_TAG = "strength";
    private static final String SEALED_TAG = "sealed";

    /** The gold name colour of a sealed rune. */
    private static final int SEALED_RGB = 0xFFD700;

    /** Fallback colour when the strength is unknown. */
    private static final int UNKNOWN_RGB = 0xFFFFFF;

    /** 60 minutes — the rune's lifespan as an item entity. */
    private static final int LIFESPAN_TICKS = 60 * 20 * 60;

    /** How far the strength colour is lifted towards white for the glyph colour. */
    private static final float GLYPH_LIGHTEN_SHARE = 0.6F;

    public FuryRuneItem(ResourceLocation id) {
        super(id, new Item.Properties().m_41487_(64));
    }

    /**
     * A rune of the named strength, holding {@code sealedItem} unless it is empty.
     */
    public static ItemStack create(String strengthKey, ItemStack sealedItem) {
        ItemStack stack = new ItemStack(ModItems.FURY_RUNE);
        CompoundTag tag = stack.m_41784_();
        tag.m_128359_(STRENGTH_TAG, strengthKey);

        if (!sealedItem.m_41619_()) {
            // An empty item stores no sealed tag, so the rune reads as unsealed and does not glow.
            tag.m_128365_(SEALED_TAG, sealedItem.m_41739_(new CompoundTag()));
        }

        return stack;
    }

    /** The key of the strength tier stored on this rune, or an empty string when there is no tag. */
    public static String getStrengthKey(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // A stack with no tag gives "", which the config lookup then treats as an unknown
        // strength.
        return tag == null ? "" : tag.m_128461_(STRENGTH_TAG);
    }

    /**
     * The configured strength tier of this rune. Empty when the stack carries no strength, or a key
     * the config does not define.
     */
    public static Optional<VaultRuneBossConfig.Strength> getStrength(ItemStack stack) {
        return ModConfigs.RUNE_BOSS.getStrength(getStrengthKey(stack));
    }

    /**
     * The item sealed inside, or the empty stack when there is none.
     */
    public static ItemStack getSealedItem(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();

        // A sealed tag of another type is treated as absent.
        if (tag == null || !tag.m_128425_(SEALED_TAG, 10)) {
            return ItemStack.f_41583_;
        }

        return ItemStack.m_41712_(tag.m_128469_(SEALED_TAG));
    }

    /**
     * Where in the configured order this rune's strength sits, or 0 when it is not found.
     */
    public static int getStrengthIndex(ItemStack stack) {
        String key = getStrengthKey(stack);
        List<VaultRuneBossConfig.Strength> strengths = ModConfigs.RUNE_BOSS.getStrengths();

        // A linear scan in config order. An unknown key also returns 0, so it cannot be told apart
        // from the first tier.
        for (int index = 0; index < strengths.size(); index++) {
            if (strengths.get(index).getKey().equals(key)) {
                return index;
            }
        }

        return 0;
    }

    /**
     * The configured colour of this rune's strength, or white when the strength is unknown.
     */
    public static int getStrengthRgb(ItemStack stack) {
        return getStrength(stack).map(VaultRuneBossConfig.Strength::getRgb).orElse(UNKNOWN_RGB);
    }

    /**
     * {@link #getStrengthRgb} lifted towards white.
     */
    public static int getGlyphRgb(ItemStack stack) {
        // An unknown strength starts from white, so the glyph stays white.
        return ColorUtil.liftTowardWhite(getStrengthRgb(stack), GLYPH_LIGHTEN_SHARE);
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        String strengthName = getStrength(stack)
                .map(VaultRuneBossConfig.Strength::getName)
                .orElse("Fury");
        boolean sealed = !getSealedItem(stack).m_41619_();

        // The sealed gold colour overrides the strength colour. Example: a sealed rune with an
        // unknown strength reads "Sealed Fury Rune" in gold.
        return new TextComponent((sealed ? "Sealed " : "") + strengthName + " Rune")
                .m_130938_(style -> style.m_131148_(TextColor.m_131266_(sealed ? SEALED_RGB : getStrengthRgb(stack))));
    }

    @Override
    public int getEntityLifespan(ItemStack stack, Level level) {
        // 60 minutes × 60 seconds × 20 ticks = 72,000 ticks.
        return LIFESPAN_TICKS;
    }

    /**
     * A sealed rune glows; an empty one does not.
     */
    @Override
    public boolean m_5812_(ItemStack stack) {
        return !getSealedItem(stack).m_41619_();
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // No Fury line is shown when the strength is unknown.
        getStrength(stack).ifPresent(strength -> tooltip.add(
                new TextComponent("+" + strength.getFury() + " Fury").m_130940_(ChatFormatting.GRAY)
        ));

        ItemStack sealedItem = getSealedItem(stack);

        if (!sealedItem.m_41619_()) {
            tooltip.add(
                    new TextComponent("Holds ").m_130940_(ChatFormatting.GRAY)
                            .m_7220_(sealedItem.m_41786_())
            );
        }
    }
}
