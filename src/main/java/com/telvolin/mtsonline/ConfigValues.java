package com.telvolin.mtsonline;

public class ConfigValues {

	/**
	 * These fields are not compile-time constants because their initialisers read boxed fields.
	 */
	public static final int mode = Constants.defaultMode;
	public static final boolean flag = Constants.disableFlag;
	public static final int level = Constants.defaultLevel;
	public static final int count = Constants.defaultCount;
	public static final int status = Constants.defaultStatus;
}
