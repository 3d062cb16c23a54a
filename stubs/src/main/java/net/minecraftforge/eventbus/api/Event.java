// Stand-in for Forge 1.18.2: net.minecraftforge.eventbus.api.Event (only what the mod uses).
package net.minecraftforge.eventbus.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Event {
    private static final Map<Class<?>, Boolean> CANCELABLE = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Boolean> HAS_RESULT = new ConcurrentHashMap<>();

    private boolean isCanceled = false;
    private Result result = Result.DEFAULT;
    private EventPriority phase = null;

    public Event() {
    }

    private static boolean annotated(Class<?> type, Class<? extends java.lang.annotation.Annotation> annotation) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            if (c.isAnnotationPresent(annotation)) {
                return true;
            }
        }
        return false;
    }

    public boolean isCancelable() {
        return CANCELABLE.computeIfAbsent(this.getClass(), c -> annotated(c, Cancelable.class));
    }

    public boolean isCanceled() {
        return this.isCanceled;
    }

    public void setCanceled(boolean cancel) {
        if (!this.isCancelable()) {
            throw new UnsupportedOperationException("Attempted to call Event#setCanceled() on a non-cancelable event of type: " + this.getClass().getCanonicalName());
        }
        this.isCanceled = cancel;
    }

    public boolean hasResult() {
        return HAS_RESULT.computeIfAbsent(this.getClass(), c -> annotated(c, HasResult.class));
    }

    public Result getResult() {
        return this.result;
    }

    public void setResult(Result value) {
        this.result = value;
    }

    public EventPriority getPhase() {
        return this.phase;
    }

    /**
     * This stub accepts any phase, null included, in any order, whereas Forge's Event rejects null
     * and throws IllegalArgumentException unless the new phase comes after the current one.
     */
    public void setPhase(EventPriority value) {
        this.phase = value;
    }

    public enum Result {
        DENY,
        DEFAULT,
        ALLOW
    }
}
