/*
 * Static helpers for the pack format: little-endian integer reads from byte buffers, a
 * bounds-clamped byte copy, a hash that turns a pack path into the 64-bit id used for lookups,
 * process-wide root and current path strings with functions that join them to file names, and a
 * decoder for the compressed block format. g_Decode relies on readShort and copyBytes. The path
 * getters read the strings stored by the two setters, so the setters should run before any name is
 * resolved.
 */
package file;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CPackFileTool {
	
	private static final Logger logger = LoggerFactory.getLogger(CPackFileTool.class);
    
	//read 32bit value from pack file
    public static int readInt(byte[] buf, int off){
        // Little-endian: the byte at off is the lowest. Bytes FF FF FF FF give -1 here, while
        // readUint gives 4294967295 because its long masks keep the sign bit out.
        return  ((buf[off + 0] & 0xFF) << 0) |
                ((buf[off + 1] & 0xFF) << 8) |
                ((buf[off + 2] & 0xFF) << 16) |
                ((buf[off + 3] & 0xFF) << 24);
    }
    public static long readUint(byte[] buf, int off){
        return  ((buf[off + 0] & 0xFFl) << 0) |
                ((buf[off + 1] & 0xFFl) << 8) |
                ((buf[off + 2] & 0xFFl) << 16) |
                ((buf[off + 3] & 0xFFl) << 24);
    }
 
    public static short readShort(byte[] buf, int off){
        // Reads two bytes little-endian and narrows to short, so 0xFFFF comes back as -1. Callers
        // that need the unsigned value mask it with 0xffff.
        return (short)(((buf[off + 0] & 0xFF) << 0) |
                ((buf[off + 1] & 0xFF) << 8));
    }

    /**
     * Clamps nLen to what fits in both arrays and returns the number of bytes copied, or 0 when
     * either start is past its array's end. The copy runs forward one byte at a time.
     */
    public static long copyBytes(byte[] dest, long nDestOff, byte[] src, long nSrcOff, long nLen){
        if(nDestOff >= dest.length || nSrcOff >= src.length)
            return 0;
        if(nDestOff + nLen > dest.length)
            nLen = dest.length - nDestOff;
        if(nSrcOff + nLen > src.length)
            nLen = src.length - nSrcOff;
        for(int i = 0; i < nLen; ++i){
            dest[(int)nDestOff] = src[(int)nSrcOff];
            ++nDestOff;
            ++nSrcOff;
        }
        return nLen;
    }
    
    /**
     * Each character is weighted by its 1-based position. ASCII capitals are lowercased first, so
     * "A/B" and "a/b" give the same id, and a slash is weighted by 92 instead of its own code.
     * Each step reduces modulo one constant and then multiplies by another, letting the long
     * product wrap. The final xor gives the key that Scan looks up in the block table.
     */
    public static long Name2ID(String FileName) {
    	long Id = 0;
    	int n = FileName.length();
    	for (int i = 0; i < n; ++i) {
    		char ch = FileName.charAt(i);
    		if (ch == '/')
    		{
    			Id =(Id + (i + 1) * 92) % 2147483659l * 4294967279l;
    			continue;
    		}
    		if (ch >= 'A' && ch <= 'Z')
    			ch = Character.toLowerCase(ch);
    		Id = (Id + (i + 1) * ch) % 2147483659l * 4294967279l;
    	}
    	return Id ^0x1234567898654321l;
    }

	private static String szRootPath = "";
	private static String szCurrPath = "/";
	/**
	 * Drops one trailing slash, so "/data/" becomes "/data" and a leading-slash name appended
	 * later yields "/data/x".
	 */
	public static void g_FuncSetRootFilePath(String PathName)
	{
		synchronized (szCurrPath) 
		{
			if(PathName.charAt(PathName.length() - 1) == '/')
			{
				szRootPath = PathName.substring(0, PathName.length() - 1);
			}
			else
			{
				szRootPath = PathName;
			}
			logger.info("RootPath = {}", szRootPath);
		}
	}
	
	public static String g_FuncGetRootFilePath()
	{
		synchronized (szCurrPath) 
		{
			return szRootPath;
		}
	}
	
	public static String g_FuncGetCurrFilePath()
	{
		synchronized (szCurrPath)
		{
			return szCurrPath;
		}
	}						

	/**
	 * Appends a slash when one is missing, so "maps" becomes "maps/" and relative names can be
	 * concatenated directly.
	 */
	public static void g_FuncSetCurrFilePath(String PathName)
	{
		synchronized (szCurrPath)
		{
			szCurrPath = PathName;
			int len = szCurrPath.length() - 1;
			if (szCurrPath.charAt(len) != '/')
				szCurrPath += "/";
		}
	}

	public static String g_FuncGetFullPathName(String FileName)				//FileName是全路径时直接返回
	{
		synchronized (szCurrPath)
		{								//路径的处理
			// A leading slash means the name is relative to the root: root "/r" and "/a.ini" give
			// "/r/a.ini". With an empty root the slash is dropped, giving "a.ini".
			if (FileName.charAt(0) == '/')	
			{
				String PathName = new String(szRootPath);
				PathName += FileName;
				if(szRootPath.length() == 0 && PathName.charAt(0) == '/') PathName = PathName.substring(1);
				return PathName;
			}
			else if (FileName.charAt(1) == ':')
				return FileName;
			else
			{
				// A current path with ':' at index 1 is used alone. Otherwise root and current
				// path are both prefixed, so root "/r", current "/maps/" and "a.ini" give
				// "/r/maps/a.ini".
				String PathName;
				if(szCurrPath.length() > 1 && szCurrPath.charAt(1) == ':')
					PathName = new String(szCurrPath);
				else
				{
					 PathName = new String(szRootPath);
					 PathName += szCurrPath;
				}
				PathName += FileName;
				return PathName;
			}
		}
	}

	public static String g_FuncGetHalfPathName(String FileName)				//FileName是全路径时直接返回
	{
		synchronized (szCurrPath)
		{
			if (FileName.charAt(0) == '/')
				return FileName;
			else if (FileName.charAt(1) == ':')
				return FileName;
			else
			{
				// Unlike the full-path version, the root is not added: current "/maps/" and
				// "a.ini" give "/maps/a.ini".
				String PathName = szCurrPath;
				PathName += FileName;
				return PathName;
			}
		}
	}

	/**
	 * Builds the lowercased key form that Name2ID hashes. A leading slash is stripped; otherwise
	 * the current path minus its first character is prefixed, so current "/maps/" and "A.INI" give
	 * "maps/a.ini".
	 */
	public static String g_FuncGetPackPathName(String FileName)
	{
		synchronized (szCurrPath)
		{
			String PathName;									//路径的处理
			if (FileName.charAt(0) == '/')
			{
				PathName = FileName.substring(1);
			}
			else if(szCurrPath.charAt(0) == 0)
				PathName = FileName;
			else
			{
				PathName = szCurrPath.substring(1);
				PathName += FileName;
			}
			PathName = PathName.toLowerCase();
			return PathName;
		}
	}
	// Minilzo压缩解码
	public static int g_Decode(byte []in, int in_len, byte []out, int out_len)
	{
		// Returns the number of bytes written to out, or -1 when the input is not consumed exactly
		// or an early bound check fails. An out_len of 0 sets the output limit to in_len. The four
		// flags stand in for jumps between stages: first_literal_run and match_next enter the loop
		// mid-sequence, match_done skips the generic match copy after a fixed short match, and
		// copy_match marks a t>=64 match.
		int op = 0;
		int ip = 0;
		int t = 0;
		int m_pos = 0;

		int ip_end = in_len;

		if (out_len == 0)
			out_len = in_len;

		boolean first_literal_run = false;
		boolean match_done = false;
		boolean	copy_match = false;
		boolean match_next = false;

		// a first byte above 17 starts with a run of (byte - 17) literals
		if ((in[ip] & 0xff) > 17)
		{
			// A first byte of 25 gives 8 literals copied here. A first byte of 20 gives t=3, which
			// is handed to the trailing-literal copy through match_next.
			t = (in[ip++] & 0xff) - 17;
			if (t < 4)
				match_next = true;
			else
			{
				do
				{
				   out[op++] = in[ip++];
				} while (--t > 0 && ip < ip_end && op < out_len);
				if(ip >= ip_end || op >= out_len)
					return -1;
				first_literal_run = true;
			}
		}
		while(ip < ip_end && op < out_len || first_literal_run || match_next)
		{
			if(!match_next)
			{
				if(!first_literal_run)
					t = in[ip++] & 0xff;
				if (t < 16 || first_literal_run)
				{
					if(!first_literal_run)
					{
						// A run length of 0 means an extended length. Each zero byte adds 255,
						// then the next byte plus 15 is added.
						if (t == 0)
						{
							if (ip >= ip_end)
								break;
							while (in[ip] == 0)
							{
								t += 255;
								if(++ip >= ip_end)
									break;
							}
							t += 15 + (in[ip++] & 0xff);
						}
						if(ip >= ip_end)
							break;
						// A nonzero t below 16 copies t+3 literals: 4 here, then t-1 more.
						// Instruction 00 followed by 00 05 gives t=275, so 278 literals are
						// copied.
						copyBytes(out, op, in, ip, 4);
						op += 4;
						ip += 4;
						if(--t > 0)
						{
							if (t >= 4)
							{
								if(ip >= ip_end || op >= out_len)
									break;
								do
								{
									copyBytes(out, op, in, ip, 4);
									op += 4;
									ip += 4;
									t -= 4;
								} while (t >= 4 && ip < ip_end - 3 && op < out_len - 3);
								if (t > 0)
								{
									if(ip >= ip_end || op >= out_len)
										break;
									do
									{
										out[op++] = in[ip++];
									} while (--t > 0 && ip < ip_end && op < out_len);
								}
							}
							else
							{
								if(ip >= ip_end || op >= out_len)
									break;
								do
								{
									out[op++] = in[ip++];
								} while (--t > 0 && ip < ip_end && op < out_len);
							}
						}
					}
					first_literal_run = false;
					if (ip >= ip_end)
						break;
					t = in[ip++] & 0xff;
					if (t < 16)
					{
						if (ip >= ip_end)
							break;
						// A byte below 16 right after a literal run is a 3-byte match at
						// op-0x801-(t>>2)-(next<<2). For example, t=4 with a next byte of 1 reads
						// from op-0x806. match_done then skips the generic copy.
						m_pos = op;
						m_pos -= 0x801;
						m_pos -= t >> 2;
						m_pos -= (in[ip++] & 0xff) << 2;
						if (m_pos < 0 || ip >= ip_end || op >= out_len)
							break;
						out[op++] = out[m_pos++];
						if(op < out_len && m_pos < out_len)
							out[op++] = out[m_pos++];
						else 
							break;
						if(op < out_len && m_pos < out_len)
							out[op++] = out[m_pos];
						else
							break;
						match_done = true;
					}
				}
			}
			while (match_next || match_done || ip < ip_end && op < out_len)
			{
				if (!match_next)
				{
					if(!match_done)
					{
						// For example, t=0x4C with a next byte of 2 gives distance 1+3+16=20 and
						// sets t to 1, so the else branch below copies 2 bytes plus 1, a length of
						// 3.
						if (t >= 64)
						{
							m_pos = op;
							m_pos--;
							m_pos -= t >> 2 & 7;
							m_pos -= (in[ip++] & 0xff) << 3;
							t = (t >> 5) - 1;
							if (ip >= ip_end - 2 || m_pos >= out_len || m_pos < 0)
								break;
							copy_match = true;	
						} 
						else if (t >= 32)	
						{
							// The length is t+2, where t is the low 5 bits or the extended sum.
							// The distance is 1 plus the 16-bit little-endian value shifted right
							// by 2, and that value's low 2 bits are read back below as the
							// trailing-literal count.
							t &= 31;
							if (t == 0)
							{
								while (in[ip] == 0 && ip < ip_end)
								{
									t += 255;
									ip++;
								}
								if (ip >= ip_end)
									break;
								t += 31 + (in[ip++] & 0xff);
							}
							m_pos = op;
							m_pos--;
							m_pos -= (readShort(in, ip) & 0xffff) >> 2;
							ip += 2;
						} 
						else if (t >= 16)
						{
							// Bit 3 of t adds 0x4000 to the distance. A zero offset, checked
							// before that addition, marks the end of the stream and returns op
							// only if every input byte was used.
							m_pos = op;
							m_pos -= (t & 8) << 11;
							t &= 7;
							if(m_pos < 0)
								break;
							if (t == 0)
							{
								while (in[ip] == 0 && ip < ip_end)
								{
									t += 255;
									ip++;
								}
								if (ip >= ip_end)
									break;
								t += 7 + (in[ip++] & 0xff);
							}
							m_pos -= (readShort(in, ip) & 0xffff) >> 2;
							ip += 2;	
							if (m_pos == op)
							{
				                if(ip != ip_end)
				                	return -1;
				                if(op > out_len)
				                	return -1;
				                return op;
							}
							m_pos -= 0x4000;
							if(m_pos < 0)
								break;
						} 
						else
						{	
							// A byte below 16 that follows a match rather than literals is a
							// 2-byte match at distance 1+(t>>2)+(next<<2).
							m_pos = op;
							m_pos--;
							m_pos -= t >> 2;
							m_pos -= (in[ip++] & 0xff) << 2;
							if(op >= out_len || m_pos < 0)
								break;
							out[op++] = out[m_pos++];
							if(op >= out_len || m_pos >= out_len)
								break;
							out[op++] = out[m_pos];
							match_done = true;
						}
						if(!match_done || copy_match)
						{
							// Block copies of 4 run only when the distance is at least 4, so each
							// block reads bytes already written. Otherwise bytes go one at a time,
							// which lets a distance of 1 repeat the last byte.
							if(!copy_match && t >= 6 && op - m_pos >= 4)
							{
								copyBytes(out, op, out, m_pos, 4);
								op += 4;
								m_pos += 4;
								t -= 2;
								if(op >= out_len - 3 || m_pos >= out_len - 3)
									break;
								do
								{
									copyBytes(out, op, out, m_pos, 4);
									op += 4;
									m_pos += 4;
									t -= 4;
								} while(t >= 4 && op < out_len - 3 && m_pos < out_len - 3);
								if (t > 0)
								{
									if(op >= out_len || m_pos >= out_len)
										break;
									do
									{
										out[op++] = out[m_pos++];
									} while (--t > 0 && op < out_len && m_pos < out_len);
								}
							}
							else
							{
								copy_match = false;
								if(op >= out_len || m_pos >= out_len)
									break;
								out[op++] = out[m_pos++];
								if(op >= out_len || m_pos >= out_len)
									break;
								out[op++] = out[m_pos++];
								if(op >= out_len || m_pos >= out_len)
									break;
								do
								{
									out[op++] = out[m_pos++];
								} while (--t > 0 && op < out_len && m_pos < out_len);
							}
						}
					}
					match_done = false;
					// The low 2 bits of the byte two places back give 0 to 3 literals that follow
					// the match. A value of 0 returns to the outer loop to read a new instruction.
					t = in[ip - 2] & 0xff;
					t &= 3;
					if (t == 0)
						break;
				}
				match_next = false;
				if(ip >= ip_end || op >= out_len)
					break;
				do
				{
					out[op++] = in[ip++];
				} while (--t > 0 && ip < ip_end && op < out_len);
				if(ip >= ip_end)
					break;
				t = in[ip++] & 0xff;
			}
		}
		// Success needs ip to land exactly on ip_end; any other position returns -1.
		if (ip != ip_end)
            return -1;
        if(op > out_len)
        	return -1;
        return op;
	}
}
