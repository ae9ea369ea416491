package com.branetra.news.modules.tracking;

/**
 * Holds constants for Piwik
 *
 */
public interface PiwikConstants {

	/**
	 * Default PIWIKTRACKER values, all empty.
	 */
	static final String URL_NONE = "";
	/**
	 * These empty values are the no-configuration defaults for site id and token.
	 */
	static final String SITE_ID_NONE = "";
	static final String TOKEN_NONE = "";

}
// ----------------------------------------------------------------- end of file
