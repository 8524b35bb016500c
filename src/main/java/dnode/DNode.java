package dnode;

import base.CommonTools;

import java.util.HashMap;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * Exposes one object's registered methods to remote peers: one JSON object a line, a call names the
 * method by its registered index and the replies go back under the caller's callback ids.
 */
public class DNode<T> {

	private final DNodeObject m_cObject;

	public DNode(T instance) {
		m_cObject = new DNodeObject(instance);
	}

	/**
	 * One reply line: {"method":id,"arguments":[args],"callbacks":{...},"links":[...]}.
	 */
	public StringBuilder response(int callbackId, StringBuilder args, JSONObject callbacks, JSONArray links) {
		return new StringBuilder("{\"method\":").append(callbackId)
				.append(",\"arguments\":[").append(args)
				.append("],\"callbacks\":").append(callbacks.toJSONString())
				.append(",\"links\":").append(links.toJSONString()).append("}");
	}

	/**
	 * Joins several reply values into one argument list.
	 */
	public StringBuilder transform(StringBuilder... args) {
		StringBuilder szOut = new StringBuilder();
		// No values give an empty list, so the reply reads "arguments":[].
		for (int i = 0; i < args.length; ++i) {
			if (i > 0)
				szOut.append(",");
			szOut.append(args[i]);
		}
		return szOut;
	}

	/**
	 * A new peer first gets the list of the exposed methods.
	 */
	public void onOpen(Connection connection) {
		// The signature goes out as the arguments of a "methods" call, so the peer learns the
		// indexes it calls methods by.
		connection.write(new StringBuilder("{\"method\":\"methods\",\"arguments\":").append(m_cObject.getSignature())
				.append(",\"callbacks\":").append(m_cObject.getCallbacks().toJSONString())
				.append(",\"links\":[]}"));
	}

	@SuppressWarnings("unchecked")
	public void onMessage(Connection connection, String szLine) {
		// The last argument caps nesting at 3 levels; a deeper object stays unparsed text.
		Object invocation = CommonTools.BuildJsonObject(szLine, 0, 0, 3);
		// Arrays, unparseable lines and anything but an object are dropped without a reply.
		if (!(invocation instanceof HashMap)) {
			return;
		}
		HashMap<String, Object> cInvocation = (HashMap<String, Object>) invocation;
		// the peer's own method list needs no answer
		if ("methods".equals(cInvocation.get("method"))) {
			return;
		}
		m_cObject.invoke(this, cInvocation, connection);
	}
}
