/*
 * Resets every ResettingTask child whenever the entity named by the context's source takes damage,
 * so those children restart their progress after any hit. Two listeners do this, one for
 * ENTITY_DAMAGE and one for ENTITY_HURT at highest priority, and both run the same checks. Both
 * are registered before the base attach runs.
 */
package selnenor.vault.task;

import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.task.source.EntityTaskSource;
import selnenor.vault.task.source.TaskSource;

import net.minecraftforge.eventbus.api.EventPriority;

public class TakeNoDamageTask extends NodeTask {

    /**
     * Returns true unconditionally, so this node never holds back completion itself; its only
     * effect is resetting children.
     */
    @Override
    public boolean isCompleted() {
        return true;
    }

    @Override
    public void onAttach(TaskContext ctx) {
        CommonEvents.ENTITY_DAMAGE.register(this, event -> {
            // A null parent means no gate, so resets always proceed; otherwise hits are ignored
            // while the parent has no active children.
            if (this.parent != null && !this.parent.hasActiveChildren()) {
                return;
            }

            TaskSource source = ctx.getSource();

            // Only an entity source can be matched against the damaged entity, so any other source
            // resets nothing.
            if (!(source instanceof EntityTaskSource)) {
                return;
            }

            if (!((EntityTaskSource) source).matches(event.getEntity())) {
                return;
            }

            // Only children of type ResettingTask are reset; other child types are left untouched.
            for (ResettingTask child : this.getChildren(ResettingTask.class)) {
                child.onReset(ctx);
            }
        });

        CommonEvents.ENTITY_HURT.register(this, EventPriority.HIGHEST, event -> {
            if (this.parent != null && !this.parent.hasActiveChildren()) {
                return;
            }

            TaskSource source = ctx.getSource();

            if (!(source instanceof EntityTaskSource)) {
                return;
            }

            if (!((EntityTaskSource) source).matches(event.getEntity())) {
                return;
            }

            for (ResettingTask child : this.getChildren(ResettingTask.class)) {
                child.onReset(ctx);
            }
        });

        super.onAttach(ctx);
    }
}
