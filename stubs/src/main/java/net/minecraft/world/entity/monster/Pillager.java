// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.monster.Pillager (only what the mod uses).
package net.minecraft.world.entity.monster;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Pillager extends AbstractIllager implements CrossbowAttackMob {
    private boolean chargingCrossbow;

    public Pillager(EntityType<? extends Pillager> type, Level level) {
        super(type, level);
    }

    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder m_33307_() {
        return Monster.m_33035_().m_22268_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_, 0.35F)
                .m_22268_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_, 24.0D).m_22268_(net.minecraft.world.entity.ai.attributes.Attributes.f_22281_, 5.0D)
                .m_22268_(net.minecraft.world.entity.ai.attributes.Attributes.f_22277_, 32.0D);
    }

    public boolean m_33306_() {
        return this.chargingCrossbow;
    }

    @Override
    public void m_6136_(boolean charging) {
        this.chargingCrossbow = charging;
    }

    /**
     * Does nothing here; Minecraft resets the idle-time counter.
     */
    @Override
    public void m_5847_() {
    }

    @Override
    public void m_6504_(LivingEntity target, float power) {
        this.m_32336_(this, 1.6F);
    }

    @Override
    public void m_5811_(LivingEntity target, ItemStack crossbow, Projectile projectile, float angle) {
        this.m_32322_(this, target, projectile, angle, 1.6F);
    }

    /**
     * Empty here; Minecraft may enchant the pillager's crossbow for raid waves.
     */
    @Override
    public void m_7895_(int wave, boolean unused) {
    }

    /**
     * Gives null; Minecraft returns the pillager celebrate sound.
     */
    @Override
    public SoundEvent m_7930_() {
        return null;
    }
}
