package selnenor.vault.core.vault.objective.scavenger;

import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.world.storage.VirtualWorld;

import java.util.List;
import java.util.Optional;

/**
 * Several tasks that make one goal together: each child offers one item, and the goal accepts any
 * of them. The goal asks for the highest amount among the children's goals. Once started, every
 * child hands out its items.
 */
public class CompoundScavengerTask extends ScavengeTask {
    public final List<ScavengeTask> children;

    public CompoundScavengerTask(List<ScavengeTask> children) {
        this.children = children;
    }

    @Override
    protected Optional<ScavengerGoal> createGoal(int required, RandomSource random, MultiplierOverride override) {
        ScavengerGoal compound = null;

        for (ScavengeTask child : this.children) {
            Optional<ScavengerGoal> goal = child.createGoal(required, random, override);

            if (goal.isEmpty()) {
                continue;
            }

            if (compound == null) {
                compound = goal.get();
            } else {
                compound.merge(goal.get());
            }
        }

        return Optional.ofNullable(compound);
    }

    @Override
    public void initServer(VirtualWorld world, Vault vault, Object identifier, DropRule dropRule) {
        for (ScavengeTask child : this.children) {
            child.initServer(world, vault, identifier, dropRule);
        }
    }
}
