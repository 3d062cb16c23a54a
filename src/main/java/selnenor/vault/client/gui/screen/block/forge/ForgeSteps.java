package selnenor.vault.client.gui.screen.block.forge;

import selnenor.vault.client.gui.overlay.VaultBarOverlay;
import selnenor.vault.config.gear.VaultGearCraftingConfig;
import selnenor.vault.config.gear.VaultGearTypeConfig;
import selnenor.vault.gear.VaultGearRarity;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.util.data.WeightedList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Forge's proficiency step math: which step a proficiency lands on at a level, the odds of a
 * step's pool, where the next fill stop sits, and which levels reach a step at all.
 */
final class ForgeSteps {

    private ForgeSteps() {
    }

    /** The ordered proficiency steps from the crafting config. */
    static List<VaultGearCraftingConfig.ProficiencyStep> all() {
        return ModConfigs.VAULT_GEAR_CRAFTING_CONFIG.getProficiencySteps();
    }

    /** The player's vault level, clamped between 0 and the maximum level. */
    static int maxLevel() {
        return Math.max(0, Math.min(VaultBarOverlay.vaultLevel, VaultBarOverlay.maxLevel));
    }

    /**
     * Which step the level puts the proficiency on: the last step whose minimum the relative
     * proficiency at that level reaches, or the first step when none does.
     */
    static int indexAt(int proficiency, int level) {
        float relative = VaultGearCraftingConfig.calculateRelativeProficiency(proficiency, level);
        List<VaultGearCraftingConfig.ProficiencyStep> steps = all();
        // Starting at 0 makes the first step the fallback. With no steps configured, at() fails on
        // get(0), while nextBoundary still returns the cap.
        int found = 0;
        for (int i = 0; i < steps.size(); i++) {
            // There is no break, so the last step reached wins. The result is the highest step
            // only when the minimums ascend.
            if (relative >= steps.get(i).getMinProficiency())
                found = i;
        }
        return found;
    }

    static VaultGearCraftingConfig.ProficiencyStep at(int proficiency, int level) {
        return all().get(indexAt(proficiency, level));
    }

    /** The configured proficiency ceiling at the level. */
    static int cap(int level) {
        return VaultGearCraftingConfig.getProficiencyCap(level);
    }

    /**
     * The proficiency a step asks for at this level: its minProficiency as a fraction of the
     * cap, rounded up and never above the cap.
     */
    static int pointsFor(VaultGearCraftingConfig.ProficiencyStep step, int level) {
        // For example, a minimum of 0.25 at a cap of 300 asks for 75, and 0.334 asks for
        // ceil(100.2) = 101. A minimum above 1 asks for the cap.
        return Math.min(cap(level), (int) Math.ceil(step.getMinProficiency() * cap(level)));
    }

    /**
     * The number a proficiency fills to before its next stop: the next step while there is one,
     * and the cap from the last step on.
     */
    static int nextBoundary(int proficiency, int level) {
        int index = indexAt(proficiency, level);
        List<VaultGearCraftingConfig.ProficiencyStep> steps = all();
        // This also holds for an empty step list, whose index 0 is past size - 1.
        if (index >= steps.size() - 1)
            return cap(level);
        return pointsFor(steps.get(index + 1), level);
    }

    /**
     * The weighted entries of a pool that can roll, sorted by rarity order. Empty when there is
     * no pool.
     */
    static List<WeightedList.Entry<VaultGearRarity>> odds(@Nullable VaultGearTypeConfig.RollType pool) {
        if (pool == null || pool.pool == null)
            return List.of();
        List<WeightedList.Entry<VaultGearRarity>> entries = new ArrayList<>();
        for (WeightedList.Entry<VaultGearRarity> entry : pool.pool) {
            // Zero and negative weights cannot roll, and dropping null values keeps the ordinal
            // sort below from failing.
            if (entry.weight > 0 && entry.value != null)
                entries.add(entry);
        }
        // Ordinal order is the enum's declaration order.
        entries.sort(Comparator.comparingInt(entry -> entry.value.ordinal()));
        return entries;
    }

    /** The tier's name, capitalised. */
    static String rarityName(VaultGearRarity rarity) {
        String lower = rarity.name().toLowerCase(Locale.ROOT);
        // Only the first letter is raised, so underscores and later words stay lower case: FOO_BAR
        // gives Foo_bar.
        return Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
    }

    /**
     * The highest level at or below {@code fromLevel} that puts the proficiency on this step or
     * past it, and -1 when no level does.
     */
    static int highestLevelWith(int proficiency, int stepIndex, int fromLevel) {
        // Scanning downward makes the first hit the highest. A negative fromLevel returns -1 at
        // once.
        for (int level = fromLevel; level >= 0; level--) {
            if (indexAt(proficiency, level) >= stepIndex)
                return level;
        }
        return -1;
    }
}
