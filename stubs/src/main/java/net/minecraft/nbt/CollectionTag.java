// Stand-in for Minecraft 1.18.2: net.minecraft.nbt.CollectionTag (only what the mod uses).
package net.minecraft.nbt;

import java.util.AbstractList;

public abstract class CollectionTag<T extends Tag> extends AbstractList<T> implements Tag {
    @Override
    public abstract T set(int index, T tag);

    @Override
    public abstract void add(int index, T tag);

    @Override
    public abstract T remove(int index);

    /** setTag */
    public abstract boolean m_7615_(int index, Tag tag);

    /** addTag */
    public abstract boolean m_7614_(int index, Tag tag);

    /** getElementType */
    public abstract byte m_7264_();

    @Override
    public String toString() {
        return this.m_7916_();
    }
}
