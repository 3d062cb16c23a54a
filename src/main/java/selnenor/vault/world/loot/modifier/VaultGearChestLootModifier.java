/*
 * Adds at most one freshly rolled gear item to the loot of vanilla chest tables. doApply filters
 * by loot table id, then rolls against chance. rollChestGear picks an item from the pool, stores
 * level 0, a rarity, the loot flag and an optional model in its gear data, runs the gear roll, and
 * then marks the item non-recyclable. The nested Serializer reads both chances from JSON, with
 * defaults, and writes them back.
 */
package selnenor.vault.world.loot.modifier;

import com.google.gson.JsonObject;

import selnenor.vault.gear.GearRollHelper;
import selnenor.vault.gear.VaultGearRarity;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.item.VaultGearItem;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModItems;

import java.util.List;
import java.util.Random;

import javax.annotation.Nonnull;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraftforge.common.loot.GlobalLootModifierSerializer;
import net.minecraftforge.common.loot.LootModifier;

public class VaultGearChestLootModifier extends LootModifier {

	/**
	 * Each of the nine items is equally likely, because the index is drawn uniformly from the list
	 * size.
	 */
	private static final List<Item> GEAR_POOL = List.of(
		ModItems.SWORD,
		ModItems.AXE,
		ModItems.HELMET,
		ModItems.CHESTPLATE,
		ModItems.LEGGINGS,
		ModItems.BOOTS,
		ModItems.SHIELD,
		ModItems.WAND,
		ModItems.FOCUS
	);

	/**
	 * Compared against nextFloat in [0,1). For example, 0.02 adds an item to roughly one
	 * qualifying chest in fifty, 0 never adds one and 1 or more always does.
	 */
	private final float chance;
	/**
	 * The share of rolled items that come out COMMON rather than SCRAPPY. With the default 0.05,
	 * about one item in twenty is COMMON.
	 */
	private final float commonRarityChance;

	protected VaultGearChestLootModifier(LootItemCondition[] conditionsIn, float chance, float commonRarityChance) {
		super(conditionsIn);
		this.chance = chance;
		this.commonRarityChance = commonRarityChance;
	}

	@Nonnull
	@Override
	protected List<ItemStack> doApply(List<ItemStack> generatedLoot, LootContext context) {
		ResourceLocation lootTable = context.getQueriedLootTableId();
		// Only tables in the minecraft namespace whose path starts with chests/ qualify, such as
		// minecraft:chests/simple_dungeon. Any other table's loot is returned unchanged.
		if (!"minecraft".equals(lootTable.m_135827_()) || !lootTable.m_135815_().startsWith("chests/")) {
			return generatedLoot;
		}

		Random random = context.m_78933_();
		if (random.nextFloat() >= this.chance) {
			return generatedLoot;
		}

		generatedLoot.add(this.rollChestGear(random));
		return generatedLoot;
	}

	private ItemStack rollChestGear(Random random) {
		Item item = GEAR_POOL.get(random.nextInt(GEAR_POOL.size()));
		ItemStack stack = new ItemStack(item);

		VaultGearRarity rarity = random.nextFloat() < this.commonRarityChance
			? VaultGearRarity.COMMON
			: VaultGearRarity.SCRAPPY;

		VaultGearData data = VaultGearData.read(stack);
		data.setItemLevel(0);
		data.setRarity(rarity);
		data.createOrReplaceAttributeValue(ModGearAttributes.IS_LOOT, true);

		if (item instanceof VaultGearItem gearItem) {
			ResourceLocation modelKey = gearItem.getRandomModel(stack, random, null, null);
			// A look that rolls at special rarity only (the ascension forge's) is never found on gear.
			if (modelKey != null && ModConfigs.GEAR_MODEL_ROLL_RARITIES.getRarityOf(item, modelKey) != VaultGearRarity.SPECIAL) {
				data.createOrReplaceAttributeValue(ModGearAttributes.GEAR_MODEL, modelKey);
				data.write(stack);
			}
		}

		data.write(stack);
		GearRollHelper.initializeGear(stack);

		// The data is read again after initializeGear, so the write below adds the flag to the
		// rolled data instead of putting back the pre-roll copy held in data.
		VaultGearData postRoll = VaultGearData.read(stack);
		postRoll.createOrReplaceAttributeValue(ModGearAttributes.NON_RECYCLABLE, true);
		postRoll.write(stack);

		return stack;
	}

	public static class Serializer extends GlobalLootModifierSerializer<VaultGearChestLootModifier> {
		@Override
		public VaultGearChestLootModifier read(ResourceLocation location, JsonObject object, LootItemCondition[] conditions) {
			// A missing key falls back to the default given here. write emits both keys, so a
			// serialize-and-read round trip keeps the configured values.
			float chance = GsonHelper.m_13820_(object, "chance", 0.02f);
			float commonRarityChance = GsonHelper.m_13820_(object, "common_rarity_chance", 0.05f);
			return new VaultGearChestLootModifier(conditions, chance, commonRarityChance);
		}

		@Override
		public JsonObject write(VaultGearChestLootModifier instance) {
			JsonObject obj = this.makeConditions(instance.conditions);
			obj.addProperty("chance", instance.chance);
			obj.addProperty("common_rarity_chance", instance.commonRarityChance);
			return obj;
		}
	}
}
