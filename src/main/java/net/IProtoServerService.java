/*
 * Base for a network service that holds its parent, listen address, port, service type and
 * main-server flag, and derives an integer server ID from them. Subclasses supply starting,
 * releasing and the started state, and loadDefine is an empty hook for configuration.
 */
package net;

import base.CommonTools;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.w3c.dom.Element;

public abstract  class IProtoServerService
{
	protected ServerServiceBase m_cParent=null;
	protected InetAddress m_Address=null;
	protected int m_nPort;
	protected ServerServiceBase.ServiceType m_eType=ServerServiceBase.ServiceType.Protobuf;
	protected int m_nServerID=-1;
	protected boolean m_bMainServer=false;
	public ServerServiceBase.ServiceType getType()
	{
		return this.m_eType;
	}
	abstract public boolean isStarted();
	public ServerServiceBase getParent()
	{
		return this.m_cParent;
	}
	public String ServerName()
	{
		return m_cParent.ServerName();
	}
	public int getServerID()
	{
		// -1 marks the ID as not yet computed; once computed it is cached, so later address or
		// port changes do not alter it.
		if(this.m_nServerID==-1)
		{
			String s=m_cParent.getAddressAlias();
			// A non-empty alias from the parent takes precedence; otherwise the own address or the
			// local host is used, and getHostAddress if the local host cannot be resolved.
			if(s!=null && s.length()>0)
			{
				m_nServerID=CommonTools.createServerID(s,this.getPort());
				return m_nServerID;
			}
			try
			{
				InetAddress cAddress;
				if(this.m_Address==null)
						cAddress=InetAddress.getLocalHost();
				else
					cAddress=this.m_Address;
				m_nServerID=CommonTools.createServerID(cAddress.getHostAddress(),this.getPort());
			} catch (UnknownHostException e){
				m_nServerID=CommonTools.createServerID(getHostAddress(),this.getPort());
			}
		}
		return this.m_nServerID;
	}
	public InetAddress getAddress()
	{
		return this.m_Address;
	}
	public void loadDefine(Element reader)
	{
		
	}
	public int getAddress(InetAddress cAddress)
	{
		// A null argument falls back to this service's address and then to the local host; -1 is
		// returned if the local host cannot be resolved.
		if(cAddress==null)
		{
			cAddress=this.m_Address;
			if(cAddress==null)
			{
				try
				{
					cAddress = InetAddress.getLocalHost();
				} catch (UnknownHostException e)
				{
					CommonTools.OutputImportantException(e, ServerServiceBase.getLogger());
					return -1;
				}
			}
		}
		byte[] addr=cAddress.getAddress();
		return CommonTools.IPBytesToInt(addr);
	}
	public int getPort()
	{
		return this.m_nPort;
	}
	public void setPort(int nPort)
	{
		m_nPort=nPort;
	}
	public void SetServerAddress(InetAddress cAddress,int uPort)
	{
		this.m_Address=cAddress;
		this.m_nPort=uPort;
	}
	public boolean isIPV6(InetAddress cAddress)
	{
		// With a null argument the service's own address is tested, and a null own address reports
		// false.
		if(cAddress!=null)
			return cAddress instanceof  Inet6Address;
		return this.m_Address  instanceof  Inet6Address;
	}
	public String getHostAddress()
	{
		// Falls back to the loopback address string when no address is set.
		return this.m_Address!=null?this.m_Address.getHostAddress():"127.0.0.1";
	}
	public int getListenAddress(InetAddress cAddress)
	{
		 // Unlike getAddress(InetAddress), a null argument goes straight to the local host without
		 // trying this service's address.
		 if(cAddress==null)
		 {
			 try
			{
				cAddress = InetAddress.getLocalHost();
			} catch (UnknownHostException e)
			{
				 CommonTools.OutputImportantException(e, ServerServiceBase.getLogger());
				 return -1;
			}
		 }
		 byte[] addr=cAddress.getAddress();
		 return CommonTools.IPBytesToInt(addr);
	}
	public void Set(InetAddress cAddress,int uPort,ServerServiceBase.ServiceType eType,boolean bMain)
	{
		m_Address=cAddress;
		this.m_nPort=uPort;
		this.m_eType=eType;
		this.m_bMainServer=bMain;
	}
	abstract public void StartService() throws Exception;
	abstract public void Release();
}
