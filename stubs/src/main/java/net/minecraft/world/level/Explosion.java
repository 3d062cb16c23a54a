// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.Explosion (only what the mod uses).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import javax.annotation.Nullable;
import java.util.ArrayList;
import java.util.List;

/**
 * A plain sphere explosion: blocks within the radius whose resistance the power overcomes are destroyed (unless the
 * interaction is NONE) and entities within twice the radius are hurt with a falloff by distance.
 */
public class Explosion {
    private final Level level;
    @Nullable
    private final Entity source;
    private final DamageSource damageSource;
    private final double x;
    private final double y;
    private final double z;
    private final float radius;
    private final boolean fire;
    private final BlockInteraction blockInteraction;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, @Nullable Entity source, @Nullable DamageSource damageSource, double x, double y, double z, float radius, boolean fire, BlockInteraction blockInteraction) {
        this.level = level;
        this.source = source;
        this.damageSource = damageSource == null ? DamageSource.m_19358_(this) : damageSource;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
        this.fire = fire;
        this.blockInteraction = blockInteraction;
    }

    @Nullable
    public Entity m_46079_() {
        return this.source;
    }

    public DamageSource m_46077_() {
        return this.damageSource;
    }

    public List<BlockPos> m_46081_() {
        return this.toBlow;
    }

    /**
     * Blocks are chosen by a fixed sphere test rather than Minecraft's randomised rays, and entity
     * damage leaves out Minecraft's exposure fraction and knockback.
     */
    public void m_46061_() {
        int r = (int) Math.ceil(this.radius);
        BlockPos center = new BlockPos(this.x, this.y, this.z);
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    if (dist > this.radius) {
                        continue;
                    }
                    BlockPos pos = center.m_142082_(dx, dy, dz);
                    BlockState state = this.level.m_8055_(pos);
                    if (state.m_60795_()) {
                        continue;
                    }
                    float resistance = state.m_60734_().getExplosionResistance(state, this.level, pos, this);
                    float strength = this.radius * (1.0F - (float) (dist / this.radius)) * 1.3F;
                    if (resistance >= 0.0F && (resistance + 0.3F) * 0.3F < strength) {
                        this.toBlow.add(pos);
                    }
                }
            }
        }
        double reach = this.radius * 2.0D;
        AABB box = new AABB(this.x - reach, this.y - reach, this.z - reach, this.x + reach, this.y + reach, this.z + reach);
        for (Entity entity : this.level.m_45933_(this.source, box)) {
            double dist = Math.sqrt(entity.m_20275_(this.x, this.y, this.z)) / reach;
            if (dist <= 1.0D && !entity.m_6128_()) {
                double impact = 1.0D - dist;
                entity.m_6469_(this.damageSource, (float) ((int) ((impact * impact + impact) / 2.0D * 7.0D * reach + 1.0D)));
            }
        }
    }

    /**
     * The particle and fire flags are ignored and loot drops only under BREAK; Minecraft also
     * plays the sound, may place fire, and drops loot under DESTROY too, with reduced odds.
     */
    public void m_46075_(boolean spawnParticles) {
        if (this.blockInteraction == BlockInteraction.NONE || this.level.f_46443_) {
            return;
        }
        for (BlockPos pos : this.toBlow) {
            BlockState state = this.level.m_8055_(pos);
            if (state.m_60734_().canEntityDestroy(state, this.level, pos, this.source)) {
                this.level.m_46961_(pos, this.blockInteraction == BlockInteraction.BREAK);
            }
        }
    }

    public enum BlockInteraction {
        NONE,
        BREAK,
        DESTROY
    }
}
