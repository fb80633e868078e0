// Stand-in for the platform's REST modeler base class: the host is not available here.
package com.lanvebex.platform.restServices;

import jakarta.ws.rs.core.Application;

import java.util.Set;

/**
 * A JAX-RS application that hands the service classes of its subclass to the runtime.
 */
public abstract class ModelerBase extends Application {

    public abstract Class<?>[] getServices();

    @Override
    public Set<Class<?>> getClasses() {
        return Set.of(getServices());
    }
}
