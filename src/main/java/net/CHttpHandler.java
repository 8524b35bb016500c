/*
 * Serves HTTP requests by handing each one to an annotated method found by reflection, and also
 * offers two blocking client helpers for outbound GET and POST. registerMsgProcesser scans an
 * object's class chain for methods marked with HttpMsgCmdMark and stores each under its mark value
 * in one static map shared by every handler instance. channelRead0 takes a GET or POST, merges
 * query and form values into one parameter map, and uses the first path segment as the key to find
 * a method. It calls that method with the request context and a response buffer; unless the method
 * returns non-zero, SendResult then sends the buffer and closes the connection. The map is a plain
 * HashMap that channelRead0 reads without locking, so registration belongs before traffic starts.
 */
package net;

import base.CommonTools;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.multipart.DefaultHttpDataFactory;
import io.netty.handler.codec.http.multipart.HttpPostRequestDecoder;
import io.netty.handler.codec.http.multipart.InterfaceHttpData;
import io.netty.handler.codec.http.multipart.MemoryAttribute;
import io.netty.util.CharsetUtil;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CHttpHandler extends SimpleChannelInboundHandler<HttpObject> 
{
	final static private Logger logger = LoggerFactory.getLogger(CHttpHandler.class);
	
	/**
	 * Pairs a processor object with one of its annotated methods so channelRead0 can call fun on
	 * cObj by reflection.
	 */
	final static class CHttpMsgProcesscontext
	{
		Object cObj;
		Method fun;
		
		public CHttpMsgProcesscontext(Object cObj, Method fun)
		{
			this.cObj = cObj;
			this.fun = fun;
		}
	}
	
	public interface ICallbak
	{
		void invoke();
	}
	
	/**
	 * Keyed by the HttpMsgCmdMark value, which channelRead0 compares with the first path segment;
	 * a later registration under the same key replaces the earlier one.
	 */
	private static HashMap<String, CHttpMsgProcesscontext> m_cMsgProcesserMap = new HashMap<String, CHttpMsgProcesscontext>();
	static public CHttpMsgProcesscontext findMsgProcess(String szPath)
	{
		return m_cMsgProcesserMap.get(szPath);
	}
	
	/**
	 * Walks from the runtime class up to Object, leaving Object out, so annotated methods declared
	 * in superclasses are registered too. Subclasses are scanned first, so if a subclass and its
	 * superclass both mark the same key, the superclass entry is the one kept.
	 */
	public static void registerMsgProcesser(Object cProcesser)
	{
		Class<?> cc = cProcesser.getClass();
		try
		{
			while( cc != Object.class ) 
			{
				for (Method f : cc.getDeclaredMethods()) 
				{
					HttpMsgCmdMark m = f.getAnnotation(HttpMsgCmdMark.class);
					if (m != null) 
					{
						// Lets private or package-private handler methods be invoked from this
						// class.
						f.setAccessible(true);
						m_cMsgProcesserMap.put(m.value(), new CHttpMsgProcesscontext(cProcesser, f));
					}
				}

				cc = cc.getSuperclass();
			}
		}
		catch(Exception e)
		{
			CommonTools.OutputException(e, ServerServiceBase.getLogger());
		}
	}
	
    /**
     * Creates a new client for each call and closes it on every path. The body comes back as a
     * string only on status 200; any other status or an I/O failure is logged and gives null.
     */
    public static String  httpGet(String url) 
    {   
    	String szResult = null;
        try (CloseableHttpClient client = HttpClients.createDefault())
        {  
            HttpGet request = new HttpGet(url);   
            HttpResponse response =client.execute(request);  
            if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)  
            {  
            	szResult = EntityUtils.toString(response.getEntity());
            }  
            else
            {
            	logger.error("get请求提交失败:" + url);
            }
        }
        catch (IOException e)   
        {  
        	logger.error("get请求提交失败:" + url, e);  
        }    
        
        return szResult;
    }  
    
    /**
     * Works like httpGet, but sends szParams unchanged as a UTF-8 form-encoded body, so the caller
     * must already have it in key=value&key=value form.
     */
    public static String  httpPost(String url, String szParams) 
    {   
    	String szResult = null;
        try (CloseableHttpClient client = HttpClients.createDefault())
        {  
            HttpPost request = new HttpPost(url);    
            request.addHeader("Content-Type", "application/x-www-form-urlencoded");  
            HttpEntity e = new StringEntity(szParams, "UTF-8");
            request.setEntity(e);
            HttpResponse response =client.execute(request);    
            if( response.getStatusLine().getStatusCode() == HttpStatus.SC_OK )
            {  
            	szResult = EntityUtils.toString(response.getEntity());
     
            }   
            else
            {
            	logger.error("post请求提交失败:" + url);
            }
        }
        catch (IOException e)    
        {  
	        logger.error("post请求提交失败:" + url, e);
        }   
        
        return szResult;
    } 
	
	@Override
	protected void channelRead0(ChannelHandlerContext ctx, HttpObject msg) throws Exception 
	{
		// The aggregator ahead in the pipeline delivers each request as one FullHttpRequest, and
		// the POST branch relies on that when it casts msg.
		if (msg instanceof HttpRequest) 
		{
			HttpRequest req = (HttpRequest) msg;
			if (HttpHeaders.is100ContinueExpected(req)) 
			{
				// Tells the client to go on sending the body; this is written without a flush, so
				// it leaves with the next flush.
				ctx.write(new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
						HttpResponseStatus.CONTINUE));
			}
			HttpMethod  eType = req.getMethod();
			// Other methods get no response, and the connection is left open.
			if (eType != HttpMethod.GET && eType != HttpMethod.POST) 
			{
				return;
			}

			StringBuilder buf = new StringBuilder();

			QueryStringDecoder queryStringDecoder = new QueryStringDecoder(
					req.getUri());
			
			Map<String, String> params = new HashMap<String, String>();
			String szParam = null;
			Map<String, List<String>> cQueryParams = queryStringDecoder.parameters();
			for(Map.Entry<String, List<String>> it : cQueryParams.entrySet()){
				// Only the first value of a repeated key is kept, e.g. "?a=1&a=2" gives a=1.
				params.put(it.getKey(), it.getValue().get(0));
			}
			
			// Drops the leading slash, so "/login/check" becomes "login/check".
			String szPathName = queryStringDecoder.path().substring(1);
			if (eType == HttpMethod.POST) 
			{
				try 
				{
					FullHttpRequest freq = (FullHttpRequest) msg;
					if (freq.content().isReadable()) 
					{
						// The raw body text goes to the processor as a separate argument, next to
						// the decoded params.
						szParam = freq.content().toString(CharsetUtil.UTF_8);
					}
					// The in-memory data factory (false) is why each attribute can be cast to
					// MemoryAttribute. Body fields are added after the query values, so a form
					// field overwrites a query field of the same name. If decoding fails, the
					// error is logged and the request goes on with the query params and the raw
					// body.
					HttpPostRequestDecoder decoder = new HttpPostRequestDecoder(
							new DefaultHttpDataFactory(false), req);
					List<InterfaceHttpData> postData = decoder.getBodyHttpDatas();
					for (InterfaceHttpData data : postData) 
					{
						logger.info("param name:{} type:{}", data.getName(), data.getHttpDataType());
						if ( data.getHttpDataType() == InterfaceHttpData.HttpDataType.Attribute ) 
						{
							MemoryAttribute attribute = (MemoryAttribute) data;
							params.put(attribute.getName(), attribute.getValue());
						}
					}
					decoder.destroy();
				} 
				catch (Exception e) 
				{
					CommonTools.OutputException(e, logger);
				}
			}
			
			String szPath;
			// Only the first segment chooses the processor: "login/check" selects "login", while
			// the full "login/check" is still passed to the method as its first argument.
			int idx = szPathName.indexOf('/');
			if ( idx != -1 )
			{
				szPath = szPathName.substring(0, idx);
			}
			else
			{
				szPath = szPathName;
			}
			  
			// A processor must take (String, Map, String, ChannelHandlerContext, HttpRequest,
			// StringBuilder) and return Integer. If invoke throws, the error is logged and the
			// code falls through to the default reply.
			CHttpMsgProcesscontext m = m_cMsgProcesserMap.get(szPath);
			if ( m != null )
			{
				try 
				{
					// a non-zero result means the processer has handled the response itself
					Integer nRet = (Integer) m.fun.invoke(m.cObj, szPathName, params, szParam, ctx, req, buf);
					if ( nRet != 0) return;
				}
				catch(Exception e)
				{
					CommonTools.OutputException(e, logger);
				}
			}
			else
			{
				// An unknown path still gets a 200 reply whose body is just CRLF.
				logger.warn("there are miss \"" + szPathName + "\" processer in http request");
			}
			
			// Whatever the processor appended to buf is sent with a trailing CRLF, and this path
			// always closes the connection because bForceDisconnect is true.
			buf.append("\r\n");
			SendResult(ctx, req, buf, true);
		}
	}

	/**
	 * Builds a 200 text/html reply from buf, with CORS open to any origin. It closes the
	 * connection after the write if bForceDisconnect is set or the client did not ask for
	 * keep-alive; otherwise it adds a keep-alive header and keeps the channel open. A processor
	 * that returned non-zero can call this later to send its own reply.
	 */
	public static void SendResult(ChannelHandlerContext ctx, HttpRequest req, StringBuilder buf, boolean bForceDisconnect)
	{
		FullHttpResponse response = new DefaultFullHttpResponse(
				HttpVersion.HTTP_1_1, HttpResponseStatus.OK,
				Unpooled.copiedBuffer(buf.toString(),
						CharsetUtil.UTF_8));
		response.headers().set(HttpHeaders.Names.CONTENT_TYPE,
				"text/html;charset=utf-8");
        response.headers().set("Access-Control-Allow-Origin","*");
		// Uses the encoded UTF-8 byte count, not buf's character count; for example, "é" counts as
		// 2.
		response.headers().set(HttpHeaders.Names.CONTENT_LENGTH,
				response.content().readableBytes());
		if ( bForceDisconnect || !HttpHeaders.isKeepAlive(req) ) 
		{
			ctx.writeAndFlush(response).addListener(
					ChannelFutureListener.CLOSE);
		} 
		else 
		{						
			response.headers().set(HttpHeaders.Names.CONNECTION, HttpHeaders.Values.KEEP_ALIVE);
			ctx.writeAndFlush(response);
		}
	}
}
