/*
 * Serves a Shop through DNodeServer on a free local port and talks to it over a raw socket in
 * newline-ended JSON messages. The client reads the server's methods line and builds a name-to-id
 * map from its callbacks object. It then calls price, buy and range, each with one callback id,
 * and expects each reply to carry that id as its method, with the arguments the Shop passed to its
 * Callback. It also sends a bad index, a non-numeric index and a call with no callbacks, and
 * finally checks that the port refuses connections after shutdown.
 */
package dnode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import com.esotericsoftware.reflectasm.MethodAccess;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

/**
 * J24: an object's methods served over a real socket by the Netty DNodeServer.
 */
public class DNodeServerTest
{
	/** The exposed object, as a caller writes it. */
	public static class Shop
	{
		public final List<String> m_cBought = new CopyOnWriteArrayList<String>();

		/**
		 * Scans the argument entries for the name and returns its value cast to String, or null
		 * when no entry has that name.
		 */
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
			// The callback can be null: a call sent with no callbacks reaches buy this way.
			if (cb != null)
				cb.call(new StringBuilder("{\"ret\":0}"));
		}

		public void range(Set<Map.Entry<String, Object>> args, Callback cb)
		{
			// Two arguments to the callback become the two items of the reply's arguments array,
			// here [1,9].
			cb.call(new StringBuilder("1"), new StringBuilder("9"));
		}
	}

	@Test
	public void callsReachTheRegisteredMethodsAndAnswerUnderTheirCallbacks() throws Exception
	{
		Shop shop = new Shop();
		MethodAccess access = MethodAccess.get(Shop.class);
		DNodeObject.registerMethodAcess(access);
		// registered in the opposite of the order that reflection lists them in
		List<String> names = new ArrayList<String>();
		// Leaving out arg registers three methods, so valid indexes are 0 to 2 and the index 3
		// sent later is past them.
		for (Method m : Shop.class.getDeclaredMethods())
			if (!m.getName().equals("arg"))
				names.add(0, m.getName());
		for (String szName : names)
			DNodeObject.registerMethod(access.getIndex(szName));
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
			// each method is called by the id that the methods line gives it
			Map<String, String> ids = new HashMap<String, String>();
			// Each callbacks entry maps an id to an array whose second item is the method name;
			// the loop turns that around into name to id.
			for (Map.Entry<String, Object> e : ((JSONObject) ((JSONObject) JSONValue.parse(szMethods)).get("callbacks")).entrySet())
				ids.put((String) ((JSONArray) e.getValue()).get(1), e.getKey());

			// The client announces its own empty method list before its first call; callback 7 is
			// tied to the price call and comes back as the reply's method.
			out.write(("{\"method\":\"methods\",\"arguments\":[],\"callbacks\":{},\"links\":[]}\n"
					+ "{\"method\":\"" + ids.get("price") + "\",\"arguments\":[{\"item\":\"apple\"}],\"callbacks\":{\"7\":[0,\"price\"]},\"links\":[]}\n")
					.getBytes(StandardCharsets.UTF_8));
			out.flush();
			assertEquals("{\"method\":7,\"arguments\":[{\"ret\":0,\"item\":\"apple\",\"price\":3}],\"callbacks\":{},\"links\":[]}", in.readLine());

			out.write(("{\"method\":\"" + ids.get("buy") + "\",\"arguments\":[{\"item\":\"pear\"}],\"callbacks\":{\"8\":[0,\"buy\"]},\"links\":[]}\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
			assertEquals("{\"method\":8,\"arguments\":[{\"ret\":0}],\"callbacks\":{},\"links\":[]}", in.readLine());

			out.write(("{\"method\":\"" + ids.get("range") + "\",\"arguments\":[{}],\"callbacks\":{\"9\":[0,\"range\"]},\"links\":[]}\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
			assertEquals("{\"method\":9,\"arguments\":[1,9],\"callbacks\":{},\"links\":[]}", in.readLine());

			// an index past the registered methods answers under callback 0
			out.write("{\"method\":\"3\",\"arguments\":[{}],\"callbacks\":{\"10\":[0,\"x\"]},\"links\":[]}\n".getBytes(StandardCharsets.UTF_8));
			out.flush();
			assertTrue(in.readLine().startsWith("{\"method\":0,\"arguments\":[{\"ret\":1,"));
			// so does an index that is not a number, with the error text as a JSON string
			out.write("{\"method\":\"x\",\"arguments\":[{}],\"callbacks\":{\"11\":[0,\"x\"]},\"links\":[]}\n".getBytes(StandardCharsets.UTF_8));
			out.flush();
			String szError = in.readLine();
			// parseStrict fails on anything but valid JSON, so this also checks that the error
			// text was escaped as a proper string.
			assertTrue(((JSONObject) ((JSONArray) ((JSONObject) JSONValue.parseStrict(szError)).get("arguments")).get(0)).get("error") instanceof String);

			// no callbacks: the method still runs, with a null Callback
			out.write(("{\"method\":\"" + ids.get("buy") + "\",\"arguments\":[{\"item\":\"plum\"}],\"links\":[]}\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
			// No reply is sent without a callback, so instead of reading a line the test polls
			// until buy has run twice, for pear and plum, or five seconds pass.
			long lEnd = System.currentTimeMillis() + 5000;
			while (shop.m_cBought.size() < 2 && System.currentTimeMillis() < lEnd)
				Thread.sleep(10);
			assertEquals(List.of("pear", "plum"), shop.m_cBought);
		}
		finally
		{
			server.shutdown();
		}
		// After shutdown a connect must throw ConnectException; if it succeeds instead, assertNull
		// on the open socket fails the test.
		try (Socket s = new Socket("127.0.0.1", nPort))
		{
			assertNull(s);
		}
		catch (ConnectException e)
		{
		}
	}
}
