/*
 * Sorts unidentified vault gear into kept and scrapped pieces by the player's scrap filter rules,
 * both for loot lists passed to judge and for mob drops caught by onKillDrops. judge skips stacks
 * that isJudged rejects and splits the rest into single pieces. For each piece it settles the
 * rarity, and the legendary status when the rules tell legendaries apart, before identifying it,
 * so the rules can decide without identifying the pieces that are kept. Scrapped pieces are
 * identified, turned into recycler outputs and tallied in a ScrapReport, which goes to the player
 * as one message after the loop. activeRulesOf turns the rules to NOTHING inside a Royale, and
 * onKillDrops drops the judged result again as new item entities.
 */
package selnenor.vault.gear.scrap;

import selnenor.vault.block.entity.VaultRecyclerTileEntity;
import selnenor.vault.config.gear.VaultGearTypeConfig;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.gear.GearRollHelper;
import selnenor.vault.gear.VaultGearHelper;
import selnenor.vault.gear.VaultGearLegendaryHelper;
import selnenor.vault.gear.VaultGearRarity;
import selnenor.vault.gear.VaultGearState;
import selnenor.vault.gear.VaultGearType;
import selnenor.vault.gear.data.GearDataCache;
import selnenor.vault.gear.data.ReadOnlyVaultGearData;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.item.VaultGearItem;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ClientboundGearScrappedMessage;
import selnenor.vault.util.MiscUtils;
import selnenor.vault.world.data.PlayerScrapFilterData;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Scraps unidentified vault gear according to the player's scrap filter rules, both for loot handed
 * to {@link #judge} and for gear dropped by mobs the player kills inside a vault.
 */
@Mod.EventBusSubscriber
public final class ScrapFilter {

   private ScrapFilter() {
   }

   /**
    * The player's rules, or {@link ScrapFilterRules#NOTHING} when the player has no server.
    */
   public static ScrapFilterRules rulesOf(ServerPlayer player) {
      MinecraftServer server = player.m_20194_();
      // PlayerScrapFilterData is reached only when the server is present; a null server
      // short-circuits to NOTHING.
      return server == null ? ScrapFilterRules.NOTHING : PlayerScrapFilterData.get(server).getRules(player.m_142081_());
   }

   /**
    * The rules that may actually judge anything: a player inside a Royale judges nothing.
    */
   private static ScrapFilterRules activeRulesOf(ServerPlayer player) {
      // Both judge and onKillDrops go through this method, so the Royale check here turns off both
      // of them; rulesOf itself skips this check.
      return VaultUtils.isInAnyRoyale(player.f_19853_) ? ScrapFilterRules.NOTHING : rulesOf(player);
   }

   /**
    * Judges {@code loot} with {@code player}'s rules.
    *
    * <p>Stacks that are not judged are kept untouched. Judged stacks are split into single pieces and
    * each piece is either kept or scrapped into the recycler's outputs. The scrap outputs are merged
    * and added to the kept loot, and the player is sent a report of what was scrapped. When the rules
    * are off or nothing in {@code loot} is judged, {@code loot} itself is returned.
    */
   public static List<ItemStack> judge(ServerPlayer player, List<ItemStack> loot) {
      ScrapFilterRules rules = activeRulesOf(player);
      // The early return hands back the very same list object; judgeInPlace relies on that
      // reference identity to skip rewriting the list.
      if (!rules.isOn() || loot.stream().noneMatch(ScrapFilter::isJudged)) {
         return loot;
      }

      // kept collects untouched stacks and kept single pieces in loot order; scrapped collects raw
      // recycler outputs, which are merged only after the loop.
      List<ItemStack> kept = new ArrayList<>();
      List<ItemStack> scrapped = new ArrayList<>();
      ScrapReport report = new ScrapReport();
      for (ItemStack original : loot) {
         // Stacks that are not judged go in as they are, not copied, so the caller's ItemStack
         // instances survive in the result.
         if (!isJudged(original)) {
            kept.add(original);
            continue;
         }
         // Each iteration judges a fresh one-item copy, so a stack of 3 becomes three independent
         // pieces with separate rolls and possibly different outcomes; the original stack itself
         // is never added.
         for (int i = 0; i < original.m_41613_(); i++) {
            judgePiece(player, rules, single(original), kept, scrapped, report);
         }
      }
      // Merge the scrap outputs and split them back into valid stack sizes.
      kept.addAll(MiscUtils.splitAndLimitStackSize(MiscUtils.mergeItemStacks(scrapped)));
      // Sent once, after every piece has been judged; send does nothing when no piece was
      // scrapped.
      report.send(player);
      return kept;
   }

   /**
    * {@link #judge(ServerPlayer, List)}, writing the kept loot back into {@code loot}.
    */
   public static void judgeInPlace(ServerPlayer player, List<ItemStack> loot) {
      List<ItemStack> kept = ScrapFilter.judge(player, loot);
      // A reference-equal result means nothing was judged, so loot is already correct and must not
      // be cleared.
      if (kept == loot) {
         return;
      }
      // kept is a distinct list built by judge, so clearing loot does not empty it.
      loot.clear();
      loot.addAll(kept);
   }

   /**
    * Works on a copy, so the original stack, whose count drives the loop in judge, is never
    * changed.
    */
   private static ItemStack single(ItemStack stack) {
      ItemStack copy = stack.m_41777_();
      copy.m_41764_(1);
      return copy;
   }

   /**
    * Settles the piece's rarity, and its legendary status where the rules tell legendaries apart,
    * before deciding. A kept piece stays unidentified; a scrapped piece is identified and scrapped.
    */
   private static void judgePiece(ServerPlayer player,
                                  ScrapFilterRules rules,
                                  ItemStack piece,
                                  List<ItemStack> kept,
                                  List<ItemStack> scrapped,
                                  ScrapReport report) {
      // Settling may write a roll type onto the piece, so it must run before the legendary check
      // and before identification read that roll type.
      Optional<VaultGearRarity> settled = settleRarity(player, piece);
      if (settled.isEmpty()) {
         // No rarity could be settled: identify the piece and judge it by its actual rarity.
         judgeIdentified(player, rules, piece, kept, scrapped, report);
         return;
      }
      VaultGearRarity rarity = settled.get();

      // settleLegendary runs only when the rules tell legendaries apart for this rarity; otherwise
      // legendary stays false and no legendary attribute is written.
      boolean legendary = rules.splitsLegendary(rarity) && settleLegendary(player, piece);
      // Kept pieces stay unidentified, but the roll type and legendary attribute written while
      // settling remain on them.
      if (!rules.scraps(rarity, legendary)) {
         kept.add(piece);
         return;
      }
      // The piece is identified first, so rollOutputs and the report receive the identified piece.
      VaultGearItem.of(piece).instantIdentify(player, piece);
      scrapPiece(rarity, piece, scrapped, report);
   }

   /**
    * Identifies the piece and judges it by its identified rarity and legendary affix.
    */
   private static void judgeIdentified(ServerPlayer player,
                                       ScrapFilterRules rules,
                                       ItemStack piece,
                                       List<ItemStack> kept,
                                       List<ItemStack> scrapped,
                                       ScrapReport report) {
      // On this path identification has to come first because the rarity is only known afterwards,
      // so even a kept piece ends up identified.
      VaultGearItem.of(piece).instantIdentify(player, piece);
      ReadOnlyVaultGearData gear = GearDataCache.readVaultGear(piece);
      VaultGearRarity rarity = gear.getRarity();
      // Legendary is read from the affix itself, without asking splitsLegendary.
      if (!rules.scraps(rarity, VaultGearLegendaryHelper.hasLegendaryAffix(gear))) {
         kept.add(piece);
         return;
      }
      scrapPiece(rarity, piece, scrapped, report);
   }

   private static void scrapPiece(VaultGearRarity rarity,
                                  ItemStack piece,
                                  List<ItemStack> scrapped,
                                  ScrapReport report) {
      // Only non-empty outputs are collected; merging them into full stacks happens later in
      // judge.
      scrapped.addAll(VaultRecyclerTileEntity.rollOutputs(piece).nonEmpty());
      // The report records the rarity that decided the scrapping, which on the settled path is the
      // rolled and pinned rarity.
      report.add(rarity, piece);
   }

   /**
    * Determines the piece's rarity ahead of identification.
    *
    * <p>A roll pool with a single possible rarity yields that rarity directly. Otherwise a rarity is
    * rolled and the piece's roll type is pinned to the pool of only that rarity. Empty when no rarity
    * is rolled or no such pool exists.
    */
   private static Optional<VaultGearRarity> settleRarity(ServerPlayer player, ItemStack piece) {
      // The roll type is initialized on the piece before it is read; when no roll type or pool is
      // found, the config's default roll is used.
      VaultGearHelper.initializeGearRollType(piece, player);
      VaultGearTypeConfig.RollType rollType = GearDataCache.readVaultGear(piece)
         .getFirstValue(ModGearAttributes.GEAR_ROLL_TYPE)
         .flatMap(ModConfigs.VAULT_GEAR_TYPE_CONFIG::getRollPool)
         .orElse(ModConfigs.VAULT_GEAR_TYPE_CONFIG.getDefaultRoll());

      Set<VaultGearRarity> rarities = rollType.getPossibleRarities();
      // A pool with exactly one possible rarity returns it at once and writes nothing further to
      // the piece.
      if (rarities.size() == 1) {
         return Optional.of(rarities.iterator().next());
      }

      // The rolled rarity counts only if a pool of just that rarity exists to pin it; otherwise
      // the result is empty and judgePiece falls back to identifying the piece first.
      VaultGearRarity rarity = rollType.getRandom(GearRollHelper.rand);
      if (rarity == null) {
         return Optional.empty();
      }

      return ModConfigs.VAULT_GEAR_TYPE_CONFIG.getRollPoolOfOnly(rarity)
         .map(pinned -> {
            // Overwrites the piece's roll type with the name of the single-rarity pool.
            VaultGearData data = VaultGearData.read(piece);
            data.createOrReplaceAttributeValue(ModGearAttributes.GEAR_ROLL_TYPE, pinned.getName());
            data.write(piece);
            return rarity;
         });
   }

   /**
    * Decides whether the piece will be legendary and records that decision on the piece.
    */
   private static boolean settleLegendary(ServerPlayer player, ItemStack piece) {
      // The check runs once and its outcome is stored: true is written as IS_LEGENDARY = true;
      // false writes nothing, since the flag's presence alone marks a piece legendary.
      VaultGearData data = VaultGearData.read(piece);
      boolean legendary = GearRollHelper.canGenerateLegendaryModifier(player, data);
      if (legendary) {
         data.createOrReplaceAttributeValue(ModGearAttributes.IS_LEGENDARY, Boolean.TRUE);
         data.write(piece);
      }
      return legendary;
   }

   /**
    * Whether the stack is unidentified held, worn or magnet vault gear whose roll pool can roll more
    * than only {@code UNIQUE}.
    */
   public static boolean isJudged(ItemStack stack) {
      // Rejects anything that is not a VaultGearItem, or that the item itself turns down through
      // isValidInput.
      if (!(stack.m_41720_() instanceof VaultGearItem item) || !item.isValidInput(stack)) {
         return false;
      }
      // Only held, worn or magnet gear is judged.
      if (!item.getGearType(stack).isHeldOrWorn() && item.getGearType(stack) != VaultGearType.MAGNET) {
         return false;
      }
      // Both conditions must hold: an identified piece, or one from a UNIQUE-only pool, is left
      // alone.
      ReadOnlyVaultGearData gear = GearDataCache.readVaultGear(stack);
      return gear.getState() == VaultGearState.UNIDENTIFIED && !rollsOnlyUniques(gear);
   }

   private static boolean rollsOnlyUniques(ReadOnlyVaultGearData gear) {
      // Only a present roll type whose pool is exactly the set {UNIQUE} counts; no roll type, an
      // unknown pool, or a pool that mixes UNIQUE with other rarities gives false, so that gear is
      // still judged.
      return gear.getFirstValue(ModGearAttributes.GEAR_ROLL_TYPE)
         .flatMap(ModConfigs.VAULT_GEAR_TYPE_CONFIG::getRollPool)
         .map(rollType -> rollType.getPossibleRarities().equals(Set.of(VaultGearRarity.UNIQUE)))
         .orElse(false);
   }

   /**
    * Judges the gear dropped by a non-player mob a player kills inside a vault. Runs at the lowest
    * priority so other drop handlers see the drops first.
    */
   @SubscribeEvent(priority = EventPriority.LOWEST)
   public static void onKillDrops(LivingDropsEvent event) {
      LivingEntity killed = event.getEntityLiving();
      // Player victims, and kills whose source does not yield a ServerPlayer, are ignored; the
      // pattern binding supplies the killer for the rules lookup.
      if (killed instanceof Player || !(event.getSource().m_7639_() instanceof ServerPlayer killer)) {
         return;
      }
      // Checks the level of the killed mob, not the killer's, and leaves the drops alone when the
      // killer's active rules are off, which includes inside a Royale.
      if (!VaultUtils.isVaultLevel(killed.f_19853_) || !activeRulesOf(killer).isOn()) {
         return;
      }

      List<ItemStack> candidates = new ArrayList<>();
      // An explicit iterator lets judged drops be removed from the event while scanning; their
      // stacks move into candidates and all other drops stay untouched.
      Iterator<ItemEntity> drops = event.getDrops().iterator();
      while (drops.hasNext()) {
         ItemEntity itemEntity = drops.next();
         if (isJudged(itemEntity.m_32055_())) {
            candidates.add(itemEntity.m_32055_());
            drops.remove();
         }
      }
      // When no drop is judged, the event's drops are left exactly as they were.
      if (candidates.isEmpty()) {
         return;
      }

      // Everything judge returns, kept pieces and scrap outputs alike, is dropped as a new entity
      // at the killed mob's position; the removed entities are not reused.
      for (ItemStack loot : judge(killer, candidates)) {
         ItemEntity dropped = new ItemEntity(killed.f_19853_, killed.m_20185_(), killed.m_20186_(), killed.m_20189_(),
            loot);
         dropped.m_32060_();
         event.getDrops().add(dropped);
      }
   }

   /**
    * What {@link #judge} scrapped, tallied per rarity and item and sent to the player as one message.
    */
   public static final class ScrapReport {
      /**
       * The EnumMap is keyed by rarity; each inner LinkedHashMap keeps items in the order they
       * were first scrapped, and send keeps that order within each rarity.
       */
      private final Map<VaultGearRarity, Map<Item, ScrappedPieces>> piecesByRarity =
         new EnumMap<>(VaultGearRarity.class);

      void add(VaultGearRarity rarity, ItemStack piece) {
         piecesByRarity.computeIfAbsent(rarity, r -> new LinkedHashMap<>())
            .computeIfAbsent(piece.m_41720_(), item -> new ScrappedPieces())
            .add(piece);
      }

      void send(ServerPlayer player) {
         if (piecesByRarity.isEmpty()) {
            return;
         }
         List<ClientboundGearScrappedMessage.Line> lines = new ArrayList<>();
         // Lines follow the order of ScrapFilterRules.RARITIES, and only rarities listed there are
         // sent.
         for (VaultGearRarity rarity : ScrapFilterRules.RARITIES) {
            Map<Item, ScrappedPieces> pieces = piecesByRarity.get(rarity);
            if (pieces != null) {
               // One line per item: three scrapped pieces of the same item at one rarity give a
               // single line with count 3 and the last of those pieces.
               pieces.values().forEach(grouped -> lines.add(
                  new ClientboundGearScrappedMessage.Line(rarity, grouped.count, grouped.lastPiece)
               ));
            }
         }
         ModNetwork.sendTo(new ClientboundGearScrappedMessage(lines), player);
      }
   }

   /**
    * Tally for one item within one rarity: how many pieces were scrapped and which piece came
    * last.
    */
   private static final class ScrappedPieces {
      private int count;
      // The most recently scrapped piece of this item.
      private ItemStack lastPiece = ItemStack.f_41583_;

      void add(ItemStack piece) {
         this.count++;
         this.lastPiece = piece;
      }
   }
}
