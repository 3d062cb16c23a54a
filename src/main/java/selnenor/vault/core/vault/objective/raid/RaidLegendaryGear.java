/*
 * Creates and names legendary gear rewards from the raid vault config.
 */
package selnenor.vault.core.vault.objective.raid;

import selnenor.vault.config.raid.RaidVaultConfig;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.gear.data.GearDataCache;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.util.LootInitialization;

import java.util.Optional;

import net.minecraft.world.item.ItemStack;

public final class RaidLegendaryGear {
   private static final String LEGENDARY = "Legendary";

   private RaidLegendaryGear() {
   }

   public static ItemStack roll(RaidVaultConfig.NamedStack reward, int vaultLevel, RandomSource random) {
      // The configured stack goes through loot initialization for the vault level and random
      // source, then is forced to a single item.
      ItemStack gear = LootInitialization.initializeVaultLoot(reward.item, vaultLevel, random);
      gear.m_41764_(1);
      return gear;
   }

   public static String nameOf(ItemStack gear) {
      // The first configured legendary reward with the same item supplies the piece name; unlisted
      // gear gets the kind's generic display name. With roll type R and piece Sword the result is
      // Legendary R Sword, or Legendary Sword without a roll type.
      Optional<String> piece = ModConfigs.RAID_VAULT.getRewards().legendaryGear.stream().filter(reward -> reward.item.m_150930_(gear.m_41720_())).map(reward -> reward.name).findFirst();
      if (piece.isEmpty()) {
         return RaidHoardKind.LEGENDARY_GEAR.getDisplayName();
      } else {
         return GearDataCache.readVaultGear(gear)
            .getFirstValue(ModGearAttributes.GEAR_ROLL_TYPE)
            .map(rollType -> "Legendary " + rollType + " " + piece.get())
            .orElse("Legendary " + piece.get());
      }
   }
}
