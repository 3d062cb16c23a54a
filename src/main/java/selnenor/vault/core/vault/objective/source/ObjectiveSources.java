/*
 * Registers listeners on CommonEvents that narrow world events down to one VirtualWorld, then
 * report the credited player and a position to a Hit callback. Each on* method registers one
 * listener under the caller's key. That listener returns at the first failed check, so its Hit
 * fires at most once per event. Nothing here unregisters listeners by itself: the owner must call
 * release with the same key. Barrel and chest looting both listen on the post stage of
 * CHEST_LOOT_GENERATION and tell the two apart only by block type.
 */
package selnenor.vault.core.vault.objective.source;

import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.world.storage.VirtualWorld;

import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Shared hooks that forward world events to an objective through a {@link Hit} callback.
 * All registrations are keyed on the given owner so {@link #release} removes them again.
 */
public final class ObjectiveSources {

    private ObjectiveSources() {}

    @FunctionalInterface
    public interface Hit {
        /**
         * The on* methods confirm the player's type before calling this, so a ServerPlayer is
         * always passed; pos is the event's world position for the hit.
         */
        void accept(ServerPlayer hitterSource, Vec3 pos);
    }

    /**
     * Every on* method registers on one of these five events. Calling this once per key therefore
     * covers whichever subset the owner used.
     */
    public static void release(Object key) {
        CommonEvents.ENTITY_DROPS.release(key);
        CommonEvents.CHEST_LOOT_GENERATION.release(key);
        CommonEvents.PLAYER_MINE.release(key);
        CommonEvents.COIN_STACK_LOOT_GENERATION.release(key);
        CommonEvents.CHALLENGE_ROOM_COMPLETE.release(key);
    }

    public static void onMobKilled(Object key, VirtualWorld world,
                                   Predicate<LivingEntity> mobPredicate,
                                   Predicate<ServerPlayer> killerPredicate,
                                   Hit hit) {
        // Passes the identity function, so the entity taken from the damage source is credited
        // unchanged.
        onMobKilled(key, world, java.util.function.Function.identity(), mobPredicate, killerPredicate, hit);
    }

    /**
     * creditedKiller maps the damage source's entity to the entity that gets credit before the
     * player check runs. If the mapping returns anything other than a ServerPlayer, including
     * null, no hit is reported.
     */
    public static void onMobKilled(Object key, VirtualWorld world,
                                   java.util.function.Function<net.minecraft.world.entity.Entity, net.minecraft.world.entity.Entity> creditedKiller,
                                   Predicate<LivingEntity> mobPredicate,
                                   Predicate<ServerPlayer> killerPredicate,
                                   Hit hit) {
        selnenor.vault.core.event.CommonEvents.ENTITY_DROPS.register(key, event -> {
            net.minecraft.world.entity.LivingEntity entity = event.getEntityLiving();
            // Identity comparison: kills in any other level, including other VirtualWorld
            // instances, are ignored.
            if (entity.f_19853_ != world) return;
            // The value from m_7639_ may be null, so creditedKiller must tolerate null; a null
            // result fails the instanceof check below.
            net.minecraft.world.entity.Entity resolved = creditedKiller.apply(event.getSource().m_7639_());
            if (!(resolved instanceof net.minecraft.server.level.ServerPlayer killer)) return;
            if (!killerPredicate.test(killer)) return;
            // Split pieces never count as a kill.
            if (selnenor.vault.entity.SplitMobTags.isSplitPiece(entity)) return;
            if (!mobPredicate.test(entity)) return;
            // The reported position is the dead entity's m_20182_ value, not the killer's.
            hit.accept(killer, entity.m_20182_());
        });
    }

    public static void onBarrelLooted(Object key, VirtualWorld world,
                                      Predicate<ServerPlayer> looterPredicate,
                                      Hit hit) {
        selnenor.vault.core.event.CommonEvents.CHEST_LOOT_GENERATION.post().register(key, event -> {
            if (event.getPlayer().f_19853_ != world) return;
            if (!looterPredicate.test(event.getPlayer())) return;
            // The instanceof check also accepts subclasses of VaultBarrelBlock.
            if (!(event.getState().m_60734_() instanceof selnenor.vault.block.VaultBarrelBlock)) return;
            hit.accept(event.getPlayer(), net.minecraft.world.phys.Vec3.m_82512_(event.getPos()));
        });
    }

    public static void onChestLooted(Object key, VirtualWorld world,
                                     Predicate<selnenor.vault.core.vault.stat.VaultChestType> typePredicate,
                                     Predicate<ServerPlayer> looterPredicate,
                                     Hit hit) {
        selnenor.vault.core.event.CommonEvents.CHEST_LOOT_GENERATION.post().register(key, event -> {
            if (event.getPlayer().f_19853_ != world) return;
            if (!looterPredicate.test(event.getPlayer())) return;
            net.minecraft.world.level.block.Block block = event.getState().m_60734_();
            if (!(block instanceof selnenor.vault.block.VaultChestBlock chest)) return;
            // A barrel that is also a VaultChestBlock is rejected here. This way a barrel counts
            // only through onBarrelLooted and never as a chest as well.
            if (chest instanceof selnenor.vault.block.VaultBarrelBlock) return;
            // The type predicate runs last, after the world, looter and block checks.
            if (!typePredicate.test(chest.getType())) return;
            hit.accept(event.getPlayer(), net.minecraft.world.phys.Vec3.m_82512_(event.getPos()));
        });
    }

    public static void onOreMined(Object key, VirtualWorld world,
                                  Predicate<ServerPlayer> miningPredicate,
                                  Hit hit) {
        // Only generated vault ores count.
        selnenor.vault.core.event.CommonEvents.PLAYER_MINE.register(key,
                net.minecraftforge.eventbus.api.EventPriority.LOW, event -> {
            if (event.getPlayer().f_19853_ != world) return;
            // The world check above reads the player before this test; players that are not
            // ServerPlayer are dropped here.
            if (!(event.getPlayer() instanceof ServerPlayer player)) return;
            if (!miningPredicate.test(player)) return;
            net.minecraft.world.level.block.Block block = event.getState().m_60734_();
            if (!(block instanceof selnenor.vault.block.VaultOreBlock)) return;
            // Ore states whose GENERATED property is false are skipped.
            if (!event.getState().m_61143_(selnenor.vault.block.VaultOreBlock.GENERATED)) return;
            hit.accept(player, net.minecraft.world.phys.Vec3.m_82512_(event.getPos()));
        });
    }

    public static void onCoinPileLooted(Object key, VirtualWorld world,
                                        boolean onlyFullCoinPile,
                                        Predicate<ServerPlayer> looterPredicate,
                                        Hit hit) {
        selnenor.vault.core.event.CommonEvents.COIN_STACK_LOOT_GENERATION.post().register(key, event -> {
            if (event.getPlayer().f_19853_ != world) return;
            if (!looterPredicate.test(event.getPlayer())) return;
            // Only the last layer of a coin pile counts when requested.
            if (onlyFullCoinPile) {
                // Example: SIZE 3 returns early and SIZE 1 reaches the hit. The first check keeps
                // states without a SIZE property from being read, and such states still count.
                if (event.getState().m_61138_(selnenor.vault.block.CoinPileBlock.SIZE)
                        && event.getState().m_61143_(selnenor.vault.block.CoinPileBlock.SIZE) != 1) {
                    return;
                }
            }
            hit.accept(event.getPlayer(), net.minecraft.world.phys.Vec3.m_82512_(event.getPos()));
        });
    }

    public static void onChallengeRoomCompleted(Object key, VirtualWorld world,
                                                Predicate<ServerPlayer> playerPredicate,
                                                Hit hit) {
        selnenor.vault.core.event.CommonEvents.CHALLENGE_ROOM_COMPLETE.register(key, event -> {
            // Rooms completed in another VirtualWorld are ignored by identity comparison.
            if (event.getVirtualWorld() != world) return;

            // Credits the first online player that passes the predicate.
            for( UUID uuid : event.getPlayers() ) {
                // Resolves the UUID through the server's player list; a null result means the
                // player is not online, and that player is skipped.
                ServerPlayer player = world.m_142572_()
                        .m_6846_().m_11259_(uuid);
                if( player == null )
                    continue;

                if( playerPredicate.test( player ) ) {
                    // The position comes from the controller position after m_7494_, converted by
                    // Vec3.m_82512_. The return means that players later in the list get no hit,
                    // even when they pass the predicate.
                    hit.accept( player, Vec3.m_82512_(event.getControllerPos().m_7494_()) );
                    return;
                }
            }
        });
    }
}
