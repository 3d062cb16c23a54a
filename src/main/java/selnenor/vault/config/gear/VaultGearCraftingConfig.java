package selnenor.vault.config.gear;

import com.google.gson.annotations.Expose;

import selnenor.vault.config.Config;
import selnenor.vault.init.ModConfigs;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Gear crafting proficiency. A player's proficiency counts against a cap that grows with vault
 * level; the share of the cap reached picks the proficiency step, and the step decides the roll
 * pool, greater affix chance, crafting potential, repair slots, soulbound chance and durability of
 * crafted gear.
 */
public class VaultGearCraftingConfig extends Config {

    @Expose
    private int baseProficiencyCap;
    @Expose
    private int proficiencyCapPerLevel;
    @Expose
    private List<ProficiencyStep> proficiencySteps;
    /** Modifiers that crafted gear never gets from proficiency-driven rolls. */
    @Expose
    private List<ResourceLocation> restrictedModifiers;

    @Override
    public String getName() {
        return "gear/gear_crafting";
    }

    @Override
    protected void reset() {
        this.baseProficiencyCap = 200;
        this.proficiencyCapPerLevel = 20;
        this.proficiencySteps = new ArrayList<>();
        this.proficiencySteps.add(new ProficiencyStep("Novice", 0xA0A0A0, 0.0F, "Scrappy+", 0.0F, 0.5F, 1, 0.0F, "Fragile"));
        this.proficiencySteps.add(new ProficiencyStep("Apprentice", 0xFFFFFF, 0.2F, "Common+", 0.02F, 0.75F, 2, 0.0F, "Normal"));
        this.proficiencySteps.add(new ProficiencyStep("Journeyman", 0x55FF55, 0.4F, "Common+", 0.05F, 1.0F, 2, 0.05F, "Normal"));
        this.proficiencySteps.add(new ProficiencyStep("Expert", 0xFFD700, 0.6F, "Rare+", 0.08F, 1.1F, 3, 0.1F, "Sturdy"));
        this.proficiencySteps.add(new ProficiencyStep("Master", 0xB94CF5, 0.8F, "Rare+", 0.12F, 1.2F, 3, 0.15F, "Sturdy"));
        this.proficiencySteps.add(new ProficiencyStep("Grandmaster", 0xFF5555, 1.0F, "Epic+", 0.15F, 1.25F, 4, 0.2F, "Unbreaking"));
        this.restrictedModifiers = new ArrayList<>();
    }

    @Override
    protected boolean isValid() {
        return this.proficiencySteps != null && !this.proficiencySteps.isEmpty();
    }

    /** The steps in configured (ascending) order. */
    public List<ProficiencyStep> getProficiencySteps() {
        return this.proficiencySteps;
    }

    /**
     * The proficiency at which the next step above current starts, for this cap; the cap once no
     * step is left above current.
     */
    public int getNextStepProficiency(int current, int cap) {
        for (ProficiencyStep step : this.proficiencySteps) {
            int points = Math.min(cap, (int) Math.ceil(step.getMinProficiency() * cap));
            if (points > current) {
                return points;
            }
        }
        return cap;
    }

    /** The most proficiency counted at this vault level. */
    public static int getProficiencyCap(int level) {
        VaultGearCraftingConfig config = ModConfigs.VAULT_GEAR_CRAFTING_CONFIG;
        return config.baseProficiencyCap + Math.max(0, level) * config.proficiencyCapPerLevel;
    }

    /** The most proficiency blacksmithing (paying scrap into the forge) can reach at this level. */
    public static int getBlacksmithingCap(int level) {
        return getProficiencyCap(level);
    }

    /** Proficiency as a share of the level's cap, between 0 and 1. */
    public static float calculateRelativeProficiency(int proficiency, int level) {
        int cap = getProficiencyCap(level);
        if (cap <= 0) {
            return 1.0F;
        }
        return Math.max(0.0F, Math.min(1.0F, (float) proficiency / cap));
    }

    public static class ProficiencyStep {
        @Expose
        private String proficiencyName;
        @Expose
        private int color;
        @Expose
        private float minProficiency;
        @Expose
        private String pool;
        @Expose
        private float greaterModifierChance;
        @Expose
        private float craftingPotentialMultiplier;
        @Expose
        private int maximumRepairSlots;
        @Expose
        private float soulboundChance;
        @Expose
        private String durabilityOutcomeName;

        public ProficiencyStep(String proficiencyName, int color, float minProficiency, String pool, float greaterModifierChance,
                               float craftingPotentialMultiplier, int maximumRepairSlots, float soulboundChance, String durabilityOutcomeName) {
            this.proficiencyName = proficiencyName;
            this.color = color;
            this.minProficiency = minProficiency;
            this.pool = pool;
            this.greaterModifierChance = greaterModifierChance;
            this.craftingPotentialMultiplier = craftingPotentialMultiplier;
            this.maximumRepairSlots = maximumRepairSlots;
            this.soulboundChance = soulboundChance;
            this.durabilityOutcomeName = durabilityOutcomeName;
        }

        /**
         * Whether proficiency rolls may put the modifier on the gear; the crafting config's
         * restricted modifiers never come from them.
         */
        public static boolean isModifierAllowed(ItemStack stack, ResourceLocation modifierIdentifier) {
            VaultGearCraftingConfig config = ModConfigs.VAULT_GEAR_CRAFTING_CONFIG;
            return config == null || config.restrictedModifiers == null || !config.restrictedModifiers.contains(modifierIdentifier);
        }

        public String getProficiencyName() {
            return this.proficiencyName;
        }

        public int getColor() {
            return this.color;
        }

        /** The share of the cap from which this step applies. */
        public float getMinProficiency() {
            return this.minProficiency;
        }

        /** The gear roll type crafted gear gets at this step. */
        public String getPool() {
            return this.pool;
        }

        public float getGreaterModifierChance() {
            return this.greaterModifierChance;
        }

        public float getCraftingPotentialMultiplier() {
            return this.craftingPotentialMultiplier;
        }

        public int getMaximumRepairSlots() {
            return this.maximumRepairSlots;
        }

        public float getSoulboundChance() {
            return this.soulboundChance;
        }

        public String getDurabilityOutcomeName() {
            return this.durabilityOutcomeName;
        }
    }
}
