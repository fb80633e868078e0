/*
 * Registers the derived output stream REST application under the given JAX-RS path and exposes
 * ENODerivedOutputStreamServicesImpl as its only service class.
 */
package com.lanvebex.dostreamservices.v1;

import com.lanvebex.platform.restServices.ModelerBase;

import jakarta.ws.rs.ApplicationPath;

@ApplicationPath("/resources/v1/ENODerivedOutputStreamServices")
public class ENODerivedOutputStreamModeler extends ModelerBase
{
    @Override
    public Class<?>[] getServices() {

        return new Class<?>[] {ENODerivedOutputStreamServicesImpl.class};
    }
}
