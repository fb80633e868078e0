// Stand-in for the platform's REST error: the host is not available here.
package com.lanvebex.platform.model;

import jakarta.ws.rs.WebApplicationException;

/**
 * An error that the container answers with its HTTP status.
 */
public class CommonWebException extends WebApplicationException {

    public CommonWebException(int status, String message) {
        super(message, status);
    }
}
