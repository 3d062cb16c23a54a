/*
 * Rolls the content of vault gear kept on an ItemStack. tickGearRoll, called repeatedly while gear
 * is unidentified, redraws its rarity from its roll pool and its model. initializeGear marks it
 * identified and then fills it in a fixed order: slot counts, repair slots and crafting potential
 * from the rarity, then implicits, unique modifiers, explicit affixes and a legendary affix from
 * the item's tier config. fillExplicits relies on the prefix and suffix counts written just before
 * it, since freeSlots reads them back from the data. All rolls share the static Random, and each
 * method's changes reach the stack only through the closing data.write.
 */
package selnenor.vault.gear;

import selnenor.vault.config.gear.VaultGearTierConfig;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.attribute.type.VaultGearAttributeTypeMerger;
import selnenor.vault.gear.data.ReadOnlyVaultGearData;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.item.VaultGearItem;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModGearAttributes;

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
 * Rolls vault gear: tickGearRoll draws rarity and model while the gear is unidentified, and
 * initializeGear identifies it, giving it its affix slots, repairs, potential, implicits and
 * affixes from the item's tier config.
 */
public class GearRollHelper {
    /**
     * Shared by every roll in this class and by callers, since it is public.
     */
    public static final Random rand = new Random();

    /**
     * Rarity and model are drawn again on every tick until the gear is identified.
     */
    public static void tickGearRoll(ItemStack stack, @Nullable Player player) {
        VaultGearData data = VaultGearData.read(stack);
        if (data.getState() == VaultGearState.IDENTIFIED) {
            return;
        }
        if (ModConfigs.VAULT_GEAR_TYPE_CONFIG != null) {
            // The pool named by the gear's GEAR_ROLL_TYPE is used; if that attribute is absent or
            // the config has no pool by that name, the default pool is drawn from instead.
            VaultGearRarity rarity = data.getFirstValue(ModGearAttributes.GEAR_ROLL_TYPE)
                    .flatMap(ModConfigs.VAULT_GEAR_TYPE_CONFIG::getRollPool)
                    .orElse(ModConfigs.VAULT_GEAR_TYPE_CONFIG.getDefaultRoll())
                    .getRandom(rand);
            data.setRarity(rarity);
        }
        // Gear carrying a unique key keeps its model and never gets a random one here.
        if (stack.m_41720_() instanceof VaultGearItem gearItem && !data.hasAttribute(ModGearAttributes.UNIQUE_ITEM_KEY)) {
            ResourceLocation model = gearItem.getRandomModel(stack, rand, player, null);
            // A look that rolls at special rarity only (the ascension forge's) is never found on gear.
            if (model != null && ModConfigs.GEAR_MODEL_ROLL_RARITIES.getRarityOf(stack.m_41720_(), model) != VaultGearRarity.SPECIAL) {
                data.createOrReplaceAttributeValue(ModGearAttributes.GEAR_MODEL, model);
            }
        }
        // Rarity and model live only in the read copy until this write.
        data.write(stack);
    }

    public static void initializeGear(ItemStack stack) {
        initializeGear(stack, null);
    }

    /**
     * Identifies the gear and rolls its content; gear already identified is left as it is.
     */
    public static void initializeGear(ItemStack stack, @Nullable Player player) {
        VaultGearData data = VaultGearData.read(stack);
        if (data.getState() == VaultGearState.IDENTIFIED) {
            return;
        }
        // Scrappy gear with no roll pool of its own gets a fresh rarity from the default pool
        // before anything below depends on it.
        if (data.getRarity() == VaultGearRarity.SCRAPPY && !data.hasAttribute(ModGearAttributes.GEAR_ROLL_TYPE) && ModConfigs.VAULT_GEAR_TYPE_CONFIG != null) {
            data.setRarity(ModConfigs.VAULT_GEAR_TYPE_CONFIG.getDefaultRoll().getRandom(rand));
        }
        // Read after the possible redraw, so slots, repairs and potential follow the new rarity.
        VaultGearRarity rarity = data.getRarity();
        data.setState(VaultGearState.IDENTIFIED);
        data.createOrReplaceAttributeValue(ModGearAttributes.PREFIXES, getPrefixSlots(rarity));
        data.createOrReplaceAttributeValue(ModGearAttributes.SUFFIXES, getSuffixSlots(rarity));
        // Repair slots already set above zero are kept.
        if (data.getRepairSlots() <= 0) {
            data.setRepairSlots(getRepairSlots(rarity));
        }
        // Current and maximum potential start equal; with a rarity of ordinal 3 both become 50.
        int potential = getCraftingPotential(rarity);
        data.createOrReplaceAttributeValue(ModGearAttributes.CRAFTING_POTENTIAL, potential);
        data.createOrReplaceAttributeValue(ModGearAttributes.MAX_CRAFTING_POTENTIAL, potential);

        Optional<VaultGearTierConfig> config = VaultGearTierConfig.getConfig(stack);
        if (config.isPresent()) {
            int level = data.getItemLevel();
            // Implicits already on the gear are kept, and none are added on top.
            if (data.getModifiers(VaultGearModifier.AffixType.IMPLICIT).isEmpty()) {
                for (VaultGearModifier<?> implicit : config.get().generateImplicits(level, rand)) {
                    data.addModifier(VaultGearModifier.AffixType.IMPLICIT, implicit, true);
                }
            }
            // A unique also rolls the modifiers its entry names, from the unique tier config.
            data.getFirstValue(ModGearAttributes.UNIQUE_ITEM_KEY).flatMap(ModConfigs.UNIQUE_GEAR::getEntry).ifPresent(unique ->
                    VaultGearTierConfig.getUniqueConfig().ifPresent(uniques -> unique.getModifierIdentifiers().forEach((affix, ids) -> ids.forEach(id ->
                            Optional.ofNullable(uniques.generateModifier(id, level, rand)).ifPresent(rolled -> data.addModifier(affix.affixType(), rolled, true))))));
            // Runs after the unique modifiers, so any they added as prefixes or suffixes already
            // take up slots and modifier groups.
            fillExplicits(data, config.get(), level, rand);
            if (canGenerateLegendaryModifier(player, data)) {
                VaultGearLegendaryHelper.addLegendary(data, config.get(), rand);
            }
        }
        data.write(stack);
    }

    /**
     * Rolls affixes into every free prefix and suffix slot, one per modifier group.
     */
    public static void fillExplicits(VaultGearData data, VaultGearTierConfig config, int level, Random random) {
        // Seeded with the groups already present, and grown with each roll, so no group appears
        // twice across prefixes and suffixes together.
        Set<String> takenGroups = new HashSet<>(data.getExistingModifierGroups(VaultGearData.Type.EXPLICIT_MODIFIERS));
        for (VaultGearModifier.AffixType type : VaultGearModifier.AffixType.explicits()) {
            int free = freeSlots(data, type);
            for (int i = 0; i < free; i++) {
                Optional<VaultGearModifier<?>> rolled = config.getRandomModifier(type, level, random, takenGroups);
                // When the config has nothing left to give, the remaining slots of this type stay
                // empty, but the next affix type is still tried.
                if (rolled.isEmpty()) {
                    break;
                }
                takenGroups.add(rolled.get().getModifierGroup());
                data.addModifier(type, rolled.get(), true);
            }
        }
    }

    /**
     * How many more affixes of the explicit type the gear has room for.
     */
    public static int freeSlots(ReadOnlyVaultGearData data, VaultGearModifier.AffixType type) {
        // Implicits have no slot limit counted here.
        if (type == VaultGearModifier.AffixType.IMPLICIT) {
            return 0;
        }
        // A missing count reads as 0. With 3 prefixes allowed and 1 present this returns 2; with
        // more present than allowed the max keeps it at 0.
        int allowed = data.getFirstValue(type == VaultGearModifier.AffixType.PREFIX ? ModGearAttributes.PREFIXES : ModGearAttributes.SUFFIXES).orElse(0);
        return Math.max(0, allowed - data.getModifiers(type).size());
    }

    /**
     * Gear that dropped flagged as legendary gets a legendary affix when it is identified.
     */
    public static boolean canGenerateLegendaryModifier(@Nullable Player player, ReadOnlyVaultGearData data) {
        // The player argument plays no part; only the gear's own IS_LEGENDARY values, merged so
        // that any true value wins, decide.
        return data.get(ModGearAttributes.IS_LEGENDARY, VaultGearAttributeTypeMerger.anyTrue());
    }

    /**
     * One modifier of the listed groups, the group drawn at random among those with a tier for
     * the level.
     */
    public static Optional<VaultGearModifier<?>> rollOneOf(VaultGearTierConfig config, List<ResourceLocation> oneOf, int level, Random random) {
        // Ids with no tier group, or with no modifier for this level, are dropped before the draw.
        List<ResourceLocation> available = oneOf.stream()
                .filter(id -> config.getTierGroup(id) != null && !config.getTierGroup(id).getModifiersForLevel(level).isEmpty())
                .toList();
        if (available.isEmpty()) {
            return Optional.empty();
        }
        // Each remaining id is equally likely: with three ids listed and one dropped, nextInt(2)
        // picks between the other two. A null from the config becomes an empty result.
        return Optional.ofNullable(config.generateModifier(available.get(random.nextInt(available.size())), level, random));
    }

    public static int getPrefixSlots(VaultGearRarity rarity) {
        // As a switch expression over the enum, it must cover every rarity, so a new rarity cannot
        // compile until it is given a count here and in the two methods below.
        return switch (rarity) {
            case SCRAPPY -> 0;
            case COMMON -> 1;
            case RARE, EPIC, SPECIAL -> 2;
            case OMEGA, UNIQUE, CHAOTIC -> 3;
        };
    }

    public static int getSuffixSlots(VaultGearRarity rarity) {
        return switch (rarity) {
            case SCRAPPY -> 0;
            case COMMON, RARE -> 1;
            case EPIC, SPECIAL -> 2;
            case OMEGA, UNIQUE, CHAOTIC -> 3;
        };
    }

    public static int getRepairSlots(VaultGearRarity rarity) {
        return switch (rarity) {
            case SCRAPPY -> 1;
            case COMMON -> 2;
            case RARE, SPECIAL -> 3;
            case EPIC -> 4;
            case OMEGA, UNIQUE, CHAOTIC -> 5;
        };
    }

    public static int getCraftingPotential(VaultGearRarity rarity) {
        // Depends on the declaration order of the rarities: ordinal 0 gives 20, and each later
        // rarity adds 10.
        return 20 + 10 * rarity.ordinal();
    }
}
