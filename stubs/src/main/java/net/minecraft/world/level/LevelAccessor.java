// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.LevelAccessor (only what the mod uses).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.TickPriority;

import javax.annotation.Nullable;
import java.util.Random;

public interface LevelAccessor extends LevelReader, EntityGetter, LevelWriter {
    @Nullable
    MinecraftServer m_142572_();

    Random m_5822_();

    void m_186460_(BlockPos pos, Block block, int delay);

    void m_186469_(BlockPos pos, Fluid fluid, int delay);

    default void m_186464_(BlockPos pos, Block block, int delay, TickPriority priority) {
        // The priority is ignored: the tick is scheduled exactly as m_186460_ schedules it,
        // whereas Minecraft schedules it with the given priority.
        this.m_186460_(pos, block, delay);
    }

    void m_5594_(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch);

    void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz);

    void m_5898_(@Nullable Player player, int type, BlockPos pos, int data);

    default void m_46796_(int type, BlockPos pos, int data) {
        this.m_5898_(null, type, pos, data);
    }

    void m_142346_(@Nullable Entity entity, GameEvent event, BlockPos pos);

    default void m_6289_(BlockPos pos, Block block) {
    }
}
