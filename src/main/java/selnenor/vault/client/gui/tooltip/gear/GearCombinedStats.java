/*
 * Gathers a gear piece's implicit, prefix and suffix modifiers into one sorted list of tooltip
 * lines. Modifiers with categories are rendered one by one through the item's own display.
 * Modifiers without categories are pooled per attribute and, when all their values are numbers,
 * merged into a single summed line. Every line carries its attribute's comparison mark and is
 * mapped to a stat group. The list is sorted by group, then by order within the group, then by
 * original position, with a separator wherever the group changes.
 */
package selnenor.vault.client.gui.tooltip.gear;

import selnenor.vault.client.gui.screen.stats.GearStatGroup;
import selnenor.vault.client.gui.tooltip.TooltipSeparator;
import selnenor.vault.gear.attribute.VaultGearAttribute;
import selnenor.vault.gear.attribute.VaultGearAttributeInstance;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.tooltip.GearTooltipViewer;
import selnenor.vault.gear.tooltip.VaultGearTooltipItem;
import selnenor.vault.gear.unique.UniqueEffects;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Builds one combined stat list, grouped by stat group and separated between groups. */
@OnlyIn(Dist.CLIENT)
final class GearCombinedStats {

    /**
     * Group and order both derive from the attribute's registry id, and position is the modifier's
     * running index across all compared affix types, used only as the last tie-breaker.
     */
    public record StatLine(GearStatGroup group, int order, int position, Component line) {
    }

    /**
     * Keeps the modifier's running index so a merged line can later sort at the place of the first
     * roll it absorbed.
     */
    public record PlainModifier(VaultGearModifier<?> modifier, int position) {
    }

    private GearCombinedStats() {
    }

    /**
     * Expects a non-null comparison, since every rendered line looks up its attribute's mark in
     * it.
     */
    static List<Component> lines(VaultGearTooltipItem item, ItemStack stack, VaultGearData data,
            GearTooltipViewer viewer, GearComparison comparison) {
        List<StatLine> all = new ArrayList<>();
        Map<VaultGearAttribute<?>, List<PlainModifier>> plain = new LinkedHashMap<>();
        int position = 0;

        for (VaultGearModifier.AffixType type : GearCompare.COMPARED_TYPES) {
            for (VaultGearModifier<?> modifier : data.getModifiers(type)) {
                // The index advances for every modifier, skipped unique effects included, so
                // positions reflect place in the gear data rather than in the output.
                final int order = position++;

                if (UniqueEffects.isUniqueEffect(modifier)) {
                    continue; // unique effects are left out of the combined list
                }

                // The LinkedHashMap keeps attributes in first-seen order, and each list only comes
                // into being with an add, so it is never empty.
                if (modifier.getCategories().isEmpty()) {
                    plain.computeIfAbsent(modifier.getAttribute(), ignored -> new ArrayList<>())
                            .add(new PlainModifier(modifier, order));
                    continue;
                }

                // Every categorized modifier of an attribute gets that attribute's mark, and a
                // modifier whose display comes back empty is dropped entirely.
                item.modifierDisplay(modifier, data, type, stack, false, viewer)
                        .ifPresent(display -> all.add(statLine(
                                modifier.getAttribute(),
                                order,
                                withChange(display, comparison.changesByAttribute().get(modifier.getAttribute())))));
            }
        }

        // Pooled attributes are turned into lines only after the whole walk, so their rolls from
        // all affix types are already collected.
        plain.forEach((attribute, modifiers) -> addPlainLines(item, attribute, modifiers, comparison, all));

        // For example, two lines in the same group with equal order keep their modifier sequence
        // because position decides the tie.
        all.sort(Comparator.comparingInt((StatLine line) -> line.group().ordinal())
                .thenComparingInt(StatLine::order)
                .thenComparingInt(StatLine::position));

        List<Component> lines = new ArrayList<>();
        GearStatGroup previousGroup = null;
        for (StatLine stat : all) {
            // Sorting makes each group contiguous, so a separator appears only at group
            // boundaries, never before the first line or after the last.
            if (previousGroup != null && previousGroup != stat.group()) {
                lines.add(new TooltipSeparator());
            }

            lines.add(stat.line());
            previousGroup = stat.group();
        }

        return lines;
    }

    private static void addPlainLines(VaultGearTooltipItem item, VaultGearAttribute<?> attribute,
            List<PlainModifier> modifiers, GearComparison comparison, List<StatLine> all) {
        Component changeMark = comparison.changesByAttribute().get(attribute);
        // Example: Integer rolls 3 and 5 total 8.0, asTypeOf turns that back into Integer 8, and
        // one line is emitted at the first roll's position.
        final int position = modifiers.get(0).position();
        List<Object> values = modifiers.stream().<Object>map(modifier -> modifier.modifier().getValue()).toList();
        OptionalDouble total = GearNumbers.total(values);

        if (total.isPresent()) {
            implicitDisplay(attribute, GearNumbers.asTypeOf(values.get(0), total.getAsDouble()))
                    .map(item::applyGearTooltipColour)
                    .ifPresent(display -> all.add(statLine(attribute, position, withChange(display, changeMark))));
            return;
        }

        // Reached only when some value is not a Number; each roll then gets its own line, and only
        // the first roll carries the mark because positions are unique.
        for (PlainModifier plain : modifiers) {
            Component mark = plain.position() == position ? changeMark : null;
            implicitDisplay(attribute, plain.modifier().getValue())
                    .map(item::applyGearTooltipColour)
                    .ifPresent(display -> all.add(statLine(attribute, plain.position(), withChange(display, mark))));
        }
    }

    /**
     * The value is always rendered as an implicit, whatever affix type it came from, and a null
     * display becomes an empty Optional.
     */
    private static <T> Optional<MutableComponent> implicitDisplay(VaultGearAttribute<T> attribute, Object value) {
        return Optional.ofNullable(attribute.getReader()
                .getDisplay(VaultGearAttributeInstance.cast(attribute, value), VaultGearModifier.AffixType.IMPLICIT));
    }

    private static StatLine statLine(VaultGearAttribute<?> attribute, int position, Component line) {
        // A null registry name is tolerated instead of being dereferenced.
        String attributeId = attribute.getRegistryName() == null ? "" : attribute.getRegistryName().m_135815_();
        GearStatGroup group = GearStatGroup.ofAttribute(attributeId);
        return new StatLine(group, group.orderOf(attributeId), position, line);
    }

    private static Component withChange(Component display, Component change) {
        // With no mark the display is returned unchanged; otherwise display and mark are combined
        // under a new empty text component.
        return change == null ? display : new TextComponent("").m_7220_(display).m_7220_(change);
    }
}
