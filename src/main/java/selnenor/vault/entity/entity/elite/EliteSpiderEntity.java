/*
 * Entity that, when m_142687_ runs with the level's f_46443_ false and m_21224_ true, spawns
 * between eight and ten VaultSpiderBabyEntity instances at its position before deferring to the
 * Spider removal logic. Each instance receives this entity's component, flag and copied state.
 * Immunity is reported as ModifierPredicate.TRUE.
 */
package selnenor.vault.entity.entity.elite;

import selnenor.vault.core.vault.modifier.spi.predicate.IModifierImmunity;
import selnenor.vault.core.vault.modifier.spi.predicate.ModifierPredicate;
import selnenor.vault.entity.entity.VaultSpiderBabyEntity;
import selnenor.vault.init.ModEntities;

import javax.annotation.Nonnull;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.level.Level;

public class EliteSpiderEntity extends Spider implements IModifierImmunity {

    public EliteSpiderEntity(EntityType<? extends Spider> entityType, Level world) {
        super(entityType, world);
    }

    @Override
    public void m_142687_(@Nonnull Entity.RemovalReason reason) {
        // On death, split into a brood of baby spiders
        if (!this.f_19853_.f_46443_ && this.m_21224_()) {
            Component component = this.m_7770_();
            boolean flag = this.m_21525_();
            // nextInt(3) yields 0 to 2, so k is 8, 9 or 10.
            int k = 8 + this.f_19796_.nextInt(3);

            for(int l = 0; l < k; ++l) {
                VaultSpiderBabyEntity babySpider = ModEntities.VAULT_SPIDER_BABY.m_20615_(this.f_19853_);
                // A null from the factory skips that iteration, so fewer than k may appear.
                if (babySpider != null) {
                    if (this.m_21532_()) {
                        babySpider.m_21530_();
                    }

                    babySpider.m_6593_(component);
                    babySpider.m_21557_(flag);
                    babySpider.m_20331_(this.m_20147_());
                    babySpider.m_20219_(this.m_20182_());
                    this.f_19853_.m_7967_(babySpider);
                }
            }
        }

        // The superclass call runs on every path, after any spawning.
        super.m_142687_(reason);
    }

    @Override
    public ModifierPredicate getImmunity() {
        // The same constant is returned on every call.
        return ModifierPredicate.TRUE;
    }

    @Override
    public void setImmunity(ModifierPredicate predicate) {

    }
}
