/*
 * Checks that bytes written through EncryptMsgEncoder come back unchanged from EncryptMsgDecoder.
 * It also checks that the decoder rejects a frame built from one byte more than the net buffer
 * size, and that CMemManager hands a freed object out again.
 */
package net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import io.netty.buffer.ByteBuf;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.DecoderException;

/**
 * J25 compressed message codec, J26 object cache.
 */
public class CodecTest
{
	@Test
	public void encoderOutputIsReadBackByTheDecoder()
	{
		byte[] msg = "a message that compresses, a message that compresses, a message".getBytes(StandardCharsets.UTF_8);
		EmbeddedChannel out = new EmbeddedChannel(new EncryptMsgEncoder());
		out.writeOutbound(msg);
		ByteBuf frame = out.readOutbound();
		EmbeddedChannel in = new EmbeddedChannel(new EncryptMsgDecoder());
		in.writeInbound(frame);
		ByteBuf back = in.readInbound();
		byte[] b = new byte[back.readableBytes()];
		back.readBytes(b);
		// The decoded buffer is reference counted, so it is released once its bytes are copied
		// out.
		back.release();
		assertArrayEquals(msg, b);
	}

	@Test
	public void decoderRefusesOversizedFrames()
	{
		// a message above the net buffer size
		EmbeddedChannel out = new EmbeddedChannel(new EncryptMsgEncoder());
		out.writeOutbound(new byte[ServerServiceBase.getNetBuffSize() + 1]);
		ByteBuf frame = out.readOutbound();
		try
		{
			// EmbeddedChannel rethrows the decoder's failure here as a DecoderException; reaching
			// fail() means the oversized frame was accepted.
			new EmbeddedChannel(new EncryptMsgDecoder()).writeInbound(frame);
			fail();
		}
		catch (DecoderException e)
		{
		}
	}

	@Test
	public void memManagerReusesFreedObjects()
	{
		CMemManager<StringBuilder> m = new CMemManager<StringBuilder>()
		{
			@Override
			protected StringBuilder CreateNewOne()
			{
				return new StringBuilder();
			}
		};
		Object a = m.AllocNew();
		Object b = m.AllocNew();
		assertNotSame(a, b);
		m.FreeOne(a);
		// Freeing a twice still pools it once: the next AllocNew returns a, and the one after
		// returns a different object.
		m.FreeOne(a);
		assertSame(a, m.AllocNew());
		assertNotSame(a, m.AllocNew());
	}
}
