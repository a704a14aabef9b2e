package com.telvolin.mtsonline;

public class ConfigValues {

	/**
	 * These fields are not compile-time constants because their initialisers read boxed fields.
	 * The values keep the normal online start: webViewMode 1 skips the separate web-runtime check
	 * and download, deviceMode 0 accepts phones and tablets, settingsMode 0 shows the settings
	 * button after a start-up error, offlineMode 0 is the online start (not the offline exam) and
	 * region 0 picks the third help host. clientType and requestType go to /api/client/version as
	 * ctype and type.
	 */
	public static final int webViewMode = Constants.defaultMode;
	public static final boolean useMarketUpdate = Constants.disableFlag;
	public static final int deviceMode = Constants.defaultLevel;
	public static final int settingsMode = Constants.defaultCount;
	public static final int offlineMode = Constants.defaultStatus;
	public static final int region = Constants.defaultLevel;
	public static final int clientType = Constants.defaultMode;
	public static final int requestType = Constants.defaultMode;
}
