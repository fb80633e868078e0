// Stand-in for the PLM kernel's servlet framework: the host is not available here.
package com.matrixone.servlet;

import jakarta.servlet.http.HttpServletRequest;

import matrix.db.Context;

public class Framework {

    /** True when the container has a signed-in user on the request. */
    public static boolean isLoggedIn(HttpServletRequest request) {
        return request.getRemoteUser() != null;
    }

    /** The session that RestService.getAuthenticatedContext kept on the request. */
    public static Context getFrameContext(HttpServletRequest request) {
        return (Context) request.getAttribute(Context.class.getName());
    }
}
