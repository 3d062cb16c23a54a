package selnenor.vault.entity.entity.plastic;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;

/**
 * The plastic tank: a big, slow melee brute built on the zombie, that neither burns in daylight
 * nor converts underwater.
 */
public class PlasticTankEntity extends Zombie {

    public PlasticTankEntity(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
    }

    @Override
    protected boolean m_5884_() {
        return false;
    }

    @Override
    protected void m_7595_() {
    }
}
