package net;

import io.netty.channel.ChannelPipeline;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Shared pieces of the HTTP(S) listeners: the IP filter of their pipelines and the server TLS
 * context loaded from the key store named on the "port" element.
 */
public class CHttpsUtility
{
	/**
	 * Null until initSSLContext succeeds.
	 */
	private static SSLContext s_cServerContext = null;

	public static SSLContext getServerContext()
	{
		return s_cServerContext;
	}

	/**
	 * Loads the key store file (JKS or PKCS12, as the JDK detects it) with szPassword as store and
	 * key password, into a server SSLContext of szProtocol ("TLS" when empty).
	 */
	public static void initSSLContext(String szKeyFile, String szPassword, String szProtocol) throws Exception
	{
		// A null password is taken as an empty one, for both store and key.
		char[] password = szPassword != null ? szPassword.toCharArray() : new char[0];
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = new FileInputStream(szKeyFile))
		{
			ks.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		SSLContext ctx = SSLContext.getInstance(szProtocol != null && szProtocol.length() > 0 ? szProtocol : "TLS");
		// Null trust managers and random source take the JDK defaults.
		ctx.init(kmf.getKeyManagers(), null, null);
		// Assigned only after every step succeeded, so a failed load keeps the previous context.
		s_cServerContext = ctx;
	}

	public static void InitIPFilter(ChannelPipeline channelPipeline, List<CIPFilterRule> cWhites, List<CIPFilterRule> cBlacks)
	{
		ServerServiceBase.Instance().InitIPFilter(channelPipeline, cWhites, cBlacks);
	}
}
