/*
 * A bare PlasticHordeEntity subclass; the constructor passes its type and level unchanged to
 * super.
 */
package selnenor.vault.entity.entity.plastic;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Tier5PlasticHordeEntity extends PlasticHordeEntity {
   public Tier5PlasticHordeEntity(EntityType<? extends PlasticHordeEntity> type, Level level) {
      super(type, level);
   }
}
