/*
 * Ground navigation for the golem that swaps in a walk evaluator treating any MOB_BARRIER block as
 * walkable, while every other position gets the inherited walk classification.
 */
package selnenor.vault.entity.entity.necromancy;

import selnenor.vault.init.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;

class NecromancyPathNavigation extends GroundPathNavigation {
    NecromancyPathNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    protected PathFinder m_5532_(int maxVisitedNodes) {
        // The evaluator field is assigned before the PathFinder is built because the finder is
        // constructed around it.
        this.f_26508_ = new NecromancyNodeEvaluator();
        this.f_26508_.m_77351_(true);
        return new PathFinder(this.f_26508_, maxVisitedNodes);
    }

    private static class NecromancyNodeEvaluator extends WalkNodeEvaluator {
        public BlockPathTypes m_7209_(BlockGetter level, int x, int y, int z, Mob mob, int width, int height, int depth, boolean canOpenDoors, boolean canEnterDoors) {
            return level.m_8055_(new BlockPos(x, y, z)).m_60713_(ModBlocks.MOB_BARRIER) ? BlockPathTypes.WALKABLE : super.m_7209_(level, x, y, z, mob, width, height, depth, canOpenDoors, canEnterDoors);
        }
    }
}
