package com.lanvebex.derivedoutput.docommonservices;

import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.FrameworkException;

import java.util.Arrays;

import matrix.db.Context;

/**
 * Tells whether the role of a security context may use a derived output command. The roles of a
 * command are set in emxDerivedFormatManagement.properties, as
 * emxDerivedFormatManagement.&lt;command&gt;.ValidRoles=role,role
 */
public class ENODOSecurityContextFilter {
	private static final String SETTINGS = "emxDerivedFormatManagement";

	/**
	 * @return true when the context's role is one of the command's valid roles; false for
	 *         another role and for a command that the settings don't name
	 */
	public boolean filterSC(Context context, String command) throws FrameworkException {
		String key = SETTINGS + "." + command + ".ValidRoles";
		String validRoles = EnoviaResourceBundle.getProperty(context, SETTINGS, key, context.getLocale().getLanguage());
		// A lookup that gives back the key counts as not found.
		if (validRoles.equals(key)) {
			return false;
		}
		return Arrays.asList(validRoles.trim().split("\\s*,\\s*")).contains(context.getRole());
	}
}
