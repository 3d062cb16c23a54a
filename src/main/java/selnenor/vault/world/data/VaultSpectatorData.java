/*
 * Keeps a server-wide record of which players spectate which vault, where each came from, and
 * which runner each one watches, and saves it as NBT. startSpectating checks that the target has
 * an active vault, and a shared party when the party-only game rule is on. It then records the
 * spectator through addSpectator, switches them to spectator mode and notifies the client.
 * changeSpectatorTarget cycles a spectator through the vault's online runners, while
 * stopSpectating, removeAllSpectatorsFromVault and returnPlayer undo the records and send players
 * back. addSpectator fills all three maps together, and isPlayerSpectating consults only the
 * position map.
 */
package selnenor.vault.world.data;

import selnenor.vault.VaultMod;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.player.Listener;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.init.ModGameRules;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ClientboundSpectatorStatusMessage;
import selnenor.vault.world.SpectatorMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.server.ServerLifecycleHooks;

public class VaultSpectatorData extends SavedData {
    /**
     * Used both as the storage key in get and as the file name in forceSave, so changing it means
     * previously saved data is no longer found under the new name.
     */
    private static final String DATA_NAME = "the_vault_SpectatorData";

    // Map<VaultId, Set<SpectatorId>>
    private final Map<UUID, Set<UUID>> playersInSpectatorMode = new HashMap<>();

    // Map<PlayerId, GlobalPos> - to store original positions across dimensions
    private final Map<UUID, GlobalPos> spectatorPositions = new HashMap<>();

    // Map<RunnerId, Set<SpectatorId>> - tracks which spectators are watching each runner
    private final Map<UUID, Set<UUID>> spectatorsTargets = new HashMap<>();

    /**
     * Delegates to the server overload, so every level resolves to the data kept in the storage of
     * the server's m_129783_ level, not in its own dimension.
     */
    public static VaultSpectatorData get(ServerLevel world) {
        return get(world.m_142572_());
    }

    /**
     * m_164861_ receives load to read an existing tag and the no-argument constructor to supply an
     * empty instance when nothing is saved under DATA_NAME.
     */
    public static VaultSpectatorData get(MinecraftServer srv) {
        return srv.m_129783_().m_8895_()
                .m_164861_(VaultSpectatorData::load, VaultSpectatorData::new, DATA_NAME);
    }

    /**
     * Forces an immediate save of the spectator data to disk
     */
    public boolean forceSave() {
        // Writes outside the normal save cycle: the fields produced by m_7176_ are nested under a
        // "data" key in a new root tag and written to the file. Returns false when no server is
        // running or when writing throws IOException.
        try {
            // First, mark the data as dirty to ensure it will be saved
            m_77762_();

            // Get the server instance
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            // Without a running server there is no world folder to resolve, so the save is
            // abandoned.
            if (server == null) {
                return false;
            }

            // Get the data file path in the world's data/ folder
            File dataDirectory = server.m_129843_(LevelResource.f_78182_).resolve("data").toFile();
            // The path is resolved against the server's own world folder.
            File dataFile = new File(dataDirectory, DATA_NAME + ".dat");

            // Ensure the directory exists
            if (!dataDirectory.exists()) {
                dataDirectory.mkdirs();
            }

            // Create the compound tag and write directly to file
            CompoundTag tag = new CompoundTag();
            // m_7176_ fills the fresh inner tag with the three lists, and the result is wrapped
            // under "data" in the outer tag.
            CompoundTag dataTag = this.m_7176_(new CompoundTag());
            tag.m_128365_("data", dataTag);

            // Write the tag to the file
            NbtIo.m_128944_(tag, dataFile);

            VaultMod.LOGGER.info("Successfully force-saved VaultSpectatorData to file: " + dataFile.getAbsolutePath());
            return true;
        } catch (IOException e) {
            // Only IOException is caught here; other exceptions propagate to the caller.
            VaultMod.LOGGER.error("Failed to force save VaultSpectatorData", e);
            return false;
        }
    }


    /**
     * Start spectating a specific player (target)
     *
     * @param player         The player who wants to spectate
     * @param playerTargetId The ID of the player to target for spectating
     * @return true if successful, false otherwise
     */
    public static boolean startSpectating(ServerPlayer player, UUID playerTargetId) {
        // Validates everything first; the player is moved, switched to spectator mode, stripped of
        // active abilities and the client is told only after addSpectator has succeeded.
        MinecraftServer server = player.m_20194_();
        if (server == null) return false;

        // A null target skips straight to the final false, and nothing is recorded.
        if (playerTargetId != null) {
            ServerPlayer targetPlayer = server.m_6846_().m_11259_(playerTargetId);
            // The target must be online on this server; an offline UUID yields false.
            if (targetPlayer == null) return false;

            // The vault is looked up from the target's current level, so the target must be inside
            // the vault's world for spectating to start.
            Optional<Vault> vaultOptional = ServerVaults.get(targetPlayer.m_183503_());
            if (vaultOptional.isEmpty()) {
                VaultMod.LOGGER.info("No vault found for player: " + targetPlayer
                        .m_7755_()
                        .getString());
                return false;
            }

            // With the party-only rule on, both players need a party and the two parties must be
            // equal; a player with no party is refused.
            if (server.m_129900_().m_46207_(ModGameRules.SPECTATOR_PARTY_ONLY)) {
                Optional<VaultPartyData.Party> spectatorParty = VaultPartyData
                        .get(server)
                        .getParty(player.m_142081_());
                Optional<VaultPartyData.Party> targetParty = VaultPartyData
                        .get(server)
                        .getParty(targetPlayer.m_142081_());
                if (spectatorParty.isEmpty() || targetParty.isEmpty() || !spectatorParty.get() .equals(targetParty.get())) return false;
            }

            Vault vault = vaultOptional.get();
            // Fetched through the target's level, but get resolves it to the same server-wide
            // data.
            VaultSpectatorData data = VaultSpectatorData.get(targetPlayer.m_183503_());

            // The spectator's current dimension and block position are saved, so returnPlayer can
            // bring them back even across dimensions.
            GlobalPos originalPosition = GlobalPos.m_122643_(
                    player.m_183503_().m_46472_(),
                    player.m_142538_()
            );

            // addSpectator returns false when this player already has a stored position, so a
            // second call neither overwrites the first return point nor moves the player again.
            if (data.addSpectator(vault.get(Vault.ID), player.m_142081_(), targetPlayer.m_142081_(), originalPosition)) {
                player.m_8999_(
                        targetPlayer.m_183503_(),
                        targetPlayer.m_20185_(),
                        targetPlayer.m_20186_(),
                        targetPlayer.m_20189_(),
                        targetPlayer.m_146908_(),
                        targetPlayer.m_146909_()
                );

                player.m_143403_(GameType.SPECTATOR);
                PlayerAbilitiesData.deactivateAllAbilities(player);

                // In PLAYER mode the spectator's camera is also bound to the target with m_9213_;
                // otherwise they only start at the target's location.
                if (server.m_129900_().m_46170_(ModGameRules.SPECTATOR_MODE).get() == SpectatorMode.PLAYER) {
                    player.m_9213_(targetPlayer);
                }

                // Sets the client's spectator status; stopSpectating later sends the matching
                // false message.
                ModNetwork.CHANNEL.sendTo(
                        new ClientboundSpectatorStatusMessage(true),
                        player.f_8906_.f_9742_,
                        NetworkDirection.PLAY_TO_CLIENT
                );

                return true;
            }
        }
        return false;
    }

    /**
     * Stop spectating and return to original position
     *
     * @param spectatorId UUID of the spectator to stop
     */
    public static void stopSpectating(UUID spectatorId) {
        // Returns early without a server or when the spectator is offline, in which case all three
        // of their records are left in place.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;

        VaultSpectatorData data = VaultSpectatorData.get(server);

        if (server.m_6846_().m_11259_(spectatorId) == null) return;

        // Drops the player from their vault set, and removes the set once it is empty so no empty
        // vault entry is kept or saved.
        UUID vaultId = data.findVaultForSpectator(spectatorId);
        if (vaultId != null) {
            Set<UUID> vaultSpectators = data.playersInSpectatorMode.get(vaultId);
            if (vaultSpectators != null) {
                vaultSpectators.remove(spectatorId);
                if (vaultSpectators .isEmpty()) {
                    data.playersInSpectatorMode.remove(vaultId);
                }
            }
        }

        // The position is read before returnPlayer, which teleports the player, restores survival
        // mode, resets the camera and then deletes the entry; a null position leaves the player
        // where they are.
        GlobalPos originalPosition = data.spectatorPositions.get(spectatorId);
        returnPlayer(spectatorId, originalPosition, server);

        // Looked up again after the teleport to send the status message that clears spectating on
        // the client.
        ServerPlayer player = server.m_6846_().m_11259_(spectatorId);
        if (player != null) {
            ModNetwork.CHANNEL.sendTo(
                    new ClientboundSpectatorStatusMessage(false),
                    player.f_8906_.f_9742_,
                    NetworkDirection.PLAY_TO_CLIENT
            );
        }

        // The runner link is cleared last, then m_77762_ marks the data dirty, as the forceSave
        // comment describes.
        data.removeFromTarget(spectatorId);
        data.m_77762_();
    }

    /**
     * Same as the two-argument form with logout false, so a lone remaining runner never stops the
     * spectator here.
     */
    public static boolean changeSpectatorTarget(UUID spectatorId) {
        return changeSpectatorTarget(spectatorId, false);
    }

    /**
     * Change the spectator's target to another runner in the same vault
     *
     * @param spectatorId The spectator changing target
     * @return true if the target was changed successfully
     */
    public static boolean changeSpectatorTarget(UUID spectatorId, boolean logout) {
        // Moves the spectator to the next online runner in their vault, wrapping to the start of
        // the list. Inconsistent state is cleaned up first. A missing vault record stops
        // spectating, and a vault on no loaded level or with no online runners removes all of its
        // spectators. Each of these cases returns false.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return false;

        VaultSpectatorData data = VaultSpectatorData.get(server);

        // isPlayerSpectating checks only the position map, so a player with a position but no
        // vault entry reaches the next branch and is stopped there.
        if (!data.isPlayerSpectating(spectatorId)) {
            VaultMod.LOGGER.info("Player is not spectating any vault: " + spectatorId);
            return false;
        }

        UUID vaultId = data.findVaultForSpectator(spectatorId);
        if (vaultId == null) {
            VaultMod.LOGGER.info("No vault found for spectator: " + spectatorId);
            VaultSpectatorData.stopSpectating(spectatorId); // Limpiar estado inconsistente
            return false;
        }

        Vault vault = null;
        // Scans every loaded level for the vault whose ID matches; a vault that is no longer open
        // on any level is not found.
        for (ServerLevel world : server.m_129785_()) {
            Optional<Vault> vaultOptional = ServerVaults.get(world);
            if (vaultOptional.isPresent() && vaultOptional .get() .get(Vault.ID).equals(vaultId)) {
                vault = vaultOptional.get();
                break;
            }
        }

        if (vault == null) {
            VaultMod.LOGGER.info("Could not find active vault with ID: " + vaultId);
            data.removeAllSpectatorsFromVault(vaultId);
            return false;
        }

        // The order of the runner list, as returned by the vault's listeners, is the order used
        // for cycling.
        List<UUID> activeRunners = data.getActiveRunnersInVault(vaultId);

        if (activeRunners.isEmpty()) {
            VaultMod.LOGGER.info("No active runners found in vault: " + vaultId);
            // Remover todos los spectators de este vault muerto
            data.removeAllSpectatorsFromVault(vaultId);
            return false;
        }

        // When the only online runner is already the current target there is nobody to switch to;
        // with logout true the spectator is stopped instead of being left in place.
        if (activeRunners.size() == 1 && activeRunners.get(0).equals(data.getSpectatingTarget(spectatorId))) {
            VaultMod.LOGGER.info("Only one active runner in vault, cannot change target: " + vaultId);
            if (logout) {
                VaultMod.LOGGER.info("Stopping spectator due to logout: " + spectatorId);
                VaultSpectatorData.stopSpectating(spectatorId);
            }
            return false;
        }



        UUID currentTargetId = data.getSpectatingTarget(spectatorId);
        UUID newTargetId;

        // Example with runners [A, B, C]: current target C has index 2, and (2 + 1) % 3 = 0 picks
        // A; a target missing from the list, or no target at all, also picks A.
        if (currentTargetId != null && activeRunners.contains(currentTargetId)) {
            // Si hay un target actual, cambiar al siguiente en la lista
            int currentIndex = activeRunners.indexOf(currentTargetId);
            int nextIndex = (currentIndex + 1) % activeRunners.size();
            newTargetId = activeRunners.get(nextIndex);
        } else {
            // Si no hay target o el target actual ya no está activo, usar el primer runner activo
            newTargetId = activeRunners.get(0);

        }

        // Cambiar el target
        data.removeFromTarget(spectatorId);
        // The old link is removed before the new one is added, so the spectator sits in exactly
        // one runner set; computeIfAbsent creates the set for a runner nobody watched yet.
        data.spectatorsTargets .computeIfAbsent(newTargetId, k -> new HashSet<>()) .add(spectatorId);

        ServerPlayer spectator = server.m_6846_().m_11259_(spectatorId);
        ServerPlayer newTarget = server.m_6846_().m_11259_(newTargetId);

        // If either player is offline the new target is still recorded, but nobody is moved.
        if (spectator != null && newTarget != null) {
            spectator.m_8999_(
                    newTarget.m_183503_(),
                    newTarget.m_20185_(),
                    newTarget.m_20186_(),
                    newTarget.m_20189_(),
                    newTarget.m_146908_(),
                    newTarget.m_146909_()
            );

            if (server.m_129900_().m_46170_(ModGameRules.SPECTATOR_MODE).get() == SpectatorMode.PLAYER) {
                VaultMod.LOGGER.info("Setting spectator camera to new target: " + newTarget .m_7755_().getString());
                spectator.m_9213_(newTarget);
            }
        }

        // Returns true once the target record has changed, whether or not anyone was teleported.
        data.m_77762_();
        return true;
    }

    /**
     * Returns the IDs of the matching vault's runners whose isOnline is true, or an empty list
     * when no server runs or no loaded level holds the vault. The Stream.toList result is
     * unmodifiable, while the fallback lists are mutable ArrayLists.
     */
    public List<UUID> getActiveRunnersInVault(UUID vaultId) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return new ArrayList<>();

        for (ServerLevel world : server.m_129785_()) {
            Optional<Vault> vaultOptional = ServerVaults.get(world);
            if (vaultOptional.isPresent()) {
                if (vaultOptional.get().get(Vault.ID).equals(vaultId)) {
                    Vault vault = vaultOptional.get();

                    // Return the IDs of the runners that are online
                    return vault
                            .get(Vault.LISTENERS)
                            .getAll(Runner.class)
                            .stream()
                            .filter(Listener::isOnline)
                            .map(runner -> runner.get(Listener.ID))
                            .toList();
                }
            }
        }

        return new ArrayList<>();
    }

    /**
     * Rebuilds the three maps from the lists written by m_7176_: SpectatorMode for vault sets,
     * SpectatorPositions for return points and SpectatorTargets for runner sets. List type 10
     * reads compound entries and 8 reads string entries, and a missing list reads as empty. A
     * malformed UUID string throws from UUID.fromString and aborts the load.
     */
    public static VaultSpectatorData load(CompoundTag nbt) {
        VaultSpectatorData data = new VaultSpectatorData();

        ListTag vaultSpectatorsListTag = nbt.m_128437_("SpectatorMode", 10);
        for (int i = 0; i < vaultSpectatorsListTag.size(); ++i) {
            CompoundTag vaultSpectatorEntry = vaultSpectatorsListTag.m_128728_(i);
            UUID vaultId = UUID.fromString(vaultSpectatorEntry.m_128461_("VaultId"));
            Set<UUID> spectatorsInVault = new HashSet<>();
            ListTag spectatorUuidsListTag = vaultSpectatorEntry.m_128437_("Spectators", 8);
            for (int j = 0; j < spectatorUuidsListTag.size(); ++j) {
                String spectatorUuidString = spectatorUuidsListTag.m_128778_(j);
                spectatorsInVault.add(UUID.fromString(spectatorUuidString));
            }
            data.playersInSpectatorMode.put(vaultId, spectatorsInVault);
        }

        // Load spectator positions
        ListTag spectatorPositionsListTag = nbt.m_128437_("SpectatorPositions", 10);
        for (int i = 0; i < spectatorPositionsListTag.size(); ++i) {
            CompoundTag positionEntry = spectatorPositionsListTag.m_128728_(i);
            UUID playerId = UUID.fromString(positionEntry.m_128461_("PlayerId"));

            int x = positionEntry.m_128451_("X");
            int y = positionEntry.m_128451_("Y");
            int z = positionEntry.m_128451_("Z");

            // An entry without a string Dimension falls back to the location of Level.f_46428_, so
            // such entries still load.
            String dimensionId = positionEntry.m_128425_("Dimension", 8) ? positionEntry.m_128461_(
                    "Dimension") : Level.f_46428_.m_135782_().toString();

            // When m_135820_ gives null for the stored text, the key also falls back to
            // Level.f_46428_.
            ResourceLocation dimensionLocation = ResourceLocation.m_135820_(dimensionId);
            ResourceKey<Level> dimension = dimensionLocation != null ? ResourceKey.m_135785_(
                    Registry.f_122819_,
                    dimensionLocation
            ) : Level.f_46428_;

            // X, Y and Z are stored as ints, so the return point is a block position and not the
            // exact coordinates the player left from.
            BlockPos originalPosition = new BlockPos(x, y, z);
            GlobalPos returnPosition = GlobalPos.m_122643_(dimension, originalPosition);

            data.spectatorPositions.put(playerId, returnPosition);
        }

        ListTag spectatorTargetsListTag = nbt.m_128437_("SpectatorTargets", 10);
        for (int i = 0; i < spectatorTargetsListTag.size(); ++i) {
            CompoundTag targetEntry = spectatorTargetsListTag.m_128728_(i);
            UUID runnerId = UUID.fromString(targetEntry.m_128461_("RunnerId"));
            Set<UUID> spectatorsWatchingRunner = new HashSet<>();
            ListTag watcherUuidsListTag = targetEntry.m_128437_("SpectatorList", 8);
            for (int j = 0; j < watcherUuidsListTag.size(); ++j) {
                String spectatorUuidString = watcherUuidsListTag.m_128778_(j);
                spectatorsWatchingRunner.add(UUID.fromString(spectatorUuidString));
            }
            data.spectatorsTargets.put(runnerId, spectatorsWatchingRunner);
        }

        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag nbt) {
        ListTag vaultSpectatorsListTag = new ListTag();
        for (Map.Entry<UUID, Set<UUID>> vaultEntry : playersInSpectatorMode.entrySet()) {
            CompoundTag vaultSpectatorEntry = new CompoundTag();
            vaultSpectatorEntry.m_128359_("VaultId", vaultEntry.getKey().toString());

            ListTag spectatorUuidsListTag = new ListTag();
            for (UUID spectatorId : vaultEntry.getValue()) {
                spectatorUuidsListTag.add(StringTag.m_129297_(spectatorId.toString()));
            }
            vaultSpectatorEntry.m_128365_("Spectators", spectatorUuidsListTag);
            vaultSpectatorsListTag.add(vaultSpectatorEntry);
        }
        nbt.m_128365_("SpectatorMode", vaultSpectatorsListTag);

        // Save spectator positions
        ListTag spectatorPositionsListTag = new ListTag();
        for (Map.Entry<UUID, GlobalPos> positionEntry : spectatorPositions.entrySet()) {
            CompoundTag positionData = new CompoundTag();
            positionData.m_128359_("PlayerId", positionEntry.getKey().toString());

            GlobalPos originalPosition = positionEntry.getValue();
            // The dimension is always written as its full resource location string, which load
            // parses back into a level key.
            positionData.m_128359_("Dimension", originalPosition.m_122640_().m_135782_().toString());
            positionData.m_128405_("X", originalPosition.m_122646_().m_123341_());
            positionData.m_128405_("Y", originalPosition.m_122646_().m_123342_());
            positionData.m_128405_("Z", originalPosition.m_122646_().m_123343_());

            spectatorPositionsListTag.add(positionData);
        }
        nbt.m_128365_("SpectatorPositions", spectatorPositionsListTag);

        ListTag spectatorTargetsListTag = new ListTag();
        for (Map.Entry<UUID, Set<UUID>> targetEntry : spectatorsTargets.entrySet()) {
            CompoundTag runnerSpectatorData = new CompoundTag();
            runnerSpectatorData.m_128359_("RunnerId", targetEntry.getKey().toString());

            ListTag watcherUuidsListTag = new ListTag();
            for (UUID spectatorId : targetEntry.getValue()) {
                watcherUuidsListTag.add(StringTag.m_129297_(spectatorId.toString()));
            }
            runnerSpectatorData.m_128365_("SpectatorList", watcherUuidsListTag);
            spectatorTargetsListTag.add(runnerSpectatorData);
        }
        nbt.m_128365_("SpectatorTargets", spectatorTargetsListTag);

        return nbt;
    }

    /**
     * Linear scan over all vault sets; returns the first vault containing the spectator, or null
     * if there is none.
     */
    public UUID findVaultForSpectator(UUID spectatorUUID) {
        for (Map.Entry<UUID, Set<UUID>> entry : playersInSpectatorMode.entrySet()) {
            if (entry.getValue().contains(spectatorUUID)) {
                return entry.getKey();
            }
        }
        return null;
    }
    /**
     * Answers from the position map alone, the same map addSpectator uses to refuse duplicates and
     * returnPlayer clears after moving the player.
     */
    public boolean isPlayerSpectating(UUID playerUUID) {
        return spectatorPositions.get(playerUUID) != null;
    }


    /**
     * Reverse lookup by a linear scan over the runner sets; returns null when the spectator
     * watches nobody.
     */
    public UUID getSpectatingTarget(UUID spectatorUUID) {
        for (Map.Entry<UUID, Set<UUID>> entry : spectatorsTargets.entrySet()) {
            if (entry.getValue().contains(spectatorUUID)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Deletes a runner set once it is empty, so spectatorsTargets and the saved SpectatorTargets
     * list hold no runner without watchers.
     */
    private void removeFromTarget(UUID spectatorId) {
        UUID currentTargetId = getSpectatingTarget(spectatorId);
        if (currentTargetId != null) {
            Set<UUID> currentTargetSpectators = spectatorsTargets.get(currentTargetId);
            if (currentTargetSpectators != null) {
                currentTargetSpectators.remove(spectatorId);
                if (currentTargetSpectators.isEmpty()) {
                    spectatorsTargets.remove(currentTargetId);
                }
            }
        }
    }

    public Set<UUID> getSpectatorsWatchingPlayer(UUID targetUUID) {
        // Returns the stored set itself, so a caller's changes alter the data; an unknown runner
        // gets a new empty set that is not stored.
        return spectatorsTargets.getOrDefault(targetUUID, new HashSet<>());
    }

    /**
     * Add a player to spectator mode in a specific vault
     *
     * @param vaultId         The vault ID
     * @param spectatorId     The spectator's player UUID
     * @param targetId        The UUID of the player being spectated
     * @param originalPos     The original position to return to
     * @return true if added successfully, false if already spectating
     */
    public boolean addSpectator(UUID vaultId, UUID spectatorId, UUID targetId, GlobalPos originalPos) {
        // A player who already has a return position is refused, and none of their existing
        // records are touched.
        if (isPlayerSpectating(spectatorId)) {
            return false;
        }

        playersInSpectatorMode .computeIfAbsent(vaultId, k -> new HashSet<>())
                .add(spectatorId);

        spectatorPositions.put(spectatorId, originalPos);

        spectatorsTargets.computeIfAbsent(targetId, k -> new HashSet<>())
                .add(spectatorId);

        this.m_77762_();
        return true;
    }

    /**
     * Remove all spectators from a vault that is no longer active
     *
     * @param vaultId The vault ID to clean up
     * @return Number of spectators removed
     */
    public int removeAllSpectatorsFromVault(UUID vaultId) {
        // Returns each spectator of the vault that has a stored position, unlinks all of them from
        // their runner and drops the vault entry. The count is the set size before removal, and it
        // includes offline spectators or those without a position, whom returnPlayer cannot move.
        Set<UUID> spectatorsInVault = playersInSpectatorMode.get(vaultId);
        if (spectatorsInVault == null || spectatorsInVault.isEmpty()) {
            return 0;
        }

        int removedCount = spectatorsInVault.size();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();

        // Loops over a copy, so changes to the vault set during the loop cannot disturb the
        // iteration.
        for (UUID spectatorId : List.copyOf(spectatorsInVault)) {
            GlobalPos originalPosition = spectatorPositions.get(spectatorId);
            if (originalPosition != null) {
                returnPlayer(spectatorId, originalPosition, server);
            }
            removeFromTarget(spectatorId);
        }

        playersInSpectatorMode.remove(vaultId);
        this.m_77762_();
        return removedCount;
    }

    /**
     * Return a player to their original position
     *
     * @param spectatorId      The spectator's UUID
     * @param originalPosition Their original position
     */
    private static void returnPlayer(UUID spectatorId, GlobalPos originalPosition, MinecraftServer server) {
        // A null server, a null position or an offline player returns without any change, so the
        // stored position stays in the map.
        if (server == null || originalPosition == null) return;

        ServerPlayer player = server.m_6846_().m_11259_(spectatorId);
        if (player == null) return;

        // If the stored dimension's level is not loaded, the player goes to the same block
        // coordinates in the level from m_129783_.
        ServerLevel returnLevel = server.m_129880_(originalPosition.m_122640_());
        if (returnLevel == null) {
            VaultMod.LOGGER.info("Failed to find return dimension {}, defaulting to overworld for spectator {}", originalPosition .m_122640_() .m_135782_(), spectatorId);
            returnLevel = server.m_129783_();
        }

        BlockPos returnPos = originalPosition.m_122646_();
        // The player keeps their current rotation; only the level and block coordinates come from
        // the stored position.
        player.m_8999_(
                returnLevel,
                returnPos.m_123341_(),
                returnPos.m_123342_(),
                returnPos.m_123343_(),
                player.m_146908_(),
                player.m_146909_()
        );

        // Survival is set no matter which mode the player had before spectating, because only the
        // position was stored.
        player.m_143403_(GameType.SURVIVAL);
        // Points the camera back at the player, undoing the m_9213_ call made for a target in
        // PLAYER mode.
        player.m_9213_(player);

        // The position is removed last, so isPlayerSpectating turns false only after the player
        // has actually been moved.
        VaultSpectatorData data = VaultSpectatorData.get(server);
        data.spectatorPositions.remove(spectatorId);
    }
}
