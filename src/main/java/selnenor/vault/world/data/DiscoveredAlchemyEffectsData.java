/*
 * Stores an EnumMap per player uuid from potion effect to the highest roll seen. recordRoll only
 * ever raises a value, resetPlayerEffects drops the player's whole map, and getBestRoll reads from
 * it. m_7176_ writes one compound per player, keyed by the uuid string, holding an int per effect
 * id, and load rebuilds the maps from that form. get(server) passes load, the no-argument
 * constructor and DATA_NAME to the server's data storage, and the login handler pushes each
 * player's copy to them.
 */
package selnenor.vault.world.data;

import selnenor.vault.init.ModNetwork;
import selnenor.vault.item.bottle.PotionEffect;
import selnenor.vault.network.message.DiscoveredAlchemyEffectsMessage;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Each player's best recorded roll per potion effect, from the alchemy archive. An effect the
 * player never rolled counts as 0. Sent to the player on login and by the callers after a change.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public class DiscoveredAlchemyEffectsData extends SavedData {
    protected static final String DATA_NAME = "the_vault_DiscoveredAlchemyEffects";
    /**
     * Keyed by player uuid, with each inner EnumMap created on the first recordRoll, so a player
     * who never rolled has no entry.
     */
    private final Map<UUID, Map<PotionEffect, Integer>> bestRolls = new HashMap<>();

    public int getBestRoll(UUID playerId, PotionEffect effect) {
        Map<PotionEffect, Integer> rolls = this.bestRolls.get(playerId);
        // A missing player and a missing effect both read as 0, so any roll above 0 becomes a new
        // best.
        return rolls == null ? 0 : rolls.getOrDefault(effect, 0);
    }

    /** Keeps the higher of the stored best and the new roll. */
    public void recordRoll(UUID playerId, PotionEffect effect, int roll) {
        // A roll of 0 or below still leaves an empty map for the player here, but marks nothing
        // changed.
        Map<PotionEffect, Integer> rolls = this.bestRolls.computeIfAbsent(playerId, id -> new EnumMap<>(PotionEffect.class));
        // The new roll must be strictly higher: with 5 stored, a roll of 5 or 3 leaves the map
        // untouched and nothing is marked changed.
        if (roll > rolls.getOrDefault(effect, 0)) {
            rolls.put(effect, roll);
            this.m_77762_();
        }
    }

    public void resetPlayerEffects(UUID playerId) {
        // The data is marked changed only when the player actually had a map to remove.
        if (this.bestRolls.remove(playerId) != null) {
            this.m_77762_();
        }
    }

    public void syncTo(ServerPlayer player) {
        // A fresh EnumMap copy is sent, so the message does not hold the stored map, and a player
        // with no entry gets an empty map.
        Map<PotionEffect, Integer> rolls = new EnumMap<>(PotionEffect.class);
        rolls.putAll(this.bestRolls.getOrDefault(player.m_142081_(), Map.of()));
        ModNetwork.sendTo(new DiscoveredAlchemyEffectsMessage(rolls), player);
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        this.bestRolls.forEach((playerId, rolls) -> {
            CompoundTag playerTag = new CompoundTag();
            // Each effect is keyed by its id string, which is the form load reads back through
            // byId.
            rolls.forEach((effect, roll) -> playerTag.m_128405_(effect.getId(), roll));
            tag.m_128365_(playerId.toString(), playerTag);
        });
        return tag;
    }

    private static DiscoveredAlchemyEffectsData load(CompoundTag tag) {
        DiscoveredAlchemyEffectsData data = new DiscoveredAlchemyEffectsData();
        for (String key : tag.m_128431_()) {
            CompoundTag playerTag = tag.m_128469_(key);
            Map<PotionEffect, Integer> rolls = new EnumMap<>(PotionEffect.class);
            // Effects no longer known are dropped.
            for (String id : playerTag.m_128431_()) {
                PotionEffect.byId(id).ifPresent(effect -> rolls.put(effect, playerTag.m_128451_(id)));
            }
            // A key that is not a valid uuid makes UUID.fromString throw, which aborts the whole
            // load.
            data.bestRolls.put(UUID.fromString(key), rolls);
        }
        return data;
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player) {
            get(player.f_8924_).syncTo(player);
        }
    }

    public static DiscoveredAlchemyEffectsData get(ServerLevel level) {
        return get(level.m_142572_());
    }

    public static DiscoveredAlchemyEffectsData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(DiscoveredAlchemyEffectsData::load, DiscoveredAlchemyEffectsData::new, DATA_NAME);
    }
}
