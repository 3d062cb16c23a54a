package selnenor.vault.entity.entity.plastic;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.level.Level;

/**
 * The plastic creeper: it creeps up and explodes as a creeper does.
 */
public class PlasticCreeperEntity extends Creeper {

    public PlasticCreeperEntity(EntityType<? extends Creeper> type, Level level) {
        super(type, level);
    }
}
