/*
 * A throwable projectile that, on hitting a BossProtectionCatalystEntity, passes its thrower and
 * current stack to that entity's hitWithInhibitor. Other entity hits and all block hits go to
 * handleOnHit, which may drop the stack at the projectile's position. Entity hits do nothing when
 * the owner is not a Player. Every impact then runs m_6532_, which sends event byte 3 and calls
 * m_146870_.
 */
package selnenor.vault.entity.boss;

import selnenor.vault.init.ModEntities;
import selnenor.vault.init.ModItems;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

public class CatalystInhibitorEntity extends ThrowableItemProjectile {

    /**
     * Passes the player to super as the owner that the entity-hit check reads back through
     * m_37282_.
     */
    public CatalystInhibitorEntity(Level worldIn, Player playerIn, ItemStack inhibitorStack) {
        super(ModEntities.CATALYST_INHIBITOR, playerIn, worldIn);
        this.m_37446_(inhibitorStack);
    }

    /**
     * Takes no owner, so entity hits stay ignored until an owner is set another way.
     */
    public CatalystInhibitorEntity(EntityType<? extends ThrowableItemProjectile> type, Level worldIn) {
        super(type, worldIn);
    }

    @Override
    protected Item m_7881_() {
        // Always the wooden item, whatever stack the first constructor was given.
        return ModItems.WOODEN_CATALYST_INHIBITOR;
    }

    @Override
    protected void m_5790_(EntityHitResult pResult) {
        if (this.f_19853_.m_5776_() || !(this.m_37282_() instanceof Player player)) {
            return;
        }
        if (pResult.m_82443_() instanceof BossProtectionCatalystEntity catalystEntity) {
            catalystEntity.hitWithInhibitor(player, this.m_7846_());
        } else {
            handleOnHit();
        }
    }

    // Drops the thrown inhibitor back as an item with a 50% chance
    private void handleOnHit() {
        if (this.f_19853_ instanceof ServerLevel serverLevel) {
            // nextFloat() lies in [0, 1), so a roll of exactly 0.5 drops nothing.
            if (this.f_19853_.f_46441_.nextFloat() > 0.5F) {
                this.f_19853_.m_7967_(new ItemEntity(this.f_19853_, this.m_20185_(), this.m_20186_(), this.m_20189_(), this.m_7846_()));
            }
        }
    }


    @Override
    protected boolean m_5603_(Entity pTarget) {
        // Only catalyst entities passing m_6084_ count as hittable.
        return pTarget.m_6084_() && pTarget instanceof BossProtectionCatalystEntity;
    }

    @Override
    protected void m_6532_(HitResult pResult) {
        super.m_6532_(pResult);
        // When f_46443_ is true, the event byte and m_146870_ are both skipped.
        if (!this.f_19853_.f_46443_) {
            this.f_19853_.m_7605_(this, (byte) 3);
            this.m_146870_();
        }
    }

    @Override
    protected void m_8060_(BlockHitResult pResult) {
        if (this.f_19853_.m_5776_()) {
            return;
        }
        handleOnHit();
    }
}
