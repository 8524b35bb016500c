/*
 * Logs the name of the signal it receives, then exits the JVM with status 0.
 */
package net;

import sun.misc.Signal;
import sun.misc.SignalHandler;

class CMySignalHandler implements SignalHandler {

	private void signalCallBack(Signal sn)
	{
		ServerServiceBase.getLogger().info(sn.getName() + " is recevied.");
		System.exit(0);
	}
	
	@Override
	public void handle(Signal sn) {
		signalCallBack(sn);
	}
}
