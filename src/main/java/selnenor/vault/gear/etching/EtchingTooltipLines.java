/*
 * Builds the tooltip text for an etching (its name, its greed tier line and its description) and
 * adds it to a gear tooltip as one effect block. The name is either a single-colour component or a
 * shimmer, depending on GuiMotion.tooltipsMove(). The description shows rolled ranges only when
 * shift is held and a roll can be read from the stack. The block is also flagged when another worn
 * item carries the same etching ID with a higher main number, which etchingIdOf and rankOfEtching
 * work out together.
 */
package selnenor.vault.gear.etching;

import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.client.gui.helper.ShimmerText;
import selnenor.vault.config.gear.VaultEtchingConfig;
import selnenor.vault.gear.data.GearDataCache;
import selnenor.vault.gear.data.ReadOnlyVaultGearData;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.tooltip.EffectBlockLines;
import selnenor.vault.gear.tooltip.GearTooltipViewer;
import selnenor.vault.init.ModGearAttributes;

import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class EtchingTooltipLines
{
    private static final int TIER_RGB = 0xFCBA03; // Bright gold for the tier number.
    private static final int TIER_LABEL_RGB = 0xC79A3A; // Bronze for the category.

    private EtchingTooltipLines()
    {
    }

    /**
     * Both colours come from the stack via EtchingRoll.nameColorsOf. A still tooltip styles the
     * name with colors.baseRgb() only, while a moving one hands base and bright colours to
     * ShimmerText.
     */
    public static Component name(VaultEtchingConfig.EtchingEntry entry, ItemStack stackWithEtching)
    {
        EtchingRoll.NameColors colors = EtchingRoll.nameColorsOf(stackWithEtching);
        if (!GuiMotion.tooltipsMove()) {
            return new TextComponent(entry.getName()).m_130948_(Style.f_131099_.m_178520_(colors.baseRgb()));
        }
        return ShimmerText.shimmer(entry.getName(), colors.baseRgb(), colors.brightRgb());
    }

    /**
     * Produces for example "Tier 3 Greed Etching": the "Tier 3 " part is in TIER_RGB and the
     * appended label is in TIER_LABEL_RGB. The trailing space keeps the two parts apart.
     */
    public static Component tier(int greedTier)
    {
        return new TextComponent("Tier " + greedTier + " ")
            .m_130948_(Style.f_131099_.m_178520_(TIER_RGB))
            .m_7220_(new TextComponent("Greed Etching")
                .m_130948_(Style.f_131099_.m_178520_(TIER_LABEL_RGB)));
    }

    /**
     * Gives the same text the gear tooltip uses, wrapped by EffectBlockLines. showRollRanges takes
     * the place of shiftDown in formattedDescription.
     */
    public static List<Component> description(VaultEtchingConfig.EtchingEntry entry, ItemStack stackWithEtching, boolean showRollRanges)
    {
        return EffectBlockLines.wrappedDescription(formattedDescription(entry, stackWithEtching, showRollRanges), Style.f_131099_);
    }

    public static void addToGearTooltip(
        List<Component> tooltip,
        VaultEtchingConfig.EtchingEntry entry,
        ItemStack gear,
        VaultGearData data,
        GearTooltipViewer viewer)
    {
        // Shift both adds the tier line and switches the description to ranges. Without shift the
        // tier line is null, and gear lacking a GREED_TIER value shows Tier 0.
        boolean shiftDown = viewer.shiftDown();
        Component shiftLine = shiftDown
            ? tier(data.getFirstValue(ModGearAttributes.GREED_TIER).orElse(0))
            : null;
        // A fixed-colour copy of the name built from the base colour. Unlike name() it never
        // shimmers, and it is passed beside the name supplier.
        Component snapshotName = new TextComponent(entry.getName())
            .m_130948_(Style.f_131099_.m_178520_(EtchingRoll.nameColorsOf(gear).baseRgb()));
        // The name is passed as a supplier, so name(entry, gear) is only built when the block asks
        // for it. The last argument marks the block as outranked by another worn copy.
        EffectBlockLines.EffectBlock block = new EffectBlockLines.EffectBlock(
            entry.getName(),
            () -> name(entry, gear),
            snapshotName,
            OptionalInt.empty(),
            shiftLine,
            formattedDescription(entry, gear, shiftDown),
            Style.f_131099_,
            isOutrankedByAnotherWornCopy(gear, viewer.player()));
        EffectBlockLines.addBlocks(tooltip, List.of(block), viewer.liveClientView());
    }

    private static String formattedDescription(VaultEtchingConfig.EtchingEntry entry, ItemStack gear, boolean shiftDown)
    {
        // The etching value is read whether or not shift is held, since both the plain and the
        // ranged formatter need it.
        Optional<?> etching = EtchingHelper.getEtching(gear);

        // See what the rolled values can be to calculate the numbers the player should see, when holding shift.
        Optional<EtchingRoll> roll = shiftDown ? EtchingRoll.of(gear) : Optional.empty();

        // With shift held and a readable roll, the roll's minimum and maximum feed the ranged
        // formatter. If EtchingRoll.of is empty even under shift, the plain description is used
        // instead.
        return roll
            .map(roll1 -> EtchingHelper.formatDescriptionWithRanges(
                entry.getDescription(),
                etching,
                roll1.getMinimumValue(),
                roll1.getMaximumValue()))
            .orElseGet(() -> EtchingHelper.formatDescription(
                entry.getDescription(),
                etching));
    }

    /**
     * A stack with no etching ID is never outranked. Otherwise every other worn stack is ranked by
     * rankOfEtching against this ID.
     */
    private static boolean isOutrankedByAnotherWornCopy(ItemStack gear, @Nullable Player player)
    {
        ResourceLocation etchingId = etchingIdOf(gear);
        if (etchingId == null) return false;

        return EffectBlockLines.isOutrankedByAnotherWornCopy(
            gear, player, (ItemStack other) -> rankOfEtching(other, etchingId));
    }

    private static OptionalDouble rankOfEtching(ItemStack stack, ResourceLocation etchingId)
    {
        // Stacks without gear data or with a different etching ID rank as empty, so only copies of
        // the same etching compete.
        if (!VaultGearData.hasData(stack) || !etchingId.equals(etchingIdOf(stack)))
            return OptionalDouble.empty();
        // The rank is EtchingHelper.mainNumber of the rolled modifier's attribute and value. A
        // stack whose roll cannot be read also ranks empty.
        return EtchingRoll.of(stack)
            .map(roll -> OptionalDouble.of(EtchingHelper.mainNumber(
                roll.getModifier().getAttribute(), roll.getModifier().getValue())))
            .orElse(OptionalDouble.empty());
    }

    private static ResourceLocation etchingIdOf(ItemStack stack)
    {
        // Only a ReadOnlyVaultGearData from GearDataCache yields an ID. Any other result, or a
        // missing ETCHING value, gives null, which callers treat as having no etching.
        return GearDataCache.read(stack) instanceof ReadOnlyVaultGearData data
            ? data.getFirstValue(ModGearAttributes.ETCHING).orElse(null)
            : null;
    }
}
