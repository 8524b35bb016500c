/*
 * Decodes everything that arrives on a WebSocket channel. A full HTTP request starts the
 * handshake, close frames are answered through the handshaker, and pings get a pong with the same
 * payload. Binary frames are cut into length-prefixed messages, which go to the next handler as
 * retained slices. The handshaker is kept per decoder instance, so close is only answered after an
 * upgrade on that channel. The extra response headers are static, shared by every channel, and
 * replaced as a whole by SetUserHeader. Text, pong and continuation frames produce no output.
 */
package net;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;

import java.nio.ByteOrder;
import java.util.List;

/**
 * WebSocket side of the pipeline: answers the upgrade request (with the WebSocketHeaders setting
 * added to the answer), ping and close frames, and passes on the MsgHeader bytes of each binary
 * frame, laid out as WebsockServerHandler.Send writes them: a 4-byte native-order length, then
 * the message.
 */
public class WebSocketMsgDecode extends MessageToMessageDecoder<Object>
{
	/**
	 * Reassigned to a new object instead of modified, so a handshake in progress sees either the
	 * old set or the new one complete.
	 */
	private static HttpHeaders s_cUserHeaders = new DefaultHttpHeaders();
	private WebSocketServerHandshaker m_cHandshaker = null;

	/**
	 * szHeaders holds "Name:value" pairs split by ';'.
	 */
	public static void SetUserHeader(String szHeaders)
	{
		HttpHeaders cHeaders = new DefaultHttpHeaders();
		if (szHeaders != null)
		{
			for (String szItem : szHeaders.split(";"))
			{
				// idx > 0 skips items with no colon or an empty name. The split is at the first
				// colon, so "A: 1;bad;B:x:y" gives A=1 and B="x:y".
				int idx = szItem.indexOf(':');
				if (idx > 0)
				{
					cHeaders.add(szItem.substring(0, idx).trim(), szItem.substring(idx + 1).trim());
				}
			}
		}
		s_cUserHeaders = cHeaders;
	}

	@Override
	protected void decode(ChannelHandlerContext ctx, Object msg, List<Object> out) throws Exception
	{
		if (msg instanceof FullHttpRequest)
		{
			FullHttpRequest req = (FullHttpRequest) msg;
			// The URL is rebuilt from the Host header and the request URI. Subprotocols are null,
			// extensions are allowed, and the frame size limit is the net buffer size.
			String szUrl = "ws://" + req.headers().get(HttpHeaders.Names.HOST) + req.uri();
			WebSocketServerHandshakerFactory cFactory = new WebSocketServerHandshakerFactory(szUrl, null, true,
					ServerServiceBase.getNetBuffSize());
			m_cHandshaker = cFactory.newHandshaker(req);
			if (m_cHandshaker == null)
			{
				// newHandshaker returns null when the client's WebSocket version is unsupported.
				WebSocketServerHandshakerFactory.sendUnsupportedVersionResponse(ctx.channel());
			}
			else
			{
				m_cHandshaker.handshake(ctx.channel(), req, s_cUserHeaders, ctx.channel().newPromise());
			}
		}
		else if (msg instanceof CloseWebSocketFrame)
		{
			if (m_cHandshaker != null)
			{
				// retain() is needed because the decoder releases the incoming frame after decode,
				// while close still writes it out; the same holds for the ping payload below.
				m_cHandshaker.close(ctx.channel(), ((CloseWebSocketFrame) msg).retain());
			}
		}
		else if (msg instanceof PingWebSocketFrame)
		{
			ctx.writeAndFlush(new PongWebSocketFrame(((PingWebSocketFrame) msg).content().retain()));
		}
		else if (msg instanceof BinaryWebSocketFrame)
		{
			ByteBuf buf = ((BinaryWebSocketFrame) msg).content();
			while (buf.readableBytes() >= 4)
			{
				// The prefix is read in the platform's byte order; on a little-endian host the
				// bytes 05 00 00 00 mean 5.
				int nSize = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN ? buf.readIntLE() : buf.readInt();
				// A negative length or one longer than the remaining bytes ends the loop, and the
				// rest of this frame is dropped. For example, a length of 12 with 10 bytes left
				// stops here.
				if (nSize < 0 || nSize > buf.readableBytes())
				{
					break;
				}
				// The slice shares the frame's memory and holds its own reference, so it stays
				// valid after the frame is released.
				out.add(buf.readRetainedSlice(nSize));
			}
		}
	}
}
