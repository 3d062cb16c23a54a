/*
 * Prices, validates and performs raising a unique gear piece to the player's target level, which
 * is the player's vault level limited by the gear catalogue's level cap. check builds an immutable
 * Check from the player, the gear stack and a Stock of items, for a station screen to read. apply
 * repeats that check on the server, takes payment through StationPayment and then runs the
 * registered LEVEL_UP modification. levelUp is the shared core: it rolls every tiered modifier
 * again at the new level and writes the result back, and preview runs it on a copy.
 */
package selnenor.vault.gear.modification;

import selnenor.vault.config.gear.VaultGearTierConfig;
import selnenor.vault.container.spi.StationPayment;
import selnenor.vault.gear.attribute.VaultGearAttributeInstance;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.data.GearDataCache;
import selnenor.vault.gear.data.GearRollQuality;
import selnenor.vault.gear.data.ReadOnlyVaultGearData;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.item.VaultGearItem;
import selnenor.vault.gear.marks.GearAction;
import selnenor.vault.gear.marks.GearRules;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModGearModifications;
import selnenor.vault.init.ModItems;
import selnenor.vault.util.SidedHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class UniqueLevelUp {
   /**
    * Shard cost of any level-up that gains at least one level, whatever the number of levels
    * gained.
    */
   public static final int SHARDS_PER_LEVEL_UP = 4;
   /**
    * Scrap cost for each level gained; for example, going from level 10 to 13 costs 3 × 16 = 48
    * scrap.
    */
   public static final int SCRAP_PER_LEVEL     = 16;

   private UniqueLevelUp() { }

   public static ItemStack shardStack() { return new ItemStack(ModItems.UNIQUE_SHARD); }
   public static ItemStack scrapStack() { return new ItemStack(ModItems.VAULT_SCRAP); }

   /**
    * allowed means no rule, level cap or config refuses the piece; usable also requires enough
    * resources. The costs and the amounts held are filled in even when the action is refused.
    */
   public record Check(
           boolean usable,
           boolean allowed,
           @Nullable Component error,
           boolean hasGear,
           int fromLevel,
           int toLevel,
           int shards,
           int scrap,
           long shardsHave,
           long scrapHave,
           boolean creative) {
      /**
       * A creative player counts as having enough of any amount.
       */
      public boolean enoughShards() {
         return this.creative || this.shardsHave >= (long)this.shards;
      }

      public boolean enoughScrap() {
         return this.creative || this.scrapHave >= (long)this.scrap;
      }
   }

   /**
    * Empty result with every flag false and no error message.
    */
   public static Check noGear() {
      return new Check(false, false, null, false, 0, 0, 0, 0, 0L, 0L, false);
   }

   public static Check check(Player player, ItemStack gear, GearModificationAction.Stock stacks) {
      boolean creative = player.m_7500_();
      long shardsHave = stacks.count(shardStack());
      long scrapHave = stacks.count(scrapStack());
      int toLevel = targetLevel(player);
      if (!gear.m_41619_() && gear.m_41720_() instanceof VaultGearItem && VaultGearData.hasData(gear)) {
         ReadOnlyVaultGearData data = GearDataCache.readVaultGear(gear);
         int fromLevel = data.getItemLevel();
         // Clamped at zero so that a player below the gear's level gets a zero cost rather than a
         // negative one; for example, target 40 and gear level 50 give 0 levels.
         int levels = Math.max(0, toLevel - fromLevel);
         int shards = levels > 0 ? 4 : 0;
         int scrap = levels * 16;
         // Refusal reasons take priority. Missing resources are only reported for an allowed
         // piece, so a refused piece shows its refusal and not a cost shortage.
         Component error = refusal(gear, fromLevel, toLevel);
         boolean allowed = error == null;
         if (allowed && !creative) {
            List<String> missing = new ArrayList<>();
            if (shardsHave < (long)shards) {
               missing.add("Unique Shards");
            }

            if (scrapHave < (long)scrap) {
               missing.add("Vault Scrap");
            }

            // Both shortages are joined into one message, for example "Not enough Unique Shards,
            // Vault Scrap".
            if (!missing.isEmpty()) {
               error = new TextComponent("Not enough " + String.join(", ", missing));
            }
         }

         // The error is turned red on a copy; usable and a null error always go together.
         return new Check(
                 error == null, allowed, error == null ? null : red(error), true, fromLevel, toLevel, shards, scrap, shardsHave, scrapHave, creative
         );
      } else {
         // Holdings and target level are still reported so the screen can show them without gear.
         return new Check(
                 false, false, red(new TextComponent("Place a unique first")), false, 0, toLevel, 0, 0, shardsHave, scrapHave, creative
         );
      }
   }

   /**
    * For example, vault level 120 with a cap of 100 gives 100, and vault level 30 gives 30.
    */
   public static int targetLevel(Player player) {
      return Math.min(SidedHelper.getVaultLevel(player), ModConfigs.GEAR_CATALOGUE.getLevelCap());
   }

   /**
    * Works on a copy, so the shown stack is never changed.
    */
   public static ItemStack preview(ItemStack gear, int toLevel) {
      ItemStack copy = gear.m_41777_();
      levelUp(copy, toLevel);
      return copy;
   }

   // server-side: re-checks, spends the cost, then applies the level-up modification
   public static boolean apply(ServerPlayer player, ItemStack gear) {
      // Checks again against the server's own view of the player's items, so a stale client state
      // cannot get a free or refused level-up through.
      Check check = check(player, gear, GearModificationAction.Stock.of(player));
      if (!check.usable()) {
         return false;
      }
      List<ItemStack> costs = List.of(withCount(shardStack(), check.shards()), withCount(scrapStack(), check.scrap()));
      // If payment fails, nothing has been applied and false is returned.
      if (!StationPayment.pay(player, costs, 1)) {
         return false;
      }
      // The shard stack is passed only as the material argument. LevelUpModification works out the
      // target level again and calls levelUp.
      return ModGearModifications.LEVEL_UP.apply(gear, shardStack(), player, new Random());
   }

   public static boolean levelUp(ItemStack gear, int toLevel) {
      VaultGearData data = VaultGearData.read(gear);
      VaultGearTierConfig config = VaultGearTierConfig.getConfig(gear).orElse(null);
      // Only raises the level. Without a tier config, or at an equal or lower target, the stack is
      // left unwritten and false is returned.
      if (config != null && toLevel > data.getItemLevel()) {
         // Seeded only by the target level, so preview and apply roll the same values for the same
         // piece and target.
         Random sameEverywhere = new Random(toLevel);
         List<VaultGearAttributeInstance<?>> baseAttributes = new ArrayList<>();
         // Snapshot into a list, because the loop below removes and adds attributes on the same
         // data.
         VaultGearData.Type.ATTRIBUTES.getAttributeSource(data).forEach(baseAttributes::add);

         for (VaultGearAttributeInstance<?> instance : baseAttributes) {
            // Crafting potential attributes are left untouched; other modifiers without a tier
            // group are skipped.
            if (instance instanceof VaultGearModifier<?> modifier && !isPotential(modifier)) {
               VaultGearTierConfig.ModifierTierGroup group = config.getTierGroupOf(modifier);
               if (group != null) {
                  VaultGearModifier<?> raised = GearRollQuality.atLevel(modifier, group, toLevel, sameEverywhere);
                  // Compared by identity: an attribute is swapped only when atLevel returned a
                  // different object.
                  if (raised != modifier) {
                     data.removeAttribute(modifier.getAttribute(), VaultGearData.Type.ATTRIBUTES);
                     data.addAttribute(raised);
                  }
               }
            }
         }

         for (VaultGearModifier.AffixType type : VaultGearModifier.AffixType.values()) {
            // Copied first because replaceModifierInPlace changes the list being walked; replacing
            // in place keeps the affix order.
            for (VaultGearModifier<?> modifier : new ArrayList<>(data.getModifiers(type))) {
               VaultGearTierConfig.ModifierTierGroup group = config.getTierGroupOf(modifier);
               if (group != null) {
                  VaultGearModifier<?> raised = GearRollQuality.atLevel(modifier, group, toLevel, sameEverywhere);
                  if (raised != modifier) {
                     data.replaceModifierInPlace(modifier, raised);
                  }
               }
            }
         }

         // The item level is set only after every modifier has been raised, and nothing is saved
         // to the stack until write.
         data.setItemLevel(toLevel);
         data.write(gear);
         return true;
      } else {
         return false;
      }
   }

   @Nullable
   private static Component refusal(ItemStack gear, int fromLevel, int toLevel) {
      Optional<GearRules.Refusal> refusal = GearRules.check(GearAction.LEVEL_UP, gear);
      if (refusal.isPresent()) {
         return refusal.get().message();
      } else {
         int levelCap = ModConfigs.GEAR_CATALOGUE.getLevelCap();
         if (fromLevel >= levelCap) {
            return new TextComponent("Its numbers stop growing at Lvl " + levelCap);
         } else if (toLevel <= fromLevel) {
            return new TextComponent("Already at your level");
         } else {
            return VaultGearTierConfig.getConfig(gear).isEmpty() ? new TextComponent("This piece can't level up") : null;
         }
      }
   }

   private static boolean isPotential(VaultGearModifier<?> modifier) {
      return modifier.getAttribute() == ModGearAttributes.CRAFTING_POTENTIAL
              || modifier.getAttribute() == ModGearAttributes.MAX_CRAFTING_POTENTIAL;
   }

   private static ItemStack withCount(ItemStack stack, int count) {
      ItemStack copy = stack.m_41777_();
      copy.m_41764_(count);
      return copy;
   }

   /**
    * Returns a red copy; the component passed in keeps its own style.
    */
   private static Component red(Component component) {
      return component.m_6881_().m_130940_(ChatFormatting.RED);
   }
}
