/*
 * Chooses what the recycler yields for an item: a per-id RecyclerOutput, or defaultOutput when the
 * id has none, and a rarity-to-chance table that callers read separately. Lookups by Item go
 * through the item's registry id, then through the id map. Each RecyclerOutput rolls with one
 * static Random. It applies the caller's extra chance to each entry, rolls the main output's
 * chance itself, and leaves the extra outputs wholly to the entry's createItemStack.
 */
package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.VaultMod;
import selnenor.vault.config.entry.ChanceItemStackEntry;
import selnenor.vault.config.entry.ConditionalChanceItemStackEntry;
import selnenor.vault.gear.VaultGearRarity;
import selnenor.vault.init.ModItems;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * What the vault recycler gives for an item, by item id ("the_vault:gear" stands for gear in
 * general): a main output and two extra outputs, each with a chance. Gear of higher rarity adds to
 * the extra outputs' chances.
 */
public class VaultRecyclerConfig extends Config {

    /**
     * One unseeded generator shared by every RecyclerOutput, so the results cannot be reproduced.
     */
    private static final Random RANDOM = new Random();

    /**
     * After reset, the gear entry and defaultOutput are one object. Once Gson reads them from the
     * file they are separate objects, so changing one leaves the other unchanged.
     */
    @Expose
    private Map<ResourceLocation, RecyclerOutput> outputs;
    @Expose
    private RecyclerOutput defaultOutput;
    /**
     * Rarities missing from this map count as 0.
     */
    @Expose
    private Map<VaultGearRarity, Float> additionalOutputRarityChance;

    @Override
    public String getName() {
        return "vault_recycler";
    }

    @Override
    protected void reset() {
        // Extra output 1 carries a condition from Condition.forLegendary(true), paired with a
        // faceted focus entry. Extra output 2 has no condition.
        this.defaultOutput = new RecyclerOutput(
            new ChanceItemStackEntry(new ItemStack(ModItems.VAULT_SCRAP), 2, 4, 1.0F),
            new ConditionalChanceItemStackEntry(new ItemStack(ModItems.VAULT_SCRAP), 1, 2, 0.25F)
                .addCondition(ConditionalChanceItemStackEntry.Condition.forLegendary(true),
                    new ChanceItemStackEntry(new ItemStack(ModItems.FACETED_FOCUS), 1, 1, 1.0F)),
            new ConditionalChanceItemStackEntry(new ItemStack(ModItems.VAULT_PLATING), 1, 1, 0.1F));
        this.outputs = new LinkedHashMap<>();
        this.outputs.put(VaultMod.id("gear"), this.defaultOutput);
        // The jewel's extra output 2 is the empty stack with 0, 0 and 0.0F.
        this.outputs.put(ModItems.JEWEL.getRegistryName(), new RecyclerOutput(
            new ChanceItemStackEntry(new ItemStack(ModItems.VAULT_SCRAP), 1, 2, 1.0F),
            new ConditionalChanceItemStackEntry(new ItemStack(ModItems.VAULT_SCRAP), 1, 1, 0.2F),
            new ConditionalChanceItemStackEntry(ItemStack.f_41583_, 0, 0, 0.0F)));
        // A LinkedHashMap keeps the rarities in this order when Gson writes them to the file.
        this.additionalOutputRarityChance = new LinkedHashMap<>();
        this.additionalOutputRarityChance.put(VaultGearRarity.SCRAPPY, 0.0F);
        this.additionalOutputRarityChance.put(VaultGearRarity.COMMON, 0.0F);
        this.additionalOutputRarityChance.put(VaultGearRarity.RARE, 0.05F);
        this.additionalOutputRarityChance.put(VaultGearRarity.EPIC, 0.1F);
        this.additionalOutputRarityChance.put(VaultGearRarity.OMEGA, 0.2F);
        this.additionalOutputRarityChance.put(VaultGearRarity.UNIQUE, 0.2F);
    }

    @Override
    protected boolean isValid() {
        // All three fields must be present. Null values inside the maps are not checked.
        return this.outputs != null && this.defaultOutput != null && this.additionalOutputRarityChance != null;
    }

    public Optional<RecyclerOutput> getRecyclingOutput(ResourceLocation id) {
        // An id without an entry gives empty. A null id does too, since the map's get accepts a
        // null key.
        return Optional.ofNullable(this.outputs.get(id));
    }

    public RecyclerOutput getDefaultRecyclingOutput() {
        return this.defaultOutput;
    }

    /**
     * For example, the jewel's id gets its own output, while any id not listed falls back to
     * defaultOutput.
     */
    public RecyclerOutput getRecyclingOutputOrDefault(ResourceLocation id) {
        return this.getRecyclingOutput(id).orElse(this.defaultOutput);
    }

    public RecyclerOutput getRecyclingOutputOrDefault(Item item) {
        // An item whose registry name is null also falls back to the default.
        return this.getRecyclingOutputOrDefault(item.getRegistryName());
    }

    /** Chance added to the extra outputs for gear of this rarity. */
    public float getAdditionalOutputRarityChance(VaultGearRarity rarity) {
        // An unknown or null rarity gives 0, so for example UNIQUE gives 0.2 while a rarity left
        // out of the file gives 0.
        return this.additionalOutputRarityChance.getOrDefault(rarity, 0.0F);
    }

    public static class RecyclerOutput {
        @Expose
        private ChanceItemStackEntry mainOutput;
        @Expose
        private ConditionalChanceItemStackEntry extraOutput1;
        @Expose
        private ConditionalChanceItemStackEntry extraOutput2;

        public RecyclerOutput(ChanceItemStackEntry mainOutput, ConditionalChanceItemStackEntry extraOutput1, ConditionalChanceItemStackEntry extraOutput2) {
            this.mainOutput = mainOutput;
            this.extraOutput1 = extraOutput1;
            this.extraOutput2 = extraOutput2;
        }

        public ChanceItemStackEntry getMainOutput() {
            return this.mainOutput;
        }

        public ConditionalChanceItemStackEntry getExtraOutput1() {
            return this.extraOutput1;
        }

        public ConditionalChanceItemStackEntry getExtraOutput2() {
            return this.extraOutput2;
        }

        /** The main output's stack as configured, for display. */
        public ItemStack getMainOutputMatching() {
            return this.mainOutput.getMatchingStack();
        }

        /** Rolls the main output's chance (raised by additionalChance) and then its count. */
        public ItemStack generateMainOutput(float additionalChance) {
            // The chance is taken from the adjusted entry, not from mainOutput.
            ChanceItemStackEntry entry = this.mainOutput.adjustChance(additionalChance);
            // nextFloat lies in [0, 1): a roll of 0.3 fails against a chance of 0.25 and gives the
            // empty stack, while a chance of 1.0 or more always passes.
            if (RANDOM.nextFloat() >= entry.getChance()) {
                return ItemStack.f_41583_;
            }
            return entry.createItemStack(RANDOM);
        }

        public ItemStack generateExtraOutput1(ItemStack input, float additionalChance) {
            // No chance is rolled here; whatever roll there is happens inside the adjusted entry's
            // createItemStack.
            return this.extraOutput1.adjustChance(additionalChance).createItemStack(RANDOM);
        }

        public ItemStack generateExtraOutput2(ItemStack input, float additionalChance) {
            return this.extraOutput2.adjustChance(additionalChance).createItemStack(RANDOM);
        }

        /** As the two-argument form, with the outputs for gear of this rarity and kind. */
        public ItemStack generateExtraOutput1(ItemStack input, float additionalChance, VaultGearRarity rarity, boolean isCrafted, boolean isLegendary) {
            // Passes the rarity and the crafted and legendary flags on to the entry's
            // createItemStack overload.
            return this.extraOutput1.adjustChance(additionalChance).createItemStack(RANDOM, rarity, isCrafted, isLegendary);
        }

        public ItemStack generateExtraOutput2(ItemStack input, float additionalChance, VaultGearRarity rarity, boolean isCrafted, boolean isLegendary) {
            return this.extraOutput2.adjustChance(additionalChance).createItemStack(RANDOM, rarity, isCrafted, isLegendary);
        }
    }
}
