/*
 * Sends a dragon-breath visual effect to clients and plays a breath sound at each stored origin.
 * setOrigins fills the origins; trigger then sends one message with the controller position, every
 * origin and the duration to players tracking the controller's chunk. On a VirtualWorld whose
 * vault has SOUND, each sound reaches only players inside the controller's grid cell when
 * getRoomBounds finds one, otherwise everyone within ROOM_SOUND_RADIUS.
 */
package selnenor.vault.core.vault.challenge.dragon;

import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.core.vault.WorldManager;
import selnenor.vault.core.world.generator.GridGenerator;
import selnenor.vault.core.world.storage.BlockCuboid;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ClientboundDragonBreathEffectMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

public class DragonBreathController {
    /**
     * Reach in blocks of each origin's sound, used both with and without room bounds.
     */
    private static final double ROOM_SOUND_RADIUS = 128.0D;
    private List<BlockPos> origins = new ArrayList<>();

    /**
     * Builds a fresh list and drops null entries; a null argument leaves it empty, so origins is
     * never null after this call.
     */
    public void setOrigins(List<BlockPos> origins) {
        this.origins = new ArrayList<>();
        if (origins != null)
            origins.stream().filter(b -> b != null).forEach(this.origins::add);
    }

    /**
     * Returns the held list itself, so changes made through it alter what trigger sends.
     */
    public List<BlockPos> getOrigins() {
        return origins;
    }

    public void trigger(ServerLevel world, BlockPos controllerPos, int duration) {
        // Nothing is sent or played without a level, a controller position and at least one
        // origin.
        if (world == null || controllerPos == null) return;
        if (origins == null || origins.isEmpty()) return;
        LevelChunk chunk = world.m_46745_(controllerPos);
        ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_CHUNK.with(() -> chunk), new ClientboundDragonBreathEffectMessage(controllerPos, origins, duration));
        if (world instanceof VirtualWorld vw)
            VaultUtils.getVault(world).ifPresent(vault -> vault.ifPresent(Vault.SOUND, sound -> {
                // Worked out once per trigger and shared by every origin's sound.
                Optional<BlockCuboid> roomBounds = getRoomBounds(vault, world, controllerPos);
                origins.forEach(b -> {
                    Vec3 pos = new Vec3(b.m_123341_(), b.m_123342_(), b.m_123343_());
                    roomBounds.ifPresentOrElse(bounds -> sound.request()
                            .sound(SoundEvents.f_11894_.m_11660_())
                            .source(SoundSource.MASTER)
                            .volume(0.4F)
                            .pitch(1.0F)
                            .atPosition(pos)
                            .within(ROOM_SOUND_RADIUS)
                            .filter(player -> bounds.contains(player.m_142538_()))
                            .play(vw), () -> sound.playWithin(vw, pos, ROOM_SOUND_RADIUS, SoundEvents.f_11894_.m_11660_(), SoundSource.MASTER, 0.4F, 1.0F));
                });
            }));
    }

    /**
     * Gives the block box of the grid cell holding controllerPos over the level's full height;
     * empty without a WORLD, without a GridGenerator, or when a cell size is zero or below. For
     * example, cellX 47 and a region x of 2 give minX 94 and maxX 140.
     */
    private Optional<BlockCuboid> getRoomBounds(Vault vault, ServerLevel world, BlockPos controllerPos) {
        if (!vault.has(Vault.WORLD)) return Optional.empty();
        WorldManager wm = vault.get(Vault.WORLD);
        if (wm.get(WorldManager.GENERATOR) instanceof GridGenerator gen) {
            int cellX = gen.get(GridGenerator.CELL_X);
            int cellZ = gen.get(GridGenerator.CELL_Z);
            if (cellX <= 0 || cellZ <= 0) return Optional.empty();

            RegionPos region = RegionPos.ofBlockPos(controllerPos, cellX, cellZ);
            int minX = region.m_123341_() * cellX;
            int minZ = region.m_123343_() * cellZ;
            int maxX = minX + cellX - 1;
            int maxZ = minZ + cellZ - 1;
            return Optional.of(BlockCuboid.of(Math.min(minX, maxX), world.m_141937_(), Math.min(minZ, maxZ), Math.max(minX, maxX), world.m_151558_() - 1, Math.max(minZ, maxZ)));
        }

        return Optional.empty();
    }
}
