/*
 * Fixed-capacity pools for reusing objects. SimplePool keeps released instances in an array used
 * as a stack, so acquire hands back the most recently released one and returns null when the pool
 * is empty, which leaves creating a new object to the caller. SynchronizedPool runs both
 * operations under one private lock so one pool can be shared across threads.
 */
package com.talletia.ifun.view.handygridview.utils;

/**
 * 对象池
 *
 */

public final class ObjectPools {

    private ObjectPools() {
    }

    /**
     * 对象池
     */
    public interface Pool<T> {
        T acquire();

        boolean release(T instance);
    }

    /**
     * Every acquire and release through this pool holds the same private lock, so two threads do
     * not change the size counter and array of SimplePool at once.
     */
    public static class SynchronizedPool<T> extends SimplePool<T> {
        private final Object lock = new Object();

        public SynchronizedPool(int maxPoolSize) {
            super(maxPoolSize);
        }

        @Override
        public T acquire() {
            synchronized (lock) {
                return super.acquire();
            }
        }

        @Override
        public boolean release(T element) {
            synchronized (lock) {
                return super.release(element);
            }
        }
    }

    /**
     * 一个简单的对象池
     */
    public static class SimplePool<T> implements Pool<T> {
        // 池内对象
        private final Object[] pool;

        // 当前对象池内对象个数
        private int size;

        /**
         * 创建对象池，最大对象容量为maxPoolSize，超过该值的对象将无法加入对象池
         * @param maxPoolSize 对象池最大容量
         */
        public SimplePool(int maxPoolSize) {
            if (maxPoolSize <= 0) {
                throw new IllegalArgumentException("The max pool size must be > 0");
            }
            // Slots 0 to size-1 hold the pooled objects, and size starts at 0, so acquire returns
            // null until something is released.
            pool = new Object[maxPoolSize];
        }

        @SuppressWarnings("unchecked")
        @Override
        public T acquire() {
            T instance;
            if (size > 0) {
                // Takes the top of the stack and nulls its slot so the pool no longer references
                // the handed-out object; with size 3, slot 2 is returned and size becomes 2.
                final int lastPooledIndex = size - 1;
                instance = (T) pool[lastPooledIndex];
                pool[lastPooledIndex] = null;
                size--;
            } else {
                instance = null;
            }

            return instance;
        }

        @Override
        public boolean release(T instance) {
            // An identity scan over the filled slots rejects an object that is already pooled, so
            // a double release cannot hand the same object out twice.
            if (isInPool(instance)) {
                throw new IllegalStateException("Already in the pool!");
            }
            boolean isAdd = false;
            // When all maxPoolSize slots are taken, the instance is dropped and false is returned;
            // with capacity 2 and two pooled objects, a third release returns false.
            if (size < pool.length) {
                pool[size] = instance;
                size++;
                isAdd = true;
            }
            return isAdd;
        }

        private boolean isInPool(T instance) {
            boolean result = false;
            for (int i = 0; i < size; i++) {
                if (pool[i] == instance) {
                    result = true;
                    break;
                }
            }
            return result;
        }
    }

}
