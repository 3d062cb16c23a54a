/*
 * Resets every ResettingTask child whenever the entity named by the context's source loses mana
 * through its own action. A single MANA_MODIFY listener filters by the parent's active children,
 * the action kind, the source type and the player entity. Only a drop in the amount triggers the
 * reset.
 */
package selnenor.vault.task;

import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.mana.ManaAction;
import selnenor.vault.mana.ManaPlayer;
import selnenor.vault.task.source.EntityTaskSource;
import selnenor.vault.task.source.TaskSource;

import net.minecraft.world.entity.Entity;

public class UseNoManaTask extends NodeTask {

    @Override
    public boolean isCompleted() {
        return true;
    }

    @Override
    public void onAttach(TaskContext ctx) {
        CommonEvents.MANA_MODIFY.register(this, consumer -> {
            // A null parent means no gate; otherwise changes are ignored while the parent has no
            // active children.
            if (this.parent != null && !this.parent.hasActiveChildren()) {
                return;
            }

            // Only PLAYER_ACTION changes count; other kinds of change never reset.
            if (consumer.getAction() != ManaAction.PLAYER_ACTION) {
                return;
            }

            TaskSource source = ctx.getSource();

            if (!(source instanceof EntityTaskSource)) {
                return;
            }

            ManaPlayer player = consumer.getPlayer();

            // A mana player that is not also an Entity cannot be matched against the source, so it
            // is skipped.
            if (!(player instanceof Entity)) {
                return;
            }


            if (!((EntityTaskSource) source).matches((Entity) player)) {
                return;
            }

            // Only a decrease resets the children. For example, 50 to 40 resets, while 40 to 50 or
            // an unchanged 40 does nothing.
            if (consumer.getNewAmount() < consumer.getOldAmount()) {
                for (ResettingTask child : this.getChildren(ResettingTask.class)) {
                    child.onReset(ctx);
                }
            }
        });

        super.onAttach(ctx);
    }

}
