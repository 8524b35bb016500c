package dnode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import com.esotericsoftware.reflectasm.MethodAccess;

/**
 * J24: an object's methods served over a real socket by the Netty DNodeServer.
 */
public class DNodeServerTest
{
	/** The exposed object, as a caller writes it. */
	public static class Shop
	{
		public final List<String> m_cBought = new CopyOnWriteArrayList<String>();

		static String arg(Set<Map.Entry<String, Object>> args, String szName)
		{
			for (Map.Entry<String, Object> e : args)
				if (e.getKey().equals(szName))
					return (String) e.getValue();
			return null;
		}

		public void price(Set<Map.Entry<String, Object>> args, Callback cb)
		{
			cb.call(new StringBuilder("{\"ret\":0,\"item\":\"").append(arg(args, "item")).append("\",\"price\":3}"));
		}

		public void buy(Set<Map.Entry<String, Object>> args, Callback cb)
		{
			m_cBought.add(arg(args, "item"));
			if (cb != null)
				cb.call(new StringBuilder("{\"ret\":0}"));
		}

		public void range(Set<Map.Entry<String, Object>> args, Callback cb)
		{
			cb.call(new StringBuilder("1"), new StringBuilder("9"));
		}
	}

	@Test
	public void callsReachTheRegisteredMethodsAndAnswerUnderTheirCallbacks() throws Exception
	{
		Shop shop = new Shop();
		MethodAccess access = MethodAccess.get(Shop.class);
		DNodeObject.registerMethodAcess(access);
		DNodeObject.registerMethod(access.getIndex("price"));
		DNodeObject.registerMethod(access.getIndex("buy"));
		DNodeObject.registerMethod(access.getIndex("range"));
		int nPort;
		try (ServerSocket s = new ServerSocket(0))
		{
			nPort = s.getLocalPort();
		}
		dnode.netty.DNodeServer server = new dnode.netty.DNodeServer("127.0.0.1", nPort);
		server.listen(new DNode<Shop>(shop));
		try (Socket s = new Socket("127.0.0.1", nPort))
		{
			s.setSoTimeout(5000);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			OutputStream out = s.getOutputStream();
			String szMethods = in.readLine();
			assertTrue(szMethods, szMethods.startsWith("{\"method\":\"methods\",\"arguments\":["));
			assertTrue(szMethods.contains("{\"price\":\"[Function]\"}"));

			out.write(("{\"method\":\"methods\",\"arguments\":[],\"callbacks\":{},\"links\":[]}\n"
					+ "{\"method\":\"0\",\"arguments\":[{\"item\":\"apple\"}],\"callbacks\":{\"7\":[0,\"price\"]},\"links\":[]}\n")
					.getBytes(StandardCharsets.UTF_8));
			out.flush();
			assertEquals("{\"method\":7,\"arguments\":[{\"ret\":0,\"item\":\"apple\",\"price\":3}],\"callbacks\":{},\"links\":[]}", in.readLine());

			out.write("{\"method\":\"1\",\"arguments\":[{\"item\":\"pear\"}],\"callbacks\":{\"8\":[0,\"buy\"]},\"links\":[]}\n".getBytes(StandardCharsets.UTF_8));
			out.flush();
			assertEquals("{\"method\":8,\"arguments\":[{\"ret\":0}],\"callbacks\":{},\"links\":[]}", in.readLine());

			out.write("{\"method\":\"2\",\"arguments\":[{}],\"callbacks\":{\"9\":[0,\"range\"]},\"links\":[]}\n".getBytes(StandardCharsets.UTF_8));
			out.flush();
			assertEquals("{\"method\":9,\"arguments\":[1,9],\"callbacks\":{},\"links\":[]}", in.readLine());

			// an index past the registered methods answers under callback 0
			out.write("{\"method\":\"3\",\"arguments\":[{}],\"callbacks\":{\"10\":[0,\"x\"]},\"links\":[]}\n".getBytes(StandardCharsets.UTF_8));
			out.flush();
			assertTrue(in.readLine().startsWith("{\"method\":0,\"arguments\":[{\"ret\":1,"));

			// no callbacks: the method still runs, with a null Callback
			out.write("{\"method\":\"1\",\"arguments\":[{\"item\":\"plum\"}],\"links\":[]}\n".getBytes(StandardCharsets.UTF_8));
			out.flush();
			long lEnd = System.currentTimeMillis() + 5000;
			while (shop.m_cBought.size() < 2 && System.currentTimeMillis() < lEnd)
				Thread.sleep(10);
			assertEquals(List.of("pear", "plum"), shop.m_cBought);
		}
		finally
		{
			server.shutdown();
		}
		try (Socket s = new Socket("127.0.0.1", nPort))
		{
			assertNull(s);
		}
		catch (ConnectException e)
		{
		}
	}
}
