package selnenor.vault.event;

import selnenor.vault.block.VaultCrateBlock;
import selnenor.vault.config.LegacyLootTablesConfig;
import selnenor.vault.core.Version;
import selnenor.vault.core.card.deck.DeckPerk;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultRegistry;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.vault.stat.StatCollector;
import selnenor.vault.core.world.loot.generator.LootTableGenerator;
import selnenor.vault.entity.champion.ChampionLogic;
import selnenor.vault.entity.entity.FloatingItemEntity;
import selnenor.vault.event.event.VaultGearEquipmentChangeEvent;
import selnenor.vault.event.event.VaultLeaveEvent;
import selnenor.vault.gear.attribute.type.VaultGearAttributeTypeMerger;
import selnenor.vault.greed.tree.GreedTreeMechanics;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.CardDeckItem;
import selnenor.vault.item.CoinPouchItem;
import selnenor.vault.item.bottle.PotionFill;
import selnenor.vault.snapshot.AttributeSnapshotHelper;
import selnenor.vault.world.data.ServerVaults;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Turns player happenings into the mod's own events: a change of worn or held gear posts a
 * {@link VaultGearEquipmentChangeEvent}, leaving a vault posts a {@link VaultLeaveEvent}, and picking up a
 * floating item fires its pickup ({@link FloatingItemEntity#handlePickup}); a runner's vault potion is
 * bound and filled through {@link PotionFill}, a kill of a soul mob gives soul shards and one of a champion its loot. Its class is also the
 * owner key of listeners other parts register on the player's behalf.
 */
@Mod.EventBusSubscriber(
   bus = Mod.EventBusSubscriber.Bus.FORGE
)
public class PlayerEvents {
   static {
      CommonEvents.LISTENER_LEAVE.register(PlayerEvents.class, data -> data.getListener().getPlayer()
            .ifPresent(player -> MinecraftForge.EVENT_BUS.post(new VaultLeaveEvent(player, data.getVault()))));
      // A runner's vault potion binds to the vault on entry and fills from the runner's kills and looted chests.
      CommonEvents.LISTENER_JOIN.register(PlayerEvents.class, data -> {
         if (data.getListener() instanceof Runner runner) {
            runner.getPlayer().ifPresent(player -> PotionFill.activate(data.getVault(), player));
         }
      });
      CommonEvents.ENTITY_DEATH.register(PlayerEvents.class, event -> {
         if (event.getSource().m_7639_() instanceof ServerPlayer player) {
            ServerVaults.get(player.f_19853_).ifPresent(vault -> PotionFill.onKill(vault, player, event.getEntityLiving()));
            if (!event.isCanceled() && ChampionLogic.isChampion(event.getEntityLiving())) {
               ServerVaults.get(event.getEntityLiving().f_19853_).ifPresent(vault -> dropChampionLoot(player, vault, event.getEntityLiving()));
            }
            if (!event.isCanceled() && event.getEntityLiving().m_19880_().contains("soul_shards")) {
               giveSoulShards(player, event.getEntityLiving());
            }
            // A worn Coin Deck gives each kill its chance to drop a Bronze Coin.
            if (!event.isCanceled() && player.m_21187_().nextFloat() < CardDeckItem.wornPerk(player, DeckPerk.Kind.COIN_DROP, null)) {
               event.getEntityLiving().m_19983_(new ItemStack(ModBlocks.VAULT_BRONZE));
            }
         }
      });
      CommonEvents.CHEST_LOOT_GENERATION.post().register(PlayerEvents.class, data -> ServerVaults.get(data.getPlayer().f_19853_)
            .ifPresent(vault -> PotionFill.onChestLooted(vault, data.getPlayer(), data.getState())));
   }

   /**
    * A mob tagged soul_shards gives its killer a shard, more with his Soul Quantity (at 0.3, one and a 30% chance of a
    * second), into his pouch where he carries one, else dropped where it died; his run counts them for the end screen.
    */
   private static void giveSoulShards(ServerPlayer player, LivingEntity killed) {
      float quantity = 1.0F + AttributeSnapshotHelper.getInstance().getSnapshot(player)
            .getAttributeValue(ModGearAttributes.SOUL_QUANTITY, VaultGearAttributeTypeMerger.floatSum());
      int shards = (int) quantity + (player.m_21187_().nextFloat() < quantity % 1.0F ? 1 : 0);
      ItemStack pouch = CoinPouchItem.findFirstPouch(player);
      if (pouch.m_41619_()) {
         killed.m_19983_(new ItemStack(ModItems.SOUL_SHARD, shards));
      } else {
         CoinPouchItem.addSoulShards(pouch, shards);
      }
      ServerVaults.get(player.f_19853_).map(vault -> vault.get(Vault.STATS).get(player.m_142081_()))
            .ifPresent(stats -> stats.set(StatCollector.SOUL_SHARDS, stats.getCollectedSoulShards() + shards));
   }

   /**
    * A champion drops a champion crate with its vault level's champion table rolled for its killer: a second roll with his
    * champion loot greed power, and the crate twice at his worn deck's champion chance.
    */
   private static void dropChampionLoot(ServerPlayer player, Vault vault, LivingEntity champion) {
      LegacyLootTablesConfig.Level level = ModConfigs.LOOT_TABLES.getForLevel(vault.has(Vault.LEVEL) ? vault.get(Vault.LEVEL).get() : 0);
      ResourceLocation table = level == null || level.CHAMPION == null ? null : ResourceLocation.m_135820_(level.CHAMPION);
      LootTableGenerator generator = new LootTableGenerator(Version.latest(), table == null ? null : VaultRegistry.LOOT_TABLE.getKey(table), 0.0F);
      generator.setSource(player);
      for (int rolls = GreedTreeMechanics.hasChampionLootRoll(player) ? 2 : 1; rolls > 0; rolls--) {
         generator.generate(JavaRandom.ofNanoTime());
      }
      List<ItemStack> loot = new ArrayList<>();
      generator.getItems().forEachRemaining(loot::add);
      ItemStack crate = VaultCrateBlock.getCrateWithLoot(VaultCrateBlock.Type.CHAMPION, loot);
      champion.m_19983_(crate.m_41777_());
      if (player.m_21187_().nextFloat() < CardDeckItem.wornPerk(player, DeckPerk.Kind.CHAMPION_DOUBLE, null)) {
         champion.m_19983_(crate);
      }
   }

   /** A change that keeps the same item with the same tag is no gear change. */
   @SubscribeEvent
   public static void onEquipmentChange(LivingEquipmentChangeEvent event) {
      if (!(event.getEntityLiving() instanceof ServerPlayer player)) {
         return;
      }

      if (ItemStack.m_150942_(event.getFrom(), event.getTo())) {
         return;
      }

      MinecraftForge.EVENT_BUS.post(new VaultGearEquipmentChangeEvent(player, event.getSlot(), event.getFrom(), event.getTo()));
   }

   /** Runs before the stack goes into the inventory, so pickup listeners may still mark it. */
   @SubscribeEvent
   public static void onItemPickup(EntityItemPickupEvent event) {
      if (event.getItem() instanceof FloatingItemEntity floating) {
         floating.handlePickup(event.getPlayer());
      }
   }
}
