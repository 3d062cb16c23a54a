/*
 * Declares a rune-fight boss that adds nothing of its own, passing its entity type and level
 * straight to the parent constructor.
 */
package selnenor.vault.entity.boss;

import selnenor.vault.entity.boss.rune.RuneFightBossEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class BoogiemanBossEntity extends RuneFightBossEntity {

	public BoogiemanBossEntity(EntityType<? extends Monster> entityType, Level level) {
		super(entityType, level);
	}

}
