/*
 * Netty decoder that turns one compressed frame into its decompressed bytes as a direct ByteBuf.
 * decode reads a header of total size, uncompressed size and a type byte, then passes the rest of
 * the buffer to unCompressZip when the type is Zip.
 */
package net;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.DecoderException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class EncryptMsgDecoder extends  ByteToMessageDecoder
{    
	 /**
	  * Each constant's ordinal is the type byte on the wire, so Zip travels as 0 and reordering
	  * constants changes the format.
	  */
	 public enum EMsgCodeType
	 {
		 Zip
	 }
	  
    private byte[] unCompressZip(byte[] bytes,int nMsgSrcSize) {
        // no message may inflate past the net buffer size, whatever size the frame declares
        if(nMsgSrcSize>ServerServiceBase.getNetBuffSize())
        	throw new DecoderException("message size " + nMsgSrcSize + " above the net buffer size");
        Inflater inf = new Inflater();
        try {
          ByteArrayInputStream buf = new ByteArrayInputStream(bytes);
          InflaterInputStream zis = new InflaterInputStream(buf, inf);
          // A declared size smaller than the compressed input is raised to that input's length.
          if(nMsgSrcSize<bytes.length)
          	nMsgSrcSize=bytes.length;
          ByteArrayOutputStream cOut=new ByteArrayOutputStream(bytes.length);
          byte[] chunk=new byte[4096];
          int nRead=0;
          // Reads in 4096-byte chunks up to the declared size and stops early at the end of the
          // zlib stream; a declared size of 10000 reads 4096, 4096, then 1808 bytes.
          while(nRead<nMsgSrcSize)
          {
          	int n=zis.read(chunk, 0, Math.min(chunk.length, nMsgSrcSize-nRead));
          	if(n<0)
          		break;
          	cOut.write(chunk, 0, n);
          	nRead+=n;
          }
          zis.close();
          buf.close();
          return cOut.toByteArray();
        } catch (Exception e) {
            throw new DecoderException(e);
        } finally {
            // end releases the Inflater's native memory on every path.
            inf.end();
        }
    }
    protected void decode(ChannelHandlerContext ctx, ByteBuf in,
            List<Object> out) throws Exception 
    {
    	// total message size, not needed here
    	in.readInt();
    	int nMsgSrcSize=in.readInt();
        int nType=in.readByte();
        // Any other type byte produces no output.
        if(nType==EMsgCodeType.Zip.ordinal())
        {
        	// All remaining readable bytes are taken as the compressed body, so the buffer must
        	// hold exactly one frame.
        	int nActLen=in.readableBytes();
        	byte[] buf=new byte[nActLen];
        	in.readBytes(buf, 0, nActLen);
        	buf=this.unCompressZip(buf,nMsgSrcSize);
        	ByteBuf newBuf=Unpooled.directBuffer();
        	newBuf.writeBytes(buf);
        	out.add(newBuf);
        }
    }
}
