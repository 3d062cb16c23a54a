// Stand-in for Forge 1.18.2: net.minecraftforge.common.util.NonNullPredicate.
package net.minecraftforge.common.util;

@FunctionalInterface
public interface NonNullPredicate<T> {
    boolean test(T t);
}
