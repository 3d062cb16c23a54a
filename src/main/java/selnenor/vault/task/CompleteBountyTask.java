/*
 * Counts completed bounties. On attach it listens for bounty completion events and adds one to an
 * integer counter for each event whose player matches the context's entity source; a non-entity
 * source makes it ignore every event. Its Config adds no fields to the base configuration.
 */
package selnenor.vault.task;

import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.task.counter.TaskCounter;
import selnenor.vault.task.source.EntityTaskSource;
import selnenor.vault.task.source.TaskSource;

public class CompleteBountyTask extends ProgressConfiguredTask<Integer, CompleteBountyTask.Config> {
    public CompleteBountyTask() {
        super(new Config(), TaskCounter.Adapter.INT);
    }

    public CompleteBountyTask(Config config, TaskCounter<Integer, ?> counter) {
        super(config, counter, TaskCounter.Adapter.INT);
    }

    @Override
    public void onAttach(TaskContext context) {
        CommonEvents.BOUNTY_COMPLETION.register(this, data -> {
            TaskSource source = context.getSource();
            if (!(source instanceof EntityTaskSource _source)) {
                return;
            }

            if (!_source.matches(data.getPlayer())) {
                return;
            }

            this.counter.onAdd(1, context);
        });

        super.onAttach(context);
    }

    public static class Config extends ConfiguredTask.Config {
    }
}
