// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.pathfinder.PathFinder (only what the mod uses).
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.PathNavigationRegion;

import javax.annotation.Nullable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

/** A* over walkable block positions (steps of one block, up or down at most one). */
public class PathFinder {
    private final NodeEvaluator nodeEvaluator;
    private final int maxVisitedNodes;

    public PathFinder(NodeEvaluator nodeEvaluator, int maxVisitedNodes) {
        this.nodeEvaluator = nodeEvaluator;
        this.maxVisitedNodes = maxVisitedNodes;
    }

    @Nullable
    public Path m_77427_(PathNavigationRegion region, Mob mob, Set<BlockPos> targets, float maxRange, int accuracy, float searchDepthMultiplier) {
        if (targets.isEmpty()) {
            return null;
        }
        BlockPos start = mob.m_142538_();
        int width = Math.max(1, (int) Math.ceil(mob.m_20205_()));
        int height = Math.max(1, (int) Math.ceil(mob.m_20206_()));
        Node startNode = new Node(start.m_123341_(), start.m_123342_(), start.m_123343_());
        Map<Node, Node> cameFrom = new HashMap<>();
        Map<Node, Float> cost = new HashMap<>();
        PriorityQueue<Object[]> open = new PriorityQueue<>((a, b) -> Float.compare((Float) a[1], (Float) b[1]));
        cost.put(startNode, 0.0F);
        open.add(new Object[] {startNode, heuristic(startNode, targets)});
        Node best = startNode;
        float bestDistance = heuristic(startNode, targets);
        int visited = 0;
        int limit = (int) (this.maxVisitedNodes * searchDepthMultiplier);
        while (!open.isEmpty() && visited++ < limit) {
            Node node = (Node) open.poll()[0];
            float distance = heuristic(node, targets);
            if (distance < bestDistance) {
                best = node;
                bestDistance = distance;
            }
            // Tests reach by straight-line distance; the game compares accuracy with Manhattan
            // distance, so diagonal targets count as reached sooner here.
            if (distance <= accuracy) {
                return build(cameFrom, node, nearest(node, targets), true);
            }
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if ((dx == 0) == (dz == 0)) {
                        continue;
                    }
                    for (int dy = 1; dy >= -1; dy--) {
                        Node next = new Node(node.f_77271_ + dx, node.f_77272_ + dy, node.f_77273_ + dz);
                        // Bounds the straight-line distance from the start, where the game bounds
                        // the distance walked along the path.
                        if (next.m_77293_(start) > maxRange) {
                            continue;
                        }
                        // Passes true for both door flags rather than the values set through
                        // m_77351_ and m_77355_, which the game's evaluator uses.
                        BlockPathTypes type = this.nodeEvaluator.m_7209_(region, next.f_77271_, next.f_77272_, next.f_77273_, mob, width, height, width, true, true);
                        if (type != BlockPathTypes.WALKABLE && type != BlockPathTypes.WATER && type != BlockPathTypes.DOOR_OPEN) {
                            continue;
                        }
                        float nextCost = cost.get(node) + 1.0F + Math.max(0.0F, mob.m_21439_(type));
                        Float known = cost.get(next);
                        if (known == null || nextCost < known) {
                            cost.put(next, nextCost);
                            cameFrom.put(next, node);
                            open.add(new Object[] {next, nextCost + heuristic(next, targets)});
                        }
                        break;
                    }
                }
            }
        }
        return build(cameFrom, best, nearest(best, targets), false);
    }

    private static float heuristic(Node node, Set<BlockPos> targets) {
        float min = Float.MAX_VALUE;
        for (BlockPos target : targets) {
            min = Math.min(min, node.m_77293_(target));
        }
        return min;
    }

    private static BlockPos nearest(Node node, Set<BlockPos> targets) {
        BlockPos best = null;
        float min = Float.MAX_VALUE;
        for (BlockPos target : targets) {
            float d = node.m_77293_(target);
            if (d < min) {
                min = d;
                best = target;
            }
        }
        return best;
    }

    private static Path build(Map<Node, Node> cameFrom, Node end, BlockPos target, boolean reached) {
        List<Node> nodes = new ArrayList<>();
        for (Node node = end; node != null; node = cameFrom.get(node)) {
            nodes.add(node);
        }
        Collections.reverse(nodes);
        return new Path(nodes, target, reached);
    }
}
