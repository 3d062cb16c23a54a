package selnenor.vault.gear;

import selnenor.vault.VaultMod;
import selnenor.vault.config.gear.VaultCharmTierConfig;
import selnenor.vault.config.gear.VaultGearCraftingConfig;
import selnenor.vault.config.gear.VaultGearTierConfig;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.core.vault.influence.VaultGod;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModDynamicModels;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.item.gear.VaultCharmItem;
import selnenor.vault.item.gear.VaultUsesHelper;
import selnenor.vault.world.data.PlayerReputationData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * tickGearRoll picks rarity, god and model. initializeGodCharm identifies the charm, then sets
 * slots, reputation, modifiers and 30 uses.
 */
public class GodCharmRollHelper {

    public static final Random rand = new Random();
    public static final RandomSource randSrc = JavaRandom.ofNanoTime();

    /**
     * Charms only keep these four rarities, which getPrefixSlotsForRarity maps to 1 to 4 prefixes.
     */
    private static final VaultGearRarity[] availableRarities = {
            VaultGearRarity.COMMON,
            VaultGearRarity.RARE,
            VaultGearRarity.EPIC,
            VaultGearRarity.OMEGA
    };

    public static void tickGearRoll(ItemStack stack, @Nullable Player player) {
        VaultGearData data = VaultGearData.read(stack);
        VaultGearRarity rarity = data.getRarity();        
        // Unidentified stacks reroll rarity and god on every call. Identified stacks keep both and
        // only get their model refreshed.
        if (data.getState() != VaultGearState.IDENTIFIED) {
        	// The pool comes from GEAR_ROLL_TYPE; a missing attribute or unknown pool falls back
        	// to the default roll.
        	rarity = data.getFirstValue(ModGearAttributes.GEAR_ROLL_TYPE)
    			.flatMap(rollTypeStr -> ModConfigs.VAULT_GEAR_TYPE_CONFIG.getRollPool(rollTypeStr))
    			.orElse(ModConfigs.VAULT_GEAR_TYPE_CONFIG.getDefaultRoll())
    			.getRandom(GodCharmRollHelper.rand);
        	
            // Copied because the lambda below can only capture an effectively final variable.
            VaultGearRarity finalRolledRarity = rarity;
            // Any rarity outside the four is replaced by a uniform pick, giving each a 1-in-4
            // chance.
            if (Arrays.stream(availableRarities).noneMatch(r -> r == finalRolledRarity)) {
                rarity = availableRarities[rand.nextInt(availableRarities.length)];
            }

            data.setRarity(rarity);
            
            // Assign a random god to the charm
            List<VaultGod> gods = List.of(VaultGod.values());
            int randomIndex = rand.nextInt(gods.size());
            VaultGod selectedGod = gods.get(randomIndex);
            data.createOrReplaceAttributeValue(ModGearAttributes.CHARM_VAULT_GOD, selectedGod);
        }
        
        // Identified stacks can still hold SCRAPPY or UNIQUE here. They are mapped to COMMON and
        // written back before the model lookup.
        if (rarity == VaultGearRarity.SCRAPPY || rarity == VaultGearRarity.UNIQUE) {
        	rarity = VaultGearRarity.COMMON;
        	data.setRarity(rarity);
        }

        // Without a god attribute the model uses IDONA, but the attribute itself stays unset.
        ResourceLocation id = ModDynamicModels.VaultGodCharms.getModel(data.getFirstValue(ModGearAttributes.CHARM_VAULT_GOD).orElse(VaultGod.IDONA), rarity).getId();
        data.createOrReplaceAttributeValue(ModGearAttributes.GEAR_MODEL, id);
        // None of the changes above reach the stack until this write.
        data.write(stack);
    }

    public static void initializeGodCharm(ItemStack stack, @Nullable Player player) {
        VaultGearData data = VaultGearData.read(stack);
        // The rarity read below is whatever tickGearRoll or the stack already holds; it is not
        // rolled here.
        data.setState(VaultGearState.IDENTIFIED);
        
        // Ensure god is set (should already be set in tickGearRoll)
        Optional<VaultGod> godOpt = data.getFirstValue(ModGearAttributes.CHARM_VAULT_GOD);
        if (godOpt.isEmpty()) {
            // Fallback: assign random god if not already assigned
            List<VaultGod> gods = List.of(VaultGod.values());
            VaultGod fallbackGod = gods.get(rand.nextInt(gods.size()));
            data.createOrReplaceAttributeValue(ModGearAttributes.CHARM_VAULT_GOD, fallbackGod);
            
            ResourceLocation id = ModDynamicModels.VaultGodCharms.getModel(fallbackGod, data.getRarity()).getId();
            data.createOrReplaceAttributeValue(ModGearAttributes.GEAR_MODEL, id);
            
            VaultMod.LOGGER.warn("Had to generate fallback god for charm during initialization");
        }
        
        // Set prefix slots based on rarity (1-4 prefixes, 0 suffixes)
        int prefixSlots = getPrefixSlotsForRarity(data.getRarity());
        data.createOrReplaceAttributeValue(ModGearAttributes.PREFIXES, prefixSlots);
        data.createOrReplaceAttributeValue(ModGearAttributes.SUFFIXES, 0); // Charms have 0 suffixes
        
        // Set initial god reputation (will be used for scaling modifiers)
        int godLevel = 0;
        // Without a player, or without a god, setGodReputation is not called here.
        if (player != null) {
            Optional<VaultGod> finalGodOpt = data.getFirstValue(ModGearAttributes.CHARM_VAULT_GOD);
            if (finalGodOpt.isPresent()) {
                godLevel = PlayerReputationData.getReputation(player.m_142081_(), finalGodOpt.get());
                VaultCharmItem.setGodReputation(stack, godLevel);
            }
        }
        
        // Must come before generateGodCharmModifiers, which re-reads the stack and would otherwise
        // miss the state, god and slot counts.
        data.write(stack);

        // Generate modifiers from charm attribute pools
        generateGodCharmModifiers(stack, player);

        // Set initial uses
        VaultUsesHelper.setUses(stack, 30); // Base charm uses
    }
    
    /**
     * Generates modifiers for god charms from the charm attribute pools
     * configured in VaultCharmTierConfig.
     */
    private static void generateGodCharmModifiers(ItemStack stack, @Nullable Player player) {
        // Works on a fresh read of the stack, so callers must write their changes before calling.
        VaultGearData data = VaultGearData.read(stack);
        VaultCharmTierConfig cfg = ModConfigs.VAULT_CHARM;
        
        // Check if charm is modifiable
        if (!data.isModifiable()) return;
        
        // Get god information
        Optional<VaultGod> godOpt = data.getFirstValue(ModGearAttributes.CHARM_VAULT_GOD);
        if (godOpt.isEmpty()) {
            VaultMod.LOGGER.warn("Charm missing god attribution during modifier generation");
            return;
        }
        
        VaultGod god = godOpt.get();
        int itemLevel = data.getItemLevel();
        int godLevel = VaultCharmItem.getGodReputation(stack);
        
        // Get prefix count (suffixes should be 0 for charms)
        int prefixSlots = data.getFirstValue(ModGearAttributes.PREFIXES).orElse(0);
        
        // Clear existing modifiers before generating new ones
        List<VaultGearModifier<?>> existingModifiers = new ArrayList<>(data.getModifiers(VaultGearModifier.AffixType.PREFIX));
        for (VaultGearModifier<?> modifier : existingModifiers) {
            data.removeModifier(modifier);
        }
        
        // Generate unique modifiers (no modifier group collisions)
        Set<String> usedModifierGroups = new HashSet<>();
        int modifiersAdded = 0;
        int attempts = 0;
        // Allows three draws per slot, so 4 prefixes give at most 12 draws. Zero slots means no
        // draws, and fewer than prefixSlots modifiers may end up added.
        int maxAttempts = prefixSlots * 3; // Allow some retries for finding unique modifiers
        
        // Generate prefix modifiers only (charms have 0 suffixes)
        while (modifiersAdded < prefixSlots && attempts < maxAttempts) {
            attempts++;
            
            // Get random modifier from charm attribute pool, avoiding modifier group collisions
            Optional<VaultGearModifier<?>> modifierOpt = getRandomModifierWithoutGroupCollision(
                cfg, god, itemLevel, rand, usedModifierGroups);
            
            // Stops early when the pool is empty or every remaining group is excluded.
            if (modifierOpt.isEmpty()) break; // No more modifiers available
            
            VaultGearModifier<?> modifier = modifierOpt.get();
            
            // Track modifier group to prevent collisions
            if (modifier.getModifierGroup() != null && !modifier.getModifierGroup().isEmpty()) {
                usedModifierGroups.add(modifier.getModifierGroup());
            }
            
            // Apply charm-specific scaling to the modifier based on god reputation
            VaultGearModifier<?> scaledModifier = VaultCharmItem.scaleModifier(modifier, godLevel + 1);
            
            // Check if modifier is allowed by proficiency system
            if (VaultGearCraftingConfig.ProficiencyStep.isModifierAllowed(stack, scaledModifier.getModifierIdentifier())) {
                data.addModifier(VaultGearModifier.AffixType.PREFIX, scaledModifier);
                modifiersAdded++;
            }
        }
        
        // Reached only when the charm is modifiable and has a god; the early returns write
        // nothing.
        data.write(stack);
    }
    
    /**
     * Get a random modifier from the charm attribute pool, ensuring no modifier group collisions.
     */
    private static Optional<VaultGearModifier<?>> getRandomModifierWithoutGroupCollision(
            VaultCharmTierConfig cfg, VaultGod pool, int tier, Random rand, Set<String> excludedGroups) {
        
        // The pool is chosen by god; tier is the item level that filters each attribute's modifier
        // tiers.
        VaultGearTierConfig.AttributeGroup attributePool = cfg.getModifierGroup(pool);
        if (attributePool == null || attributePool.isEmpty()) {
            return Optional.empty();
        }
        
        WeightedList<VaultGearTierConfig.ModifierOutcome<?>> outcomes = new WeightedList<>();
        
        attributePool.forEach(type -> {
            // Skip if this modifier group collides with already used groups
            if (!type.getModifierGroup().isEmpty() && excludedGroups.contains(type.getModifierGroup())) {
                return;
            }
            
            // Get available tiers for this modifier at the current item level
            type.getModifiersForLevel(tier).forEach(tierMod -> {
                // Each tier entry carries its own weight, so one attribute can add several
                // entries.
                outcomes.add(new VaultGearTierConfig.ModifierOutcome<>(tierMod, type), tierMod.getWeight());
            });
        });
        
        // Empty when no entry survived the filters; otherwise the chosen outcome is rolled with
        // the same Random.
        return outcomes.getRandom(rand).map(outcome -> (VaultGearModifier<?>) outcome.makeModifier(rand));
    }
    
    private static int getPrefixSlotsForRarity(VaultGearRarity rarity) {
        return switch (rarity) {
            case COMMON -> 1;
            case RARE -> 2;
            case EPIC -> 3;
            case OMEGA -> 4;
            // Any other rarity gets one slot, the same as COMMON.
            default -> 1;
        };
    }
}
