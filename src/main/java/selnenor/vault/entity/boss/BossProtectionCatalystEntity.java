package selnenor.vault.entity.boss;

import selnenor.vault.item.CatalystInhibitorItem;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A catalyst standing by an artifact boss: while any catalyst lives near it, the boss cannot be
 * hurt. A catalyst does not move and takes no ordinary damage; only a thrown inhibitor of its own
 * type breaks it (CatalystInhibitorEntity calls hitWithInhibitor). Held inhibitors highlight the
 * catalysts they match on the client.
 */
public class BossProtectionCatalystEntity extends Mob {

    private static final EntityDataAccessor<Integer> TYPE = SynchedEntityData.m_135353_(BossProtectionCatalystEntity.class, EntityDataSerializers.f_135028_);

    public BossProtectionCatalystEntity(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.m_21557_(true);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(TYPE, CatalystType.WOODEN.ordinal());
    }

    public CatalystType getCatalystType() {
        return CatalystType.byOrdinal(this.f_19804_.m_135370_(TYPE));
    }

    public void setCatalystType(CatalystType type) {
        this.f_19804_.m_135381_(TYPE, type.ordinal());
    }

    /** A thrown inhibitor hit the catalyst: one of the catalyst's type breaks it. */
    public void hitWithInhibitor(Player player, ItemStack inhibitor) {
        if (inhibitor.m_41720_() instanceof CatalystInhibitorItem item && item.getCatalystType() == this.getCatalystType()) {
            super.m_6469_(DamageSource.m_19344_(player), Float.MAX_VALUE);
        }
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        return source == DamageSource.f_19317_ && super.m_6469_(source, amount);
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public void m_5997_(double x, double y, double z) {
    }

    @Override
    public boolean m_6785_(double distance) {
        return false;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("CatalystType", this.getCatalystType().ordinal());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.setCatalystType(CatalystType.byOrdinal(tag.m_128451_("CatalystType")));
    }

    /** Which inhibitor breaks a catalyst. */
    public enum CatalystType {
        WOODEN;

        public static CatalystType byOrdinal(int ordinal) {
            return ordinal >= 0 && ordinal < values().length ? values()[ordinal] : WOODEN;
        }
    }
}
