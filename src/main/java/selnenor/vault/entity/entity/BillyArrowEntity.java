/*
 * Billy's duel arrow: it can only hit the player its owner is dueling, and it disappears on any
 * entity impact. The shooter constructor places it near the shooter and sets the shooter as owner.
 * Both the hit filter and the impact handler re-check that the owner is a BillyEntity and that the
 * target is his duelist, so an arrow without such an owner hits no entity.
 */
package selnenor.vault.entity.entity;

import selnenor.vault.init.ModEntities;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;

/**
 * An arrow shot by Billy. It can only hit ({@link #m_5603_}) the player he is dueling; other entities
 * are not hit. A hit on the duelist calls {@link BillyEntity#onDuelistHit}, and the arrow is
 * discarded on any entity hit.
 */
public class BillyArrowEntity extends Arrow {

    public BillyArrowEntity(EntityType<? extends BillyArrowEntity> type, Level level) {
        super(type, level);
    }

    public BillyArrowEntity(Level level, LivingEntity shooter) {
        // Delegates to the type constructor with the registered Billy arrow type.
        this(ModEntities.BILLY_ARROW, level);
        // Placed at the shooter's x and z, 0.1 below its m_20188_ height. The owner set next is
        // what the hit filter later checks.
        this.m_6034_(shooter.m_20185_(), shooter.m_20188_() - (double) 0.1F, shooter.m_20189_());
        this.m_5602_(shooter);
        // The arrow cannot be picked up.
        this.f_36705_ = AbstractArrow.Pickup.DISALLOWED;
    }

    @Override
    protected boolean m_5603_(Entity entity) {
        // The owner must be a BillyEntity and the entity his duelist before the inherited arrow
        // checks even run.
        return this.m_37282_() instanceof BillyEntity billy
                && billy.isDuelist(entity)
                && super.m_5603_(entity);
    }

    @Override
    protected void m_5790_(EntityHitResult hit) {
        // Only a server-side hit on the duelist counts.
        if (!this.f_19853_.f_46443_ && this.m_37282_() instanceof BillyEntity billy
                && billy.isDuelist(hit.m_82443_())) {
            billy.onDuelistHit();
        }
        // Discarded on every entity hit, duelist or not, and the inherited impact handling never
        // runs.
        this.m_146870_();
    }
}
