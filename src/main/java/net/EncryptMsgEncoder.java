package net;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class EncryptMsgEncoder extends MessageToMessageEncoder<byte[]>
{
	private byte[] CompressZip(byte[] bytes) 
	{
        try 
        {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            ZipOutputStream zos = new ZipOutputStream(buf);
            ZipEntry entry = new ZipEntry("");
            zos.putNextEntry(entry);
            zos.write(bytes, 0, bytes.length);
            zos.flush();
            zos.closeEntry();
            bytes=null;
            return buf.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }
	@Override
	protected void encode(ChannelHandlerContext ctx, byte[] msg, List<Object> out) throws Exception
	{
	}
}
