/*
 * Callback given a service type, an address and a port.
 */
package net;

import java.net.InetAddress;

public interface IProcessServerCallback
{
	public void invoke(ServerServiceBase.ServiceType eServiceType,InetAddress cAddress,int nPort);
}
