/*
 * Decides whether a counter's current value meets its target from the sign of Group.compare, so
 * every constant compares as doubles whatever the value type.
 */
package selnenor.vault.task.counter;

/**
 * How a counter's current value is compared with its target.
 */
public enum TaskCounterPredicate {
    EQUAL {
        @Override
        public <T> boolean test(T current, T target, TaskCounter.Group group) {
            return group.compare(current, target) == 0;
        }
    },
    GREATER_OR_EQUAL_TO {
        @Override
        public <T> boolean test(T current, T target, TaskCounter.Group group) {
            // For example, current 40 against target 40 compares to 0, so this passes while
            // GREATER_THAN fails.
            return group.compare(current, target) >= 0;
        }
    },
    GREATER_THAN {
        @Override
        public <T> boolean test(T current, T target, TaskCounter.Group group) {
            return group.compare(current, target) > 0;
        }
    },
    LESS_OR_EQUAL_TO {
        @Override
        public <T> boolean test(T current, T target, TaskCounter.Group group) {
            return group.compare(current, target) <= 0;
        }
    },
    LESS_THAN {
        @Override
        public <T> boolean test(T current, T target, TaskCounter.Group group) {
            return group.compare(current, target) < 0;
        }
    };

    /**
     * current is the left side, so LESS_THAN passes while current is below target.
     */
    public abstract <T> boolean test(T current, T target, TaskCounter.Group group);
}
