// Stand-in for Forge 1.18.2: net.minecraftforge.common.util.NonNullConsumer.
package net.minecraftforge.common.util;

@FunctionalInterface
public interface NonNullConsumer<T> {
    void accept(T t);
}
