/*
 * The four test phases that StatusMapper assigns from numeric states.
 */
package com.telvolin.mtsonline;

public enum TestStatus {
	wait, ready, official, finish 
}
