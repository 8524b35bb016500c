/*
 * Starts one plain HTTP and one HTTPS listener on free loopback ports around a shared TestServer,
 * with ShopProcesser registered for "shop" paths, and checks what clients get back. startServers
 * must create a PKCS12 key pair with the JDK keytool before the HTTPS listener reads it.
 * stopServers releases both listeners and deletes that key file. The tests send requests through
 * CHttpHandler's httpGet and httpPost helpers, a raw HttpsURLConnection and raw sockets from a
 * blacklisted address. One test uses a bare ServerSocket as the server to see how the client
 * helpers end their connections.
 */
package net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpRequest;

/**
 * J5, J6, J7, J10 (HTTP): HTTP and HTTPS listeners started behind the expiry check.
 */
public class HttpServerTest
{
	/**
	 * startServers sets these once and every test shares them; s_cKeyStore is the temporary key
	 * store that the HTTPS listener loads and httpsAnswersOverTls trusts.
	 */
	static TestServer s_cServer;
	static CHttpProtoServerService s_cHttp;
	static CHttpProtoServerService s_cHttps;
	static File s_cKeyStore;

	/** A processer as a caller registers it. */
	public static class ShopProcesser
	{
		/**
		 * Returning 0 leaves buf for the caller to send, and clients see it with "\r\n" appended.
		 * The "shop/self" branch sends its own reply through SendResult and returns 1, and clients
		 * then get the bare text with no "\r\n".
		 */
		@HttpMsgCmdMark("shop")
		int OnShop(String szPath, Map<String, String> params, String szBody, ChannelHandlerContext ctx, HttpRequest req, StringBuilder buf)
		{
			if (szPath.equals("shop/self"))
			{
				CHttpHandler.SendResult(ctx, req, buf.append("answered by itself"), true);
				return 1;
			}
			// For "?a=1&a=2", params.get("a") gives "1", so the first value of a repeated key is
			// the one seen. An absent key or an absent body prints as "null".
			buf.append(szPath).append('|').append(params.get("a")).append('|').append(params.get("b")).append('|').append(szBody);
			return 0;
		}
	}

	static CHttpProtoServerService start(ServerServiceBase.ServiceType eType, String szPortElement) throws Exception
	{
		CHttpProtoServerService s = new CHttpProtoServerService(s_cServer);
		s.Set(InetAddress.getByName("127.0.0.1"), TestServer.freePort(), eType, false);
		s.loadDefine(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(szPortElement.getBytes(StandardCharsets.UTF_8))).getDocumentElement());
		s.StartService();
		assertTrue(TestServer.waitFor(s::isStarted, 5000));
		return s;
	}

	@BeforeClass
	public static void startServers() throws Exception
	{
		s_cServer = new TestServer();
		s_cServer.loadSettings("<test><config><elem id=\"debug\" value=\"false\"/></config></test>");
		CHttpHandler.registerMsgProcesser(new ShopProcesser());
		// The temp file is deleted so that keytool creates a new store at this path, rather than
		// trying to load an empty file as PKCS12.
		s_cKeyStore = File.createTempFile("https", ".p12");
		s_cKeyStore.delete();
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", s_cKeyStore.getPath(),
				"-storetype", "PKCS12", "-storepass", "secret", "-keypass", "secret", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
				"-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2").inheritIO().start();
		// A nonzero keytool exit fails setup before the HTTPS listener tries to read a store that
		// may not exist.
		assertEquals(0, p.waitFor());
		s_cHttp = start(ServerServiceBase.ServiceType.Http, "<port type=\"Http\"/>");
		// The keyfile, password and protocol attributes tell the HTTPS listener which store to
		// load and which TLS version to use.
		s_cHttps = start(ServerServiceBase.ServiceType.Https,
				"<port type=\"Https\" keyfile=\"" + s_cKeyStore.getPath() + "\" password=\"secret\" protocol=\"TLSv1.2\"/>");
	}

	@AfterClass
	public static void stopServers() throws Exception
	{
		TestServer.stop(s_cHttp);
		TestServer.stop(s_cHttps);
		s_cKeyStore.delete();
	}

	@Test
	public void getAndPostReachTheProcesser() throws Exception
	{
		String szUrl = "http://127.0.0.1:" + s_cHttp.getPort();
		// Only the first "a" value reaches the processer, and "b" and the body are absent on a
		// GET, giving "1|null|null".
		assertEquals("shop/list|1|null|null\r\n", CHttpHandler.httpGet(szUrl + "/shop/list?a=1&a=2"));
		// On a POST the query supplies a=5, and the form body "b=2&c=3" arrives both as params "b"
		// and as szBody.
		assertEquals("shop/buy|5|2|b=2&c=3\r\n", CHttpHandler.httpPost(szUrl + "/shop/buy?a=5", "b=2&c=3"));
		assertEquals("answered by itself", CHttpHandler.httpGet(szUrl + "/shop/self"));
		// A path that no processer claims still gets an answer, and that answer is only the "\r\n"
		// line end.
		assertEquals("\r\n", CHttpHandler.httpGet(szUrl + "/bank/list"));
	}

	@Test
	public void httpsAnswersOverTls() throws Exception
	{
		// Loads the server's own store as trust material, so the client accepts the self-signed
		// certificate.
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(s_cKeyStore))
		{
			ks.load(in, "secret".toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext ctx = SSLContext.getInstance("TLSv1.2");
		// No key managers are passed, because the client presents no certificate.
		ctx.init(null, tmf.getTrustManagers(), null);
		HttpsURLConnection c = (HttpsURLConnection) new URL("https://127.0.0.1:" + s_cHttps.getPort() + "/shop/list?a=3").openConnection();
		c.setSSLSocketFactory(ctx.getSocketFactory());
		c.setConnectTimeout(5000);
		c.setReadTimeout(5000);
		try (InputStream in = c.getInputStream())
		{
			assertEquals("shop/list|3|null|null\r\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@Test
	public void closedPortGivesNull() throws Exception
	{
		// freePort closes its socket before returning, so nothing listens on nPort. Both helpers
		// report the failed connection as null instead of throwing.
		int nPort = TestServer.freePort();
		assertNull(CHttpHandler.httpGet("http://127.0.0.1:" + nPort + "/shop/list"));
		assertNull(CHttpHandler.httpPost("http://127.0.0.1:" + nPort + "/shop/list", "a=1"));
	}

	@Test
	public void blackListedAddressIsRefusedEveryTime() throws Exception
	{
		// Two rounds show the black list refuses the address on a repeat attempt as well as the
		// first one.
		for (int i = 0; i < 2; ++i)
		{
			try (Socket s = TestServer.connect("127.0.0.2", s_cHttp.getPort()))
			{
				OutputStream out = s.getOutputStream();
				out.write("GET /shop/list HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				out.flush();
				// A read of -1 means the server closed without answering. A reset surfaces as the
				// SocketException caught below.
				assertEquals(-1, s.getInputStream().read());
			}
			catch (java.net.SocketException e)
			{
				// refused while sending or reading
			}
		}
	}

	@Test(timeout = 20000)
	public void clientCallsCloseTheirConnections() throws Exception
	{
		// This ServerSocket plays the server, so the test sees the raw bytes the client helpers
		// send and when they close.
		try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getByName("127.0.0.1")))
		{
			String szUrl = "http://127.0.0.1:" + server.getLocalPort() + "/shop/list";
			for (int i = 0; i < 2; ++i)
			{
				// The first round checks httpGet and the second checks httpPost.
				boolean bPost = i == 1;
				AtomicReference<String> result = new AtomicReference<String>();
				Thread c = new Thread(() -> result.set(bPost ? CHttpHandler.httpPost(szUrl, "a=1") : CHttpHandler.httpGet(szUrl)));
				c.start();
				try (Socket s = server.accept())
				{
					s.setSoTimeout(3000);
					InputStream in = s.getInputStream();
					int nTail = 0;
					// Shifts each byte into a rolling four-byte window until it holds CR LF CR LF,
					// the end of the request headers.
					while (nTail != 0x0d0a0d0a)
						nTail = (nTail << 8) | in.read();
					// Content-Length 2 tells the client that "ok" is the whole body.
					s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes(StandardCharsets.US_ASCII));
					// the rest of the request, then the client's close
					while (in.read() != -1)
						;
				}
				// The drain above ends only when the client closes its socket. A client that keeps
				// the connection open fails on the 3 s read timeout or on the test timeout.
				c.join();
				assertEquals("ok", result.get());
			}
		}
	}
}
