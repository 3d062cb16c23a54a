/*
 * Vault boss with one named melee attack, wall-climbing navigation and a synced climbing bit. Each
 * non-client tick copies f_19862_ into bit 0 of DATA_FLAGS_ID, and m_6147_ reads that bit back, so
 * both sides see the same climbing state. Passing a VaultSpiderBabyEntity to m_6710_ is ignored.
 */
package selnenor.vault.entity.boss;

import selnenor.vault.entity.boss.attack.BasicMeleeAttack;
import selnenor.vault.entity.boss.attack.IMeleeAttack;
import selnenor.vault.entity.entity.VaultSpiderBabyEntity;

import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.navigation.WallClimberNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class BlackWidowBossEntity extends VaultBossEntity {
    private static final EntityDataAccessor<Byte> DATA_FLAGS_ID = SynchedEntityData.m_135353_(BlackWidowBossEntity.class, EntityDataSerializers.f_135027_);

    public BlackWidowBossEntity(EntityType<? extends Monster> entityType, Level level) {
        super(entityType, level);
    }

    public static final String BITE_ATTACK_NAME = "bite";

    public static final BasicMeleeAttack.BasicMeleeAttackAttributes BITE_ATTACK =
            new BasicMeleeAttack.BasicMeleeAttackAttributes(
                    new BasicMeleeAttack.BasicMeleeAttackAttributes.Slice(0F, 0.6F),
                    20, 8, BITE_ATTACK_NAME, 1F, 0F);


    /**
     * Keyed by attack name, and Map.of makes the map unmodifiable. Each factory builds a new
     * BasicMeleeAttack from the mob, the Double argument and the shared BITE_ATTACK attributes.
     */
    public static final Map<String, BiFunction<VaultBossBaseEntity, Double, IMeleeAttack>> MELEE_ATTACK_FACTORIES =
            Map.of(
                    BITE_ATTACK_NAME, (mob, cdm) -> new BasicMeleeAttack(mob, cdm, BITE_ATTACK));

    @Override
    public Map<String, BiFunction<VaultBossBaseEntity, Double, IMeleeAttack>> getMeleeAttackFactories() {
        return MELEE_ATTACK_FACTORIES;
    }

    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_FLAGS_ID, (byte)0);
    }

    @Override
    public void m_6710_(@Nullable LivingEntity pTarget) {
        // A VaultSpiderBabyEntity passed here leaves the current value unchanged; null and every
        // other entity reach super.
        if (pTarget instanceof VaultSpiderBabyEntity) return;

        super.m_6710_(pTarget);
    }

    protected PathNavigation m_6037_(Level pLevel) {
        return new WallClimberNavigation(this, pLevel);
    }

    protected float m_6431_(Pose pPose, EntityDimensions pSize) {
        // Scales f_20378_ of the given dimensions by 0.4, so 2.0 gives 0.8.
        return pSize.f_20378_ * 0.4F;
    }

    public void m_8119_() {
        super.m_8119_();
        // Only the non-client branch writes the flag; clients see it through the synced data.
        if (!this.f_19853_.f_46443_) {
            this.setClimbing(this.f_19862_);
        }

    }

    private void setClimbing(boolean pClimbing) {
        byte flags = this.f_19804_.m_135370_(DATA_FLAGS_ID);
        if (pClimbing) {
            flags = (byte)(flags | 1);
        } else {
            // -2 is 11111110 in binary, so only bit 0 is cleared and the other bits are kept; for
            // example, 3 becomes 2.
            flags = (byte)(flags & -2);
        }

        this.f_19804_.m_135381_(DATA_FLAGS_ID, flags);
    }

    public boolean m_6147_() {
        return this.isClimbing();
    }

    private boolean isClimbing() {
        return (this.f_19804_.m_135370_(DATA_FLAGS_ID) & 1) != 0;
    }

    public void m_7601_(BlockState pState, Vec3 pMotionMultiplier) {
        // For Blocks.f_50033_, super.m_7601_ is not called, so pMotionMultiplier goes unused for
        // that block state.
        if (!pState.m_60713_(Blocks.f_50033_)) {
            super.m_7601_(pState, pMotionMultiplier);
        }
    }
}
