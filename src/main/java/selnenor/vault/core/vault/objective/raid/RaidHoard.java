/*
 * Accumulates raid rewards of two sorts: placed kinds counted per kind in an EnumMap, and item
 * kinds kept as a list of owned stack copies, plus a table mapping each distinct piece to a
 * display look. Rewards enter through addTiles and addItem, which reject the wrong sort of kind,
 * and addAll and read route through them too. resolveIcons fills the look table afterwards.
 * cashOut turns the hoard into a scaled Payout without changing it, while write, read and
 * writeHudEntries carry the state or a grouped summary as NBT.
 */
package selnenor.vault.core.vault.objective.raid;

import selnenor.vault.core.random.RandomSource;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.UnaryOperator;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

public final class RaidHoard {
   private static final String TILES = "tiles";
   private static final String ITEMS = "items";
   public static final String KIND = "kind";
   public static final String COUNT = "count";
   private static final String STACK = "stack";
   public static final String ICON = "icon";
   private static final String PIECE_ICONS = "piece_icons";
   private static final String LOOK = "look";
   private final EnumMap<RaidHoardKind, Integer> tiles = new EnumMap<>(RaidHoardKind.class);
   private final List<RaidHoard.Item> items = new ArrayList<>();
   private final List<RaidHoard.PieceIcon> icons = new ArrayList<>();

   public void addTiles(RaidHoardKind kind, int count) {
      if (!kind.isTile()) {
         throw new IllegalArgumentException(kind.getId() + " is an item reward");
      } else if (count > 0) {
         this.tiles.merge(kind, count, Integer::sum);
      }
   }

   public void addItem(RaidHoardKind kind, ItemStack stack) {
      if (kind.isTile()) {
         throw new IllegalArgumentException(kind.getId() + " is a placed reward");
      } else if (!stack.m_41619_()) {
         // A copy is stored, so later changes to the caller's stack do not alter the hoard; empty
         // stacks are dropped.
         this.items.add(new RaidHoard.Item(kind, stack.m_41777_()));
      }
   }

   /**
    * Only pieces with no look yet are resolved, and because each new look is added inside the
    * loop, a second stack of the same piece finds it and is skipped. The resolver gets a copy it
    * may change, and its result is forced to count 1, so it must return a modifiable stack.
    * Returns true when at least one look was added.
    */
   public boolean resolveIcons(UnaryOperator<ItemStack> resolver) {
      boolean resolvedAny = false;

      for (RaidHoard.Item item : this.items) {
         if (this.iconOf(item.stack()).isEmpty()) {
            ItemStack look = resolver.apply(item.stack().m_41777_());
            look.m_41764_(1);
            this.icons.add(new RaidHoard.PieceIcon(single(item.stack()), look));
            resolvedAny = true;
         }
      }

      return resolvedAny;
   }

   private Optional<ItemStack> iconOf(ItemStack piece) {
      // Pieces are matched without regard to stack size, since a single-count key is compared with
      // full stacks.
      return this.icons.stream().filter(icon -> ItemStack.m_150942_(icon.piece(), piece)).map(RaidHoard.PieceIcon::look).findFirst();
   }

   public List<ItemStack> stacksOf(RaidHoardKind kind) {
      return this.items.stream().filter(item -> item.kind() == kind).map(item -> item.stack().m_41777_()).toList();
   }

   /**
    * Merges same-kind stacks of one piece into a pile, keeping first-seen order; stacks of 3 and 5
    * of the same piece give one pile of 8.
    */
   private List<RaidHoard.Pile> pilesOf(RaidHoardKind kind) {
      List<RaidHoard.Pile> piles = new ArrayList<>();

      for (RaidHoard.Item item : this.items) {
         if (item.kind() == kind) {
            int index = indexOfSamePiece(piles, item.stack());
            if (index < 0) {
               piles.add(new RaidHoard.Pile(single(item.stack()), item.stack().m_41613_()));
            } else {
               RaidHoard.Pile pile = piles.get(index);
               piles.set(index, new RaidHoard.Pile(pile.piece(), pile.count() + item.stack().m_41613_()));
            }
         }
      }

      return piles;
   }

   private static int indexOfSamePiece(List<RaidHoard.Pile> piles, ItemStack stack) {
      for (int index = 0; index < piles.size(); index++) {
         if (ItemStack.m_150942_(piles.get(index).piece(), stack)) {
            return index;
         }
      }

      return -1;
   }

   private static ItemStack single(ItemStack stack) {
      ItemStack copy = stack.m_41777_();
      copy.m_41764_(1);
      return copy;
   }

   public void addAll(RaidHoard other) {
      // Both parts go through the public adders, so kind checks and copying apply and the other
      // hoard is left unchanged.
      other.tiles.forEach(this::addTiles);
      other.items.forEach(item -> this.addItem(item.kind(), item.stack()));
   }

   public void doubleEverything() {
      this.tiles.replaceAll((kind, count) -> count * 2);
      // Copies are gathered first and appended after the loop, because adding to items while
      // iterating it would throw ConcurrentModificationException. A stack of 4 thus becomes two
      // stacks of 4, and countOf reports 8.
      List<RaidHoard.Item> copies = new ArrayList<>();

      for (RaidHoard.Item item : this.items) {
         copies.add(new RaidHoard.Item(item.kind(), item.stack().m_41777_()));
      }

      this.items.addAll(copies);
   }

   public int countOf(RaidHoardKind kind) {
      return kind.isTile()
         ? this.tiles.getOrDefault(kind, 0)
         : this.items.stream().filter(item -> item.kind() == kind).mapToInt(item -> item.stack().m_41613_()).sum();
   }

   public int totalThings() {
      int total = 0;

      for (RaidHoardKind kind : RaidHoardKind.values()) {
         total += this.countOf(kind);
      }

      return total;
   }

   public boolean isEmpty() {
      // Looks in the icon table are not counted, so a hoard holding only looks is empty.
      return this.tiles.isEmpty() && this.items.isEmpty();
   }

   /**
    * Scales every count by glory without touching the hoard, drawing one random float per tile
    * kind and per stored stack. With a max stack size of 16, 40 items at glory 1.0 pay out as
    * stacks of 16, 16 and 8; 10 items at glory 1.35 pay 13 or 14, each half the time. Anything
    * that rounds to zero is left out.
    */
   public RaidHoard.Payout cashOut(float glory, RandomSource random) {
      Map<RaidHoardKind, Integer> paidTiles = new EnumMap<>(RaidHoardKind.class);
      this.tiles.forEach((kind, count) -> {
         int paid = roundByChance(count * glory, random);
         if (paid > 0) {
            paidTiles.put(kind, paid);
         }
      });
      List<RaidHoard.Item> paidItems = new ArrayList<>();

      for (RaidHoard.Item item : this.items) {
         int paid = roundByChance(item.stack().m_41613_() * glory, random);
         // The floor of 1 keeps the loop below finite even if an item reports a max stack size of
         // 0.
         int maxStack = Math.max(1, item.stack().m_41741_());

         while (paid > 0) {
            ItemStack copy = item.stack().m_41777_();
            copy.m_41764_(Math.min(paid, maxStack));
            paid -= copy.m_41613_();
            paidItems.add(new RaidHoard.Item(item.kind(), copy));
         }
      }

      return new RaidHoard.Payout(paidTiles, paidItems);
   }

   // Rounds up with a probability equal to the fractional part.
   private static int roundByChance(float value, RandomSource random) {
      int whole = (int)Math.floor(value);
      // With value 2.25, whole is 2 and the result is 3 only when the draw falls below 0.25; an
      // exact whole value never rounds up.
      return whole + (random.nextFloat() < value - whole ? 1 : 0);
   }

   public CompoundTag write() {
      CompoundTag nbt = new CompoundTag();
      CompoundTag tilesTag = new CompoundTag();
      this.tiles.forEach((kind, count) -> tilesTag.m_128405_(kind.getId(), count));
      nbt.m_128365_("tiles", tilesTag);
      ListTag itemsTag = new ListTag();

      for (RaidHoard.Item item : this.items) {
         CompoundTag entry = new CompoundTag();
         entry.m_128359_("kind", item.kind().getId());
         entry.m_128365_("stack", item.stack().m_41739_(new CompoundTag()));
         itemsTag.add(entry);
      }

      nbt.m_128365_("items", itemsTag);
      ListTag iconsTag = new ListTag();

      for (RaidHoard.PieceIcon icon : this.icons) {
         CompoundTag entry = new CompoundTag();
         entry.m_128365_("stack", icon.piece().m_41739_(new CompoundTag()));
         entry.m_128365_("look", icon.look().m_41739_(new CompoundTag()));
         iconsTag.add(entry);
      }

      nbt.m_128365_("piece_icons", iconsTag);
      return nbt;
   }

   public static RaidHoard read(CompoundTag nbt) {
      RaidHoard hoard = new RaidHoard();
      CompoundTag tilesTag = nbt.m_128469_("tiles");

      // Ids that are unknown, or that name the wrong sort of kind, are skipped instead of failing
      // the whole load.
      for (String key : tilesTag.m_128431_()) {
         RaidHoardKind kind = RaidHoardKind.fromId(key);
         if (kind != null && kind.isTile()) {
            hoard.addTiles(kind, tilesTag.m_128451_(key));
         }
      }

      ListTag itemsTag = nbt.m_128437_("items", 10);

      for (int index = 0; index < itemsTag.size(); index++) {
         CompoundTag entry = itemsTag.m_128728_(index);
         RaidHoardKind kind = RaidHoardKind.fromId(entry.m_128461_("kind"));
         if (kind != null && !kind.isTile()) {
            hoard.addItem(kind, ItemStack.m_41712_(entry.m_128469_("stack")));
         }
      }

      ListTag iconsTag = nbt.m_128437_("piece_icons", 10);

      for (int index = 0; index < iconsTag.size(); index++) {
         CompoundTag entry = iconsTag.m_128728_(index);
         // Looks are restored as stored, with no resolver run and no duplicate check.
         hoard.icons.add(new RaidHoard.PieceIcon(ItemStack.m_41712_(entry.m_128469_("stack")), ItemStack.m_41712_(entry.m_128469_("look"))));
      }

      return hoard;
   }

   public ListTag writeHudEntries() {
      ListTag entries = new ListTag();

      // Entries follow enum declaration order: a placed kind gives one entry when its count is
      // positive, an item kind gives one entry per pile, shown with its resolved look or else the
      // piece itself.
      for (RaidHoardKind kind : RaidHoardKind.values()) {
         if (kind.isTile()) {
            int count = this.countOf(kind);
            if (count > 0) {
               entries.add(hudEntry(kind, count, kind.tileIcon()));
            }
         } else {
            for (RaidHoard.Pile pile : this.pilesOf(kind)) {
               entries.add(hudEntry(kind, pile.count(), this.iconOf(pile.piece()).orElse(pile.piece())));
            }
         }
      }

      return entries;
   }

   private static CompoundTag hudEntry(RaidHoardKind kind, int count, ItemStack icon) {
      CompoundTag entry = new CompoundTag();
      entry.m_128359_("kind", kind.getId());
      entry.m_128405_("count", count);
      // The count has its own key and the icon is cut to a single item, so the pile size never
      // rides on the icon stack.
      entry.m_128365_("icon", single(icon).m_41739_(new CompoundTag()));
      return entry;
   }

   public record Item(RaidHoardKind kind, ItemStack stack) {
   }

   /**
    * piece is stored at count 1 and is the key that iconOf matches against.
    */
   private record PieceIcon(ItemStack piece, ItemStack look) {
   }

   public record Payout(Map<RaidHoardKind, Integer> tiles, List<RaidHoard.Item> items) {
      public int tileCount() {
         // Sums the paid counts of placed kinds only; item payouts are not included.
         return this.tiles.values().stream().mapToInt(Integer::intValue).sum();
      }
   }

   public record Pile(ItemStack piece, int count) {
   }
}
