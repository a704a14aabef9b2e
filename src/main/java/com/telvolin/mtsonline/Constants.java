/*
 * Boxed default values that ConfigValues reads for its start-up modes, flags, level and count
 * settings.
 */
package com.telvolin.mtsonline;

public final class Constants {

	public static final Integer defaultMode=1;
	public static final Integer defaultLevel=0;
	public static final Integer defaultStatus=0;
	public static final Boolean enableFlagA=true;
	public static final Boolean enableFlagB=true;
	public static final Integer defaultCount=0;
	public static final Boolean disableFlag=false;

}
