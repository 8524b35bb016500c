/*
 * Netty encoder that zlib-compresses each byte array and frames it in the layout EncryptMsgDecoder
 * reads.
 */
package net;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

public class EncryptMsgEncoder extends MessageToMessageEncoder<byte[]>
{
	private byte[] CompressZip(byte[] bytes) 
	{
        try 
        {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            DeflaterOutputStream zos = new DeflaterOutputStream(buf);
            zos.write(bytes, 0, bytes.length);
            zos.close();
            return buf.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }
	@Override
	protected void encode(ChannelHandlerContext ctx, byte[] msg, List<Object> out) throws Exception
	{
		// the frame EncryptMsgDecoder reads: total size, source size, type, zlib data
		byte[] data = CompressZip(msg);
		// The 9 header bytes are two 4-byte ints and one type byte, and the total size counts
		// them; a 100-byte message compressed to 60 bytes gives a 69-byte frame with fields 69,
		// 100 and 0.
		ByteBuf buf = ctx.alloc().buffer(9 + data.length);
		buf.writeInt(9 + data.length);
		buf.writeInt(msg.length);
		buf.writeByte(EncryptMsgDecoder.EMsgCodeType.Zip.ordinal());
		buf.writeBytes(data);
		out.add(buf);
	}
}
