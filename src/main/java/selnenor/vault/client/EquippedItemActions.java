/*
 * Maps client-side uses of equipped items to server messages, screens or hints. useWornItem picks
 * an action by the item's type, and most actions only send a message through ModNetwork, leaving
 * the effect to the server. Temporal uses first check for an active client vault and otherwise
 * show a red hint, while openCompass opens VaultCompassScreen locally or explains what blocks it.
 */
package selnenor.vault.client;

import selnenor.vault.client.gui.screen.VaultCompassScreen;
import selnenor.vault.core.vault.ClientVaults;
import selnenor.vault.gear.data.GearDataCache;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.item.AntiqueStampCollectorBook;
import selnenor.vault.item.CardDeckItem;
import selnenor.vault.item.CoinPouchItem;
import selnenor.vault.item.CompanionItem;
import selnenor.vault.item.CompassAccess;
import selnenor.vault.item.MagnetItem;
import selnenor.vault.item.bottle.BottleItem;
import selnenor.vault.item.gear.VaultCharmItem;
import selnenor.vault.network.message.OpenCardDeckMessage;
import selnenor.vault.network.message.OpenInventoryContainerMessage;
import selnenor.vault.network.message.ServerboundMagnetKeepListMessage;
import selnenor.vault.network.message.ServerboundMagnetToggleMessage;
import selnenor.vault.network.message.ServerboundUseCompanionTemporalMessage;
import selnenor.vault.network.message.ServerboundUseGodCharmTemporalMessage;
import selnenor.vault.network.message.potion.ServerboundPotionCycleModeMessage;
import selnenor.vault.network.message.potion.ServerboundPotionDrinkMessage;
import selnenor.vault.network.message.potion.ServerboundPotionEquipMessage;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class EquippedItemActions {
   private static final String ONLY_IN_VAULT_KEY = "the_vault.equipped_item.only_in_vault";
   private static final String COMPASS_NEEDS_RESEARCH_KEY = "the_vault.equipped_item.compass_needs_research";
   private static final String COMPASS_NEEDS_ITEM_KEY = "the_vault.equipped_item.compass_needs_item";

   private EquippedItemActions() {
   }

   /**
    * Branches are checked in order and the first matching type wins; a charm without
    * RANDOM_VAULT_GOD_MODIFIER falls through to the book check and then returns false. True means
    * the item was recognised, even when the vault check then sends nothing.
    */
   public static boolean useWornItem(LocalPlayer player, ItemStack stack) {
      Item item = stack.m_41720_();
      if (item instanceof CardDeckItem) {
         openWornDeck();
      } else if (item instanceof CoinPouchItem) {
         openWornPouch();
      } else if (item instanceof MagnetItem) {
         // With Screen.m_96638_ true the magnet mode is cycled; otherwise its keep list is opened.
         if (Screen.m_96638_()) {
            cycleMagnetMode();
         } else {
            openMagnetKeepList();
         }
      } else if (item instanceof BottleItem) {
         cyclePotionDrinkMode();
      } else if (item instanceof CompanionItem) {
         useCompanionTemporal(player);
      } else if (item instanceof VaultCharmItem && hasCharmTemporal(stack)) {
         useCharmTemporal(player);
      } else {
         if (!(item instanceof AntiqueStampCollectorBook)) {
            return false;
         }

         openWornAntiqueBook();
      }

      return true;
   }

   public static void openWornDeck() {
      // The deck message takes 0 and true, unlike the -1 slot sent for the pouch and the antique
      // book.
      ModNetwork.sendToServer(new OpenCardDeckMessage(0, true));
   }

   public static void openWornPouch() {
      // Pouch and antique book both pass -1 as the slot and differ only in the Type value.
      ModNetwork.sendToServer(new OpenInventoryContainerMessage(-1, OpenInventoryContainerMessage.Type.COIN_POUCH));
   }

   public static void openWornAntiqueBook() {
      ModNetwork.sendToServer(new OpenInventoryContainerMessage(-1, OpenInventoryContainerMessage.Type.ANTIQUE_BOOK));
   }

   public static void openCompass(LocalPlayer player) {
      // With no active vault, null is passed to findLock; any lock value outside these cases does
      // nothing.
      switch (CompassAccess.findLock(player, ClientVaults.getActive().orElse(null))) {
         case NONE:
            Minecraft.m_91087_().m_91152_(new VaultCompassScreen());
            break;
         case NEEDS_RESEARCH:
            showHint(player, "the_vault.equipped_item.compass_needs_research");
            break;
         case NEEDS_COMPASS_ITEM:
            showHint(player, "the_vault.equipped_item.compass_needs_item");
      }
   }

   public static void cycleMagnetMode() {
      ModNetwork.sendToServer(ServerboundMagnetToggleMessage.INSTANCE);
   }

   public static void openMagnetKeepList() {
      ModNetwork.sendToServer(ServerboundMagnetKeepListMessage.open());
   }

   public static void drinkPotion() {
      ModNetwork.sendToServer(new ServerboundPotionDrinkMessage());
   }

   public static void cyclePotionDrinkMode() {
      ModNetwork.sendToServer(new ServerboundPotionCycleModeMessage());
   }

   /**
    * Only stacks accepted by BottleItem.isPotion send the equip message with the given slot;
    * anything else sends nothing and returns false.
    */
   public static boolean equipPotionFromInventory(ItemStack stack, int inventorySlot) {
      if (!BottleItem.isPotion(stack)) {
         return false;
      } else {
         ModNetwork.sendToServer(new ServerboundPotionEquipMessage(inventorySlot));
         return true;
      }
   }

   public static void useCompanionTemporal(LocalPlayer player) {
      if (isInVault(player)) {
         ModNetwork.sendToServer(ServerboundUseCompanionTemporalMessage.INSTANCE);
      }
   }

   public static void useCharmTemporal(LocalPlayer player) {
      if (isInVault(player)) {
         ModNetwork.sendToServer(ServerboundUseGodCharmTemporalMessage.INSTANCE);
      }
   }

   private static boolean hasCharmTemporal(ItemStack charmStack) {
      // The charm's temporal use is offered only when its cached gear data has the
      // RANDOM_VAULT_GOD_MODIFIER attribute.
      return GearDataCache.read(charmStack).hasAttribute(ModGearAttributes.RANDOM_VAULT_GOD_MODIFIER);
   }

   /**
    * When false it has already shown the only-in-vault hint, so callers need not report it.
    */
   private static boolean isInVault(LocalPlayer player) {
      if (ClientVaults.getActive().isPresent()) {
         return true;
      } else {
         showHint(player, "the_vault.equipped_item.only_in_vault");
         return false;
      }
   }

   private static void showHint(LocalPlayer player, String translationKey) {
      // Hints are red and passed to m_5661_ with true, the same call CompassKeyHint uses for its
      // yellow hint.
      player.m_5661_(new TranslatableComponent(translationKey).m_130940_(ChatFormatting.RED), true);
   }
}
