// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.monster.Spider (only what the mod uses).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.navigation.WallClimberNavigation;
import net.minecraft.world.level.Level;

public class Spider extends Monster {
    private boolean climbing;

    public Spider(EntityType<? extends Spider> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder m_33815_() {
        return Monster.m_33035_().m_22268_(Attributes.f_22276_, 16.0D).m_22268_(Attributes.f_22279_, 0.3D);
    }

    @Override
    protected PathNavigation m_6037_(Level level) {
        return new WallClimberNavigation(this, level);
    }

    @Override
    public MobType m_6336_() {
        return MobType.f_21642_;
    }

    @Override
    public boolean m_6147_() {
        return this.m_33816_();
    }

    /**
     * Changes only through the setter here; Minecraft's server tick sets it from horizontal
     * collision.
     */
    public boolean m_33816_() {
        return this.climbing;
    }

    public void m_33819_(boolean climbing) {
        this.climbing = climbing;
    }
}
