/*
 * Gives a guardian one of four crystal colors, held as an integer ordinal in synched entity data,
 * along with fixed sounds and a fixed modifier immunity. DATA_COLOR_ID is created once in the
 * static block and starts at 0 in m_8097_. getCrystalColor reads it back and the setCrystalColor
 * overloads write it. m_7380_ and m_7378_ save and restore it under the same CrystalColorOrdinal
 * key.
 */
package selnenor.vault.entity.entity.guardian;

import selnenor.vault.core.vault.modifier.spi.predicate.IModifierImmunity;
import selnenor.vault.core.vault.modifier.spi.predicate.ModifierPredicate;
import selnenor.vault.entity.entity.guardian.helper.GuardianType;

import javax.annotation.Nonnull;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;

public class CrystalGuardianEntity extends AbstractGuardianEntity implements IModifierImmunity {
    public static final EntityDataAccessor<Integer> DATA_COLOR_ID;

    public CrystalGuardianEntity(EntityType<? extends AbstractGuardianEntity> entityType, GuardianType type, Level world) {
        super(entityType, type, world);
    }

    protected void m_8097_() {
        super.m_8097_();
        // Every instance starts at ordinal 0, so a guardian whose color is never set reads as
        // BLUE.
        this.f_19804_.m_135372_(DATA_COLOR_ID, 0);
    }

    public CrystalGuardianEntity.Color getCrystalColor() {
        int colorIndex = this.f_19804_.m_135370_(DATA_COLOR_ID);
        // The stored int indexes Color.values() directly, so any value outside 0 to 3 throws
        // ArrayIndexOutOfBoundsException.
        return CrystalGuardianEntity.Color.values()[colorIndex];
    }

    public void setCrystalColor(int colorIndex) {
        // The array lookup runs before delegating, so this overload never reaches the null branch
        // below.
        this.setCrystalColor(CrystalGuardianEntity.Color.values()[colorIndex]);
    }

    public void setCrystalColor(CrystalGuardianEntity.Color color) {
        // A null color picks one at random: nextInt(4) yields 0 to 3, so a roll of 2 stores
        // ORANGE.
        if (color == null) {
            CrystalGuardianEntity.Color[] colors = CrystalGuardianEntity.Color.values();
            this.f_19804_.m_135381_(DATA_COLOR_ID, colors[this.f_19853_.m_5822_().nextInt(colors.length)].ordinal());
        } else {
            this.f_19804_.m_135381_(DATA_COLOR_ID, color.ordinal());
        }

    }

    public void m_7378_(@Nonnull CompoundTag nbt) {
        super.m_7378_(nbt);
        // The loaded int goes straight to the index overload, so a saved ordinal outside 0 to 3
        // throws here.
        this.setCrystalColor(nbt.m_128451_("CrystalColorOrdinal"));
    }

    public void m_7380_(@Nonnull CompoundTag nbt) {
        super.m_7380_(nbt);
        nbt.m_128405_("CrystalColorOrdinal", this.getCrystalColor().ordinal());
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_144243_;
    }

    @Override
    protected SoundEvent m_7975_(@NotNull DamageSource damageSource) {
        return SoundEvents.f_144245_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_144242_;
    }

    @Override
    protected void m_7355_(@NotNull BlockPos pos, @NotNull BlockState blockState) {
        this.m_5496_(SoundEvents.f_144049_, 0.15F, 1.0F);
    }

    protected void m_7625_(@NotNull DamageSource source, boolean attackedRecently) {
        super.m_7625_(source, attackedRecently);
    }

    @Override
    public ModifierPredicate getImmunity() {
        return ModifierPredicate.TRUE;
    }

    /**
     * The argument is discarded, so getImmunity keeps returning ModifierPredicate.TRUE after any
     * call.
     */
    @Override
    public void setImmunity(ModifierPredicate predicate) {
    }

    static {
        DATA_COLOR_ID = SynchedEntityData.m_135353_(CrystalGuardianEntity.class, EntityDataSerializers.f_135028_);
    }

    /**
     * Ordinals are what get synced and saved, so reordering or inserting constants changes the
     * color of existing guardians.
     */
    public static enum Color {
        BLUE,
        GREEN,
        ORANGE,
        VIOLET;

        private Color() {
        }
    }
}
