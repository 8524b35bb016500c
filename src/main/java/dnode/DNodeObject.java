/*
 * Exposes a wrapped object's methods to remote calls through a ReflectASM MethodAccess and a
 * method list shared by all instances. registerMethodAcess and registerMethod must fill that state
 * before calls arrive. invoke parses the method number, passes the argument entries and a reply
 * Callback to the target, and writes replies through the connection using dNode.response. Failures
 * become a ret 1 JSON reply on callback 0.
 */
package dnode;

import base.CommonTools;

import com.esotericsoftware.reflectasm.MethodAccess;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.ServerServiceBase;
import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

public class DNodeObject {

	private final Object instance;
	/**
	 * This field stays null until registerMethodAcess is called. While it is null, invoke only
	 * sends the "not supported" error reply.
	 */
	private static MethodAccess m_cInstanceAccess = null;
	/**
	 * A position in this list is the method number clients send, and the value stored there is the
	 * MethodAccess index. Duplicates are kept, so registering 5 twice makes both number 0 and
	 * number 1 run method 5.
	 */
	private static   ArrayList<Integer>  m_cInstanceMethod = new ArrayList<Integer>();
	
	public static void registerMethodAcess( MethodAccess cAccess )
	{
		m_cInstanceAccess = cAccess;
		
	}
	public static void registerMethod( int nMethodIndex )
	{
		m_cInstanceMethod.add( nMethodIndex );
	}
    public DNodeObject(final Object instance) {
        this.instance = instance;
    }
    public StringBuilder getSignature() {

        // Only methods the class declares itself are listed, not inherited ones. Each one appears
        // as {"name":"[Function]"}, and deleteCharAt drops the comma after the last entry.
        Class<?> klass  = instance.getClass();
        StringBuilder signature = new  StringBuilder("[");
        for (Method m : klass.getDeclaredMethods()) {
        	signature.append( new  StringBuilder("{\"").append( m.getName() ).append("\":\"[Function]\"},"));
            
        }
        signature.deleteCharAt(signature.length() - 1);
        signature.append("]");
        return signature;
    }

    public JSONObject getCallbacks() {
    	
        JSONObject callbacks = new JSONObject();

        // Entry i names the method registered i-th, the one invoke runs for "method":i.
        for (int index = 0; index < m_cInstanceMethod.size(); index++) {
            JSONArray path = new JSONArray();
            path.add( 0 );
            // When any method is registered, registerMethodAcess must already have been called
            // here.
            path.add( m_cInstanceAccess.getMethodNames()[m_cInstanceMethod.get(index)] );
            callbacks.put(String.valueOf(index), path);
        }

        return callbacks;
    }

    @SuppressWarnings("unchecked")
    public void invoke(final DNode<?> dNode, final HashMap<String, Object> invocation, Connection connection) {
    	if (m_cInstanceAccess == null){
    		final StringBuilder szError  = new  StringBuilder("{\"ret\":1,\"error\":\"不支持此函数!\"}");
        	connection.write(dNode.response(0, szError, new JSONObject(), new JSONArray()));
    		return;
    	}
        try {
            final String szMethodIndex = (String) invocation.get("method");
            // Non-numeric text makes this throw, and the catch below turns that into an error
            // reply.
            int methodIndex = Integer.parseInt(szMethodIndex);
            
            // Numbers at or beyond the registered count get the "not supported" reply on callback
            // 0 instead of a call.
            if (methodIndex >= m_cInstanceMethod.size()){
            	final StringBuilder szError  = new  StringBuilder("{\"ret\":1,\"error\":\"不支持此函数!\"}");
            	connection.write(dNode.response(0, szError, new JSONObject(), new JSONArray()));
        		return;
            	
            }
            Object arguments = invocation.get("arguments");
            HashMap<String, Object> callbackMaps = (HashMap<String, Object>)invocation.get("callbacks");
            
            Set<Map.Entry<String, Object>> callbacks = null;
            if (callbackMaps != null) {
            	
                callbacks = ( callbackMaps ).entrySet()  ;
            }
            
            Set<Map.Entry<String, Object>> cArguments;
            // Arguments may arrive either as a list whose first element is the map or as the map
            // itself. In both cases the target receives the map's entry set.
            if (arguments instanceof ArrayList){
            	cArguments = ( (HashMap<String, Object>)(( (ArrayList<?>)arguments)).get(0)).entrySet();
            }else{
            	cArguments = ( (HashMap<String, Object>)arguments).entrySet();
            }

            if (callbacks != null) {
                // The target is invoked once per callback entry, each time with a Callback bound
                // to that entry's id, so two callbacks mean two runs.
                for (Map.Entry<String, Object> callback : callbacks) {
                    final int callbackId = Integer.parseInt( callback.getKey());
                    Callback cb = new Callback() {
                        public void call(StringBuilder... args) throws RuntimeException {
                        	StringBuilder szOut;
                        	// A single argument is sent as it is, while zero or several are
                        	// combined by dNode.transform.
                        	if (args.length ==1){
                        		szOut = args[0];
                        	}
                        	else{
                        		szOut = dNode.transform(args);
                        	}
                            connection.write(dNode.response(callbackId, 
                            		szOut, 
                            		new JSONObject(), 
                            		new JSONArray()));
                        }
                    };
                    // The target method must accept the argument entry set and a Callback, in that
                    // order.
                    m_cInstanceAccess.invoke(this.instance, m_cInstanceMethod.get(methodIndex), new Object[]{cArguments, cb});
                }
            } else {
            	m_cInstanceAccess.invoke(this.instance, m_cInstanceMethod.get(methodIndex), new Object[]{cArguments, null});
            }
            // These entry sets are views of the invocation's maps, so clearing them empties those
            // maps too. Any argument data still needed after the target returns must be copied
            // first.
            if (callbacks != null) {
                callbacks.clear();
            }
            cArguments.clear();
        } catch (  Exception e) {
        	StringBuilder szError = new StringBuilder();
        	// The exception message goes in as a quoted JSON string.
        	szError.append("{\"ret\":1,\"error\":");
        	szError.append(JSONValue.toJSONString(e.getMessage()));
        	szError.append("}");
        	connection.write(dNode.response(0, szError, new JSONObject(), new JSONArray()));
            // Every exception, including bad casts and number parsing, is reported to the client
            // before being logged.
            CommonTools.OutputException(e, ServerServiceBase.getLogger());
        }
    }
}
