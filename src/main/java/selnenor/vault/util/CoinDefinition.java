/*
 * Defines four coin tiers worth 1, 9, 81 and 729 bronze in a lazily built map, and converts item
 * stacks and inventory holdings into one common bronze value. To check or pay a price, it first
 * turns each loose coin stack and each counting pouch into a CoinHolding with its bronze value,
 * then takes from those holdings in a chosen order. Overpaid value can be handed back through
 * giveBronzeValue. The map exists only after getCoinDefinition has run, and nextSmallerCoin,
 * coinHoldings and giveBronzeValue read COIN_DEFINITIONS directly, which is why the last two call
 * getCoinDefinition first.
 */
package selnenor.vault.util;

import selnenor.vault.VaultMod;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.item.CoinPouchItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.IntUnaryOperator;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.ItemHandlerHelper;

import org.jetbrains.annotations.Nullable;

public class CoinDefinition {

   /**
    * Null until the first getCoinDefinition call. The LinkedHashMap keeps insertion order, bronze
    * up to platinum.
    */
   public static Map<Item, CoinDefinition> COIN_DEFINITIONS;
   public final Item coinItem;
   /**
    * Going by the map entries, this holds the coin worth a ninth as much (bronze for silver), and
    * null for bronze.
    */
   @Nullable
   public final Item previousHigherDenomination;
   /**
    * Going by the map entries, this holds the coin worth nine times as much (silver for bronze),
    * and null for platinum.
    */
   @Nullable
   public final Item nextLowerDenomination;
   /**
    * Worth in bronze coins; each tier is nine times the one before it.
    */
   public final int coinValue;

   public CoinDefinition(Item coinItem, @Nullable Item nextLowerDenomination, @Nullable Item previousHigherDenomination, int coinValue) {
       this.coinItem = coinItem;
       this.previousHigherDenomination = previousHigherDenomination;
       this.nextLowerDenomination = nextLowerDenomination;
       this.coinValue = coinValue;
   }

   /**
    * Fills the map on the first call. Any item that is not one of the four coins gives an empty
    * Optional.
    */
   public static Optional<CoinDefinition> getCoinDefinition(Item coin) {
       if (COIN_DEFINITIONS == null) {
           COIN_DEFINITIONS = new LinkedHashMap<>();
           COIN_DEFINITIONS.put(ModBlocks.VAULT_BRONZE.m_5456_(), new CoinDefinition(ModBlocks.VAULT_BRONZE.m_5456_(), ModBlocks.VAULT_SILVER.m_5456_(), null, 1));
           COIN_DEFINITIONS.put(ModBlocks.VAULT_SILVER.m_5456_(), new CoinDefinition(ModBlocks.VAULT_SILVER.m_5456_(), ModBlocks.VAULT_GOLD.m_5456_(), ModBlocks.VAULT_BRONZE.m_5456_(), 9));
           COIN_DEFINITIONS.put(ModBlocks.VAULT_GOLD.m_5456_(), new CoinDefinition(ModBlocks.VAULT_GOLD.m_5456_(), ModBlocks.VAULT_PLATINUM.m_5456_(), ModBlocks.VAULT_SILVER.m_5456_(), 81));
           COIN_DEFINITIONS.put(ModBlocks.VAULT_PLATINUM.m_5456_(), new CoinDefinition(ModBlocks.VAULT_PLATINUM.m_5456_(), null, ModBlocks.VAULT_GOLD.m_5456_(), 729));
       }

       return Optional.ofNullable(COIN_DEFINITIONS.get(coin));
   }

   /**
    * Stacks that are not coins add nothing. For example, 2 silver and 3 bronze give 2*9 + 3 = 21.
    * The cast to long keeps large stacks from overflowing int.
    */
   public static long bronzeValueOf(List<ItemStack> costs) {
       long value = 0L;

       for (ItemStack cost : costs) {
           Optional<CoinDefinition> coin = getCoinDefinition(cost.m_41720_());
           if (coin.isPresent()) {
               value += (long)coin.get().coinValue * cost.m_41613_();
           }
       }

       return value;
   }

   /**
    * Rescales a coin price in units of the next smaller coin. For 3 gold, the step is silver and
    * stepsPerCoin is 9, so scaleCount receives 27. A result of 18 gives 2 gold, while 30 is not a
    * multiple of 9 and gives 30 silver. Bronze has no smaller coin, so its step is itself. Any
    * non-coin throws.
    */
   public static ItemStack scaledPrice(ItemStack price, IntUnaryOperator scaleCount) {
       CoinDefinition coin = getCoinDefinition(price.m_41720_())
           .orElseThrow(() -> new IllegalArgumentException("Not a coin: " + price.m_41720_().getRegistryName()));
       CoinDefinition step = nextSmallerCoin(coin).orElse(coin);
       int stepsPerCoin = coin.coinValue / step.coinValue;
       int steps = scaleCount.applyAsInt(price.m_41613_() * stepsPerCoin);
       return steps % stepsPerCoin == 0 ? new ItemStack(coin.coinItem, steps / stepsPerCoin) : new ItemStack(step.coinItem, steps);
   }

   /**
    * Picks the highest value strictly below the given coin. It relies on COIN_DEFINITIONS already
    * being built, which scaledPrice ensures through its own lookup.
    */
   private static Optional<CoinDefinition> nextSmallerCoin(CoinDefinition coin) {
       CoinDefinition best = null;

       for (CoinDefinition candidate : COIN_DEFINITIONS.values()) {
           if (candidate.coinValue < coin.coinValue && (best == null || candidate.coinValue > best.coinValue)) {
               best = candidate;
           }
       }

       return Optional.ofNullable(best);
   }

   /**
    * Keeps every non-coin stack in its original order; pouches count as non-coins here.
    */
   public static List<ItemStack> withoutCoins(List<ItemStack> costs) {
       List<ItemStack> materials = new ArrayList<>(costs.size());

       for (ItemStack cost : costs) {
           if (getCoinDefinition(cost.m_41720_()).isEmpty()) {
               materials.add(cost);
           }
       }

       return materials;
   }

   /**
    * Compares the bronze value of all loose coins and counting pouches with the price. A non-coin
    * currency gives false.
    */
   public static boolean hasEnoughCurrency(List<InventoryUtil.ItemAccess> allItems, ItemStack currency) {
       return getCoinDefinition(currency.m_41720_())
           .map(definition -> totalBronzeValue(allItems) >= (long)definition.coinValue * currency.m_41613_())
           .orElse(false);
   }

   /**
    * Gives how many of this coin the whole holdings are worth, rounded down and capped at
    * Integer.MAX_VALUE. For example, 100 bronze of value in gold gives 1. A non-coin gives 0.
    */
   public static int worthIn(List<InventoryUtil.ItemAccess> allItems, Item coin) {
       return getCoinDefinition(coin)
           .map(definition -> (int)Math.min(2147483647L, totalBronzeValue(allItems) / definition.coinValue))
           .orElse(0);
   }

   /**
    * Matches the exact item only, with no value conversion. An exception from one access is
    * logged, and the remaining accesses are still counted.
    */
   public static int countCoins(List<InventoryUtil.ItemAccess> allItems, Item coin) {
       int availableCount = 0;

       for (InventoryUtil.ItemAccess itemAccess : allItems) {
           try {
               if (itemAccess.getItem() == coin) {
                   availableCount += itemAccess.getStack().m_41613_();
               }
           } catch (Exception e) {
               VaultMod.LOGGER.error("Error while checking currency availability", e);
           }
       }

       return availableCount;
   }

   public static boolean extractCurrency(Player player, List<InventoryUtil.ItemAccess> allItems, ItemStack price) {
       Optional<CoinDefinition> definition = getCoinDefinition(price.m_41720_());
       // A non-coin price returns false without touching the inventory.
       return definition.isPresent() && payBronzeValue(player, allItems, (long)definition.get().coinValue * price.m_41613_());
   }

   public static long totalBronzeValue(List<InventoryUtil.ItemAccess> allItems) {
       long total = 0L;

       for (CoinDefinition.CoinHolding holding : coinHoldings(allItems)) {
           total += holding.bronzeValue();
       }

       return total;
   }

   /**
    * A value of zero or less counts as paid. The total is checked before anything is removed, so a
    * short inventory is left unchanged.
    */
   public static boolean payBronzeValue(Player player, List<InventoryUtil.ItemAccess> allItems, long bronzeValue) {
       if (bronzeValue <= 0L) {
           return true;
       } else {
           List<CoinDefinition.CoinHolding> holdings = coinHoldings(allItems);
           long total = 0L;

           for (CoinDefinition.CoinHolding holding : holdings) {
               total += holding.bronzeValue();
           }

           if (total < bronzeValue) {
               return false;
           } else {
               // Smallest coins are spent first. Pouch holdings carry coinValue 1, so they sort
               // among the bronze holdings.
               holdings.sort(Comparator.comparingInt(CoinDefinition.CoinHolding::coinValue));
               long remaining = bronzeValue;

               for (CoinDefinition.CoinHolding holding : holdings) {
                   if (remaining <= 0L) {
                       break;
                   }

                   ItemStack held = holding.access().getStack();
                   // Pouch contents count one bronze value per coin. The changed stack is written
                   // back through setStack.
                   if (holding.pouch()) {
                       int coins = CoinPouchItem.getCoinCount(held);
                       int taken = (int)Math.min(remaining, coins);
                       CoinPouchItem.setContainedStack(held, 0, coins - taken);
                       holding.access().setStack(held);
                       remaining -= taken;
                   } else {
                       // This is ceiling division, so a loose stack can overpay. With 10 remaining
                       // and silver, wanted = (10+8)/9 = 2, taking 18 and leaving remaining at -8.
                       long wanted = (remaining + (long)holding.coinValue() - 1L) / (long)holding.coinValue();
                       int taken = (int)Math.min(wanted, (long)held.m_41613_());
                       holding.access().setStack(ItemHandlerHelper.copyStackWithSize(held, held.m_41613_() - taken));
                       remaining -= (long)taken * holding.coinValue();
                   }
               }

               // A negative remainder is the overpayment, returned as change; in the example
               // above, 8 bronze of value.
               if (remaining < 0L) {
                   giveBronzeValue(player, -remaining);
               }

               return true;
           }
       }
   }

   /**
    * Tops up the player's first pouch first, then hands out the rest greedily from the highest
    * coin down. With no pouch, 820 becomes 1 platinum (leaving 91), 1 gold (leaving 10), 1 silver
    * and 1 bronze.
    */
   public static void giveBronzeValue(Player player, long bronzeValue) {
       long left = bronzeValue;
       ItemStack pouch = CoinPouchItem.findFirstPouch(player);
       if (!pouch.m_41619_() && left > 0L) {
           int coins = CoinPouchItem.getCoinCount(pouch);
           // Caps the addition so the pouch count stays within int range.
           long added = Math.min(left, 2147483647L - coins);
           if (added > 0L) {
               CoinPouchItem.setContainedStack(pouch, 0, (int)(coins + added));
               left -= added;
           }
       }

       // Called only to make sure COIN_DEFINITIONS is built before it is read.
       getCoinDefinition(ModBlocks.VAULT_BRONZE.m_5456_());
       List<CoinDefinition> highestFirst = new ArrayList(COIN_DEFINITIONS.values());
       highestFirst.sort(Comparator.comparingInt((CoinDefinition definition) -> definition.coinValue).reversed());

       for (CoinDefinition definition : highestFirst) {
           // A loop rather than a single pass, because one batch is capped at Integer.MAX_VALUE
           // coins and may leave enough for another.
           while (left >= (long)definition.coinValue) {
               int coins = (int)Math.min(2147483647L, left / definition.coinValue);
               EntityHelper.giveItems(player, new ItemStack(definition.coinItem), coins);
               left -= (long)coins * definition.coinValue;
           }
       }
   }

   /**
    * Takes coins worth the bronze value from the items: first the given coin (loose or in
    * pouches), then the other holdings smallest first. Nothing is taken unless the holdings cover
    * the whole value; no change is given back. Returns whether it was paid.
    */
   public static boolean deductCoins(List<InventoryUtil.ItemAccess> allItems, long bronzeValue, CoinDefinition preferred) {
       if (bronzeValue <= 0L) {
           return true;
       }
       List<CoinDefinition.CoinHolding> holdings = coinHoldings(allItems);
       if (holdings.stream().mapToLong(CoinDefinition.CoinHolding::bronzeValue).sum() < bronzeValue) {
           return false;
       }
       // false sorts before true, so holdings whose coinValue equals the preferred coin come
       // first, then the rest by ascending value. Pouch holdings carry coinValue 1.
       holdings.sort(Comparator.comparing((CoinDefinition.CoinHolding holding) -> holding.coinValue() != preferred.coinValue)
               .thenComparingInt(CoinDefinition.CoinHolding::coinValue));
       long remaining = bronzeValue;
       for (CoinDefinition.CoinHolding holding : holdings) {
           if (remaining <= 0L) {
               break;
           }
           ItemStack held = holding.access().getStack();
           if (holding.pouch()) {
               int coins = CoinPouchItem.getCoinCount(held);
               int taken = (int)Math.min(remaining, coins);
               CoinPouchItem.setContainedStack(held, 0, coins - taken);
               holding.access().setStack(held);
               remaining -= taken;
           } else {
               // Rounds up as payBronzeValue does, but the overshoot is kept: taking 5 from a gold
               // stack removes one coin worth 81.
               long wanted = (remaining + (long)holding.coinValue() - 1L) / (long)holding.coinValue();
               int taken = (int)Math.min(wanted, (long)held.m_41613_());
               holding.access().setStack(ItemHandlerHelper.copyStackWithSize(held, held.m_41613_() - taken));
               remaining -= (long)taken * holding.coinValue();
           }
       }
       return true;
   }

   /**
    * Entries inside a pouch are skipped, because the pouch itself is counted as one holding, and
    * only when isCountingCoinPouch accepts it. A pouch gets coinValue 1 and a bronze value equal
    * to its coin count; a loose coin stack gets count times coinValue. Other items are ignored.
    */
   private static List<CoinDefinition.CoinHolding> coinHoldings(List<InventoryUtil.ItemAccess> allItems) {
       getCoinDefinition(ModBlocks.VAULT_BRONZE.m_5456_());
       List<CoinDefinition.CoinHolding> holdings = new ArrayList();

       for (InventoryUtil.ItemAccess access : allItems) {
           if (!access.isInsideCoinPouch()) {
               if (access.getItem() instanceof CoinPouchItem) {
                   if (InventoryUtil.isCountingCoinPouch(access)) {
                       holdings.add(
                           new CoinDefinition.CoinHolding(access, true, 1, (long)CoinPouchItem.getCoinCount(access.getStack()))
                       );
                   }
               } else {
                   CoinDefinition definition = COIN_DEFINITIONS.get(access.getItem());
                   if (definition != null) {
                       holdings.add(
                           new CoinDefinition.CoinHolding(
                               access, false, definition.coinValue, (long)access.getStack().m_41613_() * definition.coinValue
                           )
                       );
                   }
               }
           }
       }

       return holdings;
   }

   /**
    * coinValue is the per-item value used for sorting and rounding, and bronzeValue is the whole
    * holding's worth.
    */
   private static record CoinHolding(InventoryUtil.ItemAccess access, boolean pouch, int coinValue, long bronzeValue) {
   }
}
