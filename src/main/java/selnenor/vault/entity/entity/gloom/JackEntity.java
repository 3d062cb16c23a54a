/*
 * Subclasses Zombie, using ModSounds Jack events for m_5592_, m_7660_ and m_7975_ and a fixed 0.2F
 * from m_6121_. A custom m_7355_ plays the m_7660_ event very quietly.
 */
package selnenor.vault.entity.entity.gloom;

import selnenor.vault.init.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;

public class JackEntity extends Zombie {
    public JackEntity(EntityType<? extends Zombie> pEntityType, Level pLevel) {
        super(pEntityType, pLevel);
    }

    @NotNull
    @Override
    protected SoundEvent m_7515_() {
        return null;
    }

    @Override
    protected float m_6121_() {
        return 0.2F;
    }

    @Override
    protected void m_7355_(BlockPos pPos, BlockState pBlock) {
        m_5496_(m_7660_(), 0.025F, 1.0F);
    }

    @Override
    @NotNull
    protected SoundEvent m_5592_() {
        return ModSounds.JACK_DEATH;
    }

    @NotNull
    @Override
    protected SoundEvent m_7660_() {
        return ModSounds.JACK_STEP;
    }

    @Override
    @NotNull
    protected SoundEvent m_7975_(@NotNull DamageSource pDamageSource) {
        return ModSounds.JACK_DAMAGE;
    }
}
