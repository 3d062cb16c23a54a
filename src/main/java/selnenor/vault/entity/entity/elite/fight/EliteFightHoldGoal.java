/*
 * Keeps the elite still for as long as its LabElite reports isFightHeld, which the fight sets
 * during the rise and during moves. Both m_8036_ and m_8045_ read that one flag, so starting and
 * continuing use the same gate. Navigation is stopped once, in m_8056_, and the claimed flags keep
 * competing goals from moving the elite meanwhile.
 */
package selnenor.vault.entity.entity.elite.fight;

import java.util.EnumSet;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Holds the elite still while its fight holds it: stops its navigation and takes the MOVE, LOOK
 * and JUMP flags so other goals using them cannot run.
 */
public class EliteFightHoldGoal extends Goal {
    private final Mob mob;
    private final LabElite elite;

    public EliteFightHoldGoal(Mob mob, LabElite elite) {
        this.mob = mob;
        this.elite = elite;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP));
    }

    @Override
    public boolean m_8036_() {
        return this.elite.isFightHeld();
    }

    @Override
    public boolean m_8045_() {
        return this.elite.isFightHeld();
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8056_() {
        this.mob.m_21573_().m_26573_();
    }
}
