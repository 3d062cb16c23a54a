/*
 * Builds a goat variant that attacks players. It combines goal-based attacking and targeting of
 * players with a brain that AggressiveGoatAi configures. On each brain update it refreshes the
 * ram-related memories from the nearest player that RAM_TARGETING accepts.
 */
package selnenor.vault.entity.entity;

import com.mojang.serialization.Dynamic;

import selnenor.vault.entity.ai.AggressiveGoatAi;
import selnenor.vault.entity.ai.MobAttackGoal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.animal.goat.Goat;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class AggressiveGoatEntity extends Goat {
    /**
     * Accepts only Player instances within 32.0 that pass two further checks: one on the entity
     * itself and one against bounds taken from the entity's own level.
     */
    private static final TargetingConditions RAM_TARGETING = TargetingConditions.m_148352_()
            .m_26883_(32.0)
            .m_26888_(
                    entity -> {
                        return entity instanceof Player && (entity.m_6084_() && entity.f_19853_.m_6857_().m_61935_(entity.m_142469_()));
                    }
            );

    public AggressiveGoatEntity(EntityType<? extends Goat> type, Level level) {
        super(type, level);
        this.m_21530_();
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Starts from the Monster base attribute set and overrides seven values.
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 24.0)
                .m_22268_(Attributes.f_22279_, 0.32)
                .m_22268_(Attributes.f_22281_, 4.0)
                .m_22268_(Attributes.f_22282_, 2.5)
                .m_22268_(Attributes.f_22284_, 4.0)
                .m_22268_(Attributes.f_22278_, 0.3)
                .m_22268_(Attributes.f_22277_, 32.0);
    }

    @Override
    protected void m_8099_() {
        super.m_8099_();
        // Both goals go in at priority 1, one in each goal selector.
        this.f_21345_.m_25352_(1, new MobAttackGoal(this, 1.35, true));
        // The final true makes the target goal require line of sight to the player.
        this.f_21346_.m_25352_(1, new NearestAttackableTargetGoal(this, Player.class, true));
    }

    @Override
    protected Brain<?> m_8075_(Dynamic<?> dynamic) {
        // Builds the brain from stored data first, so AggressiveGoatAi.makeBrain works on a brain
        // that already holds its saved memories.
        Brain<Goat> brain = this.m_5490_().m_22073_(dynamic);
        return AggressiveGoatAi.makeBrain(brain);
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        Brain<Goat> brain = this.m_6274_();
        if (!brain.m_21874_(MemoryModuleType.f_148200_)) {
            brain.m_21936_(MemoryModuleType.f_148199_);
        }

        // The memory is always erased before the lookup, so it holds a position only on updates
        // where a player was found.
        brain.m_21936_(MemoryModuleType.f_148202_);
        Player target = this.f_19853_.m_45946_(RAM_TARGETING, this);
        if (target != null) {
            brain.m_21879_(MemoryModuleType.f_148203_, target.m_20182_());
        }
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        // Runs after super on every call, so the value is reset to 0 whatever the parent logic
        // set.
        this.m_146762_(0);
    }

    @Override
    public Goat m_142606_(ServerLevel level, AgeableMob otherParent) {
        // Returning null means no offspring is created here.
        return null;
    }

    @Override
    public boolean m_149397_() {
        return true;
    }
}
