package net.mivorio.dev127586.app689033;

import java.util.Arrays;

/**
 * Keeps released objects for reuse. Subclasses create the objects, make the arrays that hold
 * them and clear an object before it is kept.
 */
public abstract class ObjectPool {
    private Object[] free;
    private int count;

    protected abstract Object createInstance();

    protected abstract Object[] newArray(int size);

    protected abstract void clearInstance(Object obj);

    /**
     * A released object when there is one, else a new one.
     */
    public Object acquire() {
        if (count == 0) {
            return createInstance();
        }
        Object obj = free[--count];
        // Clears the slot so the pool keeps no reference to an object it has handed out.
        free[count] = null;
        return obj;
    }

    public void release(Object obj) {
        // Cleared before it is kept, so acquire hands it out already cleared.
        clearInstance(obj);
        if (free == null) {
            free = newArray(4);
        } else if (count == free.length) {
            // Capacity starts at 4 and doubles when full: 4, 8, 16.
            free = Arrays.copyOf(free, count * 2);
        }
        free[count++] = obj;
    }
}
