/*
 * Holds the royale-mode loot settings: weighted loot-table presets, tile-to-loot-table remapping,
 * ore drop chance and size, per-entity mob loot and infusion chances, and a negative modifier
 * reference. Tile and entity lookups test predicates in map iteration order, and the first match
 * wins. Matches are memoized in static caches that all instances share. Those caches are cleared
 * whenever a new instance is constructed. generate draws up to numberOfSelections distinct
 * presets, runs each one's loot table for the player and post-processes every resulting stack.
 */
package selnenor.vault.config;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.gson.annotations.Expose;

import selnenor.vault.VaultMod;
import selnenor.vault.core.Version;
import selnenor.vault.core.data.key.LootTableKey;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.core.vault.VaultRegistry;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.core.vault.modifier.registry.VaultModifierRegistry;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.core.world.data.entity.EntityPredicate;
import selnenor.vault.core.world.data.tile.PartialTile;
import selnenor.vault.core.world.data.tile.TilePredicate;
import selnenor.vault.core.world.loot.generator.LootTableGenerator;
import selnenor.vault.core.world.roll.IntRoll;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.item.core.DataInitializationItem;
import selnenor.vault.item.core.DataTransferItem;
import selnenor.vault.item.core.VaultLevelItem;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;

import lombok.Data;
import lombok.Getter;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class RoyaleLootConfig extends Config {
   @Expose
   public WeightedList<ResourceLocation> presets = new WeightedList<>();
   @Expose
   public int numberOfSelections = 3;
   @Expose
   public Map<TilePredicate, ResourceLocation> lootRemapper;
   @Expose
   @Getter
   private float oreChance;
   @Expose
   @Getter
   private IntRoll oreDropSize;
   @Expose
   private Map<EntityPredicate, RoyaleLootConfig.MobLoot> mobLoot;
   @Expose
   private Map<EntityPredicate, Float> infusionChances;
   @Expose
   private String negativeModifier;
   /**
    * Only present results are stored here, so a tile that matches nothing is rescanned on every
    * call.
    */
   private static final Cache<PartialTile, Optional<ResourceLocation>> LOOT_REMAPPER_CACHE = CacheBuilder.newBuilder().build();
   /**
    * Keyed by entity type registry name, so every entity of one type gets the first match cached
    * for that type.
    */
   private static final Cache<ResourceLocation, Optional<RoyaleLootConfig.MobLoot>> ENTITY_LOOT_CACHE = CacheBuilder.newBuilder().build();
   private static final Cache<ResourceLocation, Optional<RoyaleLootConfig.MobLoot>> ENTITY_INFUSION_CACHE = CacheBuilder.newBuilder().build();

   {
      LOOT_REMAPPER_CACHE.invalidateAll();
      ENTITY_LOOT_CACHE.invalidateAll();
      ENTITY_INFUSION_CACHE.invalidateAll();
   }

   @Override
   public String getName() {
      return "royale_loot";
   }

   @Override
   protected void reset() {
      // Anonymous-subclass initializer that seeds a single preset with weight 2.
      this.presets = new WeightedList<ResourceLocation>() {
         {
            this.add(VaultMod.id("royale_crate"), Integer.valueOf(2));
         }
      };
      this.numberOfSelections = 3;
      this.lootRemapper = new LinkedHashMap<>();
      this.lootRemapper.put(TilePredicate.of(ModBlocks.ORNATE_CHEST), VaultMod.id("royale_crate"));
      this.oreChance = 0.05F;
      this.oreDropSize = IntRoll.ofUniform(1, 3);
      this.mobLoot = new LinkedHashMap<>();
      // The leading "@" makes getNegativeModifiers treat this as a modifier pool id rather than a
      // single modifier.
      this.negativeModifier = "@the_vault:default";
   }

   public Optional<ResourceLocation> getLootRemapper(PartialTile tile) {
      // A cache entry counts as a hit only when it holds a present Optional.
      if (LOOT_REMAPPER_CACHE.getIfPresent(tile) != null && ((Optional)LOOT_REMAPPER_CACHE.getIfPresent(tile)).isPresent()) {
         return LOOT_REMAPPER_CACHE.getIfPresent(tile);
      } else {
         for (Entry<TilePredicate, ResourceLocation> entry : this.lootRemapper.entrySet()) {
            if (entry.getKey().test(tile)) {
               ResourceLocation lootRemapper = entry.getValue();
               LOOT_REMAPPER_CACHE.put(tile, Optional.of(lootRemapper));
               return Optional.of(lootRemapper);
            }
         }

         // A miss is not cached, so the next call scans the predicates again.
         return Optional.empty();
      }
   }

   public Optional<RoyaleLootConfig.MobLoot> getMobLoot(LivingEntity entity) {
      // A null or empty map returns empty without reading or writing the cache.
      if (this.mobLoot != null && !this.mobLoot.isEmpty()) {
         if (ENTITY_LOOT_CACHE.getIfPresent(entity.m_6095_().getRegistryName()) != null
            && ((Optional)ENTITY_LOOT_CACHE.getIfPresent(entity.m_6095_().getRegistryName())).isPresent()) {
            return ENTITY_LOOT_CACHE.getIfPresent(entity.m_6095_().getRegistryName());
         } else {
            for (Entry<EntityPredicate, RoyaleLootConfig.MobLoot> entry : this.mobLoot.entrySet()) {
               if (entry.getKey().test(entity)) {
                  RoyaleLootConfig.MobLoot mobLoot = entry.getValue();
                  ENTITY_LOOT_CACHE.put(entity.m_6095_().getRegistryName(), Optional.of(mobLoot));
                  return Optional.of(mobLoot);
               }
            }

            return Optional.empty();
         }
      } else {
         return Optional.empty();
      }
   }

   public float getInfusionChance(Entity entity) {
      if (this.infusionChances != null && !this.infusionChances.isEmpty()) {
         if (ENTITY_INFUSION_CACHE.getIfPresent(entity.m_6095_().getRegistryName()) != null
            && ((Optional)ENTITY_INFUSION_CACHE.getIfPresent(entity.m_6095_().getRegistryName())).isPresent()) {
            // The cache value is read as a MobLoot, and its chance field is returned.
            return ((RoyaleLootConfig.MobLoot)((Optional)ENTITY_INFUSION_CACHE.getIfPresent(entity.m_6095_().getRegistryName())).get()).chance;
         } else {
            // A match found here is returned directly without being added to the cache.
            for (Entry<EntityPredicate, Float> entry : this.infusionChances.entrySet()) {
               if (entry.getKey().test(entity)) {
                  return entry.getValue().floatValue();
               }
            }

            // 0 is returned both when no predicate matches and when the map is absent.
            return 0.0F;
         }
      } else {
         return 0.0F;
      }
   }

   public List<List<ItemStack>> generate(Player player) {
      List<List<ItemStack>> selections = new ArrayList();
      List<ResourceLocation> usedPresets = new ArrayList();

      for (int i = 0; i < this.numberOfSelections; i++) {
         List<ItemStack> loot = new ArrayList();
         // Pick a preset among those not already used for a previous selection
         Optional<ResourceLocation> preset = this.presets
            .entrySet()
            .stream()
            .filter(e -> !usedPresets.contains(e.getKey()))
            .collect(() -> new WeightedList(), (list, entry) -> list.put(entry.getKey(), entry.getValue()), AbstractMap::putAll)
            .getRandom();
         // When no preset is drawn, this iteration adds no list to selections.
         if (!preset.isEmpty()) {
            usedPresets.add(preset.get());
            LootTableKey table = VaultRegistry.LOOT_TABLE.getKey(preset.get());
            LootTableGenerator generator = new LootTableGenerator(Version.latest(), table, 0.0F);
            generator.setSource(player);
            generator.generate(JavaRandom.ofNanoTime());
            generator.getItems().forEachRemaining(item -> {
               // The converted stack replaces item, so the later initialization steps and the add
               // act on the converted stack.
               item = DataTransferItem.doConvertStack(item);
               DataInitializationItem.doInitialize(item);
               // Vault-specific initialization runs only in a vault level. If no vault is found
               // there, null is passed.
               if (VaultUtils.isVaultLevel(player.f_19853_)) {
                  VaultLevelItem.doInitializeVaultLoot(item, VaultUtils.getVault(player.f_19853_).orElse(null), null);
               }

               loot.add(item);
            });
            // Each drawn preset contributes one list, even if it is empty.
            selections.add(loot);
         }
      }

      return selections;
   }

   public List<VaultModifier<?>> getNegativeModifiers(RandomSource random, int level) {
      // Every "@" is removed before parsing, not just the leading one. The result is used as a
      // pool id and sampled for the given level and random source.
      if (this.negativeModifier.startsWith("@")) {
         return ModConfigs.VAULT_MODIFIER_POOLS.getRandom(ResourceLocation.parse(this.negativeModifier.replace("@", "")), level, random);
      } else {
         // An id that is not registered yields an empty list rather than failing.
         Optional<VaultModifier<?>> modifier = VaultModifierRegistry.getOpt(ResourceLocation.parse(this.negativeModifier));
         return modifier.<List<VaultModifier<?>>>map(List::of).<List<VaultModifier<?>>>orElseGet(List::of);
      }
   }

   @Data
   public static class MobLoot {
      @Expose
      private IntRoll stackSize;
      @Expose
      private float chance;
   }
}
