package net;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread factory of a listener's worker loop; each thread is named after the owner class and a
 * running number, e.g. "CProtoServerService-net-1".
 */
public class NetThreadFactory implements ThreadFactory
{
	private final String m_szName;
	private final AtomicInteger m_nCount = new AtomicInteger(0);

	public NetThreadFactory(Class<?> cOwner)
	{
		m_szName = cOwner.getSimpleName();
	}

	@Override
	public Thread newThread(Runnable r)
	{
		// incrementAndGet starts the numbering at 1 and keeps names unique when threads are made
		// concurrently.
		return new Thread(r, m_szName + "-net-" + m_nCount.incrementAndGet());
	}
}
