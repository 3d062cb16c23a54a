/*
 * Lists the modifier ranges a unique item can roll at one vault level. Fixed modifiers and those
 * pulled in by tags come first, each group once. After them comes each "One of" choice set, with
 * its options indented under a header. Every line comes from rangeLine, which prefers a line from
 * UniqueEffects and falls back to GearRangeLines. The level header is added only when at least one
 * line was produced.
 */
package selnenor.vault.gear.tooltip;

import selnenor.vault.config.UniqueGearConfig;
import selnenor.vault.config.gear.VaultGearTierConfig;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.unique.UniqueEffects;
import selnenor.vault.init.ModConfigs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.LogicalSide;

/**
 * Shows what a unique <i>can</i> roll - each modifier's range at the given vault level.
 */
public final class UniqueRollLines
{
    private static final String ONE_OF_HEADER = "One of:";
    private static final String ONE_OF_INDENT = " ";

    private UniqueRollLines()
    {
    }

    public static List<Component> forUnique(ResourceLocation uniqueId, int vaultLevel, LogicalSide side)
    {
        Optional<UniqueGearConfig.Entry> entry = ModConfigs.UNIQUE_GEAR.getEntry(uniqueId);
        Optional<VaultGearTierConfig> config = VaultGearTierConfig.getUniqueConfig();
        // Without the unique's entry or the unique tier config there is nothing to look up, so no
        // lines are returned.
        if (entry.isEmpty() || config.isEmpty()) {
            return List.of();
        }

        List<Component> rolls = new ArrayList<>();
        rolledGroups(entry.get(), config.get()).forEach((group, affixType) ->
                rangeLine(group, affixType, vaultLevel, side).ifPresent(rolls::add));

        entry.get().getModifierChoices().forEach((affix, choices) ->
                choices.forEach(oneOf -> {
                    List<Component> options = new ArrayList<>();
                    // Ids with no tier group, and groups that yield no line, are left out of the
                    // options.
                    for (ResourceLocation modifier : oneOf) {
                        VaultGearTierConfig.ModifierTierGroup group = config.get().getTierGroup(modifier);
                        if (group != null) {
                            rangeLine(group, affix.affixType(), vaultLevel, side).ifPresent(options::add);
                        }
                    }
                    // A choice set that yields no option adds neither a header nor any lines.
                    if (!options.isEmpty()) {
                        rolls.add(new TextComponent(ONE_OF_HEADER).m_130940_(ChatFormatting.GRAY));
                        options.forEach(option -> rolls.add(new TextComponent(ONE_OF_INDENT).m_7220_(option)));
                    }
                }));

        // Avoids a level header with nothing under it.
        if (rolls.isEmpty()) {
            return List.of();
        }

        List<Component> lines = new ArrayList<>();
        lines.add(new TextComponent("Rolls at level " + vaultLevel).m_130940_(ChatFormatting.GRAY));
        lines.addAll(rolls);
        return lines;
    }

    private static Optional<MutableComponent> rangeLine(VaultGearTierConfig.ModifierTierGroup group,
                                                        VaultGearModifier.AffixType affixType, int vaultLevel, LogicalSide side)
    {
        List<VaultGearTierConfig.ModifierTier<?>> tiers = group.getModifiersForLevel(vaultLevel);
        // The tiers for this level are looked up once and passed to both; GearRangeLines is asked
        // only when UniqueEffects gives nothing.
        return UniqueEffects.rangeLine(group, tiers).or(() -> GearRangeLines.rangeLine(group, tiers, affixType, side));
    }

    private static Map<VaultGearTierConfig.ModifierTierGroup, VaultGearModifier.AffixType> rolledGroups(UniqueGearConfig.Entry entry, VaultGearTierConfig config)
    {
        // Insertion order keeps fixed modifiers ahead of tag matches, and putIfAbsent keeps the
        // first affix type seen for a group that is listed twice.
        Map<VaultGearTierConfig.ModifierTierGroup, VaultGearModifier.AffixType> groups = new LinkedHashMap<>();
        entry.getModifierIdentifiers().forEach((affix, identifiers) -> identifiers.forEach(identifier -> {
            VaultGearTierConfig.ModifierTierGroup group = config.getTierGroup(identifier);
            if (group != null) {
                groups.putIfAbsent(group, affix.affixType());
            }
        }));
        entry.getModifierTags().forEach(tag -> config.getGenericGroupsWithModifierTag(tag).forEach(pair -> {
            VaultGearModifier.AffixType type = pair.m_14418_().getTargetAffixType();
            // A tag group with no target affix type is listed as IMPLICIT.
            groups.putIfAbsent(pair.m_14419_(), type == null ? VaultGearModifier.AffixType.IMPLICIT : type);
        }));
        return groups;
    }
}
