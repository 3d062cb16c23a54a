/*
 * Subclasses Bat with only a pass-through constructor, so all behavior comes from Bat unchanged.
 */
package selnenor.vault.entity.entity.gloom;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.level.Level;

public class GloomwingEntity extends Bat {
    public GloomwingEntity(EntityType<? extends Bat> pEntityType, Level pLevel) {
        super(pEntityType, pLevel);
    }
}
