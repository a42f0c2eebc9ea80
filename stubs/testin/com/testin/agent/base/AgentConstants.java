/* Stand-in for the Testin SDK (outside code): constants the crash handler reads. */
package com.testin.agent.base;

public class AgentConstants {
	/** Most crash records kept until they are uploaded. */
	public static final int MAX_ERROR_NUM = 10;
}
