/*
 * Decides how a vault gear tooltip is laid out on the client and what comparison data it carries.
 * resolve rejects cheap cases first, then asks GearCompare for one comparison against the worn
 * item and puts its equipped flag, per-modifier deltas and extra lines into a GearTooltipStyle.
 * Two client options choose the layout, and a third chooses between GearCombinedStats lines and
 * the wrapped compact implicit line that compactImplicitLines builds from the same comparison.
 * Nothing is cached, so every call computes the comparison again.
 */
package selnenor.vault.client.gui.tooltip.gear;

import com.mojang.blaze3d.systems.RenderSystem;

import selnenor.vault.client.gui.tooltip.TooltipSeparator;
import selnenor.vault.gear.VaultGearState;
import selnenor.vault.gear.VaultGearType;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.item.VaultGearItem;
import selnenor.vault.gear.tooltip.GearTooltip;
import selnenor.vault.gear.tooltip.GearTooltipStyle;
import selnenor.vault.gear.tooltip.GearTooltipViewer;
import selnenor.vault.gear.tooltip.VaultGearTooltipItem;
import selnenor.vault.gear.unique.UniqueEffects;
import selnenor.vault.init.ModOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Resolves a gear tooltip's style: identified, compared gear gets a style carrying the worn-item comparison, either
 * in the classic layout or in the modern one with combined stat lines or a compact implicit line. Everything else
 * uses {@link GearTooltipStyle#CLASSIC}.
 */
@OnlyIn(Dist.CLIENT)
public final class GearTooltipStyles {

    /**
     * Holds only static members and is never instantiated.
     */
    private GearTooltipStyles() {}

    /**
     * Picks the style for a gear stack. Unidentified gear, gear of a type that isn't compared, and calls without a
     * player or off the render thread resolve to the classic style.
     */
    public static GearTooltipStyle resolve(
            VaultGearTooltipItem item, ItemStack stack, VaultGearData data, GearTooltip flag, GearTooltipViewer viewer
    ) {
        Player player = viewer.player();
        // These checks run before any comparison work, so GearCompare is only reached for
        // identified gear with a player present; the pattern binding gearItem is what the type
        // lookup below uses.
        if (data.getState() != VaultGearState.IDENTIFIED || !(stack.m_41720_() instanceof VaultGearItem gearItem) || player == null || !RenderSystem.m_69586_()) {
            return GearTooltipStyle.CLASSIC;
        }

        VaultGearType type = gearItem.getGearType(stack);
        if (!GearCompare.isComparedType(type)) {
            return GearTooltipStyle.CLASSIC;
        }

        // One comparison serves both layouts, and its changes map is also where
        // compactImplicitLines finds each modifier's delta.
        GearComparison comparison = GearCompare.compare(stack, data, type, player, viewer.vaultLevel());

        // The modern layout is off while modifier details are shown or when classic tooltips are chosen.
        boolean modern = !flag.displayModifierDetail() && !ModOptions.CLASSIC_GEAR_TOOLTIPS.getValue();
        if (!modern) {
            // Classic layout, but keep the comparison's deltas and worn-item lines.
            return new GearTooltipStyle(
                    comparison.equipped(), false, null, null, () -> TextComponent.f_131282_, comparison.changes(), comparison.lines());
        }

        // The combined stat lines take precedence; the compact implicit line is only built without them.
        List<Component> combinedLines =
                ModOptions.COMBINE_GEAR_TOOLTIP.getValue() ? GearCombinedStats.lines(item, stack, data, viewer, comparison) : null;
        // The compact line is considered only when combinedLines is null, which happens when the
        // combine option is off or GearCombinedStats returns null.
        List<Component> implicitLines = combinedLines == null && ModOptions.COMPACT_IMPLICIT_LINE.getValue()
                ? compactImplicitLines(item, stack, data, viewer, comparison) : null;

        // The modern separator supplier creates a new TooltipSeparator on each call instead of
        // sharing one instance.
        GearTooltipStyle style = new GearTooltipStyle(
                comparison.equipped(), true, implicitLines, combinedLines, () -> new TooltipSeparator(), comparison.changes(),
                comparison.lines()
        );

        return style;
    }

    /**
     * The limit is in the same units as the font measurements that produce joinerWidth and
     * unitWidth.
     */
    private static final int COMPACT_LINE_MAX_WIDTH = 240;
    private static final String COMPACT_JOINER = ", ";
    /**
     * Builds the compact implicit line on one or more lines: each implicit modifier's display followed by its
     * worn-item delta, comma-separated and wrapped to {@link #COMPACT_LINE_MAX_WIDTH} between modifiers only.
     * Unique effects are skipped, and uncategorised modifiers with no compact form are dropped.
     */
    private static List<Component> compactImplicitLines(
            VaultGearTooltipItem item, ItemStack stack, VaultGearData data, GearTooltipViewer viewer, GearComparison comparison
    ) {
        Font font = Minecraft.m_91087_().f_91062_;
        List<MutableComponent> parts = new ArrayList<>();
        for (VaultGearModifier<?> modifier : data.getModifiers(VaultGearModifier.AffixType.IMPLICIT)) {
            if (UniqueEffects.isUniqueEffect(modifier)) {
                continue;
            }

            // Modifiers with no categories take the attribute reader's compact form, coloured by
            // the item, while categorised ones go through the item's normal implicit display;
            // either path can come back empty and add nothing.
            Optional<Component> display = modifier.getCategories().isEmpty()
                    ? compactDisplay(modifier).map(item::applyGearTooltipColour)
                    : item.modifierDisplay(modifier, data, VaultGearModifier.AffixType.IMPLICIT, stack, false, viewer);
            display.ifPresent(shown -> {
                MutableComponent unit = new TextComponent("").m_7220_(shown);
                // A modifier missing from the changes map gets no delta, so its unit holds only
                // its display.
                Component delta = comparison.changes().get(modifier);
                if (delta != null) {
                    unit.m_7220_(delta);
                }

                parts.add(unit);
            });
        }

        List<Component> lines = new ArrayList<>();
        // Wrapping is greedy: with a joiner width of 6, a line at 200 and a unit of 40 gives 246,
        // which is over 240, so the line is closed and the unit starts a new one.
        int joinerWidth = font.m_92895_(COMPACT_JOINER);
        MutableComponent current = null;
        int currentWidth = 0;
        for (MutableComponent unit : parts) {
            int unitWidth = font.m_92852_(unit);
            // The break check needs an open line, so a single unit wider than 240 is never split
            // and becomes a line that exceeds the limit.
            if (current != null && currentWidth + joinerWidth + unitWidth > COMPACT_LINE_MAX_WIDTH) {
                lines.add(current);
                current = null;
            }

            if (current == null) {
                current = new TextComponent("").m_7220_(unit);
                currentWidth = unitWidth;
            } else {
                // The grey joiner goes only between units on the same line, and currentWidth adds
                // the same joinerWidth and unitWidth that the break check uses.
                current.m_7220_(new TextComponent(COMPACT_JOINER).m_130940_(ChatFormatting.GRAY)).m_7220_(unit);
                currentWidth += joinerWidth + unitWidth;
            }
        }

        // Closes the last open line; when no parts were built, the result is an empty list.
        if (current != null) {
            lines.add(current);
        }
        return lines;
    }

    /** A modifier's compact implicit display, or empty if it has no compact form. */
    private static <T> Optional<MutableComponent> compactDisplay(VaultGearModifier<T> modifier) {
        // A null compact display becomes an empty Optional, so compactImplicitLines drops that
        // modifier.
        return Optional.ofNullable(modifier.getAttribute().getReader().getCompactDisplay(modifier, VaultGearModifier.AffixType.IMPLICIT));
    }

}
