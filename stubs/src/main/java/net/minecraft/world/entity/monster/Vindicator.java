// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.monster.Vindicator (only what the mod uses).
package net.minecraft.world.entity.monster;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Vindicator extends AbstractIllager {
    private static final SoundEvent CELEBRATE = new SoundEvent(new ResourceLocation("minecraft", "entity.vindicator.celebrate"));

    public Vindicator(EntityType<? extends Vindicator> type, Level level) {
        super(type, level);
    }

    /**
     * Empty here; Minecraft may enchant the vindicator's axe for raid waves.
     */
    @Override
    public void m_7895_(int wave, boolean unused) {
    }

    @Override
    public SoundEvent m_7930_() {
        return CELEBRATE;
    }
}
