/*
 * Decides whether and how a hovered gear piece is set against the piece worn in its slot, and
 * builds the resulting GearComparison. compare rules out the worn stack itself first, then
 * ineligible or unidentified worn pieces. Unless the compare key is held or an artisan station
 * holds the item, it then returns only wear-preview lines. With comparison on, it sums each
 * attribute's rolls on both pieces, marks differences as coloured "(+x)", "(-x)" or "(new)"
 * suffixes, and lists worn attributes the hovered piece lacks under "You lose:".
 */
package selnenor.vault.client.gui.tooltip.gear;

import com.mojang.blaze3d.platform.InputConstants;

import selnenor.vault.client.gui.screen.block.artisan.ArtisanStationScreen;
import selnenor.vault.client.gui.tooltip.TooltipSeparator;
import selnenor.vault.gear.VaultGearState;
import selnenor.vault.gear.VaultGearType;
import selnenor.vault.gear.attribute.VaultGearAttribute;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.data.GearDataCache;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.item.VaultGearItem;
import selnenor.vault.gear.reader.VaultGearModifierReader;
import selnenor.vault.gear.tooltip.WearPreview;
import selnenor.vault.gear.unique.UniqueEffects;
import selnenor.vault.init.ModKeybinds;
import selnenor.vault.init.ModOptions;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Works out the comparison of a hovered gear piece against the piece a player is wearing, as a
 * {@link GearComparison}. Changes are marked in green or red, e.g. `(+x)` / `(-x)`.
 */
@OnlyIn(Dist.CLIENT)
public final class GearCompare {

    // vanilla ChatFormatting.GREEN/RED
    static final int BETTER_RGB = 0x55FF55;
    /**
     * Also supplies the number colour of the lines under "You lose:".
     */
    static final int WORSE_RGB = 0xFF5555;

    /** The modifier groups a comparison covers. */
    static final List<VaultGearModifier.AffixType> COMPARED_TYPES = List.of(
            VaultGearModifier.AffixType.IMPLICIT, VaultGearModifier.AffixType.PREFIX,
            VaultGearModifier.AffixType.SUFFIX);

    /**
     * This is an absolute threshold, so a summed difference of 1e-7 yields no mark at all.
     */
    private static final double SAME_AMOUNT = 1e-6;   // below this, treated as "no change"
    // sword↔axe comparable; everything else is same-category only
    private static final Set<VaultGearType> WEAPONS = EnumSet.of(VaultGearType.SWORD, VaultGearType.AXE);

    private GearCompare() {
    }

    /**
     * The identified, same-category piece the player has equipped in the slot {@code hovered} itself
     * occupies - the one you'd actually swap out - or empty when the player is wearing something else,
     * nothing, or an unidentified piece. Drives the side-by-side tooltip ({@code GearSideBySide}).
     */
    public static Optional<ItemStack> wornPieceFor(ItemStack hovered, Player player) {
        // Non-gear items, types without an equipment slot, and tools are rejected before any slot
        // lookup.
        if (!(hovered.m_41720_() instanceof VaultGearItem gearItem)
                || !isComparedType(gearItem.getGearType(hovered))) {
            return Optional.empty();
        }
        
        VaultGearType gearType = gearItem.getGearType(hovered);
        ItemStack worn = player.m_6844_(gearType.getEquipmentSlot());
        // Reference comparison: hovering the very stack that is equipped yields empty, while an
        // identical but separate stack still compares.
        return worn != hovered && isComparable(worn, gearType) ? Optional.of(worn) : Optional.empty();
    }

    /** Same gear category, or two kinds of weapon. */
    private static boolean isSameKind(VaultGearType wornType, VaultGearType hoveredType) {
        // Example: hovering an axe while wearing a sword counts as the same kind, but a sword
        // against any non-weapon type does not.
        return wornType == hoveredType
                || (WEAPONS.contains(wornType) && WEAPONS.contains(hoveredType));
    }

    /** Whether the compare key is currently held - drives the comparison and the wear preview. */
    public static boolean isCompareKeyHeld() {
        // A missing keybinding falls back to the same constant key the next check rejects, so an
        // unregistered or unbound binding reads as not held.
        InputConstants.Key key = ModKeybinds.compareGear == null
                ? InputConstants.f_84822_
                : ModKeybinds.compareGear.getKey();
        // Only keyboard keys are polled against the game window, so a binding on a mouse button
        // never counts as held.
        return key.m_84868_() == InputConstants.Type.KEYSYM
                && key.m_84873_() != InputConstants.f_84822_.m_84873_()
                && InputConstants.m_84830_(Minecraft.m_91087_().m_91268_().m_85439_(), key.m_84873_());
    }

    /** Gear held in an open artisan station is always compared. */
    private static boolean isInArtisanStation(ItemStack hovered) {
        // True only when the current screen is an artisan station and it reports holding this
        // exact stack.
        return Minecraft.m_91087_().f_91080_ instanceof ArtisanStationScreen artisan && artisan.holdsGear(hovered);
    }
    
    static boolean isComparedType(VaultGearType gearType) {
        // Types without an equipment slot and tools never take part in comparison.
        return gearType.getEquipmentSlot() != null && gearType != VaultGearType.TOOL;
    }

    static GearComparison compare(ItemStack hovered, VaultGearData hoveredData, VaultGearType gearType,
            Player player, int playerLevel) {
        EquipmentSlot slot = gearType.getEquipmentSlot();
        ItemStack worn = player.m_6844_(slot);
        // Reference identity again: hovering the worn stack itself short-circuits before any key
        // or option check.
        if (worn == hovered) {
            return GearComparison.EQUIPPED;
        }

        // With the wear-preview option set to always, preview lines appear even without the key.
        // Holding the key or using an artisan station turns on both the preview and the full
        // comparison.
        final boolean comparing = isCompareKeyHeld() || isInArtisanStation(hovered);
        final boolean wearPreview = comparing
                || ModOptions.GEAR_WEAR_PREVIEW.getValue() == WearPreview.ALWAYS;
        if (!isComparable(worn, gearType) || !wearPreview) {
            return GearComparison.NONE;
        }

        // The pattern match also rejects a null cache result, so a worn piece without readable
        // data gives no comparison.
        VaultGearData wornData = GearDataCache.readVaultGear(worn);
        if (wornData == null) {
            return GearComparison.NONE;
        }

        // Preview only: no marks are computed, and the result carries nothing but the what-if
        // lines.
        if (!comparing) {
            return new GearComparison(false, Map.of(), Map.of(),
                    GearWhatIf.lines(player, slot, worn, hovered, playerLevel));
        }

        Map<VaultGearAttribute<?>, List<Object>> hoveredValues = valuesByAttribute(hoveredData);
        Map<VaultGearAttribute<?>, List<Object>> wornValues = valuesByAttribute(wornData);

        Map<VaultGearAttribute<?>, Component> changesByAttribute = new HashMap<>();
        // An attribute only on the hovered piece is marked "new"; one on both is marked by its
        // summed difference; attributes only on the worn piece are handled by lostLines.
        hoveredValues.forEach((attribute, values) -> {
            List<Object> wornTotal = wornValues.get(attribute);
            if (wornTotal == null) {
                changesByAttribute.put(attribute, changeMark("new", BETTER_RGB));
                return;
            }

            changeOf(attribute, values, wornTotal)
                    .ifPresent(change -> changesByAttribute.put(attribute, change));
        });

        // Keyed by modifier instance, so separate modifiers that compare equal stay distinct. The
        // add runs before the null check, so only the first modifier of each attribute can carry
        // the mark, even when that attribute has no change.
        Map<VaultGearModifier<?>, Component> changes = new java.util.IdentityHashMap<>();
        Set<VaultGearAttribute<?>> annotated = new HashSet<>();
        for (VaultGearModifier.AffixType type : COMPARED_TYPES) {
            for (VaultGearModifier<?> modifier : hoveredData.getModifiers(type)) {
                Component change = changesByAttribute.get(modifier.getAttribute());
                if (annotated.add(modifier.getAttribute()) && change != null) {
                    changes.put(modifier, change);
                }
            }
        }

        // Lost lines come first, with the what-if lines appended after them.
        List<Component> lines = new ArrayList<>(lostLines(wornData, worn, hoveredValues.keySet()));
        lines.addAll(GearWhatIf.lines(player, slot, worn, hovered, playerLevel));
        return new GearComparison(false, changes, changesByAttribute, lines);
    }

    /** An identified piece in the same slot category - the only thing a worn comparison is made against. */
    private static boolean isComparable(ItemStack worn, VaultGearType gearType) {
        // An empty stack is rejected first. The worn piece's state is then read from the cache,
        // and only identified pieces qualify.
        return !worn.m_41619_() && worn.m_41720_() instanceof VaultGearItem wornGear
                && isSameKind(wornGear.getGearType(worn), gearType)
                && GearDataCache.readVaultGear(worn).getState() == VaultGearState.IDENTIFIED;
    }

    /**
     * Collects every roll per attribute across the compared affix types, in encounter order, so
     * the first entry can later serve as a type sample.
     */
    private static Map<VaultGearAttribute<?>, List<Object>> valuesByAttribute(VaultGearData data) {
        Map<VaultGearAttribute<?>, List<Object>> values = new LinkedHashMap<>();
        for (VaultGearModifier.AffixType type : COMPARED_TYPES) {
            for (VaultGearModifier<?> modifier : data.getModifiers(type)) {
                values.computeIfAbsent(modifier.getAttribute(), ignored -> new ArrayList<>())
                        .add(modifier.getValue());
            }
        }
        return values;
    }

    /** The better/worse annotation for an attribute present on both pieces (rolls summed), if any. */
    private static Optional<Component> changeOf(VaultGearAttribute<?> attribute,
            List<Object> hoveredValues, List<Object> wornValues) {
        // Any non-numeric roll on either side suppresses the mark. Example: hovered Integer rolls
        // 3 and 5 against a worn 6 give a delta of 2, which becomes a green "(+2)".
        OptionalDouble hovered = GearNumbers.total(hoveredValues);
        OptionalDouble worn = GearNumbers.total(wornValues);
        if (hovered.isEmpty() || worn.isEmpty()) {
            return Optional.empty();
        }
        double delta = hovered.getAsDouble() - worn.getAsDouble();
        if (Math.abs(delta) < SAME_AMOUNT) {
            return Optional.empty();
        }
        // Only a plus sign is prepended here, so a negative delta's sign has to come from the
        // reader's own text.
        return changeText(attribute, hoveredValues.get(0), delta)
                .map(text -> changeMark((delta > 0 ? "+" : "") + text, delta > 0 ? BETTER_RGB : WORSE_RGB));
    }

    /** The change rendered in the attribute's own display format (so it matches the stat it sits beside). */
    private static <T> Optional<String> changeText(VaultGearAttribute<T> attribute, Object sample, double delta) {
        // The delta takes the number type of the first hovered roll, so an Integer attribute
        // rounds it; a delta of 0.4 becomes 0.
        MutableComponent display = attribute.getReader().getChangeDisplay(attribute.getType().cast(GearNumbers.asTypeOf(sample, delta)));
        if (display == null) {
            return Optional.empty();
        }
        // Example: a rounded "0" contains no digit from 1 to 9 and is dropped, while "0.5" is
        // kept.
        String text = display.getString();
        // only changes that show a non-zero digit are kept
        return text.chars().anyMatch(it -> it >= '1' && it <= '9') ? Optional.of(text) : Optional.empty();
    }

    /** " (+2)" in the given colour. */
    private static Component changeMark(String text, int rgb) {
        // The leading space separates the mark from the stat text it is appended to.
        return new TextComponent(" (" + text + ")")
                .m_130948_(Style.f_131099_.m_178520_(rgb));
    }

    /** Colours of the lines under "You lose:". */
    private static final net.minecraft.network.chat.TextColor LOST_NUMBER_COLOUR
            = net.minecraft.network.chat.TextColor.m_131266_(WORSE_RGB);
    private static final net.minecraft.network.chat.TextColor LOST_WORD_COLOUR
            = net.minecraft.network.chat.TextColor.m_131270_(net.minecraft.ChatFormatting.GRAY);

    /** "You lose:" - one line per worn modifier whose attribute the hovered piece doesn't have. */
    private static List<Component> lostLines(VaultGearData wornData, ItemStack worn,
            Set<VaultGearAttribute<?>> hoveredAttributes) {
        // Unique effects are shown by their name line, other modifiers by their own display;
        // either way, numbers are recoloured red and words grey.
        List<Component> lost = new ArrayList<>();
        for (VaultGearModifier.AffixType type : COMPARED_TYPES) {
            for (VaultGearModifier<?> modifier : wornData.getModifiers(type)) {
                if (hoveredAttributes.contains(modifier.getAttribute())) {
                    continue; // contested stats carry the change mark
                }
                UniqueEffects.nameLine(modifier)
                        .or(() -> modifier.getDisplay(wornData, type, worn, false))
                        .ifPresent(line -> lost.add(
                                selnenor.vault.gear.reader.VaultGearModifierReader.recolourNumbersAndWords(
                                        line, LOST_NUMBER_COLOUR, LOST_WORD_COLOUR)));
            }
        }

        // With nothing lost, the separator and the header are left out entirely.
        if (lost.isEmpty()) {
            return List.of();
        }

        List<Component> lines = new ArrayList<>();
        lines.add(new TooltipSeparator());
        lines.add(new TextComponent("You lose:").m_130940_(net.minecraft.ChatFormatting.GRAY));
        lines.addAll(lost);

        return lines;
    }

}
