/*
 * Implements the faceted reforge in two phases that share the stack. First, every explicit affix
 * without FROZEN is dropped and the stack is written. Then one landing is picked from
 * VaultGearModifierHelper.facetedLandings for the tag's group, its modifier is rolled and added,
 * and GearRollHelper.fillExplicits rolls the rest. After its own checks, canApply returns the
 * result of a full trial run of doModification.
 */
package selnenor.vault.gear.modification.operation;

import selnenor.vault.VaultMod;
import selnenor.vault.config.gear.VaultGearTierConfig;
import selnenor.vault.gear.GearRollHelper;
import selnenor.vault.gear.VaultGearModifierHelper;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.modification.GearModification;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.modification.ReforgeTagModificationFocus;

import java.util.ArrayList;
import java.util.Optional;
import java.util.Random;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The faceted focus: rolls every unlocked affix again, with one of them drawn from the affix tag
 * the focus carries.
 */
public class ReforgeAllAddTagModification extends GearModification {
    public ReforgeAllAddTagModification() {
        super(VaultMod.id("reforge_all_add_tag"));
    }

    @Override
    public ItemStack getDisplayStack() {
        return new ItemStack(ModItems.FACETED_FOCUS);
    }

    @Override
    public Result canApply(ItemStack stack, ItemStack materialStack, Player player, Random rand) {
        Result result = super.canApply(stack, materialStack, player, rand);
        if (!result.success()) {
            return result;
        }
        Optional<String> tag = ReforgeTagModificationFocus.getModifierTag(materialStack);
        // Both a focus with no tag and a tag that the tag config has no group for give "no_tag";
        // doModification repeats the same test.
        if (tag.isEmpty() || ModConfigs.VAULT_GEAR_TAG_CONFIG.getGroupTag(tag.get()) == null) {
            return Result.makeActionError("no_tag");
        }
        // Tried on a copy, so a craft with no slot for the tag is refused before anything is paid.
        return this.doModification(stack.m_41777_(), materialStack, player, rand);
    }

    @Override
    public Result doModification(ItemStack stack, ItemStack materialStack, Player player, Random rand) {
        Optional<String> tag = ReforgeTagModificationFocus.getModifierTag(materialStack);
        if (tag.isEmpty() || ModConfigs.VAULT_GEAR_TAG_CONFIG.getGroupTag(tag.get()) == null) {
            return Result.makeActionError("no_tag");
        }
        VaultGearData cleared = VaultGearData.read(stack);
        for (VaultGearModifier.AffixType type : VaultGearModifier.AffixType.explicits()) {
            // Only FROZEN affixes survive. The filtered list is wrapped in a new ArrayList because
            // the list from toList() cannot be modified.
            cleared.setModifiers(type, new ArrayList<>(cleared.getModifiers(type).stream()
                    .filter(modifier -> modifier.hasCategory(VaultGearModifier.AffixCategory.FROZEN)).toList()));
        }
        // facetedLandings takes the stack, not this VaultGearData, so this write has to come first
        // for the helper to see the cleared affixes.
        cleared.write(stack);
        var landings = VaultGearModifierHelper.facetedLandings(ModConfigs.VAULT_GEAR_TAG_CONFIG.getGroupTag(tag.get()), stack);
        // An empty list means the tag's group has nowhere to land on this gear.
        if (landings.isEmpty()) {
            return Result.makeActionError("no_modifiers");
        }
        // One landing is chosen uniformly. Its parts give the modifier identifier to roll and the
        // affix type to add the new modifier under.
        var landing = landings.get(rand.nextInt(landings.size()));
        Optional<VaultGearTierConfig> config = VaultGearTierConfig.getConfig(stack);
        if (config.isEmpty()) {
            return Result.errorInternal();
        }
        // The data is read again from the stack, which now holds only the frozen affixes, so the
        // tagged modifier and the fill are built on top of those.
        VaultGearData data = VaultGearData.read(stack);
        VaultGearModifier<?> tagged = config.get().generateModifier(landing.m_14419_().getIdentifier(), data.getItemLevel(), rand);
        if (tagged == null) {
            return Result.errorInternal();
        }
        data.addModifier(landing.m_14418_().getTargetAffixType(), tagged, true);
        // The tagged affix is already in the data when fillExplicits runs, so the fill starts from
        // the frozen affixes plus the tagged one.
        GearRollHelper.fillExplicits(data, config.get(), data.getItemLevel(), rand);
        data.write(stack);
        return Result.makeSuccess();
    }
}
