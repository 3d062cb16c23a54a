/*
 * Throws a projectile that places Blocks.f_50033_ where it lands, on the server only. An entity
 * hit places the block in that entity's column at the projectile's own height, and a block hit
 * places it at the projectile's position. If that spot is occupied, one step back along the flight
 * is tried, then the placement is given up. After a hit the projectile sends event 3 and removes
 * itself, except after a block hit on f_50033_.
 */
package selnenor.vault.entity.boss;

import selnenor.vault.init.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class ThrownCobwebEntity extends ThrowableItemProjectile {
    public ThrownCobwebEntity(EntityType<? extends ThrowableItemProjectile> entityType, Level level) {
        super(entityType, level);
    }

    public ThrownCobwebEntity(Level level, LivingEntity owner) {
        super(ModEntities.THROWN_COBWEB, owner, level);
    }

    @Override
    protected Item m_7881_() {
        return Items.f_41863_;
    }

    @Override
    protected void m_5790_(EntityHitResult hitResult) {
        if (this.f_19853_.m_5776_()) {
            return;
        }

        BlockPos entityPos = hitResult.m_82443_().m_20097_();
        // X and Z come from the hit entity's m_20097_ position, Y from this projectile's
        // m_142538_.
        placeCobweb(new BlockPos(entityPos.m_123341_(), m_142538_().m_123342_(), entityPos.m_123343_()));
    }

    private void placeCobweb(BlockPos pos) {
        if (!this.f_19853_.m_8055_(pos).m_60795_()) {
            Vec3 deltaMovement = this.m_20184_();
            deltaMovement = deltaMovement.m_82541_();
            // Steps back one unit along the normalized motion; a projectile moving along +X from
            // x=10 tries x=9.
            pos = new BlockPos(pos.m_123341_() - deltaMovement.m_7096_(), pos.m_123342_() - deltaMovement.m_7098_(),
                    pos.m_123343_() - deltaMovement.m_7094_());

            if (!this.f_19853_.m_8055_(pos).m_60795_()) {
                return;
            }
        }
        // Flag 3 updates neighbours and sends the change to clients.
        this.f_19853_.m_7731_(pos, Blocks.f_50033_.m_49966_(), 3);
    }

    @Override
    protected void m_8060_(BlockHitResult hitResult) {
        if (this.f_19853_.m_5776_()) {
            return;
        }

        // Hitting a block that is already f_50033_ places nothing.
        if (this.f_19853_.m_8055_(hitResult.m_82425_()).m_60734_() != Blocks.f_50033_) {
            placeCobweb(m_142538_());
        }
    }

    @Override
    protected float m_7139_() {
        return 0.01f;
    }

    @Override
    protected void m_6532_(HitResult pResult) {
        super.m_6532_(pResult);
        if (!this.f_19853_.f_46443_) {
            HitResult.Type type = pResult.m_6662_();
            // A block hit on f_50033_ returns early, skipping both the event and the removal, so
            // the projectile stays alive.
            if (type == HitResult.Type.BLOCK && this.f_19853_.m_8055_(((BlockHitResult) pResult).m_82425_()).m_60734_() == Blocks.f_50033_)
                return;
            this.f_19853_.m_7605_(this, (byte) 3);
            this.m_146870_();
        }
    }
}
