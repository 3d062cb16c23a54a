// Stand-in for Minecraft 1.18.2: net.minecraft.client.gui.components.AbstractSelectionList (only what the mod uses).
package net.minecraft.client.gui.components;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.events.AbstractContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.narration.NarrationElementOutput;

public abstract class AbstractSelectionList<E extends AbstractSelectionList.Entry<E>> extends AbstractContainerEventHandler implements Widget, NarratableEntry {
    protected final Minecraft f_93386_;
    protected final int f_93387_;
    private final List<E> children = new TrackedList();
    protected int f_93388_;
    protected int f_93389_;
    protected int f_93390_;
    protected int f_93391_;
    protected int f_93392_;
    protected int f_93393_;
    private double scrollAmount;
    @Nullable
    private E selected;
    @Nullable
    private E hovered;

    public AbstractSelectionList(Minecraft minecraft, int width, int height, int y0, int y1, int itemHeight) {
        this.f_93386_ = minecraft;
        this.f_93388_ = width;
        this.f_93389_ = height;
        this.f_93390_ = y0;
        this.f_93391_ = y1;
        this.f_93387_ = itemHeight;
        this.f_93393_ = 0;
        this.f_93392_ = width;
    }

    public int m_5759_() {
        return 220;
    }

    @Nullable
    public E m_93511_() {
        return this.selected;
    }

    @Nullable
    protected E m_168795_() {
        return this.hovered;
    }

    @Override
    public final List<E> m_6702_() {
        return this.children;
    }

    protected E m_93500_(int index) {
        return this.m_6702_().get(index);
    }

    protected int m_7085_(E entry) {
        this.children.add(entry);
        return this.children.size() - 1;
    }

    protected int m_5773_() {
        return this.m_6702_().size();
    }

    @Nullable
    protected final E m_93412_(double mouseX, double mouseY) {
        int half = this.m_5759_() / 2;
        int center = this.f_93393_ + this.f_93388_ / 2;
        int left = center - half;
        int right = center + half;
        int offset = (int) Math.floor(mouseY - this.f_93390_) + (int) this.scrollAmount - 4;
        int index = offset / this.f_93387_;
        return mouseX < this.m_5756_() && mouseX >= left && mouseX <= right && index >= 0 && offset >= 0
                && index < this.m_5773_() ? this.m_6702_().get(index) : null;
    }

    protected int m_5775_() {
        return this.m_5773_() * this.f_93387_;
    }

    @Override
    public void m_6305_(PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        // Minecraft's list render also draws the background, selection outline and scroll bar;
        // this one only records the hovered entry and renders each row that overlaps the list's
        // vertical band.
        this.hovered = this.m_5953_(mouseX, mouseY) ? this.m_93412_(mouseX, mouseY) : null;
        int rowLeft = this.m_5747_();
        int rowWidth = this.m_5759_();
        for (int i = 0; i < this.m_5773_(); i++) {
            int top = this.m_7610_(i);
            if (top + this.f_93387_ >= this.f_93390_ && top <= this.f_93391_) {
                E entry = this.m_93500_(i);
                entry.m_6311_(poseStack, i, top, rowLeft, rowWidth, this.f_93387_ - 4, mouseX, mouseY,
                        java.util.Objects.equals(this.hovered, entry), partialTick);
            }
        }
    }

    public int m_5747_() {
        return this.f_93393_ + this.f_93388_ / 2 - this.m_5759_() / 2 + 2;
    }

    protected int m_7610_(int index) {
        return this.f_93390_ + 4 - (int) this.scrollAmount + index * this.f_93387_;
    }

    public void m_93410_(double scroll) {
        this.scrollAmount = Math.max(0.0D, Math.min(scroll, this.m_93518_()));
    }

    public int m_93518_() {
        return Math.max(0, this.m_5775_() - (this.f_93391_ - this.f_93390_ - 4));
    }

    protected int m_5756_() {
        return this.f_93388_ / 2 + 124;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Minecraft also starts scroll-bar dragging and treats a left click that no entry takes as
        // a header click, returning true; here a click that no entry accepts gives false.
        if (!this.m_5953_(mouseX, mouseY)) {
            return false;
        }
        E entry = this.m_93412_(mouseX, mouseY);
        if (entry != null && entry.m_6375_(mouseX, mouseY, button)) {
            this.m_7522_(entry);
            this.m_7897_(true);
            return true;
        }
        return false;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (this.m_7222_() != null) {
            this.m_7222_().m_6348_(mouseX, mouseY, button);
        }
        return false;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        this.m_93410_(this.scrollAmount - delta * this.f_93387_ / 2.0D);
        return true;
    }

    @Override
    public boolean m_5953_(double mouseX, double mouseY) {
        return mouseY >= this.f_93390_ && mouseY <= this.f_93391_ && mouseX >= this.f_93393_ && mouseX <= this.f_93392_;
    }

    @Override
    public NarrationPriority m_142684_() {
        if (this.m_93696_()) {
            return NarrationPriority.FOCUSED;
        }
        return this.hovered != null ? NarrationPriority.HOVERED : NarrationPriority.NONE;
    }

    protected boolean m_93696_() {
        return false;
    }

    @Override
    public void m_142291_(NarrationElementOutput output) {
    }

    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
        @Deprecated
        protected AbstractSelectionList<E> f_93521_;

        public abstract void m_6311_(PoseStack poseStack, int index, int top, int left, int width, int height,
                                     int mouseX, int mouseY, boolean isMouseOver, float partialTick);

        @Override
        public boolean m_5953_(double mouseX, double mouseY) {
            return java.util.Objects.equals(this.f_93521_.m_93412_(mouseX, mouseY), this);
        }
    }

    class TrackedList extends AbstractList<E> {
        private final List<E> delegate = new ArrayList<>();

        @Override
        public E get(int index) {
            return this.delegate.get(index);
        }

        @Override
        public int size() {
            return this.delegate.size();
        }

        @Override
        public E set(int index, E entry) {
            E old = this.delegate.set(index, entry);
            entry.f_93521_ = AbstractSelectionList.this;
            return old;
        }

        @Override
        public void add(int index, E entry) {
            this.delegate.add(index, entry);
            entry.f_93521_ = AbstractSelectionList.this;
        }

        @Override
        public E remove(int index) {
            return this.delegate.remove(index);
        }
    }
}
