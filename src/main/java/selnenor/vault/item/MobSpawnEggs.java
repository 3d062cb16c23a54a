/*
 * Finds the spawn egg to hand out for a mob, sending tiered mobs to their shared random-tier egg.
 * The first use of the nested holder scans every registered RandomTierMobEggItem and maps each of
 * its spawnable types to that egg. A later tier is left out of that map when its drop-table JSON,
 * read from its mod's files, equals the first tier's; such a tier is marked as a repeat instead.
 * pickResultFor returns null for repeat tiers, then tries the family egg, then the plain Forge
 * spawn egg. Both lookups are built once and frozen, so items registered after that first use are
 * never seen.
 */
package selnenor.vault.item;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.registries.ForgeRegistries;

public final class MobSpawnEggs {
	private MobSpawnEggs() {
	}

	/** The egg that spawns this mob, or {@code null} if it has no spawn egg or is a repeat tier. */
	@Nullable
	public static ItemStack pickResultFor(EntityType<?> type) {
		if (isRepeatTier(type)) {
			return null;
		}

		// A family egg is chosen over any plain spawn egg the same type also has.
		RandomTierMobEggItem familyEgg = TierFamilies.FAMILY_EGG_BY_TIER.get(type);
		if (familyEgg != null) {
			return new ItemStack(familyEgg);
		}

		SpawnEggItem egg = ForgeSpawnEggItem.fromEntityType(type);

		return egg == null ? null : new ItemStack(egg);
	}

	/** A tier variant with the first one's drop table. */
	public static boolean isRepeatTier(EntityType<?> type) {
		return TierFamilies.REPEAT_TIERS.contains(type);
	}

	private static final class TierFamilies {
		private static final Map<EntityType<?>, RandomTierMobEggItem> FAMILY_EGG_BY_TIER;
		private static final Set<EntityType<?>> REPEAT_TIERS;

		static {
			Map<EntityType<?>, RandomTierMobEggItem> familyEggByTier = new HashMap<>();
			Set<EntityType<?>> repeatTiers = new HashSet<>();

			for (Item item : ForgeRegistries.ITEMS.getValues()) {
				if (!(item instanceof RandomTierMobEggItem familyEgg)) {
					continue;
				}

				List<EntityType<?>> tiers = familyEgg.getSpawnableTypes();
				// Every family must list at least one type, because an empty list throws here and
				// fails the whole holder's initialisation.
				EntityType<?> firstTier = tiers.get(0);
				// When two families share a tier, putIfAbsent keeps the first egg met in registry
				// order.
				familyEggByTier.putIfAbsent(firstTier, familyEgg);

				for (EntityType<?> laterTier : tiers.subList(1, tiers.size())) {
					if (dropsLikeFirstTier(laterTier, firstTier)) {
						repeatTiers.add(laterTier);
					} else {
						familyEggByTier.putIfAbsent(laterTier, familyEgg);
					}
				}
			}

			// A tier that already has a family egg keeps it.
			repeatTiers.removeAll(familyEggByTier.keySet());

			FAMILY_EGG_BY_TIER = Map.copyOf(familyEggByTier);
			REPEAT_TIERS = Set.copyOf(repeatTiers);
		}

		private static boolean dropsLikeFirstTier(EntityType<?> laterTier, EntityType<?> firstTier) {
			// Two missing tables compare equal, so a later tier with no table found counts as a
			// repeat whenever the first tier's table is missing too.
			return dropTableOf(laterTier).equals(dropTableOf(firstTier));
		}

		/** The mob's drop table JSON from its mod's files, or empty if it can't be found. */
		private static Optional<JsonElement> dropTableOf(EntityType<?> type) {
			ResourceLocation table = type.m_20677_();
			IModFileInfo modFile = ModList.get().getModFileById(table.m_135827_());
			if (modFile == null) {
				return Optional.empty();
			}

			Path tableFile = modFile.getFile().findResource(
					"data", table.m_135827_(), "loot_tables", table.m_135815_() + ".json");
			if (!Files.exists(tableFile)) {
				return Optional.empty();
			}

			try (Reader reader = Files.newBufferedReader(tableFile)) {
				return Optional.of(JsonParser.parseReader(reader));
			} catch (IOException exception) {
				// This is thrown inside the static initialiser, so the holder class fails to load
				// and both lookups become unusable.
				throw new UncheckedIOException("Could not read the drop table " + table, exception);
			}
		}
	}
}
