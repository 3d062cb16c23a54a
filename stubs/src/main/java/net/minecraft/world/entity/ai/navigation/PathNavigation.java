// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.ai.navigation.PathNavigation (only what the mod uses).
package net.minecraft.world.entity.ai.navigation;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.Vec3;

public abstract class PathNavigation {
    protected final Mob f_26494_;
    protected final Level f_26495_;
    @Nullable
    protected Path f_26496_;
    protected double f_26497_;
    protected int f_26498_;
    protected NodeEvaluator f_26508_;
    private boolean canFloat;

    public PathNavigation(Mob mob, Level level) {
        this.f_26494_ = mob;
        this.f_26495_ = level;
        this.f_26508_ = new WalkNodeEvaluator();
    }

    protected net.minecraft.world.level.pathfinder.PathFinder m_5532_(int maxVisitedNodes) {
        return new net.minecraft.world.level.pathfinder.PathFinder(this.f_26508_, maxVisitedNodes);
    }

    public NodeEvaluator m_26575_() {
        return this.f_26508_;
    }

    public void m_26517_(double speed) {
        this.f_26497_ = speed;
    }

    public boolean m_26577_() {
        return this.f_26496_ == null || this.f_26496_.m_77392_();
    }

    /**
     * Returns a node-less path marked as reaching the block, with no search at all; the game runs
     * its path finder and may return null.
     */
    @Nullable
    public Path m_7864_(BlockPos pos, int accuracy) {
        List<Node> nodes = new ArrayList<>();
        return new Path(nodes, pos, true);
    }

    @Nullable
    public final Path m_26524_(double x, double y, double z, int accuracy) {
        return this.m_7864_(new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)), accuracy);
    }

    @Nullable
    public Path m_6570_(Entity entity, int accuracy) {
        return this.m_7864_(entity.m_142538_(), accuracy);
    }

    public boolean m_26519_(double x, double y, double z, double speed) {
        this.targetPos = new Vec3(x, y, z);
        return this.m_26536_(this.m_26524_(x, y, z, 1), speed);
    }

    public boolean m_5624_(Entity entity, double speed) {
        this.targetPos = entity.m_20182_();
        return this.m_26536_(this.m_6570_(entity, 1), speed);
    }

    private Vec3 targetPos;

    /**
     * Accepts any non-null path and returns true, where the game returns false for a path that is
     * already done or has no nodes.
     */
    public boolean m_26536_(@Nullable Path path, double speed) {
        if (path == null) {
            this.f_26496_ = null;
            return false;
        }
        this.f_26496_ = path;
        this.f_26497_ = speed;
        if (this.targetPos == null) {
            BlockPos target = path.m_77406_();
            this.targetPos = new Vec3(target.m_123341_() + 0.5D, target.m_123342_(), target.m_123343_() + 0.5D);
        }
        return true;
    }

    @Nullable
    public Path m_26570_() {
        return this.f_26496_;
    }

    /**
     * Drives the move control straight at the stored point and stops within a squared distance of
     * 0.5, rather than following path nodes as the game does.
     */
    public void m_7638_() {
        ++this.f_26498_;
        if (!this.m_26571_() && this.targetPos != null) {
            if (this.f_26494_.m_20238_(this.targetPos) < 0.5D) {
                this.m_26573_();
            } else {
                this.f_26494_.m_21566_().m_6849_(this.targetPos.f_82479_, this.targetPos.f_82480_, this.targetPos.f_82481_, this.f_26497_);
            }
        }
    }

    public boolean m_26571_() {
        return this.f_26496_ == null || this.targetPos == null;
    }

    public boolean m_26572_() {
        return !this.m_26571_();
    }

    public void m_26573_() {
        this.f_26496_ = null;
        this.targetPos = null;
    }

    public void m_7008_(boolean canFloat) {
        this.canFloat = canFloat;
    }

    public boolean m_26576_() {
        return this.canFloat;
    }

    /**
     * Treats the spot as stable whenever the block below is not air; the game requires that block
     * to be solid-rendering.
     */
    public boolean m_6342_(BlockPos pos) {
        return !this.f_26495_.m_8055_(pos.m_7495_()).m_60795_();
    }

    /**
     * Does nothing in this stub; the game rebuilds the current path toward its target.
     */
    public void m_26565_() {
    }
}
