// Stand-in for Forge Mod Loader (FML): cpw.mods.fml.common.eventhandler.EventBus (no registry serves it); only what this mod uses.
package cpw.mods.fml.common.eventhandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Plain event bus: {@link #register(Object)} collects the object's {@link SubscribeEvent} methods, and
 * {@link #post(Event)} calls those whose parameter type accepts the event, HIGHEST priority first.
 */
public class EventBus {
    private static final class Listener {
        final Object owner;
        final Method method;
        final Class<?> type;
        final EventPriority priority;
        final boolean receiveCanceled;

        Listener(Object owner, Method method, SubscribeEvent sub) {
            this.owner = owner;
            this.method = method;
            this.type = method.getParameterTypes()[0];
            this.priority = sub.priority();
            this.receiveCanceled = sub.receiveCanceled();
        }
    }

    private final List<Listener> listeners = new ArrayList<>();

    public synchronized void register(Object target) {
        for (Listener l : listeners) {
            if (l.owner == target) {
                return;
            }
        }
        List<String> seen = new ArrayList<>();
        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
                if (sub == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                    continue;
                }
                String key = m.getName() + m.getParameterTypes()[0].getName();
                if (seen.contains(key)) {
                    continue;
                }
                seen.add(key);
                m.setAccessible(true);
                listeners.add(new Listener(target, m, sub));
            }
        }
        // Stable sort: registration order within one priority.
        listeners.sort(Comparator.comparingInt(l -> l.priority.ordinal()));
    }

    /** Whether an object of that class is registered on this bus. */
    public synchronized boolean isRegistered(Class<?> type) {
        return listeners.stream().anyMatch(l -> type.isInstance(l.owner));
    }

    public synchronized void unregister(Object target) {
        listeners.removeIf(l -> l.owner == target);
    }

    /** Posts the event to every matching handler; returns whether the event ended up cancelled. */
    public boolean post(Event event) {
        List<Listener> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<>(listeners);
        }
        for (Listener l : snapshot) {
            if (!l.type.isInstance(event)) {
                continue;
            }
            if (event.isCanceled() && !l.receiveCanceled) {
                continue;
            }
            try {
                l.method.invoke(l.owner, event);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw new RuntimeException(cause);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return event.isCanceled();
    }
}
