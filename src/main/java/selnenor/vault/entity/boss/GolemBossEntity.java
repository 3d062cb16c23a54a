/*
 * Keeps a golem boss's per-hand state as four boolean flags in the entity's synchronised data:
 * whether each hand is shown and whether each is being launched. The keys are created once for the
 * class, given starting values when the entity's data is set up, and then read and written through
 * paired getters and setters. Both showing setters go through one method that picks a key by side,
 * while each launching flag has its own setter. An attribute builder derived from the shared boss
 * attributes is also provided.
 */
package selnenor.vault.entity.boss;

import selnenor.vault.entity.boss.rune.RuneFightBossEntity;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class GolemBossEntity extends RuneFightBossEntity {
    /**
     * Keys registered against GolemBossEntity; each hand has separate showing and launching flags.
     */
    private static final EntityDataAccessor<Boolean> SHOWS_RIGHT_HAND = SynchedEntityData.m_135353_(GolemBossEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> SHOWS_LEFT_HAND = SynchedEntityData.m_135353_(GolemBossEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> LAUNCHING_RIGHT_HAND = SynchedEntityData.m_135353_(GolemBossEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> LAUNCHING_LEFT_HAND = SynchedEntityData.m_135353_(GolemBossEntity.class, EntityDataSerializers.f_135035_);

    public GolemBossEntity(EntityType<? extends Monster> entityType, Level level) {
        super(entityType, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Extends the shared boss attribute builder with one extra attribute set to 2.5.
        return VaultBossEntity.createAttributes()
            .m_22268_(Attributes.f_22282_, 2.5);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // New golems start with both hands visible and neither hand being launched.
        this.f_19804_.m_135372_(SHOWS_RIGHT_HAND, true);
        this.f_19804_.m_135372_(SHOWS_LEFT_HAND, true);
        this.f_19804_.m_135372_(LAUNCHING_RIGHT_HAND, false);
        this.f_19804_.m_135372_(LAUNCHING_LEFT_HAND, false);
    }

    public void showHand(boolean right, boolean shows) {
        // The flag picks the key: true means right, false means left, so showHand(false, false)
        // hides only the left hand.
        this.f_19804_.m_135381_(right ? SHOWS_RIGHT_HAND : SHOWS_LEFT_HAND, shows);
    }

    public boolean showsRightHand() {
        return this.f_19804_.m_135370_(SHOWS_RIGHT_HAND);
    }

    public boolean showsLeftHand() {
        return this.f_19804_.m_135370_(SHOWS_LEFT_HAND);
    }

    public void setShowRightHand(boolean shows) {
        this.showHand(true, shows);
    }

    public void setShowLeftHand(boolean shows) {
        this.showHand(false, shows);
    }

    /** Set while a hand winds up to be thrown; cleared once it has left. */
    public void setLaunchingRightHand(boolean launching) {
        this.f_19804_.m_135381_(LAUNCHING_RIGHT_HAND, launching);
    }

    /**
     * Left-hand counterpart; the launching flags are stored apart from the showing flags, so
     * setting one never changes the other.
     */
    public void setLaunchingLeftHand(boolean launching) {
        this.f_19804_.m_135381_(LAUNCHING_LEFT_HAND, launching);
    }

    public boolean isLaunchingRightHand() {
        return this.f_19804_.m_135370_(LAUNCHING_RIGHT_HAND);
    }

    public boolean isLaunchingLeftHand() {
        return this.f_19804_.m_135370_(LAUNCHING_LEFT_HAND);
    }
}
