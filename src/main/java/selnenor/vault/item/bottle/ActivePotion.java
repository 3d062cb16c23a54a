package selnenor.vault.item.bottle;

import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.world.data.ServerVaults;

import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Reads which Vault Potion is "active" for a player.
 */
public final class ActivePotion {
   private ActivePotion() {
   }

   /**
    * The potion that is live for this player right now.
    *
    * <ul>
    *   <li>Outside a vault it is the first carried potion.</li>
    *   <li>Inside a vault it is the first carried potion bound to the current
    *       vault; when the current vault id is unknown (client side), the first
    *       carried potion bound to any vault.</li>
    * </ul>
    *
    * Returns the empty stack when no potion qualifies.
    */
   public static ItemStack of(Player player) {
      // Outside a vault the bound vault is ignored, so the first carried potion counts even if
      // unbound.
      if (!VaultUtils.isVaultLevel(player.f_19853_)) {
         return pickedOnVaultEntry(player);
      }

      Optional<UUID> currentVaultId = currentVaultId(player);

      return carried(player)
         .filter(stack -> isBoundTo(stack, currentVaultId))
         .findFirst()
         .orElse(ItemStack.f_41583_);
   }

   /**
    * The first carried potion: the curio, then the offhand, then inventory order.
    */
   public static ItemStack pickedOnVaultEntry(Player player) {
      return carried(player).findFirst().orElse(ItemStack.f_41583_);
   }

   public static boolean isActive(Player player, ItemStack stack) {
      // Compares by identity: an equal copy of the active stack does not count.
      return BottleItem.isPotion(stack) && of(player) == stack;
   }

   /**
    * Whether the player carries two or more potions.
    */
   public static boolean carriesMoreThanOne(Player player) {
      // limit(2) stops the scan once a second potion is found.
      return carried(player).limit(2).count() > 1;
   }

   /** Carried potions bound to the given vault. */
   public static Stream<ItemStack> boundTo(Player player, UUID vaultId) {
      return carried(player).filter(stack -> BottleItem.getBoundVault(stack).filter(vaultId::equals).isPresent());
   }

   /** Every potion the player carries: curio, offhand, then inventory order. */
   public static Stream<ItemStack> carried(Player player) {
      // Empty results from getSlotted are dropped by the isPotion filter, so a missing curio costs
      // no place in the order.
      return Stream.concat(Stream.of(BottleItem.getSlotted(player), player.m_21206_()), player.m_150109_().f_35974_.stream())
         .filter(BottleItem::isPotion);
   }

   /**
    * The id of the vault the player is in, if any. Always empty on the client side.
    */
   private static Optional<UUID> currentVaultId(Player player) {
      if (player.f_19853_.m_5776_()) {
         return Optional.empty();
      }
      return ServerVaults.get(player.f_19853_).map(vault -> vault.get(Vault.ID));
   }

   /**
    * Whether the potion is bound to a vault and, when the current vault id is
    * known, to that very vault.
    */
   private static boolean isBoundTo(ItemStack potion, Optional<UUID> currentVaultId) {
      Optional<UUID> boundVault = BottleItem.getBoundVault(potion);
      // An unbound potion never qualifies inside a vault, on either side.
      return boundVault.isPresent() && (currentVaultId.isEmpty() || currentVaultId.equals(boundVault));
   }
}
