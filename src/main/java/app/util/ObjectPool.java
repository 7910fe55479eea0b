/*
 * Keeps reusable objects in a ConcurrentLinkedQueue; obtain takes one or builds a new one with
 * create when the queue is empty, and recycle puts objects back. The pool has no upper bound,
 * since every recycled object is added.
 */
package app.util;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledExecutorService;

public abstract class ObjectPool<T> {
    public ConcurrentLinkedQueue<T> pool;
    public ScheduledExecutorService executor;
    public abstract T create();
    /**
     * create is first called from here, before any subclass constructor body has run.
     */
    public ObjectPool(int poolSize) {
        prefill(poolSize);
    }

    /**
     * 从池中获取 T 对象
     */
    public T obtain() {
        T object = pool.poll();
        return object == null ? create() : object;
    }

    /**
     * Acts only if executor has been set; otherwise it does nothing.
     */
    public void shutdown() {
        if (executor != null) {
            executor.shutdown();
        }
    }
    /**
     * Replaces the queue, so objects in any previous queue are dropped.
     */
    public final void prefill(int poolSize) {
        pool = new ConcurrentLinkedQueue<T>();
        for (int i = 0; i < poolSize; i++) {
            pool.add(create());
        }
    }

    /**
     * 回收 T 对象到池中。
     */
    public void recycle(final T item) {
        // ConcurrentLinkedQueue rejects null elements, so null items are skipped here.
        if (item == null) {
            return;
        }
        pool.offer(item);
    }
}
