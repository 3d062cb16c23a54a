/*
 * Tracks whether one challenge room is sealed and drives SealedRooms and client messages from that
 * flag. The owning manager calls seal to close the doorways of the room found at the controller.
 * tick reasserts the seal and resends the walls, but only every SYNC_TICKS ticks. unseal shatters
 * the doorways and clears the walls. writeNbt and readNbt carry the flag across saves. The owner
 * string sent to SealedRooms and to clients is the prefix joined to the manager UUID, so each
 * manager has its own seal.
 */
package selnenor.vault.core.vault.challenge.base;

import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.vault.objective.greed.GreedNatives;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ClientboundRoomSealMessage;
import selnenor.vault.world.SealedRooms;
import selnenor.vault.world.data.ServerVaults;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.phys.Vec3;

/**
 * The shared seal bookkeeping of challenge rooms: seals the doorways of the room holding the
 * controller, keeps them sealed and re-broadcasts the walls while sealed, and shatters them on
 * release. The sealed flag is saved in the owning manager's NBT.
 */
public final class ChallengeRoomSeal {
    /**
     * 2 seconds between seal sweeps
     */
    private static final int SYNC_TICKS = 40;

    private static final String SAVED_KEY = "sealed";

    private final String ownerPrefix;

    private boolean sealed;

    public ChallengeRoomSeal(String ownerPrefix) {
        this.ownerPrefix = ownerPrefix;
    }

    public boolean isSealed() {
        return this.sealed;
    }

    /**
     * Start the hold: close the room doorways and play the sound from the controller.
     */
    public void seal(ServerLevel world, UUID managerId, BlockPos controller, SoundEvent sound) {
        // If the controller is not inside a vault room region, nothing is sealed and the flag
        // stays false.
        roomRegion(world, controller).ifPresent(region -> {
            SealedRooms.sealDoorways(world, this.ownerOf(managerId), region,
                    GreedNatives.getRoomBounds(world, region), Vec3.m_82512_(controller), sound);
            this.sealed = true;
            this.broadcast(world, managerId, region);
        });
    }

    /**
     * While sealed, re-asserts the hold and re-broadcasts the walls, throttled to 2 seconds.
     */
    public void tick(ServerLevel world, UUID managerId, BlockPos controller) {
        // The modulo keys off the world's time, not off when the seal began, so every seal sweeps
        // on the same ticks, such as 40, 80 and 120.
        if (!this.sealed || world.m_46467_() % SYNC_TICKS != 0) {
            return;
        }
        roomRegion(world, controller).ifPresent(region -> {
            SealedRooms.keepSealed(world, this.ownerOf(managerId), SealedRooms.toInterior(GreedNatives.getRoomBounds(world, region)));
            this.broadcast(world, managerId, region);
        });
    }

    /**
     * Release the hold: shatter the doors from the controller, or just unseal when the room is gone,
     * and clear the wall overlay.
     */
    public void unseal(ServerLevel world, UUID managerId, BlockPos controller, SoundEvent sound) {
        if (!this.sealed) {
            return;
        }
        // The flag is cleared before the world work, so a repeated unseal returns early even when
        // the room lookup failed the first time.
        this.sealed = false;
        var owner = this.ownerOf(managerId);
        // With no room region, SealedRooms.unseal releases the hold by owner alone, without the
        // doorway shatter.
        roomRegion(world, controller).ifPresentOrElse(
                region -> SealedRooms.shatterDoorways(world, owner, region,
                        Vec3.m_82512_(controller), sound),
                () -> SealedRooms.unseal(world, owner));
        // The opened message is sent in both branches, so clients clear the wall overlay either
        // way.
        ModNetwork.sendDimension(ClientboundRoomSealMessage.opened(owner), world.m_46472_());
    }

    public void writeNbt(CompoundTag nbt) {
        nbt.m_128379_(SAVED_KEY, this.sealed);
    }

    public void readNbt(CompoundTag nbt) {
        // This sets the flag without checking that the key is present; isSavedIn lets callers test
        // for the key first.
        this.sealed = nbt.m_128471_(SAVED_KEY);
    }

    /**
     * Whether the given CompoundTag holds the seal flag.
     */
    public static boolean isSavedIn(CompoundTag nbt) {
        return nbt.m_128441_(SAVED_KEY);
    }

    private void broadcast(ServerLevel world, UUID managerId, RegionPos region) {
        var owner = this.ownerOf(managerId);
        var interior = SealedRooms.toInterior(GreedNatives.getRoomBounds(world, region));
        ModNetwork.sendDimension(ClientboundRoomSealMessage.sealed(owner, interior), world.m_46472_());
    }

    private String ownerOf(UUID managerId) {
        // Joined by plain concatenation, with no separator added between prefix and UUID.
        return this.ownerPrefix + managerId;
    }

    private static Optional<RegionPos> roomRegion(ServerLevel world, BlockPos controller) {
        // Empty when the level has no vault or the controller lies outside any room region.
        return ServerVaults.get(world).flatMap(vault -> GreedNatives.getRoomRegion(vault, controller));
    }
}
