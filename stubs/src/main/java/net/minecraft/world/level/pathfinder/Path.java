// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.pathfinder.Path (only what the mod uses).
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;

import java.util.List;

public class Path {
    private final List<Node> nodes;
    private final BlockPos target;
    private final boolean reached;
    private int nextNodeIndex;

    public Path(List<Node> nodes, BlockPos target, boolean reached) {
        this.nodes = nodes;
        this.target = target;
        this.reached = reached;
    }

    public void m_77374_() {
        this.nextNodeIndex++;
    }

    public boolean m_77392_() {
        return this.nextNodeIndex >= this.nodes.size();
    }

    public int m_77398_() {
        return this.nodes.size();
    }

    public Node m_77375_(int index) {
        return this.nodes.get(index);
    }

    public int m_77399_() {
        return this.nextNodeIndex;
    }

    public BlockPos m_77406_() {
        return this.target;
    }

    public boolean m_77403_() {
        return this.reached;
    }

    public Node m_77395_() {
        return this.nodes.isEmpty() ? null : this.nodes.get(this.nodes.size() - 1);
    }
}
