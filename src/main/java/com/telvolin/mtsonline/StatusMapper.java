/*
 * Maps a numeric state to TestStatus by ranges: 100 to 149 wait, 150 to 199 ready, 200 to 299
 * official, anything else finish.
 */
package com.telvolin.mtsonline;

public class StatusMapper {

	public static TestStatus toStatus(int state) {
		if (state >= 100 && 149 >= state) {
			return TestStatus.wait;
		} else if (199 >= state && state >= 150) {
			return TestStatus.ready;
		} else if (299 >= state && state >= 200) {
			return TestStatus.official;
		} else
			return TestStatus.finish;
	}
}
