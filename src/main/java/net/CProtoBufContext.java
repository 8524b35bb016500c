/*
 * Holds one message found inside a header: its id in m_nMsg and its raw bytes in m_Bytes, which
 * may be null.
 */
package net;

import com.google.protobuf.ByteString;

public class CProtoBufContext
{
	public ByteString m_Bytes;
	public int        m_nMsg;
}
