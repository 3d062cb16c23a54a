/*
 * Forge handlers that feed a vault world's spawner registry. Deaths, discards and dimension
 * changes of linked mobs shrink a spawner's alive tally, and mobs read back from disk are counted
 * again. Using or breaking any block gives ambush spawners a chance to fire. Only server-side
 * VirtualWorld events reach the registry, and the link from a mob to its spawner and group is read
 * through SpawnerLink. The spawner mode switch is the one handler that also acts on the client, by
 * cancelling the click there.
 */
package selnenor.vault.core.vault.wave;

import selnenor.vault.block.SurvivalSpawnerBlock;
import selnenor.vault.block.entity.SurvivalSpawnerTileEntity;
import selnenor.vault.block.entity.VaultSpawnerTileEntity;
import selnenor.vault.core.world.storage.VirtualWorld;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.event.entity.EntityLeaveWorldEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Forwards world events to the vault's spawner registry and spawner tiles.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class VaultSpawnerEvents {
    private VaultSpawnerEvents() {
    }

    /**
     * Sneak-right-clicking a survival spawner with an empty main hand cycles its trigger mode and
     * shows the new mode to the player.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onSurvivalSpawnerModeSwitch(PlayerInteractEvent.RightClickBlock event) {
        Player player = event.getPlayer();

        // RightClickBlock fires once per hand, so only the main-hand pass is handled. The same
        // guard requires sneaking and an empty main hand.
        if (event.getHand() != InteractionHand.MAIN_HAND || !player.m_6144_() || !player.m_21205_().m_41619_()) {
            return;
        }

        if (!(event.getWorld().m_7702_(event.getPos()) instanceof SurvivalSpawnerTileEntity spawner)) {
            return;
        }

        // Cancelled on both sides with SUCCESS so the block's own use action does not run. At LOW
        // priority this runs after onAmbushBlockUsed, which has normal priority, so the click
        // reaches ambush spawners before it is cancelled.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);

        // Only the server cycles the mode, so client and server do not each advance it.
        if (event.getWorld().m_5776_()) {
            return;
        }

        player.m_5661_(SurvivalSpawnerBlock.modeMessage(spawner.cycleTrigger()), true);
    }

    /**
     * A linked mob reports its death to its spawner.
     */
    @SubscribeEvent
    public static void onLinkedMobDeath(LivingDeathEvent event) {
        markGone(event.getEntityLiving());
    }

    /**
     * A linked mob that is discarded or changes dimension is reported gone too.
     *
     * <p>A mob unloaded with its chunk is not gone: it is reattached by {@link EntityJoinWorldEvent}
     * when the chunk loads again.
     */
    @SubscribeEvent
    public static void onLinkedMobLeft(EntityLeaveWorldEvent event) {
        // Only Mob entities count here, while deaths of any living entity go through
        // onLinkedMobDeath.
        if (!(event.getEntity() instanceof Mob)) {
            return;
        }

        Entity.RemovalReason reason = event.getEntity().m_146911_();

        // A null reason means the entity was not removed. Any other reason passes only if
        // m_146965_() holds for it or it is a dimension change, so a chunk unload returns here.
        if (reason == null || !(reason.m_146965_() || reason == Entity.RemovalReason.CHANGED_DIMENSION)) {
            return;
        }

        // A mob that is both killed and removed can be reported twice. onMobGone ignores the
        // second report because the id is already out of the alive set.
        markGone(event.getEntity());
    }

    /**
     * A linked mob loaded from disk is reattached to its spawner's tally. If it was still rising out
     * of the ground, it is placed at its standing height and its rise is cleared.
     */
    @SubscribeEvent
    public static void onLinkedMobLoaded(EntityJoinWorldEvent event) {
        // Fresh spawns are counted when they spawn, so only entities read from disk are
        // reattached, and only on the server of a VirtualWorld.
        if (!event.loadedFromDisk() || !(event.getWorld() instanceof VirtualWorld world) || world.m_5776_()) {
            return;
        }

        Entity entity = event.getEntity();

        // Passing whether the spawner is known gone lets the tally be marked finished, so killing
        // the last reloaded mob can still fire the cleared event.
        SpawnerLink.spawnerOf(entity).ifPresent(spawner ->
                world.getSpawnerRegistry().reattach(spawner, entity.m_142081_(), SpawnerLink.groupOf(entity),
                        isKnownGone(world, spawner)));

        if (entity instanceof Mob mob) {
            SpawnerLink.risingStandY(mob).ifPresent(standY -> {
                // Only the height changes; x and z are kept.
                mob.m_6034_(mob.m_20185_(), standY, mob.m_20189_());

                MobRise.hold(mob, false);
                // Clearing the marker stops a later reload from moving the mob again.
                SpawnerLink.clearRising(mob);
            });
        }
    }

    /**
     * A block used with the main hand may spring an ambush.
     */
    @SubscribeEvent
    public static void onAmbushBlockUsed(PlayerInteractEvent.RightClickBlock event) {
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }

        if (!(event.getWorld() instanceof VirtualWorld world) || world.m_5776_()) {
            return;
        }

        // Runs for every main-hand block click in the vault, whatever the block, with the state
        // read from the world; each ambush host decides whether the click applies to it.
        world.getSpawnerRegistry().springAmbushes(world, event.getPos(), world.m_8055_(event.getPos()));
    }

    /**
     * Breaking a block may spring an ambush too.
     */
    @SubscribeEvent
    public static void onAmbushBlockBroken(BlockEvent.BreakEvent event) {
        if (!(event.getWorld() instanceof VirtualWorld world) || world.m_5776_()) {
            return;
        }

        // The event supplies the state of the block being broken.
        world.getSpawnerRegistry().springAmbushes(world, event.getPos(), event.getState());
    }

    /**
     * Removes a linked mob from its spawner's tally on the server side of a vault world.
     */
    private static void markGone(Entity entity) {
        // Deaths and removals on the client or outside vault worlds are ignored.
        if (!(entity.f_19853_ instanceof VirtualWorld world) || world.m_5776_()) {
            return;
        }

        SpawnerLink.spawnerOf(entity)
                .ifPresent(spawner -> world.getSpawnerRegistry().onMobGone(world, spawner, entity.m_142081_()));
    }

    /**
     * Whether the spawner's chunk is loaded and no spawner tile stands there any more.
     */
    private static boolean isKnownGone(VirtualWorld world, BlockPos spawner) {
        // Shifting by 4 gives chunk coordinates, for example x 37 gives 2 and z -1 gives -1. When
        // the chunk lookup yields null the answer is false, because the tile is unknown and
        // treating it as gone would mark spawning finished early.
        if (world.m_7726_().m_7131_(spawner.m_123341_() >> 4, spawner.m_123343_() >> 4) == null) {
            return false;
        }

        return !(world.m_7702_(spawner) instanceof VaultSpawnerTileEntity);
    }

}
