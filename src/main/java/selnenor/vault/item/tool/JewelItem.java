/*
 * Defines the jewel gear item and the colour its gem is drawn with. getColor averages the affix
 * colours held in a GearDataCache, falling back to the rarity colour and then to white. Unlike the
 * other gear items here, it picks no random model and leaves modifiers and durability to the base
 * Item. Ticking, right-click, display name and tooltip run the base behaviour and then hand off to
 * VaultGearHelper or the VaultGearItem defaults.
 */
package selnenor.vault.item.tool;

import selnenor.vault.gear.VaultGearClassification;
import selnenor.vault.gear.VaultGearHelper;
import selnenor.vault.gear.VaultGearRarity;
import selnenor.vault.gear.VaultGearType;
import selnenor.vault.gear.data.GearDataCache;
import selnenor.vault.gear.item.VaultGearItem;
import selnenor.vault.gear.tooltip.GearTooltip;
import selnenor.vault.world.data.DiscoveredModelsData;

import java.util.List;
import java.util.Locale;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * A jewel: vault gear whose affixes are set into tools. Its gem takes the blended colour of its
 * affixes.
 */
public class JewelItem extends Item implements VaultGearItem {
    private static final int PLAIN_RGB = 0xFFFFFF;

    public JewelItem(ResourceLocation id, Item.Properties properties) {
        super(properties);
        this.setRegistryName(id);
    }

    /**
     * The average of the affix colours; plain white for a jewel without affixes.
     */
    public static int getColor(GearDataCache cache) {
        List<Integer> colors = cache.getJewelColorComponents();
        if (colors.isEmpty()) {
            VaultGearRarity rarity = cache.getRarity();
            // With no affix colours the rarity's colour is used; white is returned only when the
            // cache has no rarity either.
            return rarity == null ? PLAIN_RGB : rarity.getColor().m_131265_();
        }
        int r = 0;
        int g = 0;
        int b = 0;
        for (int color : colors) {
            // Each channel is summed separately; any bits above the low 24 are dropped by the
            // masks, so the result never carries an alpha byte.
            r += color >> 16 & 0xFF;
            g += color >> 8 & 0xFF;
            b += color & 0xFF;
        }
        int n = colors.size();
        // Integer division truncates. Example: 0xFF0000 and 0x0000FF give sums r=255, b=255 with
        // n=2, so each becomes 127 and the result is 0x7F007F.
        return (r / n) << 16 | (g / n) << 8 | (b / n);
    }

    /**
     * The translation key of the word naming a jewel of that rarity.
     */
    public String rarityWordKey(VaultGearRarity rarity) {
        return "item.the_vault.jewel.rarity." + rarity.name().toLowerCase(Locale.ROOT);
    }

    @Override
    public VaultGearType getGearType(ItemStack stack) {
        return VaultGearType.JEWEL;
    }

    @Override
    public VaultGearClassification getClassification(ItemStack stack) {
        return VaultGearClassification.JEWEL;
    }

    @Nullable
    @Override
    public ResourceLocation getRandomModel(ItemStack stack, Random random, @Nullable Player player, @Nullable DiscoveredModelsData discoveredModelsData) {
        // Jewels never take a random model; every call returns null whatever the player or
        // discovered data.
        return null;
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        super.m_6883_(stack, level, entity, slot, selected);
        if (entity instanceof ServerPlayer player) {
            // The gear tick follows the base tick and runs only when the holder is a ServerPlayer.
            this.vaultGearTick(stack, player);
        }
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // The base result is passed to VaultGearHelper.rightClick, which decides what is returned.
        return VaultGearHelper.rightClick(level, player, hand, super.m_7203_(level, player, hand));
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        return VaultGearHelper.getDisplayName(stack, super.m_7626_(stack));
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // The gear tooltip lines are appended after anything already in the list.
        tooltip.addAll(this.createTooltip(stack, GearTooltip.itemTooltip()));
    }
}
