/*
 * Thread named ShutdownMonitorThread that, when run, logs the shutdown and releases its
 * ServerServiceBase parent.
 */
package net;

class CleanWorkThread extends Thread 
{  
	private ServerServiceBase m_cParent;
    public CleanWorkThread(ServerServiceBase cParent)
    {  
        super("ShutdownMonitorThread");  
        m_cParent=cParent;
    }  
    @Override  
    public void run() 
    {  
        ServerServiceBase.logger.info("detected shutdown!");  
        m_cParent.Release();
    }  
}
