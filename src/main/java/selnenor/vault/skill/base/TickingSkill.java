/*
 * Implementers receive onTick with their context; onClientTick is client-only and empty unless
 * overridden.
 */
package selnenor.vault.skill.base;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

public interface TickingSkill {
    void onTick(SkillContext context);

    @OnlyIn(Dist.CLIENT)
    default void onClientTick(SkillContext context) {
    }
}
