/*
 * Defines a curio charm with two rolled per-reputation values, stored as floats in a compound in
 * the stack's tag, that scale with the summed god reputation. create and roll write those values
 * plus a fresh use count. An unrolled stack is rolled on a tick where world.m_5776_() is false,
 * and the equip, usability, durability-bar and tooltip checks all ask isRolled. Equipping needs
 * the vault_charm curio slot and VaultCharmItem's rules, and both equip and unequip request a
 * delayed snapshot refresh for server players. The tooltip multiplies the rolls by the client's
 * reputation total and prints fractions as percentages.
 */
package selnenor.vault.item.gear;

import selnenor.vault.VaultMod;
import selnenor.vault.client.data.ClientPrestigePowersData;
import selnenor.vault.client.data.ClientStatisticsData;
import selnenor.vault.config.gear.EtchingTierConfig;
import selnenor.vault.config.greed.GreedyCharmConfig;
import selnenor.vault.core.vault.influence.VaultGod;
import selnenor.vault.gear.attribute.config.FloatAttributeGenerator;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModOptions;
import selnenor.vault.item.BasicItem;
import selnenor.vault.snapshot.AttributeSnapshotHelper;

import java.util.List;
import java.util.Locale;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

public class GreedyCharmItem extends BasicItem implements ICurioItem, IVaultUsesItem {

    public static final int NAME_RGB = 16762160;
    public static final ResourceLocation SPRITE = VaultMod.id("item/gear/charm/greedy");
    /**
     * Upper bound shown in tooltips: 50 for each VaultGod constant, so with four gods it would be
     * 200.
     */
    public static final int MAX_TOTAL_REPUTATION = 50 * VaultGod.values().length;

    /**
     * Key of the compound that holds both rolls; its presence is what isRolled tests.
     */
    private static final String ROLLS_TAG = "greedyCharm";
    private static final String DAMAGE_TAG = "damagePerReputation";
    private static final String DAMAGE_TAKEN_TAG = "damageTakenPerReputation";

    private static final int NUMBER_RGB = 16762160;

    public GreedyCharmItem(ResourceLocation id) {
        super(id, new Item.Properties()
                .m_41491_(ModItems.GEAR_GROUP)
                .m_41487_(1));
    }

    public static ItemStack create(EtchingTierConfig.RollMode mode, Random random) {
        ItemStack stack = new ItemStack(ModItems.GREEDY_CHARM);
        roll(stack, mode, random);
        return stack;
    }

    /**
     * Overwrites any earlier rolls: both floats go into a new compound that replaces the old one,
     * and the use count is reset to the configured value, so re-rolling a worn charm also restores
     * its uses. Both values come from GreedyCharmConfig.roll with the same mode and random, damage
     * first, so a seeded Random gives a repeatable pair.
     */
    public static void roll(ItemStack stack, EtchingTierConfig.RollMode mode, Random random) {
        GreedyCharmConfig config = ModConfigs.GREEDY_CHARM;

        CompoundTag rolls = new CompoundTag();
        rolls.m_128350_(DAMAGE_TAG,
                GreedyCharmConfig.roll(config.getDamagePerReputation(), mode, random));
        rolls.m_128350_(DAMAGE_TAKEN_TAG,
                GreedyCharmConfig.roll(config.getDamageTakenPerReputation(), mode, random));
        stack.m_41784_().m_128365_(ROLLS_TAG, rolls);

        VaultUsesHelper.setUses(stack, config.getUses());
    }

    /**
     * Serves as the charm's identified flag; isStackIdentified, isUsable, canEquip, the durability
     * bar and the rolled tooltip all depend on it.
     */
    public static boolean isRolled(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // 10 is the NBT type id of a compound tag
        return tag != null && tag.m_128425_(ROLLS_TAG, 10);
    }

    public static float getDamagePerReputation(ItemStack stack) {
        return readRoll(stack, DAMAGE_TAG);
    }

    public static float getDamageTakenPerReputation(ItemStack stack) {
        return readRoll(stack, DAMAGE_TAKEN_TAG);
    }

    /**
     * Gives 0 when the stack has no tag at all, so a charm that was never rolled reads as having
     * no effect.
     */
    private static float readRoll(ItemStack stack, String key) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null) {
            return 0.0F;
        }

        return tag.m_128469_(ROLLS_TAG).m_128457_(key);
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        return new TranslatableComponent(this.m_5671_(stack))
                .m_130948_(Style.f_131099_.m_178520_(NAME_RGB));
    }

    @Override
    public void m_6883_(ItemStack stack, Level world, Entity entity, int slot, boolean selected) {
        super.m_6883_(stack, world, entity, slot, selected);

        if (!world.m_5776_() && !isRolled(stack)) {
            roll(stack, EtchingTierConfig.RollMode.RANDOM, world.m_5822_());
        }
    }

    @Override
    public boolean isStackIdentified(ItemStack stack) {
        return isRolled(stack);
    }

    @Override
    public boolean isUsable(ItemStack stack, Player player) {
        // Replaces the IVaultUsesItem default: an unrolled charm is never usable, and everything
        // else is left to VaultCharmItem.isCharmUsable.
        return isRolled(stack) && VaultCharmItem.isCharmUsable(stack, player);
    }

    @Override
    public boolean m_142522_(ItemStack stack) {
        // The bar shows only when uses are not shown as stack size, the charm is rolled and some
        // uses are gone; a full share of 1.0 hides it.
        return !ModOptions.SHOW_USES_AS_STACK_SIZE.getValue() && isRolled(stack)
                && VaultUsesHelper.getUsesLeftShare(stack) < 1.0F;
    }

    @Override
    public int m_142158_(ItemStack stack) {
        return VaultUsesHelper.getUsesBarWidth(stack);
    }

    @Override
    public int m_142159_(ItemStack stack) {
        return VaultUsesHelper.getUsesBarColor(stack);
    }

    @Override
    public boolean canEquip(SlotContext slotContext, ItemStack stack) {
        // Only the curio slot named vault_charm accepts it, and only once it is rolled; through
        // the && chain the Curios default check runs last, and only if VaultCharmItem allows a
        // charm on that entity.
        return "vault_charm".equals(slotContext.identifier())
                && isRolled(stack)
                && VaultCharmItem.canEquipCharmHere(slotContext.entity())
                && ICurioItem.super.canEquip(slotContext, stack);
    }

    @Override
    public boolean canUnequip(SlotContext slotContext, ItemStack stack) {
        return VaultCharmItem.canUnequipCharmHere(slotContext.entity())
                && ICurioItem.super.canUnequip(slotContext, stack);
    }

    @Override
    public void onEquip(SlotContext slotContext, ItemStack prevStack, ItemStack stack) {
        // Server players only; other entities get no refresh request.
        if (slotContext.entity() instanceof ServerPlayer sPlayer) {
            AttributeSnapshotHelper.getInstance().refreshSnapshotDelayed(sPlayer);
        }
    }

    @Override
    public void onUnequip(SlotContext slotContext, ItemStack newStack, ItemStack stack) {
        if (slotContext.entity() instanceof ServerPlayer sPlayer) {
            AttributeSnapshotHelper.getInstance().refreshSnapshotDelayed(sPlayer);
        }
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level world, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, world, tooltip, flag);

        GreedyCharmConfig config = ModConfigs.GREEDY_CHARM;
        // With no config loaded only the base tooltip is shown, since both branches below need its
        // ranges.
        if (config == null) {
            return;
        }

        // Unrolled charms list the configured ranges instead of values, e.g. a range of 0.001 to
        // 0.003 prints as 0.10-0.30%.
        if (!isRolled(stack)) {
            tooltip.add(new TextComponent(rangeText(config.getDamagePerReputation()) + " more damage per reputation")
                    .m_130940_(ChatFormatting.GRAY));
            tooltip.add(new TextComponent(rangeText(config.getDamageTakenPerReputation()) + " less damage taken per reputation")
                    .m_130940_(ChatFormatting.GRAY));
            return;
        }

        boolean shiftDown = Screen.m_96638_();

        // Reputation comes from the viewing client's statistics. Example: a roll of 0.002 with 75
        // reputation gives 0.15, printed as 15% more damage.
        int reputation = getClientTotalReputation();
        float damagePerReputation = getDamagePerReputation(stack);
        float damageTakenPerReputation = getDamageTakenPerReputation(stack);

        tooltip.add(impactLine(damagePerReputation * reputation, " more damage"));
        // Holding shift adds the raw roll under each impact line.
        if (shiftDown) {
            tooltip.add(rollLine(damagePerReputation, config.getDamagePerReputation()));
        }

        tooltip.add(impactLine(damageTakenPerReputation * reputation, " less damage taken"));
        if (shiftDown) {
            tooltip.add(rollLine(damageTakenPerReputation, config.getDamageTakenPerReputation()));
        }

        tooltip.add(new TextComponent("Reputation: ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(new TextComponent(String.valueOf(reputation)).m_130940_(ChatFormatting.WHITE))
                .m_7220_(new TextComponent(" / " + MAX_TOTAL_REPUTATION).m_130940_(ChatFormatting.GRAY)));
        if (reputation == 0) {
            tooltip.add(new TextComponent("Earn reputation with the gods to wake it")
                    .m_130940_(ChatFormatting.DARK_GRAY));
        }

        // The uses line is left out when the client's prestige tree has immortal charms.
        if (!VaultCharmItem.hasImmortalCharms(ClientPrestigePowersData.getTree())) {
            tooltip.add(VaultCharmItem.usesLine(stack, shiftDown));
        }
    }

    /**
     * Sums reputation over every VaultGod constant, the same set MAX_TOTAL_REPUTATION counts.
     */
    private static int getClientTotalReputation() {
        int total = 0;
        for (VaultGod god : VaultGod.values()) {
            total += ClientStatisticsData.getReputation(god);
        }
        return total;
    }

    /**
     * share is a fraction, printed as a rounded percent in the number colour and followed by the
     * words in white.
     */
    private static Component impactLine(float share, String words) {
        MutableComponent line = new TextComponent(wholePercent(share))
                .m_130948_(Style.f_131099_.m_178520_(NUMBER_RGB));
        return line.m_7220_(new TextComponent(words).m_130940_(ChatFormatting.WHITE));
    }

    /**
     * Indented detail line: a roll of 0.0025 reads 0.25% per reputation, then the config range,
     * then the value at full reputation, which with a MAX_TOTAL_REPUTATION of 200 would be 50% at
     * 200.
     */
    private static Component rollLine(float perReputation, FloatAttributeGenerator.Range range) {
        return new TextComponent("  " + twoDecimalPercent(perReputation) + "% per reputation ("
                + rangeText(range) + "), "
                + wholePercent(perReputation * MAX_TOTAL_REPUTATION)
                + " at " + MAX_TOTAL_REPUTATION)
                .m_130940_(ChatFormatting.GRAY);
    }

    /**
     * The upper end comes from generateMaximumNumber; both ends are fractions turned into
     * two-decimal percents, with a single % at the end.
     */
    private static String rangeText(FloatAttributeGenerator.Range range) {
        return twoDecimalPercent(range.getMin()) + "-"
                + twoDecimalPercent(range.generateMaximumNumber()) + "%";
    }

    /**
     * Math.round goes to the nearest whole number, e.g. 0.1234 becomes 12.34 and then 12%.
     */
    private static String wholePercent(float share) {
        return Math.round(share * 100.0F) + "%";
    }

    /**
     * Locale.ROOT keeps a period as the decimal separator whatever the player's locale; no % is
     * added here, callers append it.
     */
    private static String twoDecimalPercent(float share) {
        return String.format(Locale.ROOT, "%.2f", share * 100.0F);
    }
}
