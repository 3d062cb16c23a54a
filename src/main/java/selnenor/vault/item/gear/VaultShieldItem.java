/*
 * Defines an off-hand shield item, built on the vanilla shield, whose per-stack stats and
 * durability are read from VaultGearData stored on the stack. Gear type and classification are
 * fixed, while modifiers and max damage are recomputed from that data on each call, so a stack
 * without data gives no stats and never wears. Right-click differs from the other gear items: it
 * routes to VaultGearHelper only while the stack waits to be identified, and otherwise keeps plain
 * shield use. Ticking, display name and tooltip run the base behaviour, then hand off to
 * VaultGearHelper or the VaultGearItem defaults.
 */
package selnenor.vault.item.gear;

import selnenor.vault.gear.VaultGearClassification;
import selnenor.vault.gear.VaultGearHelper;
import selnenor.vault.gear.VaultGearState;
import selnenor.vault.gear.VaultGearType;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.identify.GearIdentify;
import selnenor.vault.gear.item.VaultGearItem;
import selnenor.vault.gear.tooltip.GearTooltip;
import selnenor.vault.init.ModDynamicModels;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.world.data.DiscoveredModelsData;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import java.util.List;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.item.ShieldItem;

/**
 * The vault shield, held in the off hand.
 */
public class VaultShieldItem extends ShieldItem implements VaultGearItem {
    public VaultShieldItem(ResourceLocation id, Item.Properties properties) {
        super(properties);
        // The registry name is set from the id given, so each instance gets the name its caller
        // chose.
        this.setRegistryName(id);
    }

    @Override
    public VaultGearType getGearType(ItemStack stack) {
        return VaultGearType.SHIELD;
    }

    @Override
    public VaultGearClassification getClassification(ItemStack stack) {
        return VaultGearClassification.OFFHAND;
    }

    /**
     * A model of this item the player has discovered (any model when the player is unknown).
     */
    @Nullable
    @Override
    public ResourceLocation getRandomModel(ItemStack stack, Random random, @Nullable Player player, @Nullable DiscoveredModelsData discoveredModelsData) {
        // Models are drawn from the shield registry; a null player or null discovered-model data
        // lets every model through, and otherwise only ids the player has discovered pass. No
        // match gives null.
        return ModDynamicModels.Shields.REGISTRY.getRandom(random, model -> player == null || discoveredModelsData == null
                        || discoveredModelsData.getDiscoveredModels(player.m_142081_()).contains(model.getId()))
                .map(model -> model.getId())
                .orElse(null);
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        super.m_6883_(stack, level, entity, slot, selected);
        // The base tick always runs; the gear tick follows only for a ServerPlayer holder, so
        // client copies and non-player holders skip it.
        if (entity instanceof ServerPlayer player) {
            this.vaultGearTick(stack, player);
        }
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // An unidentified shield is identified by the right-click, without raising it to block.
        ItemStack stack = player.m_21120_(hand);
        // When the check is false the base shield result is returned directly and
        // VaultGearHelper.rightClick is never called, unlike the focus, sword, wand and jewel,
        // which always call it.
        return GearIdentify.waitsForRightClick(stack) ? VaultGearHelper.rightClick(level, player, hand, InteractionResultHolder.m_19098_(stack)) : super.m_7203_(level, player, hand);
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        return VaultGearHelper.getDisplayName(stack, super.m_7626_(stack));
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // The gear tooltip is added after whatever the list already holds.
        tooltip.addAll(this.createTooltip(stack, GearTooltip.itemTooltip()));
    }

    /**
     * Identified gear that is not broken gives its stats in the slot it is made for.
     */
    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        // The slot, broken and data checks run before the read, and hasData guards
        // VaultGearData.read; any failing check yields an empty map, so the shield gives nothing
        // in that slot.
        if (!this.isIntendedForSlot(stack, slot) || this.isBroken(stack) || !VaultGearData.hasData(stack)) {
            return ImmutableMultimap.of();
        }
        VaultGearData data = VaultGearData.read(stack);
        // Data in any state but IDENTIFIED still yields an empty map.
        return data.getState() == VaultGearState.IDENTIFIED ? VaultGearHelper.getModifiers(data) : ImmutableMultimap.of();
    }

    @Override
    public int getMaxDamage(ItemStack stack) {
        // Example: a first DURABILITY value of 336 gives 336; a stack with no data, or data
        // lacking that attribute, gives 0.
        return VaultGearData.hasData(stack) ? VaultGearData.read(stack).getFirstValue(ModGearAttributes.DURABILITY).orElse(0) : 0;
    }

    @Override
    public boolean isDamageable(ItemStack stack) {
        // Zero max damage means the shield cannot be damaged, so a shield without durability data
        // never wears.
        return this.getMaxDamage(stack) > 0;
    }

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        return VaultGearHelper.shouldPlayGearReequipAnimation(oldStack, newStack, slotChanged);
    }
}
