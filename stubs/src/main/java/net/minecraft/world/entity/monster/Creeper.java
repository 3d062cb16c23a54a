// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.monster.Creeper (only what the mod uses).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Creeper extends Monster {
    private int f_32272_;
    private int maxSwell = 30;
    private boolean powered;

    /**
     * Always false here, unlike Minecraft's lightning-charged creepers.
     */
    public boolean m_7090_() {
        return this.powered;
    }

    public Creeper(EntityType<? extends Creeper> type, Level level) {
        super(type, level);
    }
}
