/*
 * A thrown item projectile that carries a decoy duration and attract radius and turns into a
 * VaultDecoyEntity on its first impact on the server. The spawn point is the nearest free standing
 * block position around the hit point. The decoy is handed the thrower's UUID and profile when the
 * thrower is a ServerPlayer, and the projectile is discarded whether or not a spot was found.
 * Projectiles that hit nothing are discarded after 100 flight ticks, and clients only draw a
 * trail.
 */
package selnenor.vault.entity.entity;

import selnenor.vault.core.world.storage.IZonedWorld;
import selnenor.vault.init.ModEntities;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public class VaultDecoyProjectile extends ThrowableItemProjectile {

    private static final EntityDataAccessor<Integer> DECOY_DURATION_TICKS = SynchedEntityData.<Integer>m_135353_(
            VaultDecoyProjectile.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> DECOY_ATTRACT_RADIUS = SynchedEntityData.<Float>m_135353_(
            VaultDecoyProjectile.class, EntityDataSerializers.f_135029_);

    /**
     * The check uses greater-than, so an unhit projectile is discarded on its 101st tick.
     */
    private static final int MAX_FLIGHT_TICKS = 100;

    /**
     * Prevents a second impact callback from spawning a second decoy; it is neither synced nor
     * saved.
     */
    private boolean spawned;

    public VaultDecoyProjectile(EntityType<? extends VaultDecoyProjectile> entityType, Level level) {
        super(entityType, level);
    }

    /**
     * Values are stored unclamped; the decoy's setters clamp them when it is spawned.
     */
    public VaultDecoyProjectile(Level level, LivingEntity thrower, int durationTicks, float attractRadius) {
        super(ModEntities.DECOY_PROJECTILE, thrower, level);
        this.f_19804_.m_135381_(DECOY_DURATION_TICKS, durationTicks);
        this.f_19804_.m_135381_(DECOY_ATTRACT_RADIUS, attractRadius);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DECOY_DURATION_TICKS, 200);
        this.f_19804_.m_135372_(DECOY_ATTRACT_RADIUS, 10.0f);
    }

    protected Item m_7881_() {
        return Items.f_42584_;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();

        if (this.f_19853_.f_46443_) {
            this.spawnTrailParticles();
            return;
        }

        if (this.f_19797_ > MAX_FLIGHT_TICKS) {
            this.m_146870_();
        }
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);

        // The projectile is discarded after any first impact, even when spawnDecoy finds no valid
        // position.
        if (!this.f_19853_.f_46443_ && !this.spawned) {
            this.spawned = true;
            if (this.f_19853_ instanceof ServerLevel serverLevel) {
                spawnDecoy(serverLevel, result.m_82450_());
            }
            this.m_146870_();
        }
    }

    private void spawnDecoy(ServerLevel level, Vec3 hitLocation) {
        BlockPos spawnPos = findSpawnPosition(level, hitLocation);
        if (spawnPos == null) {
            return;
        }

        VaultDecoyEntity decoy = new VaultDecoyEntity(ModEntities.DECOY, level);
        // The decoy is centred on the block in x and z, with its feet at the block's y.
        decoy.m_6034_(spawnPos.m_123341_() + 0.5D, spawnPos.m_123342_(), spawnPos.m_123343_() + 0.5D);
        decoy.m_146922_(this.m_146908_());
        decoy.setDespawnTicks(this.f_19804_.m_135370_(DECOY_DURATION_TICKS));
        decoy.setAttractRadius(this.f_19804_.m_135370_(DECOY_ATTRACT_RADIUS));

        if (this.m_37282_() instanceof ServerPlayer player) {
            decoy.setOwnerUuid(player.m_142081_());
            decoy.setGameProfile(player.m_36316_());
        }

        IZonedWorld.runWithBypass(level, true, () -> level.m_7967_(decoy));
        level.m_5594_(null, decoy.m_142538_(), SoundEvents.f_11684_, SoundSource.PLAYERS, 0.8f, 1.2f);
        level.m_8767_(ParticleTypes.f_123759_, decoy.m_20185_(), decoy.m_20186_() + 0.8D, decoy.m_20189_(), 20, 0.35D, 0.45D, 0.35D, 0.02D);
    }

    @Nullable
    private static BlockPos findSpawnPosition(ServerLevel level, Vec3 hitLocation) {
        // Builds a 5×5 grid reaching 2 blocks up and 3 down, 150 cells in all, then sorts it by
        // squared distance to the exact hit point. The sort is stable, so ties keep loop order:
        // lower x, then lower z, then higher y first.
        BlockPos origin = new BlockPos(hitLocation);
        List<BlockPos> candidates = new ArrayList<>();

        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                for (int y = 2; y >= -3; y--) {
                    candidates.add(origin.m_142082_(x, y, z));
                }
            }
        }

        candidates.sort(Comparator.comparingDouble(pos -> pos.m_203193_(hitLocation)));

        for (BlockPos candidate : candidates) {
            if (canSpawnAt(level, candidate)) {
                return candidate;
            }
        }

        // Returns null when none of the 150 cells can hold a decoy, and the caller then spawns
        // nothing.
        return null;
    }

    private static boolean canSpawnAt(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        BlockState aboveState = level.m_8055_(pos.m_7494_());
        BlockPos belowPos = pos.m_7495_();
        BlockState belowState = level.m_8055_(belowPos);

        // A cell is valid when it and the block above are air or replaceable material, the block
        // below has a sturdy top face, and the decoy's box there passes the level's space check.
        return (state.m_60795_() || state.m_60767_().m_76336_())
                && (aboveState.m_60795_() || aboveState.m_60767_().m_76336_())
                && belowState.m_60783_(level, belowPos, Direction.UP)
                && level.m_45772_(ModEntities.DECOY.m_20585_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D));
    }

    private void spawnTrailParticles() {
        // Client-side trail particles are added only on even tick counts, with a small random
        // drift.
        if (this.f_19797_ % 2 == 0) {
            this.f_19853_.m_7106_(ParticleTypes.f_123809_, this.m_20185_(), this.m_20186_() + 0.1D, this.m_20189_(),
                    (this.f_19796_.nextDouble() - 0.5D) * 0.02D,
                    (this.f_19796_.nextDouble() - 0.5D) * 0.02D,
                    (this.f_19796_.nextDouble() - 0.5D) * 0.02D);
        }
    }

    public Packet<?> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
