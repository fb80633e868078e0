// Stand-in for the PLM kernel's session: the host is not available here.
package matrix.db;

import matrix.util.MatrixException;

import java.util.Locale;

/**
 * A session: its security context (Role.Organization.Space), its locale and a transaction flag.
 */
public class Context {
    private final String _securityContext;
    private final Locale _locale;
    private boolean _transactionActive;

    public Context(String securityContext, Locale locale) {
        _securityContext = securityContext;
        _locale = locale;
    }

    /** The role of the security context, or null without one. */
    public String getRole() {
        return _securityContext == null ? null : _securityContext.split("\\.")[0];
    }

    public Locale getLocale() {
        return _locale;
    }

    public void start(boolean update) {
        _transactionActive = true;
    }

    public boolean isTransactionActive() {
        return _transactionActive;
    }

    public void commit() throws MatrixException {
        _transactionActive = false;
    }
}
