package selnenor.vault.util.damage;

import net.minecraft.world.damagesource.EntityDamageSource;
import net.minecraft.world.entity.Entity;

/**
 * Damage reflected back at an attacker by the defender's thorns, attributed to the defender.
 */
public class ThornsReflectDamageSource extends EntityDamageSource {

    public ThornsReflectDamageSource(Entity defender) {
        super("thorns", defender);
    }
}
