/*
 * Specializes the shared totem for hostile mobs: affects accepts only entities implementing Enemy,
 * and pulse damages each target by the effect value, crediting the owner when they are found in
 * the level. After a pulse with targets it records the game time and the int ids of those hit,
 * saves them under LastShot and LastTargets, and calls sync. RenderContext is a per-tile holder
 * for the client's memory of which shot already got sparks.
 */
package selnenor.vault.block.entity;

import selnenor.vault.init.ModBlocks;

import com.mojang.math.Vector3f;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A damage totem: each pulse shoots every hostile mob in range for its effect value (credited to
 * the owner when they are around). The shot's game time and targets are kept (and synced) so the
 * renderer can draw the beams.
 */
public class TotemMobDamageTileEntity extends TotemTileEntity {
    public static final Vector3f PARTICLE_EFFECT_COLOR = new Vector3f(0.85F, 0.15F, 0.1F);

    /**
     * Long.MIN_VALUE marks that no shot has happened; load restores it when LastShot is missing.
     */
    private long lastShotGameTime = Long.MIN_VALUE;
    private final List<Integer> lastShotTargetIds = new ArrayList<>();
    private final RenderContext renderContext = new RenderContext();

    public TotemMobDamageTileEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.TOTEM_MOB_DAMAGE_TILE_ENTITY, pos, state);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, TotemMobDamageTileEntity tile) {
        TotemTileEntity.serverTick(level, pos, state, tile);
    }

    @Override
    protected boolean affects(LivingEntity entity) {
        return entity instanceof Enemy;
    }

    @Override
    protected void pulse(ServerLevel level, List<LivingEntity> targets) {
        // A pulse with no targets returns early, leaving the previous shot record and its game
        // time untouched.
        if (targets.isEmpty()) {
            return;
        }
        UUID owner = this.getPlayerUUID();
        Player player = owner == null ? null : level.m_46003_(owner);
        DamageSource source = player != null ? DamageSource.m_19344_(player) : DamageSource.f_19318_;
        // Cleared only once there are targets, so the list describes the latest shot that hit
        // something.
        this.lastShotTargetIds.clear();
        for (LivingEntity target : targets) {
            target.m_6469_(source, this.getEffectValue());
            // Keeps int ids rather than entity references, so the list can be saved as an int
            // array.
            this.lastShotTargetIds.add(target.m_142049_());
        }
        this.lastShotGameTime = level.m_46467_();
        this.sync();
    }

    public long getLastShotGameTime() {
        return this.lastShotGameTime;
    }

    public List<Integer> getLastShotTargetIds() {
        return this.lastShotTargetIds;
    }

    public Object getRenderContext() {
        return this.renderContext;
    }

    public ParticleOptions getFountainParticleOptions() {
        return new DustParticleOptions(PARTICLE_EFFECT_COLOR, 1.0F);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // save always writes LastShot, so the sentinel only comes back for tags lacking it.
        this.lastShotGameTime = tag.m_128441_("LastShot") ? tag.m_128454_("LastShot") : Long.MIN_VALUE;
        this.lastShotTargetIds.clear();
        // A missing LastTargets reads as an empty array, leaving the list empty.
        for (int id : tag.m_128465_("LastTargets")) {
            this.lastShotTargetIds.add(id);
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128356_("LastShot", this.lastShotGameTime);
        tag.m_128385_("LastTargets", this.lastShotTargetIds.stream().mapToInt(Integer::intValue).toArray());
    }

    /** Client-side render memory: the shot whose sparks were already spawned. */
    public static class RenderContext {
        /**
         * Shares the no-shot sentinel with lastShotGameTime.
         */
        public long sparkedShotGameTime = Long.MIN_VALUE;
    }
}
