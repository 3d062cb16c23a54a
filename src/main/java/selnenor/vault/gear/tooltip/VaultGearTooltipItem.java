/*
 * Builds a gear item's tooltip top to bottom: level and rarity first, then, only for identified
 * gear, crafting potential, repairs, durability, model, one block per affix type, and the Drip and
 * seal-deal lines. createTooltip calls the default part methods in a fixed order, so each line's
 * position comes from that order and an item changes a part by overriding its method. The detail
 * flag from GearTooltip is passed to both the viewer and each modifier line. Affix lines go
 * through modifierDisplay, which adds the grade sign and tier and then applyGearTooltipColour.
 */
package selnenor.vault.gear.tooltip;

import selnenor.vault.gear.VaultGearState;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.init.ModGearAttributes;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.item.ItemStack;

/**
 * An item whose tooltip lists its gear data: item level, rarity, repairs, durability, model and
 * its affixes by type, then its Drip and seal-deal blocks. Each part is a method of its own so
 * items can change or leave out parts.
 */
public interface VaultGearTooltipItem {
    default List<Component> createTooltip(ItemStack stack, GearTooltip flag) {
        VaultGearData data = VaultGearData.read(stack);
        VaultGearState state = data.getState();
        GearTooltipViewer viewer = new GearTooltipViewer(flag.displayModifierDetail(), data.getItemLevel(), null, null, true);
        List<Component> tooltip = new ArrayList<>();
        this.addTooltipItemLevel(data, stack, tooltip, state, viewer);
        this.addTooltipRarity(data, stack, tooltip, state);
        // Unidentified gear stops here, so its tooltip holds only the level and the "Unidentified"
        // line.
        if (state == VaultGearState.UNIDENTIFIED) {
            return tooltip;
        }
        this.addTooltipCraftingPotential(data, stack, tooltip, state);
        this.addRepairTooltip(tooltip, data.getUsedRepairSlots(), data.getRepairSlots());
        this.addTooltipDurability(tooltip, stack);
        this.addTooltipGearModel(data, stack, tooltip);
        // Types come in the enum's declared order, which fixes the order of the affix blocks.
        for (VaultGearModifier.AffixType type : VaultGearModifier.AffixType.values()) {
            List<VaultGearModifier<?>> modifiers = data.getModifiers(type);
            if (modifiers.isEmpty()) {
                // An empty implicit type adds nothing; an empty explicit type adds a blank line
                // and a line only when addTooltipEmptyAffixes returns one, and the default returns
                // null.
                if (type.isExplicit()) {
                    Component empty = this.addTooltipEmptyAffixes(type);
                    if (empty != null) {
                        tooltip.add(TextComponent.f_131282_);
                        tooltip.add(empty);
                    }
                }
                continue;
            }
            tooltip.add(TextComponent.f_131282_);
            if (type.isExplicit()) {
                // The header adds "es" when there is more than one modifier, so two modifiers of a
                // type named "Prefix" give "Prefixes:" and one gives "Prefix:".
                tooltip.add(new TextComponent(type.getDisplayName() + (modifiers.size() == 1 ? "" : "es") + ":").m_130940_(ChatFormatting.GRAY));
            }
            for (VaultGearModifier<?> modifier : modifiers) {
                // A modifier whose display is empty adds no line, so a block can hold just its
                // blank line and header.
                this.modifierDisplay(modifier, data, type, stack, flag.displayModifierDetail(), viewer).ifPresent(tooltip::add);
            }
        }
        DripTooltipLines.add(stack, tooltip, viewer);
        SealDealTooltipLines.add(stack, tooltip);
        return tooltip;
    }

    /**
     * One affix line: the reader's text in the gear tooltip colour, marked when it is greater or
     * legendary, with its tier in detail mode.
     */
    default Optional<Component> modifierDisplay(VaultGearModifier<?> modifier, VaultGearData data, VaultGearModifier.AffixType type,
                                                ItemStack stack, boolean displayDetail, GearTooltipViewer viewer) {
        return modifier.getDisplay(data, type, stack, displayDetail).map(line -> {
            MutableComponent display = line;
            // Legendary is checked first, so a modifier in both categories gets only the legendary
            // sign.
            if (modifier.hasCategory(VaultGearModifier.AffixCategory.LEGENDARY)) {
                display = ModifierCategoryTooltip.modifyLegendaryTooltip(display);
            } else if (modifier.hasCategory(VaultGearModifier.AffixCategory.GREATER)) {
                display = ModifierCategoryTooltip.modifyGreaterTooltip(display);
            }
            // The rolled tier counts from zero and is shown one higher, so tier 0 reads " T1"; a
            // negative tier shows no tier.
            if (displayDetail && modifier.getRolledTier() >= 0) {
                display = display.m_7220_(new TextComponent(" T" + (modifier.getRolledTier() + 1)).m_130940_(ChatFormatting.DARK_GRAY));
            }
            // The colour hook comes last, so it sees the sign and tier as well.
            return this.applyGearTooltipColour(display);
        });
    }

    /**
     * Hook for items that recolour their affix lines; the default returns the line unchanged.
     */
    default Component applyGearTooltipColour(Component line) {
        return line;
    }

    default void addTooltipItemLevel(VaultGearData data, ItemStack stack, List<Component> tooltip, VaultGearState state, GearTooltipViewer viewer) {
        tooltip.add(new TextComponent("Level: ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(new TextComponent(String.valueOf(data.getItemLevel())).m_130940_(ChatFormatting.WHITE)));
    }

    default void addTooltipRarity(VaultGearData data, ItemStack stack, List<Component> tooltip, VaultGearState state) {
        if (state == VaultGearState.UNIDENTIFIED) {
            tooltip.add(new TextComponent("Unidentified").m_130940_(ChatFormatting.GRAY));
        } else {
            tooltip.add(new TextComponent("Rarity: ").m_130940_(ChatFormatting.GRAY).m_7220_(data.getRarity().getDisplayName()));
        }
    }

    default void addTooltipCraftingPotential(VaultGearData data, ItemStack stack, List<Component> tooltip, VaultGearState state) {
        data.getFirstValue(ModGearAttributes.CRAFTING_POTENTIAL).ifPresent(potential -> {
            // With no maximum stored, the potential is its own maximum, so potential 12 shows
            // "12/12"; with no potential there is no line at all.
            int max = data.getFirstValue(ModGearAttributes.MAX_CRAFTING_POTENTIAL).orElse(potential);
            tooltip.add(new TextComponent("Crafting Potential: ").m_130940_(ChatFormatting.GRAY)
                    .m_7220_(new TextComponent(potential + "/" + max).m_130940_(ChatFormatting.WHITE)));
        });
    }

    default void addRepairTooltip(List<Component> tooltip, int usedRepairs, int totalRepairs) {
        // Gear without repair slots gets no line, and a negative count is treated the same.
        if (totalRepairs <= 0) {
            return;
        }
        StringBuilder slots = new StringBuilder();
        for (int i = 0; i < totalRepairs; i++) {
            // Used slots come first as filled squares, so 1 used of 3 gives ■□□; a used count
            // above the total fills every square and never adds more than the total.
            slots.append(i < usedRepairs ? "\u25A0" : "\u25A1");
        }
        tooltip.add(new TextComponent("Repairs: ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(new TextComponent(slots.toString()).m_130940_(ChatFormatting.YELLOW)));
    }

    default void addTooltipDurability(List<Component> tooltip, ItemStack stack) {
        // Only items that can take damage get the line, which shows what is left over the maximum,
        // e.g. 200/250.
        if (stack.m_41763_()) {
            int left = stack.m_41776_() - stack.m_41773_();
            tooltip.add(new TextComponent("Durability: ").m_130940_(ChatFormatting.GRAY)
                    .m_7220_(new TextComponent(left + "/" + stack.m_41776_()).m_130940_(ChatFormatting.WHITE)));
        }
    }

    default void addTooltipGearModel(VaultGearData data, ItemStack stack, List<Component> tooltip) {
        data.getFirstValue(ModGearAttributes.GEAR_NAME).ifPresent(name ->
                tooltip.add(new TextComponent("Model: ").m_130940_(ChatFormatting.GRAY).m_7220_(new TextComponent(name).m_130940_(ChatFormatting.WHITE))));
    }

    /**
     * The line shown in place of an explicit affix type the gear has none of; null for none.
     */
    default Component addTooltipEmptyAffixes(VaultGearModifier.AffixType type) {
        return null;
    }
}
