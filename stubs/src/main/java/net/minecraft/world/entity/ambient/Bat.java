// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.ambient.Bat (only what the mod uses).
package net.minecraft.world.entity.ambient;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Bat extends AmbientCreature {
    /**
     * A plain field in this stub, whereas Minecraft keeps resting as a bit in the bat's synced
     * entity data.
     */
    private boolean resting;

    public Bat(EntityType<? extends Bat> type, Level level) {
        super(type, level);
    }

    public boolean m_27452_() {
        return this.resting;
    }

    public void m_27456_(boolean resting) {
        this.resting = resting;
    }
}
