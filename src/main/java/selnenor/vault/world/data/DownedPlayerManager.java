/*
 * Turns a vault runner's death into a "downed" state that teammates can clear by channelling a
 * revive, and that otherwise bleeds out into a forced kill. All state lives in two static maps
 * that every handler shares: downedPlayers, keyed by player UUID, and vaultDownCounts, keyed by
 * "<player>:<vault>" strings. onLivingDeath cancels the death and calls enterDownedState.
 * handleReviveAttempt raises a per-tick flag, and onServerTick consumes that flag each tick to
 * advance revive progress or bleed-out, then settles expiries, finished revives and vaults with
 * nobody standing. DownedSavedData copies both maps to and from world saved data, and markDirty
 * follows each change.
 */
package selnenor.vault.world.data;

import selnenor.vault.VaultMod;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.core.vault.objective.RebirthObjective;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.event.event.VaultLeaveEvent;
import selnenor.vault.greed.tree.GreedTreeMechanics;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModGameRules;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ClientboundDownedStateMessage;
import selnenor.vault.network.message.ClientboundReviveProgressMessage;
import selnenor.vault.world.VaultDifficulty;
import selnenor.vault.world.VaultMode;
import selnenor.vault.world.VaultModeRules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber
public class DownedPlayerManager {

    /**
     * A player is downed exactly when this map holds their UUID, since isPlayerDowned is a plain
     * containsKey. The map is static, so it outlives a single world load until onServerStopped
     * clears it.
     */
    private static final Map<UUID, DownedPlayerState> downedPlayers = new HashMap<>();
    /**
     * Counts how many times a player has gone down in one vault, keyed "<playerUuid>:<vaultId>".
     * enterDownedState reads the value before incrementing it, so the first down in a vault sees
     * 0.
     */
    private static final Map<String, Integer> vaultDownCounts = new HashMap<>();
    /**
     * True between the stopping and stopped events, so that logouts during shutdown keep downed
     * players in the map for saving instead of killing them.
     */
    private static boolean serverStopping = false;

    /**
     * Checks map membership only; neither the vault nor the level is compared.
     */
    public static boolean isPlayerDowned(Player player) {
        return downedPlayers.containsKey(player.m_142081_());
    }

    @Nullable
    public static DownedPlayerState getDownedState(UUID playerUuid) {
        return downedPlayers.get(playerUuid);
    }

    /**
     * Each check returns false as soon as it fails, so a true result means that no rule blocked
     * the down and at least one other player is still up.
     */
    public static boolean shouldEnterDownedState(ServerPlayer player, Vault vault, LivingDeathEvent event) {
        if (player.m_183503_().m_46469_().m_46207_(ModGameRules.KNOCKED_DOWN) == false) {
            return false;
        }

        // transitionToSpirit finishes bled-out players with this damage source, so rejecting it
        // here keeps that final kill from being turned into another down.
        if (event.getSource() == VaultMod.DMG_VAULT_TIMER) {
            return false;
        }

        if (event.getSource().m_19378_()) {
            return false;
        }

        if (VaultUtils.isPvPVault(vault) || VaultUtils.isAnyRoyale(vault)) {
            return false;
        }

        VaultMode mode = VaultModeRules.getPlayerMode(player.m_183503_().m_142572_(), player.m_142081_());
        if (mode == VaultMode.HARDCORE) {
            return false;
        }

        // A second down while already downed is refused, which keeps the running timer and the
        // count unchanged.
        if (isPlayerDowned(player)) {
            return false;
        }

        // Going down only makes sense if someone else is still standing to revive
        int livingCount = countLivingPlayers(player.m_183503_(), vault, player.m_142081_());
        if (livingCount <= 0) {
            return false;
        }

        return true;
    }

    /**
     * Must run after the death event has been cancelled. It creates the state, sends the downed UI
     * to the level and marks the data dirty.
     */
    public static void enterDownedState(ServerPlayer player, Vault vault) {
        // The player going down may be channelling a revive on someone else, so that channel is
        // dropped first.
        cancelReviveChannel(player.m_142081_(), player.m_183503_());

        ServerLevel sLevel = player.m_183503_();
        UUID vaultId = vault.get(Vault.ID);
        // The count is read before the increment. The first down passes 0 to getBleedOutTicks, the
        // second passes 1, and so on, so later downs in the same vault can be given a different
        // bleed-out time.
        String downKey = player.m_142081_() + ":" + vaultId;
        int downCount = vaultDownCounts.getOrDefault(downKey, 0);
        vaultDownCounts.put(downKey, downCount + 1);

        WorldSettings worldSettings = WorldSettings.get(sLevel);
        // Difficulty comes from the vault owner's setting, not from the downed player's.
        VaultDifficulty difficulty = worldSettings.getPlayerDifficulty(vault.get(Vault.OWNER));
        String difficultyName = difficulty.name();

        int bleedOutTicks = ModConfigs.DOWNED.getBleedOutTicks(difficultyName, downCount);

        // The timer starts full with no reviver. reviveTicksRequired holds the base channel length
        // without any rescuer bonus; startReviveChannel recomputes it for each rescuer.
        DownedPlayerState state = new DownedPlayerState(
                player.m_142081_(),
                vaultId,
                player.m_20182_(),
                bleedOutTicks,
                bleedOutTicks,
                downCount,
                null,
                0,
                ModConfigs.DOWNED.getReviveChannelTicks()
        );
        downedPlayers.put(player.m_142081_(), state);

        player.m_21153_(1.0F);
        player.m_21219_();
        applyDownedEffects(player);
        // The forced pose is cleared again in completeRevive, transitionToSpirit and
        // clearVaultData; any new exit from the downed state needs to clear it as well.
        player.setForcedPose(Pose.SWIMMING);

        // Ticks are converted to seconds at 20 per second, so 600 ticks become 30.0 seconds.
        float maxBleedOutSeconds = state.maxBleedOutTicks / 20.0F;
        float remainingSeconds = state.bleedOutTicksRemaining / 20.0F;
        broadcastToVaultPlayers(sLevel, new ClientboundDownedStateMessage(
                player.m_142081_(), true, remainingSeconds, maxBleedOutSeconds,
                player.m_20182_(), player.m_36316_().getName()
        ));

        // The chat notice reaches every other player in this level, not the whole server.
        sLevel.m_6907_().forEach(p -> {
            if (!p.m_142081_().equals(player.m_142081_())) {
                p.m_6352_(
                        new TextComponent(player.m_36316_().getName() + " is downed!"),
                        Util.f_137441_
                );
            }
        });

        markDirty();
    }

    /**
     * Ignores the attempt without a word if the rescuer is downed or a spectator, or if the target
     * is not downed, is offline, is in another level, or is beyond reviveRange. onServerTick
     * advances progress only on ticks that saw an accepted attempt, so a rescuer has to keep
     * sending attempts for the whole channel.
     */
    public static void handleReviveAttempt(ServerPlayer rescuer, UUID downedPlayerUuid) {
        if (isPlayerDowned(rescuer)) {
            return;
        }

        if (rescuer.f_8941_.m_9290_() == GameType.SPECTATOR) {
            return;
        }

        DownedPlayerState state = downedPlayers.get(downedPlayerUuid);
        if (state == null) {
            return;
        }

        ServerPlayer downedPlayer = findPlayerByUuid(downedPlayerUuid);
        if (downedPlayer == null) {
            return;
        }

        if (!rescuer.f_19853_.equals(downedPlayer.f_19853_)) {
            return;
        }

        double distance = rescuer.m_20270_(downedPlayer);
        if (distance > ModConfigs.DOWNED.reviveRange) {
            return;
        }

        // The flag is set before any channel starts, so the very tick that starts a channel
        // already counts toward progress.
        state.reviveAttemptReceivedThisTick = true;

        // Repeated attempts from the current rescuer only refresh the flag. A different rescuer
        // takes over and restarts progress from zero.
        if (state.reviverId == null || !state.reviverId.equals(rescuer.m_142081_())) {
            startReviveChannel(rescuer, downedPlayer);
        }
    }

    /**
     * Starts or restarts the channel from zero progress. It replaces any other rescuer and scales
     * the channel length by the rescuer's revive speed bonus.
     */
    public static void startReviveChannel(ServerPlayer rescuer, ServerPlayer downedPlayer) {
        DownedPlayerState state = downedPlayers.get(downedPlayer.m_142081_());
        if (state == null) {
            return;
        }

        // The displaced rescuer's channel is cancelled, which also broadcasts -1 progress for them
        // before the new rescuer is stored.
        if (state.reviverId != null && !state.reviverId.equals(rescuer.m_142081_())) {
            cancelReviveChannel(state.reviverId, downedPlayer.m_183503_());
        }

        state.reviverId = rescuer.m_142081_();
        state.reviveTicksElapsed = 0;
        // Required ticks equal the base length divided by one plus the bonus, rounded and never
        // below 1. A base of 100 with bonus 0.25 gives round(100 / 1.25) = 80. A very large bonus
        // still gives 1.
        state.reviveTicksRequired = Math.max(1, Math.round(ModConfigs.DOWNED.getReviveChannelTicks()
                / (1.0F + GreedTreeMechanics.getReviveSpeedBonus(rescuer))));
        state.ticksSinceLastReviveAttempt = 0;

        // Progress messages carry 0.0 when a channel starts, a fraction below 1 while it runs, and
        // -1.0 when it ends.
        broadcastToVaultPlayers(downedPlayer.m_183503_(),
                new ClientboundReviveProgressMessage(downedPlayer.m_142081_(), rescuer.m_142081_(), 0.0F));
    }

    /**
     * A null id does nothing, which lets callers pass a reviverId that may be empty. The scan
     * stops at the first downed player this rescuer is channelling on and sends the -1.0 end
     * marker to the players of the given level.
     */
    public static void cancelReviveChannel(@Nullable UUID rescuerId, ServerLevel sLevel) {
        if (rescuerId == null) {
            return;
        }

        for (Map.Entry<UUID, DownedPlayerState> entry : downedPlayers.entrySet()) {
            DownedPlayerState state = entry.getValue();
            if (rescuerId.equals(state.reviverId)) {
                state.reviverId = null;
                state.reviveTicksElapsed = 0;

                broadcastToVaultPlayers(sLevel,
                        new ClientboundReviveProgressMessage(entry.getKey(), rescuerId, -1.0F));
                break;
            }
        }
    }

    /**
     * Removing the state first makes a second call for the same player do nothing. Removal also
     * ends the damage and heal cancelling, so the health set below sticks.
     */
    private static void completeRevive(ServerPlayer rescuer, ServerPlayer downedPlayer) {
        DownedPlayerState state = downedPlayers.remove(downedPlayer.m_142081_());
        if (state == null) {
            return;
        }

        downedPlayer.setForcedPose(null);
        downedPlayer.m_21219_();

        // The share is either 1.0, from the greed tree, or the configured percent. For example, an
        // m_21233_ of 20 with a percent of 0.3 gives 6.0, and a percent of 0.01 gives 0.2, which
        // the floor below raises to 1.0.
        float reviveHealthShare = GreedTreeMechanics.revivesAtFullHealth(rescuer)
                ? 1.0F
                : ModConfigs.DOWNED.reviveHealthPercent;
        float reviveHealth = downedPlayer.m_21233_() * reviveHealthShare;
        downedPlayer.m_21153_(Math.max(reviveHealth, 1.0F));

        int invulnTicks = ModConfigs.DOWNED.getInvulnerabilityTicks();
        // The first effect lasts for the configured invulnerability ticks at amplifier 4. The
        // second lasts a fixed 100 ticks at amplifier 1.
        downedPlayer.m_7292_(new MobEffectInstance(MobEffects.f_19606_, invulnTicks, 4, false, true));
        downedPlayer.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 100, 1, false, true));

        downedPlayer.f_19853_.m_5594_(null, downedPlayer.m_142538_(),
                SoundEvents.f_12513_, SoundSource.PLAYERS, 1.0F, 1.5F);

        // Two messages are needed: downed=false clears the downed display, and progress -1.0
        // closes the revive bar.
        broadcastToVaultPlayers(downedPlayer.m_183503_(),
                new ClientboundDownedStateMessage(downedPlayer.m_142081_(), false, 0.0F, 0.0F,
                        downedPlayer.m_20182_(), downedPlayer.m_36316_().getName()));

        broadcastToVaultPlayers(downedPlayer.m_183503_(),
                new ClientboundReviveProgressMessage(downedPlayer.m_142081_(), rescuer.m_142081_(), -1.0F));

        // Unlike the downed notice, this reaches every player in the level, including the revived
        // one.
        downedPlayer.m_183503_().m_6907_().forEach(p -> {
            p.m_6352_(
                    new TextComponent(downedPlayer.m_36316_().getName() + " has been revived!"),
                    Util.f_137441_
            );
        });

        markDirty();
    }

    private static void transitionToSpirit(ServerPlayer player) {
        // The state must be removed before the damage below; otherwise onLivingAttack,
        // onLivingHurt and onLivingDamage would see a downed player and cancel the kill.
        DownedPlayerState state = downedPlayers.remove(player.m_142081_());
        if (state == null) {
            return;
        }

        player.setForcedPose(null);
        player.m_21219_();

        broadcastToVaultPlayers(player.m_183503_(),
                new ClientboundDownedStateMessage(player.m_142081_(), false, 0.0F, 0.0F,
                        player.m_20182_(), player.m_36316_().getName()));

        // Vault timer damage bypasses the downed check, so this really kills the player
        player.m_6469_(VaultMod.DMG_VAULT_TIMER, Float.MAX_VALUE);

        markDirty();
    }

    /**
     * Collects the UUIDs first and transitions them after, because transitionToSpirit removes map
     * entries and doing that inside the entrySet loop would throw ConcurrentModificationException.
     * Players who are not online are skipped and keep their entries.
     */
    private static void handleAllPlayersDown(ServerLevel sLevel, UUID vaultId) {
        List<UUID> toTransition = new ArrayList<>();
        for (Map.Entry<UUID, DownedPlayerState> entry : downedPlayers.entrySet()) {
            if (entry.getValue().vaultId.equals(vaultId)) {
                toTransition.add(entry.getKey());
            }
        }

        for (UUID playerUuid : toTransition) {
            ServerPlayer player = sLevel.m_142572_().m_6846_().m_11259_(playerUuid);
            if (player != null) {
                transitionToSpirit(player);
            }
        }
    }

    /**
     * Runs once per server tick in the END phase. The first loop only updates counters and fills
     * the expired, completed and per-vault collections; removals happen in the later loops so the
     * map is never changed while it is being iterated.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        boolean stateChanged = false;
        List<UUID> expiredPlayers = new ArrayList<>();
        List<UUID> reviveCompletePlayers = new ArrayList<>();
        Map<UUID, Set<UUID>> allDownedByVault = new HashMap<>();

        for (Map.Entry<UUID, DownedPlayerState> entry : downedPlayers.entrySet()) {
            UUID playerUuid = entry.getKey();
            DownedPlayerState state = entry.getValue();

            // Bleed-out pauses only on ticks that have both an attached rescuer and an attempt
            // received. A timer at 100 with 30 ticks of steady attempts is still at 100
            // afterwards.
            boolean beingRevived = state.reviverId != null && state.reviveAttemptReceivedThisTick;

            // Since every bleed tick sets stateChanged, the saved data is marked dirty on nearly
            // every tick while anyone is downed.
            if (!beingRevived) {
                state.bleedOutTicksRemaining--;
                stateChanged = true;
            }

            // Every downed player is grouped by vault here, including those expiring this tick, so
            // the vault check at the end can still see vaults whose last downed players were just
            // removed.
            allDownedByVault.computeIfAbsent(state.vaultId, k -> new HashSet<>()).add(playerUuid);

            // Expired players skip revive handling, so expiry wins over a revive that would have
            // finished on the same tick.
            if (state.bleedOutTicksRemaining <= 0) {
                expiredPlayers.add(playerUuid);
                continue;
            }

            if (state.reviverId != null) {
                if (!state.reviveAttemptReceivedThisTick) {
                    // The rescuer stopped sending revive attempts; drop the channel after a short grace period
                    state.ticksSinceLastReviveAttempt++;
                    // Each tick without an attempt adds one, and the channel drops on the fifth
                    // missed tick (5 > 4). Until then, progress is held but not advanced, and the
                    // bleed-out timer keeps running.
                    if (state.ticksSinceLastReviveAttempt > 4) {
                        ServerPlayer downedPlayer = findPlayerByUuid(playerUuid);
                        if (downedPlayer != null) {
                            broadcastToVaultPlayers(downedPlayer.m_183503_(),
                                    new ClientboundReviveProgressMessage(playerUuid, state.reviverId, -1.0F));
                        }
                        state.reviverId = null;
                        state.reviveTicksElapsed = 0;
                    }
                } else {
                    state.ticksSinceLastReviveAttempt = 0;
                    state.reviveTicksElapsed++;
                    stateChanged = true;

                    // With 80 required ticks, the ticks 1 to 79 send progress from 1/80 to 79/80,
                    // and the 80th queues the revive without sending progress.
                    if (state.reviveTicksElapsed >= state.reviveTicksRequired) {
                        reviveCompletePlayers.add(playerUuid);
                    } else {
                        float progress = (float) state.reviveTicksElapsed / state.reviveTicksRequired;
                        ServerPlayer downedPlayer = findPlayerByUuid(playerUuid);
                        if (downedPlayer != null) {
                            broadcastToVaultPlayers(downedPlayer.m_183503_(),
                                    new ClientboundReviveProgressMessage(playerUuid, state.reviverId, progress));
                        }
                    }
                }
            }

            // The flag is cleared every tick, so it only reflects attempts accepted since the
            // previous tick.
            state.reviveAttemptReceivedThisTick = false;

            // Resync the bleed-out timer once per second
            if (state.bleedOutTicksRemaining % 20 == 0) {
                ServerPlayer player = findPlayerByUuid(playerUuid);
                if (player != null) {
                    float remainingSeconds = state.bleedOutTicksRemaining / 20.0F;
                    float maxSeconds = state.maxBleedOutTicks / 20.0F;
                    broadcastToVaultPlayers(player.m_183503_(),
                            new ClientboundDownedStateMessage(playerUuid, true, remainingSeconds, maxSeconds,
                                    player.m_20182_(), player.m_36316_().getName()));
                }
            }
        }

        // Expired players who are not online are dropped from the map without the spirit kill.
        for (UUID playerUuid : expiredPlayers) {
            ServerPlayer player = findPlayerByUuid(playerUuid);
            if (player != null) {
                transitionToSpirit(player);
            } else {
                downedPlayers.remove(playerUuid);
            }
        }

        // The state is looked up again because it may have been removed or lost its reviver since
        // it was queued. If either player is offline, the downed entry is simply removed with no
        // revive effects.
        for (UUID playerUuid : reviveCompletePlayers) {
            DownedPlayerState state = downedPlayers.get(playerUuid);
            if (state == null || state.reviverId == null) {
                continue;
            }

            ServerPlayer downedPlayer = findPlayerByUuid(playerUuid);
            ServerPlayer rescuer = findPlayerByUuid(state.reviverId);
            if (downedPlayer != null && rescuer != null) {
                completeRevive(rescuer, downedPlayer);
            } else {
                downedPlayers.remove(playerUuid);
            }
        }

        // For each vault seen this tick, clearVaultData runs when no downed players remain and
        // ServerVaults has no vault with that id. Otherwise an online downed player supplies the
        // level. If no player in that level passes m_6084_ while not being downed, everyone still
        // downed in the vault goes to spirit.
        for (Map.Entry<UUID, Set<UUID>> vaultEntry : allDownedByVault.entrySet()) {
            UUID vaultId = vaultEntry.getKey();
            boolean hasRemainingDowned = false;
            for (UUID uuid : vaultEntry.getValue()) {
                if (downedPlayers.containsKey(uuid)) {
                    hasRemainingDowned = true;
                    break;
                }
            }

            if (!hasRemainingDowned) {
                if (ServerVaults.get(vaultId).isEmpty()) {
                    clearVaultData(vaultId);
                }
                continue;
            }

            ServerPlayer anyDownedPlayer = null;
            for (UUID uuid : vaultEntry.getValue()) {
                if (downedPlayers.containsKey(uuid)) {
                    anyDownedPlayer = findPlayerByUuid(uuid);
                    if (anyDownedPlayer != null) {
                        break;
                    }
                }
            }

            if (anyDownedPlayer == null) {
                continue;
            }

            ServerLevel sLevel = anyDownedPlayer.m_183503_();
            boolean hasLivingNonDownedPlayer = false;
            // The scan covers every player in the level, the same scope countLivingPlayers uses.
            for (ServerPlayer player : sLevel.m_6907_()) {
                if (player.m_6084_() && !isPlayerDowned(player)) {
                    hasLivingNonDownedPlayer = true;
                    break;
                }
            }

            if (!hasLivingNonDownedPlayer) {
                handleAllPlayersDown(sLevel, vaultId);
            }
        }

        if (stateChanged) {
            markDirty();
        }
    }

    /**
     * A runner's death in a vault becomes a down when shouldEnterDownedState agrees. High, so the
     * vault's death handlers see it cancelled; the Vessel trial downs its own runners.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingDeath(LivingDeathEvent event) {
        // Deaths that an earlier handler already cancelled are left alone.
        if (event.isCanceled() || !(event.getEntityLiving() instanceof ServerPlayer player)) {
            return;
        }

        // The lambda runs only when ServerVaults resolves a vault for the player's level; deaths
        // in any other level pass through unchanged.
        ServerVaults.get(player.f_19853_).ifPresent(vault -> {
            if (vault.get(Vault.LISTENERS).get(player.m_142081_()) instanceof Runner
                    && vault.get(Vault.OBJECTIVES).findFirst(RebirthObjective.class).isEmpty()
                    && shouldEnterDownedState(player, vault, event)) {
                event.setCanceled(true);
                enterDownedState(player, vault);
            }
        });
    }

    /**
     * At HIGHEST priority, attacks on downed players are cancelled before any other handler sees
     * them.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingAttack(LivingAttackEvent event) {
        if (event.getEntityLiving() instanceof Player player) {
            if (isPlayerDowned(player)) {
                event.setCanceled(true);
            }
        }
    }

    /**
     * Hurt events on downed players are cancelled in the same way as attacks.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event.getEntityLiving() instanceof Player player) {
            if (isPlayerDowned(player)) {
                event.setCanceled(true);
            }
        }
    }

    /**
     * Damage to a downed server player is cancelled. Any other server player who takes damage
     * loses the revive channel they hold; damage to non-players is ignored.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingDamage(LivingDamageEvent event) {
        if (event.getEntityLiving() instanceof ServerPlayer player) {
            if (isPlayerDowned(player)) {
                event.setCanceled(true);
                return;
            }
        }

        // A rescuer taking damage interrupts their revive
        if (event.getEntityLiving() instanceof ServerPlayer player) {
            cancelReviveChannel(player.m_142081_(), player.m_183503_());
        }
    }

    /**
     * Blocking heals keeps a downed player at the health set on going down until they are revived
     * or killed.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingHeal(LivingHealEvent event) {
        if (event.getEntityLiving() instanceof Player player) {
            if (isPlayerDowned(player)) {
                event.setCanceled(true);
            }
        }
    }

    /**
     * Runs on each entity update and acts only for downed players who have a rescuer. The channel
     * is cancelled when the rescuer is offline, fails m_6084_, or is beyond reviveRange + 1. With
     * a range of 3, a distance of 3.5 keeps the channel here, but handleReviveAttempt rejects
     * those attempts, so the grace period in onServerTick drops it after five ticks. Beyond 4.0 it
     * is cancelled at once.
     */
    @SubscribeEvent
    public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
        if (!(event.getEntityLiving() instanceof ServerPlayer player)) {
            return;
        }

        if (!isPlayerDowned(player)) {
            return;
        }

        DownedPlayerState state = downedPlayers.get(player.m_142081_());
        if (state == null) {
            return;
        }

        if (state.reviverId != null) {
            ServerPlayer rescuer = findPlayerByUuid(state.reviverId);
            if (rescuer == null
                    || rescuer.m_20270_(player) > ModConfigs.DOWNED.reviveRange + 1.0F
                    || !rescuer.m_6084_()) {
                cancelReviveChannel(state.reviverId, player.m_183503_());
            }
        }
    }

    /**
     * A leaving player always loses any channel they hold. A downed player leaving during normal
     * running is killed through transitionToSpirit; during shutdown the state is kept, so it is
     * saved and restored by onPlayerLogin.
     */
    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)) {
            return;
        }

        cancelReviveChannel(player.m_142081_(), player.m_183503_());

        if (serverStopping) {
            return;
        }

        if (isPlayerDowned(player)) {
            transitionToSpirit(player);
        }
    }

    /**
     * Loading the saved data here refills the static maps through DownedSavedData.load, before
     * ticks start reading them.
     */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        serverStopping = false;
        DownedPlayerManager.DownedSavedData.get(event.getServer());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        serverStopping = true;
    }

    /**
     * The maps are static, so they are emptied after the server stops; a later server in the same
     * JVM then starts only from its own saved data.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        serverStopping = false;
        downedPlayers.clear();
        vaultDownCounts.clear();
    }

    /**
     * Restores the downed effects and pose for a player whose state survived a logout or a reload,
     * and resends the timer. The revive fields are already reset, because load never restores
     * them.
     */
    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)) {
            return;
        }

        DownedPlayerState state = downedPlayers.get(player.m_142081_());
        if (state == null) {
            return;
        }

        applyDownedEffects(player);
        player.setForcedPose(Pose.SWIMMING);

        float maxBleedOutSeconds = state.maxBleedOutTicks / 20.0F;
        float remainingSeconds = state.bleedOutTicksRemaining / 20.0F;
        broadcastToVaultPlayers(player.m_183503_(),
                new ClientboundDownedStateMessage(player.m_142081_(), true, remainingSeconds, maxBleedOutSeconds,
                        player.m_20182_(), player.m_36316_().getName()));
    }

    /**
     * Leaving a vault while downed ends in the spirit kill; any channel the player held is
     * cancelled first.
     */
    @SubscribeEvent
    public static void onVaultLeave(VaultLeaveEvent event) {
        ServerPlayer player = event.getPlayer();

        cancelReviveChannel(player.m_142081_(), player.m_183503_());

        if (isPlayerDowned(player)) {
            transitionToSpirit(player);
        }
    }

    /**
     * The three effects use Integer.MAX_VALUE duration with amplifier 255, and the fourth lasts 40
     * ticks. All four pass false for ambient and visible.
     */
    private static void applyDownedEffects(ServerPlayer player) {
        player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, Integer.MAX_VALUE, 255, false, false));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19599_, Integer.MAX_VALUE, 255, false, false));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19613_, Integer.MAX_VALUE, 255, false, false));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 40, 0, false, false));
    }

    /**
     * Counts players in the level, skipping the excluded UUID, anyone failing m_6084_, and anyone
     * downed. With A going down, B downed and C standing, the count is 1.
     */
    private static int countLivingPlayers(ServerLevel sLevel, Vault vault, UUID excludeUuid) {
        int count = 0;
        for (ServerPlayer player : sLevel.m_6907_()) {
            if (player.m_142081_().equals(excludeUuid)) {
                continue;
            }
            if (!player.m_6084_()) {
                continue;
            }
            if (isPlayerDowned(player)) {
                continue;
            }
            count++;
        }
        return count;
    }

    @Nullable
    private static ServerPlayer findPlayerByUuid(UUID uuid) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            return server.m_6846_().m_11259_(uuid);
        }
        return null;
    }

    /**
     * Sends to every player in the given level; the level alone decides who receives the message,
     * with no vault filter.
     */
    private static <MSG> void broadcastToVaultPlayers(ServerLevel sLevel, MSG packet) {
        for (ServerPlayer player : sLevel.m_6907_()) {
            ModNetwork.sendTo(packet, player);
        }
    }

    /**
     * Drops every downed entry for the vault. It clears the pose and sends downed=false with an
     * empty name for online players, and uses Iterator.remove to avoid
     * ConcurrentModificationException.
     */
    public static void clearVaultData(UUID vaultId) {
        Iterator<Map.Entry<UUID, DownedPlayerState>> it = downedPlayers.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, DownedPlayerState> entry = it.next();
            if (entry.getValue().vaultId.equals(vaultId)) {
                ServerPlayer player = findPlayerByUuid(entry.getKey());
                if (player != null) {
                    player.setForcedPose(null);
                    broadcastToVaultPlayers(player.m_183503_(),
                            new ClientboundDownedStateMessage(entry.getKey(), false, 0.0F, 0.0F,
                                    entry.getValue().downedPosition, ""));
                }
                it.remove();
            }
        }
        // Down count keys have the form "<playerUuid>:<vaultId>"
        String vaultIdStr = vaultId.toString();
        // A key "P:V" is removed when it ends with ":V" for this vault id.
        vaultDownCounts.entrySet().removeIf(e -> e.getKey().endsWith(":" + vaultIdStr));
        markDirty();
    }

    /**
     * Flags the saved data as changed so that the next world save writes both maps. Without a
     * running server it does nothing.
     */
    private static void markDirty() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            DownedPlayerManager.DownedSavedData.get(server).m_77762_();
        }
    }

    /**
     * Mutable record for one downed player. The final fields are fixed when the player goes down;
     * onServerTick and the revive methods change the int and boolean fields.
     */
    public static class DownedPlayerState {
        public final UUID playerUuid;
        public final UUID vaultId;
        public final Vec3 downedPosition;
        /**
         * Drops by one on each tick without an active revive; reaching 0 or below counts as
         * expired.
         */
        public int bleedOutTicksRemaining;
        public final int maxBleedOutTicks;
        public final int downCount;

        @Nullable
        public UUID reviverId;
        /**
         * Runs from 0 up to reviveTicksRequired; it resets to 0 whenever a channel starts or is
         * cancelled.
         */
        public int reviveTicksElapsed;
        public int reviveTicksRequired;
        /**
         * Set by handleReviveAttempt and cleared at the end of each pass through onServerTick.
         */
        public boolean reviveAttemptReceivedThisTick;
        /**
         * The grace counter of ticks without an attempt; it resets when a channel starts or an
         * attempt arrives.
         */
        public int ticksSinceLastReviveAttempt;

        public DownedPlayerState(UUID playerUuid, UUID vaultId, Vec3 downedPosition,
                                 int bleedOutTicksRemaining, int maxBleedOutTicks, int downCount,
                                 @Nullable UUID reviverId, int reviveTicksElapsed, int reviveTicksRequired) {
            this.playerUuid = playerUuid;
            this.vaultId = vaultId;
            this.downedPosition = downedPosition;
            this.bleedOutTicksRemaining = bleedOutTicksRemaining;
            this.maxBleedOutTicks = maxBleedOutTicks;
            this.downCount = downCount;
            this.reviverId = reviverId;
            this.reviveTicksElapsed = reviveTicksElapsed;
            this.reviveTicksRequired = reviveTicksRequired;
            this.reviveAttemptReceivedThisTick = false;
        }
    }

    /**
     * Holds no fields of its own. load and m_7176_ read and write the static maps directly, so
     * those maps remain the only copy of the data.
     */
    public static class DownedSavedData extends SavedData {
        private static final String DATA_NAME = "the_vault_DownedPlayers";

        /**
         * Passes load and the no-arg constructor as factories, so the data is read from storage
         * when present and created empty otherwise.
         */
        public static DownedSavedData get(MinecraftServer server) {
            return server.m_129783_().m_8895_()
                    .m_164861_(DownedSavedData::load, DownedSavedData::new, DATA_NAME);
        }

        private static DownedSavedData load(CompoundTag tag) {
            DownedSavedData data = new DownedSavedData();

            // Clearing first means stored data replaces whatever is in memory rather than merging
            // with it.
            downedPlayers.clear();
            vaultDownCounts.clear();

            // NBT type 9 is a list and 10 is a compound; these checks skip the section when the
            // key is missing or holds another type.
            if (tag.m_128425_("downedPlayers", 9)) {
                ListTag list = tag.m_128437_("downedPlayers", 10);
                for (int i = 0; i < list.size(); i++) {
                    CompoundTag entry = list.m_128728_(i);
                    UUID playerUuid = entry.m_128342_("playerUuid");
                    UUID vaultId = entry.m_128342_("vaultId");
                    Vec3 position = new Vec3(
                            entry.m_128459_("posX"),
                            entry.m_128459_("posY"),
                            entry.m_128459_("posZ")
                    );
                    int bleedOutTicksRemaining = entry.m_128451_("bleedOutTicksRemaining");
                    int maxBleedOutTicks = entry.m_128451_("maxBleedOutTicks");
                    int downCount = entry.m_128451_("downCount");
                    int reviveTicksRequired = entry.m_128451_("reviveTicksRequired");

                    // Revive channels are not restored: the reviver is null and progress is 0, so
                    // a rescuer has to start again after a reload.
                    DownedPlayerState state = new DownedPlayerState(
                            playerUuid, vaultId, position,
                            bleedOutTicksRemaining, maxBleedOutTicks, downCount,
                            null, 0, reviveTicksRequired
                    );
                    downedPlayers.put(playerUuid, state);
                }
            }

            if (tag.m_128425_("vaultDownCounts", 9)) {
                ListTag list = tag.m_128437_("vaultDownCounts", 10);
                for (int i = 0; i < list.size(); i++) {
                    CompoundTag entry = list.m_128728_(i);
                    String key = entry.m_128461_("key");
                    int count = entry.m_128451_("count");
                    vaultDownCounts.put(key, count);
                }
            }

            return data;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            ListTag downedList = new ListTag();
            for (Map.Entry<UUID, DownedPlayerState> entry : downedPlayers.entrySet()) {
                DownedPlayerState state = entry.getValue();
                CompoundTag stateTag = new CompoundTag();
                stateTag.m_128362_("playerUuid", state.playerUuid);
                stateTag.m_128362_("vaultId", state.vaultId);
                stateTag.m_128347_("posX", state.downedPosition.f_82479_);
                stateTag.m_128347_("posY", state.downedPosition.f_82480_);
                stateTag.m_128347_("posZ", state.downedPosition.f_82481_);
                stateTag.m_128405_("bleedOutTicksRemaining", state.bleedOutTicksRemaining);
                stateTag.m_128405_("maxBleedOutTicks", state.maxBleedOutTicks);
                stateTag.m_128405_("downCount", state.downCount);
                stateTag.m_128405_("reviveTicksRequired", state.reviveTicksRequired);
                downedList.add(stateTag);
            }
            tag.m_128365_("downedPlayers", downedList);

            ListTag countsLists = new ListTag();
            for (Map.Entry<String, Integer> entry : vaultDownCounts.entrySet()) {
                CompoundTag countTag = new CompoundTag();
                // The composite "<player>:<vault>" key is stored as a single string, which keeps
                // the suffix match in clearVaultData working after a reload.
                countTag.m_128359_("key", entry.getKey());
                countTag.m_128405_("count", entry.getValue());
                countsLists.add(countTag);
            }
            tag.m_128365_("vaultDownCounts", countsLists);

            return tag;
        }
    }
}
