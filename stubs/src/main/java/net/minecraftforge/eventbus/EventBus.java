// Stand-in for Forge 1.18.2: net.minecraftforge.eventbus.EventBus, a working event bus written for the stand-in host.
package net.minecraftforge.eventbus;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.GenericEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.IGenericEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class EventBus implements IEventBus {
    private final List<Listener> listeners = new ArrayList<>();
    private final Map<Object, Boolean> registeredTargets = new ConcurrentHashMap<>();
    private volatile Listener[] sorted = new Listener[0];
    // Per event class, the listeners whose declared type can take it (rebuilt after any change).
    private final Map<Class<?>, Listener[]> byEventClass = new ConcurrentHashMap<>();
    private volatile boolean shutdown;

    public EventBus() {
        this(false);
    }

    public EventBus(boolean startShutdown) {
        this.shutdown = startShutdown;
    }

    // ---- registration ----

    @Override
    public void register(Object target) {
        if (this.registeredTargets.putIfAbsent(target, Boolean.TRUE) != null) {
            return;
        }
        boolean isClass = target instanceof Class<?>;
        Class<?> type = isClass ? (Class<?>) target : target.getClass();
        for (Method method : type.getMethods()) {
            SubscribeEvent annotation = isClass ? method.getAnnotation(SubscribeEvent.class) : findAnnotation(type, method);
            if (annotation == null) {
                continue;
            }
            boolean isStatic = Modifier.isStatic(method.getModifiers());
            if (isClass != isStatic) {
                if (isClass) {
                    System.err.println("[EventBus] skipped non-static @SubscribeEvent method " + method + ": register() was called with a class type");
                }
                continue;
            }
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                throw new IllegalArgumentException("Method " + method + " has @SubscribeEvent annotation, but takes " + params.length
                        + " arguments; event handler methods must take one argument that is an Event subtype.");
            }
            Type filter = null;
            if (IGenericEvent.class.isAssignableFrom(params[0])) {
                filter = genericFilter(method.getGenericParameterTypes()[0]);
            }
            method.setAccessible(true);
            Object instance = isClass ? null : target;
            Consumer<Event> invoker = event -> {
                try {
                    method.invoke(instance, event);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException runtime) {
                        throw runtime;
                    }
                    if (cause instanceof Error error) {
                        throw error;
                    }
                    throw new RuntimeException(cause);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            };
            this.add(new Listener(target, params[0], filter, annotation.priority(), annotation.receiveCanceled(), invoker));
        }
    }

    // For an instance, the annotation may sit on the method or on the method it overrides in a supertype.
    private static SubscribeEvent findAnnotation(Class<?> type, Method method) {
        SubscribeEvent annotation = method.getAnnotation(SubscribeEvent.class);
        if (annotation != null || Modifier.isStatic(method.getModifiers())) {
            return annotation;
        }
        List<Class<?>> supertypes = new ArrayList<>();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            supertypes.add(c);
            supertypes.addAll(Arrays.asList(c.getInterfaces()));
        }
        for (Class<?> c : supertypes) {
            try {
                annotation = c.getDeclaredMethod(method.getName(), method.getParameterTypes()).getAnnotation(SubscribeEvent.class);
                if (annotation != null) {
                    return annotation;
                }
            } catch (NoSuchMethodException ignored) {
                // not declared at this level
            }
        }
        return null;
    }

    private static Type genericFilter(Type parameter) {
        if (!(parameter instanceof ParameterizedType parameterized)) {
            return null;
        }
        Type filter = parameterized.getActualTypeArguments()[0];
        if (filter instanceof WildcardType wildcard) {
            Type[] upper = wildcard.getUpperBounds();
            if (upper.length == 1 && upper[0] != Object.class) {
                filter = upper[0];
            } else {
                return null;
            }
        }
        if (filter instanceof ParameterizedType nested) {
            filter = nested.getRawType();
        }
        return filter;
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        this.addListener(EventPriority.NORMAL, false, consumer);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer) {
        this.addListener(priority, false, consumer);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Consumer<T> consumer) {
        this.addConsumer(consumer, null, null, priority, receiveCancelled);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType, Consumer<T> consumer) {
        this.addConsumer(consumer, eventType, null, priority, receiveCancelled);
    }

    @Override
    public <T extends GenericEvent<? extends F>, F> void addGenericListener(Class<F> genericClassFilter, Consumer<T> consumer) {
        this.addGenericListener(genericClassFilter, EventPriority.NORMAL, false, consumer);
    }

    @Override
    public <T extends GenericEvent<? extends F>, F> void addGenericListener(Class<F> genericClassFilter, EventPriority priority, Consumer<T> consumer) {
        this.addGenericListener(genericClassFilter, priority, false, consumer);
    }

    @Override
    public <T extends GenericEvent<? extends F>, F> void addGenericListener(Class<F> genericClassFilter, EventPriority priority, boolean receiveCancelled, Consumer<T> consumer) {
        this.addConsumer(consumer, null, genericClassFilter, priority, receiveCancelled);
    }

    @Override
    public <T extends GenericEvent<? extends F>, F> void addGenericListener(Class<F> genericClassFilter, EventPriority priority, boolean receiveCancelled, Class<T> eventType, Consumer<T> consumer) {
        this.addConsumer(consumer, eventType, genericClassFilter, priority, receiveCancelled);
    }

    /**
     * Unlike Forge, which works out a consumer's event type from its class when the listener is
     * added and throws IllegalStateException if it cannot, this stub accepts any consumer here and
     * learns the type only while events are posted.
     */
    @SuppressWarnings("unchecked")
    private <T extends Event> void addConsumer(Consumer<T> consumer, Class<?> eventType, Type filter, EventPriority priority, boolean receiveCancelled) {
        Consumer<Event> invoker = (Consumer<Event>) consumer;
        // A lambda or method reference does not tell its event type at run time. When the caller did not name
        // the type, the listener is offered each event class once and remembers which classes it accepts.
        this.add(new Listener(consumer, eventType, filter, priority, receiveCancelled, invoker));
    }

    private synchronized void add(Listener listener) {
        this.listeners.add(listener);
        this.resort();
    }

    @Override
    public synchronized void unregister(Object object) {
        this.registeredTargets.remove(object);
        if (this.listeners.removeIf(l -> l.owner == object)) {
            this.resort();
        }
    }

    private void resort() {
        Listener[] array = this.listeners.toArray(new Listener[0]);
        Arrays.sort(array, Comparator.comparingInt(l -> l.priority.ordinal()));
        this.sorted = array;
        this.byEventClass.clear();
    }

    // ---- dispatch ----

    @Override
    public boolean post(Event event) {
        if (this.shutdown) {
            return false;
        }
        Listener[] snapshot = this.byEventClass.computeIfAbsent(event.getClass(), this::listenersFor);
        boolean cancelable = event.isCancelable();
        for (Listener listener : snapshot) {
            if (!listener.matches(event)) {
                continue;
            }
            if (cancelable && event.isCanceled() && !listener.receiveCanceled) {
                continue;
            }
            event.setPhase(listener.priority);
            listener.invoke(event);
        }
        return cancelable && event.isCanceled();
    }

    private Listener[] listenersFor(Class<?> eventClass) {
        List<Listener> list = new ArrayList<>();
        for (Listener listener : this.sorted) {
            if (listener.eventType == null || listener.eventType.isAssignableFrom(eventClass)) {
                list.add(listener);
            }
        }
        return list.toArray(new Listener[0]);
    }

    @Override
    public void shutdown() {
        this.shutdown = true;
    }

    @Override
    public void start() {
        this.shutdown = false;
    }

    private static final class Listener {
        final Object owner;
        final Class<?> eventType;
        final Type genericFilter;
        final EventPriority priority;
        final boolean receiveCanceled;
        final Consumer<Event> invoker;
        final Map<Class<?>, Boolean> accepts;

        Listener(Object owner, Class<?> eventType, Type genericFilter, EventPriority priority, boolean receiveCanceled, Consumer<Event> invoker) {
            this.owner = owner;
            this.eventType = eventType;
            this.genericFilter = genericFilter;
            this.priority = priority;
            this.receiveCanceled = receiveCanceled;
            this.invoker = invoker;
            this.accepts = eventType == null ? new ConcurrentHashMap<>() : null;
        }

        boolean matches(Event event) {
            if (this.eventType != null && !this.eventType.isInstance(event)) {
                return false;
            }
            if (this.genericFilter != null) {
                if (!(event instanceof IGenericEvent<?> generic) || !this.genericFilter.equals(generic.getGenericType())) {
                    return false;
                }
            }
            if (this.accepts != null) {
                Boolean known = this.accepts.get(event.getClass());
                return known == null || known;
            }
            return true;
        }

        void invoke(Event event) {
            if (this.accepts == null || this.accepts.containsKey(event.getClass())) {
                this.invoker.accept(event);
                return;
            }
            try {
                this.invoker.accept(event);
                this.accepts.put(event.getClass(), Boolean.TRUE);
            } catch (ClassCastException e) {
                if (isArgumentCast(e, event)) {
                    this.accepts.put(event.getClass(), Boolean.FALSE);
                } else {
                    this.accepts.put(event.getClass(), Boolean.TRUE);
                    throw e;
                }
            }
        }

        // True when the cast that failed is the one the lambda makes on its argument, i.e. the event is not of the
        // listener's type (the lambda's own frame is hidden, so the innermost visible frame is this class).
        private static boolean isArgumentCast(ClassCastException e, Event event) {
            String message = e.getMessage();
            if (message != null && !message.startsWith("class " + event.getClass().getName() + " cannot be cast")) {
                return false;
            }
            StackTraceElement[] trace = e.getStackTrace();
            if (trace.length == 0) {
                return true;
            }
            String top = trace[0].getClassName();
            return top.equals(Listener.class.getName()) || top.contains("$$Lambda");
        }
    }
}
