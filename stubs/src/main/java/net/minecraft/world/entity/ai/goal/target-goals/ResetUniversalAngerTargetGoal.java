// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.ai.goal.target.ResetUniversalAngerTargetGoal (only what the mod uses).
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.ai.goal.Goal;

public class ResetUniversalAngerTargetGoal<T extends Mob & NeutralMob> extends Goal {
    private final T mob;
    private final boolean alertOthersOfSameType;
    private int lastHurtByPlayerTimestamp;

    public ResetUniversalAngerTargetGoal(T mob, boolean alertOthers) {
        this.mob = mob;
        this.alertOthersOfSameType = alertOthers;
    }

    @Override
    public boolean m_8036_() {
        // Differs from the game, which requires the universal anger rule to be on and a newer hurt
        // timestamp from a player attacker.
        return this.mob.m_21213_() != this.lastHurtByPlayerTimestamp && this.mob.m_21188_() == null && this.mob.m_6120_() != null;
    }

    @Override
    public void m_8056_() {
        this.lastHurtByPlayerTimestamp = this.mob.m_21213_();
        // Ignores alertOthersOfSameType; the game also resets nearby mobs of the same type when it
        // is set.
        this.mob.m_21661_();
        super.m_8056_();
    }
}
