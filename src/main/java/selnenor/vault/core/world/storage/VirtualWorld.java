package selnenor.vault.core.world.storage;

import selnenor.vault.core.vault.wave.VaultSpawnerRegistry;
import selnenor.vault.world.data.WorldZonesData;

import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The level a vault runs in. It is an ordinary server level that also keeps the vault's spawner
 * registry, counts its own ticks, can be marked for deletion once the vault is over, and answers
 * for the protected zones of its dimension.
 */
public class VirtualWorld extends ServerLevel implements IZonedWorld {

    private final VaultSpawnerRegistry spawnerRegistry = new VaultSpawnerRegistry();
    private volatile boolean markedForDeletion;
    private boolean bypassed;
    private int tickCount;

    public VirtualWorld(MinecraftServer server, ResourceKey<Level> dimension) {
        super(server, dimension);
    }

    public VaultSpawnerRegistry getSpawnerRegistry() {
        return this.spawnerRegistry;
    }

    /**
     * The number of ticks this level has run.
     */
    public int getTickCount() {
        return this.tickCount;
    }

    public MinecraftServer getServer() {
        return this.m_142572_();
    }

    public boolean addFreshEntity(Entity entity) {
        return this.m_7967_(entity);
    }

    public BlockState getBlockState(BlockPos pos) {
        return this.m_8055_(pos);
    }

    public void playSound(@Nullable Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        this.m_6263_(player, x, y, z, sound, source, volume, pitch);
    }

    public void markForDeletion() {
        this.markedForDeletion = true;
    }

    public boolean isMarkedForDeletion() {
        return this.markedForDeletion;
    }

    @Override
    public void m_8793_(BooleanSupplier hasTimeLeft) {
        super.m_8793_(hasTimeLeft);
        this.tickCount++;
        this.spawnerRegistry.tick(this);
    }

    @Override
    public boolean isBypassed() {
        return this.bypassed;
    }

    @Override
    public void setBypassed(boolean bypassed) {
        this.bypassed = bypassed;
    }

    @Override
    public WorldZones getZones() {
        return WorldZonesData.get(this.m_142572_()).getOrCreate(this.m_46472_());
    }
}
