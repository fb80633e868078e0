// Stand-in for the PLM kernel's resource lookup: the host is not available here.
package com.matrixone.apps.domain.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import matrix.db.Context;

public class EnoviaResourceBundle {

    /**
     * The key's value in the classpath properties bundle of that name for that language, else in
     * the bundle without a language; the key itself where the bundle lacks it.
     * @throws FrameworkException where there is no such bundle
     */
    public static String getProperty(Context context, String bundle, String key, String language) throws FrameworkException {
        try {
            ResourceBundle resources = ResourceBundle.getBundle(bundle, new Locale(language),
                    ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
            return resources.containsKey(key) ? resources.getString(key) : key;
        } catch (MissingResourceException e) {
            throw new FrameworkException(e.getMessage());
        }
    }
}
