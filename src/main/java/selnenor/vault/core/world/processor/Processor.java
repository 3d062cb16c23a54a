/*
 * A one-step transform of a value within a processor context.
 */
package selnenor.vault.core.world.processor;

public interface Processor<T> {
    T process(T value, ProcessorContext context);
}
