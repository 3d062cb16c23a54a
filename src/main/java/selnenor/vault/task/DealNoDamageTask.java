/*
 * Node task that always reports itself as completed. On each ENTITY_DAMAGE event whose damage
 * source entity the context's EntityTaskSource matches, it calls onReset on every ResettingTask
 * child.
 */
package selnenor.vault.task;

import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.task.source.EntityTaskSource;
import selnenor.vault.task.source.TaskSource;

public class DealNoDamageTask extends NodeTask {
   @Override
   public boolean isCompleted() {
      return true;
   }

   @Override
   public void onAttach(TaskContext context) {
      CommonEvents.ENTITY_DAMAGE.register(this, event -> {
         if (this.parent == null || this.parent.hasActiveChildren()) {
            TaskSource taskSource = context.getSource();
            if (taskSource instanceof EntityTaskSource entitySource) {
               // Damage with no source entity, or with an entity the source does not match, leaves
               // the children unchanged.
               if (event.getSource().m_7639_() == null || !entitySource.matches(event.getSource().m_7639_())) {
                  return;
               }

               // Any damage dealt by the source resets the resettable children.
               for (ResettingTask child : this.getChildren(ResettingTask.class)) {
                  child.onReset(context);
               }

               return;
            }
         }
      });
      super.onAttach(context);
   }
}
