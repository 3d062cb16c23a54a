/*
 * Attributes boss move hits to the boss entity while giving them the ordinary mob damage type.
 */
package selnenor.vault.util.damage;

import net.minecraft.world.damagesource.EntityDamageSource;
import net.minecraft.world.entity.Entity;

/**
 * Damage source for a boss move's hit, attributed to the boss under the plain {@code mob} type.
 */
public class BossMoveHitDamageSource extends EntityDamageSource {
	public BossMoveHitDamageSource(Entity boss) {
		super("mob", boss);
	}
}
