/*
 * Makes a mob follow an owner fetched from a supplier. It starts when the owner exists, is not
 * m_5833_ and is at least minDist away. It continues while navigation is unfinished and the gap
 * exceeds maxDist. Every 10 ticks it either re-paths to the owner or, from 12 blocks away, tries
 * up to 10 random spots around the owner to teleport to. The water path cost is zeroed while the
 * goal runs and restored on stop.
 */
package selnenor.vault.entity.ai;

import java.util.EnumSet;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;

public class FollowEntityGoal<T extends Mob, O extends LivingEntity> extends GoalTask<T> {
    /**
     * Set only when m_8036_ succeeds and cleared in m_8041_; m_8045_ and m_8037_ read it while the
     * goal runs.
     */
    private O owner;
    private final double followSpeed;
    private final PathNavigation navigator;
    private int timeToRecalcPath;
    private final float maxDist;
    private final float minDist;
    private float oldWaterCost;
    private final boolean teleportToLeaves;
    private final Supplier<Optional<O>> ownerSupplier;

    public FollowEntityGoal(T entity, double speed, float minDist, float maxDist, boolean teleportToLeaves, Supplier<Optional<O>> ownerSupplier) {
        super(entity);
        this.followSpeed = speed;
        this.navigator = entity.m_21573_();
        this.minDist = minDist;
        this.maxDist = maxDist;
        this.teleportToLeaves = teleportToLeaves;
        this.ownerSupplier = ownerSupplier;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        // Any navigation other than ground or flying fails construction.
        if (!(this.getEntity().m_21573_() instanceof GroundPathNavigation) && !(this.getEntity().m_21573_() instanceof FlyingPathNavigation)) {
            throw new IllegalArgumentException("Unsupported mob type for FollowOwnerGoal");
        }
    }

    @Override
    public boolean m_8036_() {
        O owner = this.ownerSupplier.get().orElse(null);
        if (owner == null) {
            return false;
        } else if (owner.m_5833_()) {
            return false;
        } else if (owner.m_20280_(this.getEntity()) < (double)(this.minDist * this.minDist)) {
            return false;
        } else {
            this.owner = owner;
            return true;
        }
    }

    @Override
    public boolean m_8045_() {
        if (this.navigator.m_26571_()) {
            return false;
        } else {
            // With maxDist 2, the goal keeps running only while the squared distance is above 4.
            return this.getEntity().m_20280_(this.owner) > (double)(this.maxDist * this.maxDist);
        }
    }

    @Override
    public void m_8056_() {
        this.timeToRecalcPath = 0;
        // Saved so m_8041_ can restore it after it is zeroed on the next line.
        this.oldWaterCost = this.getEntity().m_21439_(BlockPathTypes.WATER);
        this.getEntity().m_21441_(BlockPathTypes.WATER, 0.0F);
    }

    @Override
    public void m_8041_() {
        this.owner = null;
        this.navigator.m_26573_();
        this.getEntity().m_21441_(BlockPathTypes.WATER, this.oldWaterCost);
    }

    @Override
    public void m_8037_() {
        this.getEntity().m_21563_().m_24960_(this.owner, 10.0F, this.getEntity().m_8132_());
        // Starting at 0 makes the first tick act immediately; after that the reset to 10 spaces
        // each action 10 ticks apart.
        if (--this.timeToRecalcPath <= 0) {
            // While m_21523_ or m_20159_ holds, the mob does not move, but the timer still resets.
            if (!this.getEntity().m_21523_() && !this.getEntity().m_20159_()) {
                // 144 is 12 squared, so 12 blocks or more teleports and anything closer re-paths.
                if (this.getEntity().m_20280_(this.owner) >= 144.0) {
                    this.tryToTeleportNearEntity();
                } else {
                    this.navigator.m_5624_(this.owner, this.followSpeed);
                }
            }

            this.timeToRecalcPath = 10;
        }
    }

    private void tryToTeleportNearEntity() {
        BlockPos blockpos = this.owner.m_142538_();

        for (int i = 0; i < 10; i++) {
            // Offsets run from -3 to 3 on x and z and from -1 to 1 on y. If all 10 tries fail, the
            // mob stays put until the next recalc.
            int j = this.nextInt(-3, 3);
            int k = this.nextInt(-1, 1);
            int l = this.nextInt(-3, 3);
            boolean flag = this.tryToTeleportToLocation(blockpos.m_123341_() + j, blockpos.m_123342_() + k, blockpos.m_123343_() + l);
            if (flag) {
                return;
            }
        }
    }

    private boolean tryToTeleportToLocation(int x, int y, int z) {
        // Rejects spots within 2 blocks of the owner on both x and z.
        if (Math.abs((double)x - this.owner.m_20185_()) < 2.0 && Math.abs((double)z - this.owner.m_20189_()) < 2.0) {
            return false;
        } else if (!this.isTeleportFriendlyBlock(new BlockPos(x, y, z))) {
            return false;
        } else {
            // Centres the mob on the block and keeps its rotation; stopping navigation drops the
            // path planned from the old spot.
            this.getEntity().m_7678_(x + 0.5, y, z + 0.5, this.getEntity().m_146908_(), this.getEntity().m_146909_());
            this.navigator.m_26573_();
            return true;
        }
    }

    private boolean isTeleportFriendlyBlock(BlockPos pos) {
        BlockPathTypes pathnodetype = WalkNodeEvaluator.m_77604_(this.getWorld(), pos.m_122032_());
        if (pathnodetype != BlockPathTypes.WALKABLE) {
            return false;
        } else {
            BlockState blockstate = this.getWorld().m_8055_(pos.m_7495_());
            if (!this.teleportToLeaves && blockstate.m_60734_() instanceof LeavesBlock) {
                return false;
            } else {
                BlockPos blockpos = pos.m_141950_(this.getEntity().m_142538_());
                // The mob's box, shifted by the offset from its own block to the target block,
                // must have room there.
                return this.getWorld().m_45756_(this.getEntity(), this.getEntity().m_142469_().m_82338_(blockpos));
            }
        }
    }

    private int nextInt(int min, int max) {
        // Both ends are inclusive: (-3, 3) draws nextInt(7) and subtracts 3.
        return this.getWorld().m_5822_().nextInt(max - min + 1) + min;
    }
}
