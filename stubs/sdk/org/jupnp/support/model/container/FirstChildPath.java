// Stand-in for the patched cling's Container.get/setFirstChildPath: the path of a container's first
// child, kept beside the container (a container nobody set it for, e.g. one read from DIDL, has none).
package org.jupnp.support.model.container;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class FirstChildPath {
    private static final Map<Container, String> PATHS = Collections.synchronizedMap(new WeakHashMap<Container, String>());

    private FirstChildPath() {
    }

    public static String get(Container container) {
        return PATHS.get(container);
    }

    public static void set(Container container, String path) {
        PATHS.put(container, path);
    }
}
