/*
 * Holds one StatCollector per runner UUID for a vault, in a map that is saved to disk and synced
 * to clients. initServer connects the map to the live vault: it initialises existing entries, and
 * its join and leave handlers create, initialise or release per-player collectors. releaseServer
 * undoes this by releasing every collector and dropping the handlers registered under this object,
 * so it is meant to follow initServer.
 */
package selnenor.vault.core.vault.stat;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.DataMap;
import selnenor.vault.core.data.DataObject;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.vault.CompoundAdapter;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.vault.Modifiers;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.modifier.modifier.ExperienceModifier;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.core.vault.player.Listener;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModGameRules;

import java.util.HashMap;
import java.util.UUID;

public class StatsCollector extends DataObject<StatsCollector> {
   public static final FieldRegistry FIELDS = new FieldRegistry();
   public static final FieldKey<StatsCollector.Map> MAP = FieldKey.of("map", StatsCollector.Map.class)
      .with(Version.v1_0, CompoundAdapter.of(StatsCollector.Map::new), DISK.all().or(CLIENT.all()))
      .register(FIELDS);

   public StatsCollector() {
      this.set(MAP, new StatsCollector.Map());
   }

   @Override
   public FieldRegistry getFields() {
      return FIELDS;
   }

   public void initServer(VirtualWorld world, Vault vault) {
      this.get(MAP).forEach((uuid, collector) -> collector.initServer(world, vault, uuid));
      // Only Runner listeners of this vault get an entry. A returning runner reuses the stored
      // collector, and initServer runs on both new and reused collectors.
      CommonEvents.LISTENER_JOIN.register(this, data -> {
         if (data.getVault() == vault && data.getListener() instanceof Runner) {
            UUID uuid = data.getListener().get(Listener.ID);
            this.get(MAP).computeIfAbsent(uuid, _uuid -> {
               StatCollector stats = new StatCollector();
               // Both experience multipliers are scaled by the world's experience game rule; for
               // example, a rule multiplier of 2 turns a multiplier of 1 into 2.
               stats.modify(
                  StatCollector.BONUS_EXP_MULTIPLIER,
                  m -> m * world.m_46469_().m_46170_(ModGameRules.EXPERIENCE).get().getMultiplier()
               );
               stats.modify(
                  StatCollector.OBJECTIVE_EXP_MULTIPLIER,
                  m -> m * world.m_46469_().m_46170_(ModGameRules.EXPERIENCE).get().getMultiplier()
               );

               for (VaultModifier<?> modifier : vault.<Modifiers>get(Vault.MODIFIERS).getModifiers()) {
                  if (modifier instanceof ExperienceModifier experienceModifier) {
                     float addend = experienceModifier.properties().getAddend();
                     // An experience modifier with an addend of -1 or lower zeroes both
                     // multipliers after the game-rule scaling, so an addend of -1.5 gives 0
                     // whatever the rule says. Higher addends change nothing here.
                     if (addend <= -1.0F) {
                        stats.modify(StatCollector.OBJECTIVE_EXP_MULTIPLIER, exp -> 0.0F);
                        stats.modify(StatCollector.BONUS_EXP_MULTIPLIER, exp -> 0.0F);
                     }
                  }
               }

               return stats;
            }).initServer(world, vault, uuid);
         }
      });
      CommonEvents.LISTENER_LEAVE.register(this, data -> {
         if (data.getVault() == vault) {
            UUID uuid = data.getListener().get(Listener.ID);
            // Leaving releases the player's collector but keeps it in the map, so its stats
            // persist and a rejoin initialises it again.
            if (this.get(MAP).containsKey(uuid)) {
               this.get(MAP).get(uuid).releaseServer();
            }
         }
      });
   }

   public void releaseServer() {
      this.get(MAP).values().forEach(StatCollector::releaseServer);
      // Unregisters both event handlers, which were registered with this object as their owner.
      CommonEvents.release(this);
   }

   public StatCollector get(Listener listener) {
      return this.get(listener.get(Listener.ID));
   }

   public StatCollector get(UUID uuid) {
      return this.get(MAP).get(uuid);
   }

   public StatsCollector.Map getMap() {
      return this.get(MAP);
   }

   public static class Map extends DataMap<StatsCollector.Map, UUID, StatCollector> {
      public Map() {
         super(new HashMap<>(), Adapters.UUID, CompoundAdapter.of(StatCollector::new));
      }
   }
}
