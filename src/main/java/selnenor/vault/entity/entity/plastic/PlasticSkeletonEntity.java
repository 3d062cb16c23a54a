package selnenor.vault.entity.entity.plastic;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.level.Level;

/**
 * The plastic skeleton archer of tiers 1 to 4; it fights as a skeleton and only looks different
 * per tier.
 */
public class PlasticSkeletonEntity extends Skeleton {

    public PlasticSkeletonEntity(EntityType<? extends Skeleton> type, Level level) {
        super(type, level);
    }
}
