// Stand-in for Forge Mod Loader (FML): cpw.mods.fml.common.eventhandler.Event (no registry serves it); only what this mod uses.
package cpw.mods.fml.common.eventhandler;

/** Base of every event posted on an {@link EventBus}. */
public class Event {
    public static enum Result {
        DENY, DEFAULT, ALLOW;
    }

    private boolean canceled;
    private Result result = Result.DEFAULT;

    public Event() {
    }

    /** True when this event's class or one of its superclasses carries {@link Cancelable}. */
    public boolean isCancelable() {
        for (Class<?> c = getClass(); c != null; c = c.getSuperclass()) {
            if (c.isAnnotationPresent(Cancelable.class)) {
                return true;
            }
        }
        return false;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean cancel) {
        if (!isCancelable()) {
            throw new IllegalArgumentException("Attempted to cancel an uncancelable event: " + getClass().getName());
        }
        canceled = cancel;
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result value) {
        result = value;
    }
}
