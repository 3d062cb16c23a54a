// Stand-in for Minecraft 1.18.2: net.minecraft.core.NonNullList (only what the mod uses).
package net.minecraft.core;

import org.apache.commons.lang3.Validate;

import javax.annotation.Nullable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class NonNullList<E> extends AbstractList<E> {
    private final List<E> list;
    @Nullable
    private final E defaultValue;

    protected NonNullList(List<E> list, @Nullable E defaultValue) {
        this.list = list;
        this.defaultValue = defaultValue;
    }

    /** create */
    public static <E> NonNullList<E> m_122779_() {
        return new NonNullList<>(new ArrayList<>(), null);
    }

    /** withSize */
    public static <E> NonNullList<E> m_122780_(int size, E defaultValue) {
        Validate.notNull(defaultValue);
        Object[] objects = new Object[size];
        Arrays.fill(objects, defaultValue);
        @SuppressWarnings("unchecked")
        List<E> list = (List<E>) Arrays.asList(objects);
        return new NonNullList<>(list, defaultValue);
    }

    /** of */
    @SafeVarargs
    public static <E> NonNullList<E> m_122783_(E defaultValue, E... values) {
        return new NonNullList<>(Arrays.asList(values), defaultValue);
    }

    @Override
    public E get(int index) {
        return this.list.get(index);
    }

    @Override
    public E set(int index, E value) {
        Validate.notNull(value);
        return this.list.set(index, value);
    }

    @Override
    public void add(int index, E value) {
        Validate.notNull(value);
        this.list.add(index, value);
    }

    @Override
    public E remove(int index) {
        return this.list.remove(index);
    }

    @Override
    public int size() {
        return this.list.size();
    }

    @Override
    public void clear() {
        if (this.defaultValue == null) {
            super.clear();
        } else {
            for (int i = 0; i < this.size(); i++) {
                this.set(i, this.defaultValue);
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof List<?> other && this.list.equals(other);
    }

    @Override
    public int hashCode() {
        // Objects.hash wraps the list, so this is 31 plus the list's hash, unlike Minecraft's
        // NonNullList, which keeps the List hash of its elements.
        return Objects.hash(this.list);
    }
}
