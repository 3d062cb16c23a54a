// Stand-in for Forge 1.18.2: net.minecraftforge.event.ForgeEventFactory (only the hooks the mod calls).
package net.minecraftforge.event;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.event.entity.EntityLeaveWorldEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.entity.EntityMobGriefingEvent;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.eventbus.api.Event.Result;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.PotionEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerFlyableFallEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.inventory.AbstractContainerMenu;
import com.mojang.brigadier.CommandDispatcher;
import javax.annotation.Nullable;

public class ForgeEventFactory {
    public static boolean onProjectileImpact(Projectile projectile, HitResult ray) {
        return MinecraftForge.EVENT_BUS.post(new ProjectileImpactEvent(projectile, ray));
    }

    public static EntityTeleportEvent.EnderEntity onEnderTeleport(LivingEntity entity, double targetX, double targetY, double targetZ) {
        EntityTeleportEvent.EnderEntity event = new EntityTeleportEvent.EnderEntity(entity, targetX, targetY, targetZ);
        MinecraftForge.EVENT_BUS.post(event);
        return event;
    }

    // Whether the entity may change the world: the event's result, else the mobGriefing game rule.
    public static boolean getMobGriefingEvent(Level level, Entity entity) {
        if (entity == null) {
            return level.m_46469_().m_46207_(net.minecraft.world.level.GameRules.f_46132_);
        }
        EntityMobGriefingEvent event = new EntityMobGriefingEvent(entity);
        MinecraftForge.EVENT_BUS.post(event);
        Result result = event.getResult();
        return result == Result.DEFAULT ? level.m_46469_().m_46207_(net.minecraft.world.level.GameRules.f_46132_) : result == Result.ALLOW;
    }

    // Posts BlockEvent.EntityPlaceEvent for a block placed against the block on the given side; true if cancelled.
    public static boolean onBlockPlace(Entity entity, BlockSnapshot blockSnapshot, Direction direction) {
        BlockState placedAgainst = blockSnapshot.getWorld().m_8055_(blockSnapshot.getPos().m_142300_(direction.m_122424_()));
        BlockEvent.EntityPlaceEvent event = new BlockEvent.EntityPlaceEvent(blockSnapshot, placedAgainst, entity);
        return MinecraftForge.EVENT_BUS.post(event);
    }

    // ---- hooks for the game code ----

    public static void firePlayerLoggedIn(Player player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    public static void firePlayerLoggedOut(Player player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
    }

    public static void firePlayerRespawnEvent(Player player, boolean endConquered) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player, endConquered));
    }

    public static void firePlayerChangedDimensionEvent(Player player, ResourceKey<Level> fromDim, ResourceKey<Level> toDim) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(player, fromDim, toDim));
    }

    public static void firePlayerItemPickupEvent(Player player, ItemEntity item, ItemStack clone) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.ItemPickupEvent(player, item, clone));
    }

    // -1 when the pickup is cancelled, 1 when a handler allowed it, 0 to decide as usual.
    public static int onItemPickup(ItemEntity entityItem, Player player) {
        EntityItemPickupEvent event = new EntityItemPickupEvent(player, entityItem);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return -1;
        }
        return event.getResult() == Result.ALLOW ? 1 : 0;
    }

    // True when the entity may not join the level.
    public static boolean onEntityJoinWorld(Entity entity, Level level, boolean loadedFromDisk) {
        return MinecraftForge.EVENT_BUS.post(new EntityJoinWorldEvent(entity, level, loadedFromDisk));
    }

    public static void onEntityLeaveWorld(Entity entity, Level level) {
        MinecraftForge.EVENT_BUS.post(new EntityLeaveWorldEvent(entity, level));
    }

    // True when the travel is cancelled.
    public static boolean onTravelToDimension(Entity entity, ResourceKey<Level> dimension) {
        return MinecraftForge.EVENT_BUS.post(new EntityTravelToDimensionEvent(entity, dimension));
    }

    public static void onPlayerPreTick(Player player) {
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, player));
    }

    public static void onPlayerPostTick(Player player) {
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
    }

    public static void onPreWorldTick(Level level) {
        MinecraftForge.EVENT_BUS.post(new TickEvent.WorldTickEvent(level.f_46443_ ? LogicalSide.CLIENT : LogicalSide.SERVER, TickEvent.Phase.START, level));
    }

    public static void onPostWorldTick(Level level) {
        MinecraftForge.EVENT_BUS.post(new TickEvent.WorldTickEvent(level.f_46443_ ? LogicalSide.CLIENT : LogicalSide.SERVER, TickEvent.Phase.END, level));
    }

    public static void onPreServerTick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
    }

    public static void onPostServerTick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
    }

    public static void onCommandRegister(CommandDispatcher<CommandSourceStack> dispatcher, Commands.CommandSelection environment) {
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher, environment));
    }

    public static void onWorldLoad(Level level) {
        MinecraftForge.EVENT_BUS.post(new WorldEvent.Load(level));
    }

    public static void onWorldUnload(Level level) {
        MinecraftForge.EVENT_BUS.post(new WorldEvent.Unload(level));
    }

    // The applicable event's result: ALLOW or DENY decide, DEFAULT leaves it to the entity.
    public static Result onPotionApplicable(LivingEntity entity, MobEffectInstance effect) {
        PotionEvent.PotionApplicableEvent event = new PotionEvent.PotionApplicableEvent(entity, effect);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getResult();
    }

    public static void onPotionAdded(LivingEntity entity, @Nullable MobEffectInstance oldEffect, MobEffectInstance newEffect, @Nullable Entity source) {
        MinecraftForge.EVENT_BUS.post(new PotionEvent.PotionAddedEvent(entity, oldEffect, newEffect, source));
    }

    // True when the removal is cancelled.
    public static boolean onPotionRemove(LivingEntity entity, MobEffect effect) {
        return MinecraftForge.EVENT_BUS.post(new PotionEvent.PotionRemoveEvent(entity, effect));
    }

    public static void onPotionExpiry(LivingEntity entity, MobEffectInstance effect) {
        MinecraftForge.EVENT_BUS.post(new PotionEvent.PotionExpiryEvent(entity, effect));
    }

    // The use duration after the start event; -1 when cancelled.
    public static int onItemUseStart(LivingEntity entity, ItemStack item, int duration) {
        LivingEntityUseItemEvent event = new LivingEntityUseItemEvent.Start(entity, item, duration);
        return MinecraftForge.EVENT_BUS.post(event) ? -1 : event.getDuration();
    }

    // The remaining use ticks after the tick event; -1 when cancelled.
    public static int onItemUseTick(LivingEntity entity, ItemStack item, int duration) {
        LivingEntityUseItemEvent event = new LivingEntityUseItemEvent.Tick(entity, item, duration);
        return MinecraftForge.EVENT_BUS.post(event) ? -1 : event.getDuration();
    }

    // True when the release is cancelled.
    public static boolean onUseItemStop(LivingEntity entity, ItemStack item, int duration) {
        return MinecraftForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Stop(entity, item, duration));
    }

    public static ItemStack onItemUseFinish(LivingEntity entity, ItemStack item, int duration, ItemStack result) {
        LivingEntityUseItemEvent.Finish event = new LivingEntityUseItemEvent.Finish(entity, item, duration, result);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getResultStack();
    }

    // The dig speed after PlayerEvent.BreakSpeed; -1 when cancelled.
    public static float getBreakSpeed(Player player, BlockState state, float original, BlockPos pos) {
        PlayerEvent.BreakSpeed event = new PlayerEvent.BreakSpeed(player, state, original, pos);
        return MinecraftForge.EVENT_BUS.post(event) ? -1 : event.getNewSpeed();
    }

    public static void onPlayerFall(Player player, float distance, float multiplier) {
        MinecraftForge.EVENT_BUS.post(new PlayerFlyableFallEvent(player, distance, multiplier));
    }

    public static void onContainerClose(Player player, AbstractContainerMenu menu) {
        MinecraftForge.EVENT_BUS.post(new PlayerContainerEvent.Close(player, menu));
    }
}
