package com.lanvebex.derivedoutput.docommonservices;

import jakarta.ws.rs.core.CacheControl;

/**
 * Common settings of the derived output REST responses
 */
public class ENODORestServiceManager {

	/**
	 * @return a cache control that keeps clients from reusing a response without checking
	 */
	public static CacheControl noCache() {
		CacheControl cacheControl = new CacheControl();
		cacheControl.setNoCache(true);
		return cacheControl;
	}
}
