package selnenor.vault.entity.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.level.Level;

/**
 * A spiderling of the brood an elite spider or the black widow releases: a small, quick spider
 * that climbs and bites like its parent. The black widow never targets it.
 */
public class VaultSpiderBabyEntity extends Spider {

    public VaultSpiderBabyEntity(EntityType<? extends Spider> type, Level level) {
        super(type, level);
    }
}
