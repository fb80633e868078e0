// Stand-in for the platform's REST service base class and its sign-in: the host is not available here.
package com.lanvebex.platform.restServices;

import com.lanvebex.platform.model.CommonWebException;

import jakarta.servlet.http.HttpServletRequest;

import matrix.db.Context;

/**
 * Makes the session of a request from its SecurityContext header (Role.Organization.Space) and its
 * locale, and keeps it on the request for com.matrixone.servlet.Framework.getFrameContext.
 */
public class RestService {

    private static final String SECURITY_CONTEXT_HEADER = "SecurityContext";

    public Context getAuthenticatedContext(HttpServletRequest request, boolean isSCMandatory) throws CommonWebException {
        String securityContext = request.getHeader(SECURITY_CONTEXT_HEADER);
        if (isSCMandatory && (securityContext == null || !securityContext.matches("[^.]+\\.[^.]+\\.[^.]+"))) {
            throw new CommonWebException(401, "A security context Role.Organization.Space is required");
        }
        Context context = new Context(securityContext, request.getLocale());
        request.setAttribute(Context.class.getName(), context);
        return context;
    }
}
