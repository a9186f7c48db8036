// Stand-in for the patched cling's Container.get/setFirstChildPath: the path of a container's first
// child, kept beside the container (a container nobody set it for, e.g. one read from DIDL, has none).
// It stands for a field of each object, so it is keyed by the object itself: Container.equals compares
// ids, and another server's folder may have the same id as a local one.
package org.jupnp.support.model.container;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public final class FirstChildPath {
    private static final Map<Key, String> PATHS = new HashMap<Key, String>();
    private static final ReferenceQueue<Container> GONE = new ReferenceQueue<Container>();

    private FirstChildPath() {
    }

    public static synchronized String get(Container container) {
        return PATHS.get(new Key(container, null));
    }

    public static synchronized void set(Container container, String path) {
        for (Reference<? extends Container> gone; (gone = GONE.poll()) != null; ) {
            PATHS.remove(gone);
        }
        PATHS.put(new Key(container, GONE), path);
    }

    /** A weak reference that matches only the same object. */
    private static final class Key extends WeakReference<Container> {
        private final int hash;

        Key(Container container, ReferenceQueue<Container> queue) {
            super(container, queue);
            hash = System.identityHashCode(container);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object other) {
            return other == this || other instanceof Key && get() != null && ((Key) other).get() == get();
        }
    }
}
