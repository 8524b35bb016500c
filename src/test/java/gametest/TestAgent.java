package gametest;

import java.lang.instrument.Instrumentation;

/**
 * The agent that the hot loader test packs into a jar and names in the HotLoader setting.
 */
public class TestAgent
{
	/**
	 * Set by agentmain and read by the test on another thread, hence volatile.
	 */
	public static volatile String s_szArgs = null;

	public static void agentmain(String szArgs, Instrumentation inst)
	{
		s_szArgs = szArgs;
	}
}
