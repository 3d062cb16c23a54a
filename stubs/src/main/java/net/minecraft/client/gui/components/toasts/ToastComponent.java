// Stand-in for Minecraft 1.18.2: net.minecraft.client.gui.components.toasts.ToastComponent (only what the mod uses).
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayDeque;
import java.util.Deque;

public class ToastComponent {
    private final Deque<Toast> queued = new ArrayDeque<>();

    /** addToast: queues a toast to be shown. */
    public void m_94922_(Toast toast) {
        this.queued.add(toast);
    }
}
