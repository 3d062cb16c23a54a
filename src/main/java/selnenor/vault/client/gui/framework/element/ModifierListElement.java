/*
 * Fills a scrollable, fixed-width panel with the modifiers a gear item can roll, grouped into
 * implicit, prefix and suffix sections. updateModifiers clears the inner container, reads the
 * gear's tier config and item level, then runs the three section builders in turn, threading a
 * running y offset through them so each label sits below the last. Each section adds a header only
 * if at least one tier group has tiers for the item level, then one label per group showing the
 * value range and name. Each entry carries a tooltip that works out its tier progress from the
 * config whenever the tooltip supplier runs. ScreenLayout.requestLayout is called after each
 * rebuild.
 */
package selnenor.vault.client.gui.framework.element;

import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.render.NineSlice;
import selnenor.vault.client.gui.framework.render.Tooltips;
import selnenor.vault.client.gui.framework.screen.layout.ScreenLayout;
import selnenor.vault.client.gui.framework.spatial.Padding;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;
import selnenor.vault.client.gui.framework.text.LabelTextStyle;
import selnenor.vault.config.gear.VaultGearTierConfig;
import selnenor.vault.gear.attribute.VaultGearAttribute;
import selnenor.vault.gear.attribute.VaultGearAttributeRegistry;
import selnenor.vault.gear.attribute.config.ConfigurableAttributeGenerator;
import selnenor.vault.gear.data.AttributeGearData;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.reader.VaultGearModifierReader;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.util.TextUtil;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.item.ItemStack;

/**
 * Scrollable list displaying gear modifiers grouped by affix type.
 * Layout:
 * IMPLICITS section
 * PREFIXES section
 * SUFFIXES section
 */
public class ModifierListElement<E extends ModifierListElement<E>> extends VerticalScrollClipContainer<E> {

    /**
     * Uses 2 pixels of padding on every side and the dark grey inset texture, then defers to the
     * full constructor's superclass call.
     */
    public ModifierListElement(ISpatial spatial) {
        super(spatial, Padding.of(2, 2, 2, 2), ScreenTextures.INSET_DARK_GREY_BACKGROUND);
    }

    public ModifierListElement(ISpatial spatial, Padding padding, NineSlice.TextureRegion background) {
        super(spatial, padding, background);
    }

    /**
     * Width is a fixed 157 pixels whatever spatial was passed in, so long modifier text must fit
     * within it.
     */
    @Override
    public int getCalculatedWidth() {
        return 157;
    }

    /**
     * Update the modifier list with modifiers from the given gear ItemStack.
     */
    public void updateModifiers(ItemStack gearStack) {
        // Clearing first means every call rebuilds the list from scratch, so repeated calls never
        // stack duplicate labels.
        this.innerContainerElement.elementStore.removeAllElements();

        // When m_41619_ on the stack reports true, only a placeholder message is shown; the layout
        // request still runs so the cleared container is redrawn.
        if (gearStack.m_41619_()) {
            addEmptyMessage("Place gear to view");
            ScreenLayout.requestLayout();
            return;
        }

        // Gear with no tier config gets its own placeholder, and the sections are never built.
        Optional<VaultGearTierConfig> configOpt = VaultGearTierConfig.getConfig(gearStack);
        if (configOpt.isEmpty()) {
            addEmptyMessage("No modifiers available");
            ScreenLayout.requestLayout();
            return;
        }

        VaultGearTierConfig config = configOpt.get();
        // Items without vault gear data count as level 0, so their tier lookups use level 0.
        int itemLevel = getItemLevel(gearStack);

        // Each builder returns the y position for the next label. For example, implicits with two
        // entries end at 0 + 11 + 10 + 10 = 31, plus a 4 pixel gap, so the prefix header lands at
        // 35.
        int yOffset = 0;

        // IMPLICITS section
        yOffset = addImplicitSection(config, itemLevel, yOffset);

        // PREFIXES section
        yOffset = addPrefixSection(config, itemLevel, yOffset);

        // SUFFIXES section
        addSuffixSection(config, itemLevel, yOffset);

        ScreenLayout.requestLayout();
    }

    /**
     * A null or empty group, or one whose tier groups all lack tiers for this level, leaves the
     * offset unchanged, so no empty header is drawn.
     */
    private int addImplicitSection(VaultGearTierConfig config, int itemLevel, int yOffset) {
        VaultGearTierConfig.AttributeGroup implicits = config.getModifierGroup(VaultGearTierConfig.ModifierAffixTagGroup.IMPLICIT);
        if (implicits == null || implicits.isEmpty()) {
            return yOffset;
        }

        // Check if there are any modifiers in this group
        boolean hasAny = false;
        // This first pass only decides whether the header is needed; the second pass below fetches
        // the tiers again to build the entries.
        for (VaultGearTierConfig.ModifierTierGroup tierGroup : implicits) {
            if (!tierGroup.getModifiersForLevel(itemLevel).isEmpty()) {
                hasAny = true;
                break;
            }
        }

        if (!hasAny) {
            return yOffset;
        }

        // Section header
        yOffset = addSectionHeader("Implicits:", yOffset);

        // Add each attribute in this section
        for (VaultGearTierConfig.ModifierTierGroup tierGroup : implicits) {
            List<VaultGearTierConfig.ModifierTier<?>> availableTiers = tierGroup.getModifiersForLevel(itemLevel);
            if (!availableTiers.isEmpty()) {
                yOffset = addModifierEntry(tierGroup, availableTiers, itemLevel, yOffset);
            }
        }

        // A 4 pixel gap separates this section from the next one.
        yOffset += 4;
        return yOffset;
    }

    /**
     * Follows the same steps as the implicit section, for the PREFIX affix group.
     */
    private int addPrefixSection(VaultGearTierConfig config, int itemLevel, int yOffset) {
        VaultGearTierConfig.AttributeGroup prefixes = config.getModifierGroup(VaultGearTierConfig.ModifierAffixTagGroup.PREFIX);
        if (prefixes == null || prefixes.isEmpty()) {
            return yOffset;
        }

        // Check if there are any modifiers in this group
        boolean hasAny = false;
        for (VaultGearTierConfig.ModifierTierGroup tierGroup : prefixes) {
            if (!tierGroup.getModifiersForLevel(itemLevel).isEmpty()) {
                hasAny = true;
                break;
            }
        }

        if (!hasAny) {
            return yOffset;
        }

        // Section header
        yOffset = addSectionHeader("Prefixes:", yOffset);

        // Add each modifier (spacing is handled by addModifierEntry)
        for (VaultGearTierConfig.ModifierTierGroup tierGroup : prefixes) {
            List<VaultGearTierConfig.ModifierTier<?>> availableTiers = tierGroup.getModifiersForLevel(itemLevel);
            if (!availableTiers.isEmpty()) {
                yOffset = addModifierEntry(tierGroup, availableTiers, itemLevel, yOffset);
            }
        }

        // As with implicits, a 4 pixel gap is left before the suffix section.
        yOffset += 4;
        return yOffset;
    }

    /**
     * Last section, so it returns nothing and adds no trailing gap.
     */
    private void addSuffixSection(VaultGearTierConfig config, int itemLevel, int yOffset) {
        VaultGearTierConfig.AttributeGroup suffixes = config.getModifierGroup(VaultGearTierConfig.ModifierAffixTagGroup.SUFFIX);
        if (suffixes == null || suffixes.isEmpty()) {
            return;
        }

        // Check if there are any modifiers in this group
        boolean hasAny = false;
        for (VaultGearTierConfig.ModifierTierGroup tierGroup : suffixes) {
            if (!tierGroup.getModifiersForLevel(itemLevel).isEmpty()) {
                hasAny = true;
                break;
            }
        }

        if (!hasAny) {
            return;
        }

        // Section header
        yOffset = addSectionHeader("Suffixes:", yOffset);

        // Add each modifier (spacing is handled by addModifierEntry)
        for (VaultGearTierConfig.ModifierTierGroup tierGroup : suffixes) {
            List<VaultGearTierConfig.ModifierTier<?>> availableTiers = tierGroup.getModifiersForLevel(itemLevel);
            if (!availableTiers.isEmpty()) {
                yOffset = addModifierEntry(tierGroup, availableTiers, itemLevel, yOffset);
            }
        }
    }

    /**
     * Header labels sit flush at x 0 in gray and push the next label 11 pixels down.
     */
    private int addSectionHeader(String text, int yOffset) {
        LabelElement<?> header = new LabelElement<>(
            Spatials.positionXY(0, yOffset),
            new TextComponent(text).m_130940_(ChatFormatting.GRAY),
            LabelTextStyle.defaultStyle()
        );
        this.innerContainerElement.addElement(header);
        return yOffset + 11; // 9px text + 2px spacing
    }

    /**
     * If createModifierDisplay yields null, the entry is skipped and the offset is returned
     * unchanged, so no blank row is left.
     */
    private int addModifierEntry(VaultGearTierConfig.ModifierTierGroup tierGroup,
                                 List<VaultGearTierConfig.ModifierTier<?>> availableTiers,
                                 int itemLevel, int yOffset) {
        // Get modifier display name, skip if null
        MutableComponent display = createModifierDisplay(tierGroup, availableTiers);
        if (display == null) {
            return yOffset;
        }

        // The tooltip lambda captures tierGroup, availableTiers and itemLevel. Its lines are
        // computed only when Tooltips.multi invokes the supplier, not when the entry is built.
        LabelElement<?> entry = new LabelElement<>(
            Spatials.positionXY(2, yOffset), // 2px indent for items
            display,
            LabelTextStyle.defaultStyle()
        ).tooltip(Tooltips.multi(() -> {
            // If the attribute has a configured tooltip, it comes first, with color tags applied,
            // followed by the f_131282_ component. The tier line comes after it.
            List<Component> tooltipLines = new LinkedList<>();

            // 1. Attribute tooltip - check if there's a custom/default tooltip for this attribute
            ModConfigs.GEAR_MODIFIER_TOOLTIP.getTooltip(tierGroup.getAttribute()).ifPresent(tooltip -> {
                tooltipLines.add(TextUtil.applyColorTags(tooltip));
                tooltipLines.add(TextComponent.f_131282_);
            });

            // 2. Tier line - show current tier and max tier
            int totalTiers = tierGroup.stream()
                .filter(tier -> tier.getMinLevel() < 100)
                .mapToInt(VaultGearTierConfig.ModifierTier::getModifierTier)
                .max()
                .orElse(-1) + 1; // Max tier index + 1 = total tier count

            // Get the highest tier that's currently available
            int currentTierNum = availableTiers.stream()
                .mapToInt(VaultGearTierConfig.ModifierTier::getModifierTier)
                .max()
                .orElse(-1) + 1;

            // Find next tier threshold
            int nextTierLevel = tierGroup.stream()
                .filter(tier -> tier.getMinLevel() > itemLevel && tier.getMinLevel() < 100)
                .mapToInt(VaultGearTierConfig.ModifierTier::getMinLevel)
                .min()
                .orElse(-1);

            // Tiers are counted only among those with a min level below 100. Say the group holds
            // tiers 0, 1 and 2 at min levels 0, 20 and 40, and availableTiers holds tiers 0 and 1
            // at item level 25. That gives 3 in total, 2 current and next level 40, so the line
            // reads "Tier 2/3, next tier available at item level 40". When no counted tier has a
            // min level above the item level, the result is -1 and the max-tier text is shown.
            if (nextTierLevel == -1) {
                // At max tier
                tooltipLines.add(new TextComponent("Tier " + currentTierNum + "/" + totalTiers + ", Max tier reached")
                    .m_130940_(ChatFormatting.GRAY));
            } else {
                // Show current progression
                tooltipLines.add(new TextComponent("Tier " + currentTierNum + "/" + totalTiers + ", next tier available at item level " + nextTierLevel)
                    .m_130940_(ChatFormatting.GRAY));
            }

            return tooltipLines;
        }));

        // Entries are indented 2 pixels and advance the offset by 10 pixels, one less than a
        // header.
        this.innerContainerElement.addElement(entry);

        return yOffset + 10; // 9px text + 1px spacing
    }

    /**
     * Returns null for the added_ability_level attribute and for an empty tier list; both cause
     * the entry to be skipped. An attribute missing from the registry is still listed, as its gray
     * identifier path.
     */
    @Nullable
    private MutableComponent createModifierDisplay(VaultGearTierConfig.ModifierTierGroup tierGroup,
                                          List<VaultGearTierConfig.ModifierTier<?>> availableTiers) {
        // Skip added_ability_level attribute
        if (tierGroup.getAttribute().m_135815_().equals("added_ability_level")) {
            return null;
        }

        VaultGearAttribute<?> attribute = VaultGearAttributeRegistry.getAttribute(tierGroup.getAttribute());
        if (attribute == null) {
            return new TextComponent(tierGroup.getIdentifier().m_135815_())
                .m_130948_(Style.f_131099_.m_131140_(ChatFormatting.GRAY));
        }

        VaultGearModifierReader reader = attribute.getReader();
        ConfigurableAttributeGenerator generator = attribute.getGenerator();

        if (availableTiers.isEmpty()) {
            return null;
        }

        // Find min and max configurations
        VaultGearTierConfig.ModifierTier<?> minTier = null;
        VaultGearTierConfig.ModifierTier<?> maxTier = null;

        // minTier is the tier with the lowest min level, and the first one wins on ties. maxTier
        // is the one with the highest min level, with ties going to the higher modifier tier. The
        // two configs bound the displayed range.
        for (VaultGearTierConfig.ModifierTier<?> tier : availableTiers) {
            if (minTier == null || tier.getMinLevel() < minTier.getMinLevel()) {
                minTier = tier;
            }
            if (maxTier == null || (maxTier.getMinLevel() < tier.getMinLevel() ||
                (maxTier.getMinLevel() == tier.getMinLevel() && maxTier.getModifierTier() < tier.getModifierTier()))) {
                maxTier = tier;
            }
        }

        Object minConfig = minTier.getModifierConfiguration();
        Object maxConfig = maxTier.getModifierConfiguration();

        // With no configuration on the lowest tier, no range can be shown, so only the reader's
        // name is displayed.
        if (minConfig == null) {
            return new TextComponent(reader.getModifierName())
                .m_130948_(reader.getColoredTextStyle());
        }

        // Use generator's range display methods
        String modifierName = reader.getModifierName();
        boolean hasName = modifierName != null && !modifierName.isEmpty();

        // Get range display (shows min-max range)
        MutableComponent rangeDisplay = generator.getConfigRangeDisplay(reader, minConfig, maxConfig);

        // If no name, try to extract it from the full config display
        if (!hasName) {
            // Label recovery for unnamed readers: if the one-config display reads "+3 Armor" and
            // the one-config range reads "+3", the leftover " Armor" is appended to the full
            // range. A combined range of "+3-7" then gives "+3-7 Armor".
            MutableComponent singleConfigRange = generator.getConfigRangeDisplay(reader, minConfig);
            MutableComponent fullConfigDisplay = generator.getConfigDisplay(reader, minConfig);

            if (fullConfigDisplay != null && singleConfigRange != null && rangeDisplay != null) {
                String fullDisplayStr = fullConfigDisplay.getString();
                String singleRangeStr = singleConfigRange.getString();
                String fullRangeStr = rangeDisplay.getString();

                if (fullDisplayStr.startsWith(singleRangeStr)) {
                    String label = fullDisplayStr.substring(singleRangeStr.length());
                    // Use full range display + extracted label
                    return new TextComponent(fullRangeStr + label)
                        .m_130948_(reader.getColoredTextStyle());
                }
            }
            // Reached when recovery fails because a part is null or the prefix does not match; the
            // attribute path is used as the name instead.
            modifierName = formatAttributePath(tierGroup.getAttribute().m_135815_());
        }

        // Combine range and name
        if (rangeDisplay != null && !rangeDisplay.getString().isEmpty()) {
            // The range and name are joined with a single space, both in the reader's colored
            // style. An empty range falls back to the name alone.
            return rangeDisplay
                .m_130948_(reader.getColoredTextStyle())
                .m_7220_(new TextComponent(" " + modifierName).m_130948_(reader.getColoredTextStyle()));
        } else {
            return new TextComponent(modifierName)
                .m_130948_(reader.getColoredTextStyle());
        }
    }

    /**
     * Underscores become spaces and the first character is upper-cased, so "attack_speed" becomes
     * "Attack speed".
     */
    private String formatAttributePath(String path) {
        return path.replace("_", " ").substring(0, 1).toUpperCase() +
               path.replace("_", " ").substring(1);
    }

    /**
     * Placeholder messages sit at a fixed (4, 4) inside the container and are not part of the
     * y-offset chain.
     */
    private void addEmptyMessage(String message) {
        LabelElement<?> label = new LabelElement<>(
            Spatials.positionXY(4, 4),
            new TextComponent(message).m_130948_(
                Style.f_131099_.m_131140_(ChatFormatting.GRAY).m_131155_(true)
            ),
            LabelTextStyle.defaultStyle()
        );
        this.innerContainerElement.addElement(label);
    }

    /**
     * Returns 0 when the stack has no attribute data, or when its data is not VaultGearData, since
     * only that type carries an item level here.
     */
    private int getItemLevel(ItemStack stack) {
        if (!AttributeGearData.hasData(stack)) {
            return 0;
        }

        AttributeGearData data = AttributeGearData.read(stack);
        if (data instanceof VaultGearData vaultGearData) {
            return vaultGearData.getItemLevel();
        }

        return 0;
    }
}
