/*
 * General static helpers used across the server: comma-list parsing into numbers or strings, hex,
 * byte-order and IPv4 conversions, name hashing, SQL character stripping, MD5, and seconds since a
 * local base instant. It also has a small JSON-like reader, a fixed-width size sum over protobuf
 * descriptors, exception and stack logging through the ServerServiceBase logger, sorted-insert
 * index searches and a weighted random pick. BuildJsonObject is the reader's entry point and hands
 * off to ProcessJsonArray and BuildOneJsonObject, which call each other for nested values. Each
 * returns the index of its closing bracket, or -1 on failure, so the caller can continue scanning
 * after it. Two static fields are shared state: the cached base instant used by GetServerBaseTime
 * and the flag that gates stack output.
 */
package base;

import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Descriptors.FieldDescriptor.Type;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ServerServiceBase;

import org.slf4j.Logger;

public class CommonTools 
{
    /**
     * Hashes the text "address:port" with String.hashCode, so equal strings always give equal IDs.
     * String.valueOf turns a null address into "null" rather than throwing. createServerID("host",
     * 80) equals createServerID("host:80") from the one-argument overload, so the two overloads
     * agree for the same endpoint.
     */
    public static int createServerID(String szAddress, int nPort)
    {
        return new StringBuilder(String.valueOf(szAddress)).append(":").append(nPort).toString().hashCode();
    }
    /**
     * Same hash, but on the given text alone; a null argument throws NullPointerException at
     * hashCode.
     */
    public static int createServerID(String szAddress)
    {
        return szAddress.hashCode();
    }
	//解析逗号分隔的数值串：含'.'的按Float，否则按Integer，空项填0
	public static <Type extends Number> int FillValueFromString(String lpString, Type[] pValue, int nMaxCount)
	{
		// A zero limit or null or empty text returns 0 and leaves pValue untouched; a negative
		// nMaxCount means no limit. pValue must have room for every item read. Each slot receives
		// an Integer or a Float, chosen per item, whatever Type the caller names.
		if( nMaxCount == 0 || lpString == null || lpString.length() == 0)
			return 0;
		// At most nMaxCount items are read: "1,2,3" with a limit of 2 gives 1 and 2.
		String[] list = lpString.split(",",-1);
		// The -1 split limit keeps trailing empty items, so "1,2," yields three items with an
		// empty last one; a negative nMaxCount takes the full split length.
		final int n = nMaxCount > 0 ? Math.min(list.length, nMaxCount) : list.length;
		for(int i = 0; i < n; ++i)
		{
			String s = list[i];
			// An empty item becomes Integer 0 and logs a warning quoting the whole input, plus the
			// current stack in debug mode. "1.5,,7" fills Float 1.5, Integer 0 and Integer 7, and
			// returns 3.
			if( s.length() == 0 )
			{
				pValue[i] = (Type)Integer.valueOf(0);
                ServerServiceBase.getLogger().warn("the String({}) is invalid! and FillValueFromString faile!", lpString);
                if( ServerServiceBase.isDebug() ) OutputCurrStacks(ServerServiceBase.getLogger());
			}
			else if (s.indexOf('.') != -1)
			{
				// Any item containing a '.' is parsed as a Float; Float.parseFloat trims
				// surrounding whitespace before parsing.
				pValue[i] = (Type)Float.valueOf(Float.parseFloat(s));
			}
			else
			{
				// Integer.parseInt accepts no spaces or exponent, so " 3" or "1e5" throws
				// NumberFormatException out of the method, with earlier slots already written.
				pValue[i] = (Type)Integer.valueOf(Integer.parseInt(s));
			}
		}
		// The count of items read, which can be smaller than pValue.length.
		return n;
	}
	/**
	 * Appends to lists and keeps whatever it already held, using the same per-item rules as the
	 * array overload. The return is the number of items read here, not lists.size().
	 */
	public static <T extends Number> int FillValueFromString(String lpString, List<T> lists)
	{
		if( lpString == null || lpString.length() == 0)
			return 0;
		// Up to 100 items are read; any further items are left out.
		String[] list = lpString.split(",",-1);
		final int n = Math.min(list.length, 100);
		for(int i = 0; i < n; ++i)
		{
			String s = list[i];
			if( s.length() == 0 )
			{
				// Same empty-item rule as the array overload: Integer 0 plus a warning.
				lists.add((T)Integer.valueOf(0));
                ServerServiceBase.getLogger().warn("the String({}) is invalid! and FillValueFromString faile!", lpString);
                if( ServerServiceBase.isDebug() ) OutputCurrStacks(ServerServiceBase.getLogger());
			}
			else if (s.indexOf('.') != -1)
			{
				lists.add((T)Float.valueOf(Float.parseFloat(s)));
			}
			else
			{
				lists.add((T)Integer.valueOf(Integer.parseInt(s)));
			}
		}
		return n;
	}
    // 每个字节输出两位十六进制，空数组返回null
    public static String bytesToHexString(byte[] src)
    {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) 
        {
            return null;
        }
        for (int i = 0; i < src.length; i++) 
        {
            // Masking with 0xFF turns the signed byte into 0..255; without it, byte -1 would print
            // as ffffffff.
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            // Integer.toHexString gives lowercase with no leading zero, so one digit is padded:
            // byte 5 gives "05" and byte -1 gives "ff".
            if (hv.length() < 2) 
            {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }
    /**
     * Gives the same lowercase two-digit output as bytesToHexString, but an empty array gives ""
     * rather than null, and a null array throws. Each byte is split into its high and low four
     * bits: -1 becomes 255, that is 15 and 15, printing "ff".
     */
    public static String HexString(byte[] buf)
    {  
        StringBuffer sb = new StringBuffer();
        
        for (int i = 0; i < buf.length; i++) 
        {
            int iRet = buf[i];
            if (iRet < 0)
            {
                iRet += 256;
            }
            int iD1 = iRet / 16;              // 高4比特
            int iD2 = iRet % 16;              // 低4比特
            
            sb.append(Integer.toHexString(iD1))
              .append(Integer.toHexString(iD2));
        }
          
        return sb.toString();
    }
	public static int FillStringValueFromString(String lpString, List<String> lists)
	{
		if( lpString == null || lpString.length() == 0)
			return 0;
		// A positive limit of 100 keeps at most 100 items, and the last one holds the rest of the
		// text, commas included. Trailing empty items are kept and items are neither trimmed nor
		// unquoted. "a,b," appends "a", "b" and "" and returns 3.
		String[] list = lpString.split(",",100);
		final int n = list.length;
		for(int i = 0; i < n; ++i)
		{
			String s = list[i];
			lists.add(s);
		}
		return n;
	}
    /**************************************************************************
     * Function:       Name2ID
     * Description:    Convert name to numeric id
     * Return:         id
     *************************************************************************/
    public static long Name2ID(String szName) 
    {
        long Id = 0;
        final int nLen = szName.length();
        // Each character code is weighted by its 1-based position, then the running value is
        // reduced by one constant and multiplied by another, so character order changes the
        // result. Long arithmetic wraps silently. The same name always maps to the same id, and
        // the result generally lies beyond int range, so store it as a long. A null name throws
        // NullPointerException.
        for(long i = 0; i < (long)nLen; ++i)
        {
            Id += ((long)szName.charAt((int)i))*(i+1);
            Id %=  2147483659L;
            Id *=  4294967279L;
        }
        return Id ^ 0x12345678L;
    }
    public static byte[] IntegerToByteArrayBigOrder(int n)
    {
        // Most significant byte first: 0x01020304 gives {1,2,3,4}. The >>> shifts keep the high
        // bits at zero, and the (byte) cast keeps only the low 8 bits.
        byte[] arr = new byte[4];
        arr [0] = (byte)((n>>>24) & 0xFF);
        arr [1] = (byte)((n>>>16) & 0xFF);
        arr [2] = (byte)((n>>>8) & 0xFF);
        arr [3] = (byte)(n & 0xFF);
        return arr;
    }
    public static byte[] IntegerToByteArrayLittleOrder(int n)
    {
        // Least significant byte first: 0x01020304 gives {4,3,2,1}.
        byte[] arr = new byte[4];
        arr [0] = (byte)(n & 0xFF);
        arr [1] = (byte)((n>>>8) & 0xFF);
        arr [2] = (byte)((n>>>16) & 0xFF);
        arr [3] = (byte)((n>>>24) & 0xFF);
        return arr;
    }
    /**
     * Inverse of IPIntToBytes, with bytes[0] most significant. Only the first four bytes are read;
     * fewer throws ArrayIndexOutOfBoundsException. The masks are needed because each byte is
     * sign-extended before shifting: byte -64 shifted by 16 would otherwise fill the upper bits.
     * {-64,-88,1,2} gives 0xC0A80102, which is negative as an int.
     */
    public static int IPBytesToInt(byte[] bytes) 
    {
        int addr = 0, nPos = 0;
        addr |= ((bytes[nPos] << 24) & 0xFFFFFFFF & 0xFF000000); nPos++;  
        addr |= ((bytes[nPos] << 16) & 0xFF0000); nPos++;  
        addr |= ((bytes[nPos] << 8) & 0xFF00); nPos++;
        addr |= (bytes[nPos] & 0xFF);  
        return addr;  
    }
    /**
     * Same layout as IntegerToByteArrayBigOrder, and getIPAddressString relies on that order.
     */
    public static byte[] IPIntToBytes(int ipInt)
    {
        byte[] ipAddr = new byte[4];
        ipAddr[0] = (byte) ((ipInt >>> 24) & 0xFF);
        ipAddr[1] = (byte) ((ipInt >>> 16) & 0xFF);
        ipAddr[2] = (byte) ((ipInt >>> 8) & 0xFF);
        ipAddr[3] = (byte) (ipInt & 0xFF);
        return ipAddr;
    }
    /**
     * The int[] variant keeps only the low 8 bits of each element, so 256 contributes 0.
     * {192,168,1,2} gives the same int as the byte form.
     */
    public static int IPBytesToInt1(int[] bytes) {
        int addr = 0, nPos = 0;
        addr |= ((bytes[nPos] << 24) & 0xFFFFFFFF & 0xFF000000); nPos++;  
        addr |= ((bytes[nPos] << 16) & 0xFF0000); nPos++;  
        addr |= ((bytes[nPos] << 8) & 0xFF00); nPos++;
        addr |= (bytes[nPos] & 0xFF);  
        return addr;  
    }
    public static int[] IPIntToBytes1(int ipInt)
    {
        // Elements come out in 0..255, unlike the signed bytes of IPIntToBytes.
        int[] ipAddr = new int[4];
        ipAddr[0] = (ipInt >>> 24) & 0xFF;
        ipAddr[1] = (ipInt >>> 16) & 0xFF;
        ipAddr[2] = (ipInt >>> 8) & 0xFF;
        ipAddr[3] = ipInt & 0xFF;
        return ipAddr;
    }
    public static String getIPAddressString(int nAddress)
    {
        byte[] addr = IPIntToBytes(nAddress);
        try
        {
            InetAddress cAddr = InetAddress.getByAddress(addr);
            return cAddr.getHostAddress();
        } 
        catch (UnknownHostException e)
        {
            OutputException(e, ServerServiceBase.getLogger());
            return "";
        }
    }
    /**
     * This deletes quotes, semicolons, backslashes and the comment marks "--", slash-star and
     * star-slash; nothing is escaped. Queries should still take their values as parameters.
     */
    public static String FuncPureSqlCmdString(String lpString)
    {
        String szErrorChar = "[';\"\\\\]|--|/\\*|\\*/";
        String szPure = lpString.replaceAll(szErrorChar, "");
        // a deletion can join its neighbours into a new mark, so repeat until none is left
        while (!szPure.equals(lpString))
        {
            lpString = szPure;
            szPure = lpString.replaceAll(szErrorChar, "");
        }
        return szPure;
    }
    /**
     * MD5算法
     */
    public static String EncodeMD5String(String szInput)
    {
        try
        {
            // Hashes the bytes of szInput in the platform default charset and returns 32 lowercase
            // hex characters. Any exception, including the NullPointerException from a null input,
            // goes to OutputException, and the method returns null.
            MessageDigest mdInst = MessageDigest.getInstance("MD5");

            mdInst.update(szInput.getBytes());
            byte[] md = mdInst.digest();
            return bytesToHexString(md);
        }
        catch (Exception e)
        {
        	OutputException(e, ServerServiceBase.getLogger());
        }
        return null;
    }
    /**
     * This caches local midnight at the start of 2010 in milliseconds. It is computed lazily and
     * unsynchronised, but every thread computes the same value.
     */
    private static long s_l2010MS = -1;
    public static int GetServerBaseTimeFromString(String szString)
    {
        // A new formatter is made on each call, so no formatter state is shared between threads.
        // It parses in the default time zone and is lenient, so out-of-range fields roll over
        // instead of failing. Text after the seconds field is not required to be consumed.
        DateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date d;
        try
        {
            d = f.parse(szString);
        }
        catch (ParseException e)
        {
            // Unparseable text gives -1.
            return -1;
        }
        return GetServerBaseTime(d);
    }
    public static int GetServerBaseTime(Date now)
    {
        // Returns whole seconds since the cached base, with long division truncating toward zero,
        // then cast to int. A null Date means the current time. A Date 90500 ms after the base
        // gives 90, and instants before the base give negative results.
        if( s_l2010MS == -1 )
        {
            // Calendar.getInstance uses the default time zone, so the base and every result follow
            // it. Month 0 is January.
            Calendar d2010 = Calendar.getInstance();
            d2010.set(2010, 0, 1, 0, 0, 0);
            // getInstance starts from the current instant and set(...) leaves milliseconds
            // untouched, so they must be cleared for a stable base.
            d2010.set(Calendar.MILLISECOND, 0);
            s_l2010MS = d2010.getTimeInMillis();
        }
        if( now == null )
        {
            long lNow = System.currentTimeMillis();
            return (int)((lNow-s_l2010MS)/1000);
        }
        else
        {
            long lNow = now.getTime();
            return (int)((lNow-s_l2010MS)/1000);
        }
    }
    public static int GetServerBaseTime(long lMS) // ms
    {
        if( s_l2010MS == -1 )
        {
            Calendar d2010 = Calendar.getInstance();
            d2010.set(2010, 0, 1, 0, 0, 0);
            d2010.set(Calendar.MILLISECOND, 0);
            s_l2010MS = d2010.getTimeInMillis();
        }
        // Zero is read as "now", so the epoch instant itself cannot be converted through this
        // overload. Cache initialisation is the same as in the Date overload.
        if( lMS == 0 )
        {
            lMS = System.currentTimeMillis();
        }
        return (int)((lMS-s_l2010MS)/1000);
    }
    private static int ProcessJsonArray(StringBuilder szInputJson, int nStartOff, int nLevel, ArrayList<Object> cOut, int nBuildChildrenLayer)
    {
        // Scans one array body starting just after its '[' and returns the index of the closing
        // ']', or -1. Each element is the raw text between separators with every '"' removed and
        // surrounding spaces kept, so plain values stay strings. With a null cOut the body is only
        // scanned to find its end.
        int nEnd = -1;
        do
        {
    		// Only the next '{', '[', ',' or ']' matters; any other text is element content.
    		Pattern p = Pattern.compile("[{\\[,\\]]");
    		Matcher m = p.matcher(szInputJson.subSequence(nStartOff, szInputJson.length()));
    		if (m.find()) 
    		{
    			int nIndex = m.start()+nStartOff;
    			char ch = szInputJson.charAt(nIndex);
    			if( ch == ',' )
    			{
    			    // nEnd goes back to -1 after each comma, so running out of separators before a
    			    // ']' reports failure.
    			    nEnd = -1;
                    if( cOut != null )
                    {
                        String szValue = szInputJson.substring(nStartOff, nIndex);
                        szValue = szValue.replace("\"", "");
                        cOut.add(szValue);
                    }
                    nStartOff = nIndex+1;
                    continue;
    			}
                else if( ch == ']' )
                {
                    nEnd = nIndex;
                    // an empty array stays empty
                    if( cOut != null && (cOut.size() > 0 || szInputJson.substring(nStartOff, nIndex).trim().length() > 0) )
                    {
                        // For "[1,]" the list already holds "1", so an empty "" is still appended
                        // as the last element.
                        String szValue = szInputJson.substring(nStartOff, nIndex);
                        szValue = szValue.replace("\"", "");
                        cOut.add(szValue);
                    }
                    break;
                }
    			else if( ch == '[' )
    			{
                    // Nested arrays are built as lists while nLevel+1 < nBuildChildrenLayer. With
                    // a limit of 2 and top level 0, "[[1],[2]]" gives two lists ["1"] and ["2"].
                    // Past the limit, the nested array is only scanned for its end and adds no
                    // element to cOut.
                    if( nLevel+1 < nBuildChildrenLayer )
                    {
                        ArrayList<Object> cValue = new ArrayList<Object>();
                        nEnd = ProcessJsonArray(szInputJson, nIndex+1, nLevel+1, cValue, nBuildChildrenLayer);
                        // A nested array that fails is dropped, and the -1 ends this scan at the
                        // break below.
                        if( cOut != null && nEnd != -1 )
                            cOut.add(cValue);
                        else
                            cValue.clear();
                    }
                    else
                    {
                        nEnd = ProcessJsonArray(szInputJson, nIndex+1, nLevel+1, null, nBuildChildrenLayer);
                    }
                    if( nEnd != -1 )
                    {
                        // After a nested array, the next separator is ',' or the ']' that ends
                        // this array scan, so the caller sees that index.
                        int nIdx = nEnd+1;
                		p = Pattern.compile("[,\\]]");
                		m = p.matcher(szInputJson.subSequence(nIdx, szInputJson.length()));
                		if (m.find()) 
                		{
                			nIndex = m.start()+nIdx;
                			ch = szInputJson.charAt(nIndex);
                			if( ch == ']' )
                			{
                				nEnd = nIndex;
                				break;
                			}
                            else if( ch == ',' )
                            {
                                nStartOff = nIndex + 1;
                                continue;
                            }
                            nEnd = -1;
                		}
                    }
                    break;
    			}
    			else if( ch == '{' )
    			{
                    // Nested objects within the depth limit become HashMaps, and a failed one is
                    // discarded.
                    if( nLevel+1 < nBuildChildrenLayer )
                    {
                        HashMap<String, Object> cValue = new HashMap<String, Object>();
                        nEnd = BuildOneJsonObject(szInputJson, nIndex+1, nLevel+1, cValue, nBuildChildrenLayer);
                        if( nEnd != -1 )
                        {
                            if( cOut != null )
                                cOut.add(cValue);
                            else
                                cValue.clear();
                        }
                        else
                            cValue.clear();
                    }
                    else
                    {
                        // Past the depth limit, the object is stored as its raw text from '{' to
                        // '}', quotes kept. With a limit of 1, "[{\"a\":1}]" yields one string
                        // element {"a":1}.
                        nEnd = BuildOneJsonObject(szInputJson, nIndex+1, nLevel+1, null, nBuildChildrenLayer);
                        if( cOut != null && nEnd != -1 )
                            cOut.add(szInputJson.substring(nIndex, nEnd+1));
                    }
                    // A nested object that fails ends this array scan with -1.
                    if( nEnd == -1 )
                        break;
                    int nIdx = nEnd+1;
            		p = Pattern.compile("[,\\]]");
            		m = p.matcher(szInputJson.subSequence(nIdx, szInputJson.length()));
            		if (m.find()) 
            		{
            			nIndex = m.start()+nIdx;
            			ch = szInputJson.charAt(nIndex);
            			if( ch == ']' )
            			{
            				nEnd = nIndex;
            				break;
            			}
                        else if( ch == ',' )
                        {
                            nStartOff = nIndex + 1;
                            continue;
                        }
                        nEnd = -1;
            		}
                    break;
    			}
    			else
    			{
    			    nEnd = -1;
    			    break;
    			}
    		}
    		else
    		{
    		    // No separator remains, meaning the array is unterminated, so the scan fails.
    		    nEnd = -1;
    			break;
    		}
        }
        while( true );
        return nEnd;
    }
    private static int BuildOneJsonObject(StringBuilder szInputJson, int nStartOff, int nLevel, HashMap<String, Object> cOut, int nBuildChildrenLayer)
    {
    	// Scans one object body after its '{' and returns the index of its closing '}', or -1.
    	// Each key is the text up to the next ':' with quotes removed and spaces kept, so "{ \"a\"
    	// : 1}" gives key " a " and value " 1". A repeated key overwrites the earlier value
    	// through HashMap.put.
    	int nEnd = -1;
    	// an empty object ends at its closing brace
    	int nClose = szInputJson.indexOf("}", nStartOff);
    	if( nClose != -1 && szInputJson.substring(nStartOff, nClose).trim().length() == 0 )
    		return nClose;
    	do 
    	{
        	// The next ':' anywhere after the start begins the member, so a member without one
        	// fails the whole object.
        	int nIdx = szInputJson.indexOf(":", nStartOff);
        	if( nIdx == -1 )
        	{
        	    nEnd = -1;
        		break;
        	}
        	String szKey = szInputJson.substring(nStartOff, nIdx);
        	szKey = szKey.replace("\"", "");
        	nIdx++;
    		Pattern p = Pattern.compile("[{\\[,}]");
    		Matcher m = p.matcher(szInputJson.subSequence(nIdx, szInputJson.length()));
    		if (m.find()) 
    		{
    			int nIndex = m.start()+nIdx;
    			char ch = szInputJson.charAt(nIndex);
    			// A comma ends a plain value; the next member's key starts right after it.
    			if( ch == ',' )
    			{
                    nEnd = -1;
                    if( cOut != null )
                    {
                        String szValue = szInputJson.substring(nIdx, nIndex);
                        szValue = szValue.replace("\"", "");
                        cOut.put(szKey, szValue);
                    }
                    nStartOff = nIndex+1;
                    continue;
    			}
                else if( ch == '}' )
                {
                    nEnd = nIndex;
                    if( cOut != null )
                    {
                        String szValue = szInputJson.substring(nIdx, nIndex);
                        szValue = szValue.replace("\"", "");
                        cOut.put(szKey, szValue);
                    }
                    break;
                }
    			else if( ch == '[' )
    			{
                    if( nLevel+1 < nBuildChildrenLayer )
                    {
                        // Within the depth limit, nested arrays become lists of strings.
                        ArrayList<Object> cValue = new ArrayList<Object>();
                        nEnd = ProcessJsonArray(szInputJson, nIndex+1, nLevel+1, cValue, nBuildChildrenLayer);
                        if( cOut != null && nEnd != -1 )
                            cOut.put(szKey, cValue);
                        else
                            cValue.clear();
                    }
                    else
                    {
                        // Past the depth limit, the array is stored as its inner text without
                        // brackets, so "b":[2,3] becomes "2,3".
                        nEnd = ProcessJsonArray(szInputJson, nIndex+1, nLevel+1, null, nBuildChildrenLayer);
                        if( cOut != null && nEnd != -1 )
                            cOut.put(szKey, szInputJson.substring(nIndex+1, nEnd));
                    }
                    if( nEnd != -1 )
                    {
                        nIdx = nEnd+1;
                		// After a nested array, a ',' moves on to the next member and a '}' ends
                		// this object.
                		p = Pattern.compile("[,}]");
                		m = p.matcher(szInputJson.subSequence(nIdx, szInputJson.length()));
                		if (m.find()) 
                		{
                			nIndex = m.start()+nIdx;
                			ch = szInputJson.charAt(nIndex);
                			if( ch == '}' )
                			{
                				nEnd = nIndex;
                				break;
                			}
                            else if( ch == ',' )
                            {
                                nStartOff = nIndex + 1;
                                continue;
                            }
                            nEnd = -1;
                		}
                    }
                    break;
    			}
    			else if( ch == '{' )
    			{
                    if( nLevel+1 < nBuildChildrenLayer )
                    {
                        // Within the limit, a nested object becomes a HashMap; past it, the raw
                        // text from '{' to '}' is stored instead.
                        HashMap<String, Object> cValue = new HashMap<String, Object>();
                        nEnd = BuildOneJsonObject(szInputJson, nIndex+1, nLevel+1, cValue, nBuildChildrenLayer);
                        if( cOut != null && nEnd != -1 )
                            cOut.put(szKey, cValue);
                    }
                    else
                    {
                        nEnd = BuildOneJsonObject(szInputJson, nIndex+1, nLevel+1, null, nBuildChildrenLayer);
                        if( cOut != null && nEnd != -1)
                            cOut.put(szKey, szInputJson.substring(nIndex, nEnd+1));
                    }
                    if( nEnd != -1 )
                    {
                        nIdx = nEnd+1;
                		p = Pattern.compile("[,}]");
                		m = p.matcher(szInputJson.subSequence(nIdx, szInputJson.length()));
                		if (m.find()) 
                		{
                			nIndex = m.start()+nIdx;
                			ch = szInputJson.charAt(nIndex);
                			if( ch == '}' )
                			{
                				nEnd = nIndex;
                				break;
                			}
                            else if( ch == ',' )
                            {
                                nStartOff = nIndex + 1;
                                continue;
                            }
                            nEnd = -1;
                		}
                    }
                    break;
    			}
    			else
    			{
    			    nEnd = -1;
    			    break;
    			}
    		}
    		else
    		{
    		    // No separator or closing brace remains after the ':', so the object fails.
    		    nEnd = -1;
    			break;
    		}
    	}
    	while( true );
    	return nEnd;
    }
    /**
     * Copies the input, finds the first '{' or '[' at or after nStartOff, and returns a HashMap or
     * an ArrayList, or null when neither occurs. The end index is dropped, so malformed input
     * still returns whatever was collected before the scan stopped. With limit 2,
     * "{\"a\":1,\"b\":[2,3]}" gives a="1" and b=["2","3"]; with limit 1, b becomes "2,3". A limit
     * no greater than nLevel+1 keeps every nested value as text.
     */
    public static Object BuildJsonObject(String szInputJsonString, int nStartOff, int nLevel, int nBuildChildrenLayer)
    {
        // { ... } [ ... ]
        StringBuilder szInputJson = new StringBuilder(szInputJsonString);
        int nIndex = -1;
		Pattern p = Pattern.compile("[{\\[]");
		Matcher m = p.matcher(szInputJson.subSequence(nStartOff, szInputJson.length()));
		if (m.find()) 
		{
			nIndex = m.start()+nStartOff;
			char ch = szInputJson.charAt(nIndex);
			if( ch == '[' )
			{
		        ArrayList<Object> cOut = new ArrayList<Object>();
		        ProcessJsonArray(szInputJson, nIndex+1, nLevel, cOut, nBuildChildrenLayer);
		        return cOut;
			}
			else if( ch == '{' )
			{
		        HashMap<String, Object> cOut = new HashMap<String, Object>();
		        BuildOneJsonObject(szInputJson, nIndex+1, nLevel, cOut, nBuildChildrenLayer);
		        return cOut;
			}
		}
        return null;
    }
    private static boolean isProtoBufPrimitive(Type eType)
    {
        // Everything except MESSAGE, BYTES, STRING and GROUP counts as fixed-width.
        switch( eType )
        {
        case MESSAGE:
        case BYTES:
        case STRING:
        case GROUP:
            return false;
        }
        return true;
    }
    private static int GetProtoBufPrimitiveSize(Type eType)
    {
        // A per-type constant rather than the encoded size of a value: 8 for the 64-bit kinds, 4
        // for the 32-bit kinds and ENUM, 1 for BOOL, and 0 for anything else.
        switch( eType )
        {
        case DOUBLE:
        case INT64:
        case UINT64:
        case FIXED64:
        case SFIXED64:
        case SINT64:
            return 8;
        case FLOAT:
        case INT32:
        case FIXED32:
        case UINT32:
        case ENUM:
        case SFIXED32:
        case SINT32:
            return 4;
        case BOOL:
            return 1;
        }
        return 0;
    }
    public static int getProtoBufDataSize(Descriptor cDescriptor)
    {
        // Sums fixed widths over singular fields and recurses into message-typed fields. int32,
        // double and bool fields plus a nested message of two fixed32 fields give 4+8+1+8 = 21.
        // Repeated fields are checked first, so even repeated numbers add 0. String, bytes and
        // group fields add 0 and log a warning.
        int nSize = 0;
        final List<FieldDescriptor> allFields = cDescriptor.getFields();
        final int n = allFields.size();
        for(int i = 0; i < n; ++i)
        {
            final FieldDescriptor desc = allFields.get(i);
            Type eType = desc.getType();
            if( desc.isRepeated() )
            {
                ServerServiceBase.getLogger().warn("[getProtoBufDataSize]The type({}) of the data({})'s member(type:{}) is Repeated style!!",
                        eType, desc.getName(), cDescriptor.getName());
            }
            else if( isProtoBufPrimitive(eType) )
            {
                nSize += GetProtoBufPrimitiveSize(eType);
            }
            else if( eType == Type.MESSAGE )
            {
                nSize += getProtoBufDataSize(desc.getMessageType());
            }
            else
            {
                ServerServiceBase.getLogger().warn(String.format("[getProtoBufDataSize]The type(%s) of the data(%s)'s member(type:%s) can not calculate it's size!",
                        eType, desc.getName(), cDescriptor.getName()));
            }
        }
        return nSize;
    }
    /**
     * Defaults to true. It gates OutputException and OutputCurrStacks but not
     * OutputImportantException.
     */
    private static boolean m_bOutputTraceStack     = true;
    public static void EnableExceptionStackTrace(boolean b)
    {
        m_bOutputTraceStack = b;
    }
    public static void OutputException(Throwable e, Logger Log)
    {
        if (!m_bOutputTraceStack) 
        {
            return;
        }
        OutputImportantException(e, Log);
    }
    public static void OutputImportantException(Throwable e, Logger Log)
    {
        if( Log != null )
        {
            // Builds one warning from the message, the cause, the stack frames and the current
            // thread's stack, and logs it only when Log is not null. printStackTrace to standard
            // error runs in every case.
            Throwable c = e.getCause();
            StringBuilder s = new StringBuilder("\n===============================================\nException:");
            s.append(e.getMessage()).append("; ").append(c).append("\n");
                
            StackTraceElement[] stack;
            // When there is a cause, only its frames are listed in the log; the outer exception's
            // frames appear only in the printStackTrace output.
            if( c != null )
                stack = c.getStackTrace();
            else
                stack = e.getStackTrace();
            
            OutputStacks(stack, s);
            
            s.append("----------Thread stack----------\n");
            
            // Thread.getStackTrace includes getStackTrace itself and this helper as its top
            // frames.
            stack = Thread.currentThread().getStackTrace();
            
            OutputStacks(stack, s);
            
            
            s.append("===============================================\n");
        
            Log.warn(s.toString());
        }
        e.printStackTrace();
    }
    public static void OutputCurrStacks(Logger Log)
    {
        // Needs both debug mode and the stack flag.
        if( !ServerServiceBase.isDebug() || !m_bOutputTraceStack )
            return;
        if( Log != null )
        {
            StringBuilder s = new StringBuilder("===============================================\ncall stacks:\n");
            
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
                        
            OutputStacks(stack, s);
            
            s.append("===============================================\n");
        
            Log.warn(s.toString());
        }
    }
    public static void OutputStacks(StackTraceElement[] stack, StringBuilder s)
    {
        // Appends one "class.method(file:line)" line per frame to the caller's builder. A frame
        // without source information prints a null file and a negative line number.
        for(StackTraceElement st: stack)
        {
            s.append(String.format("%s.%s(%s:%d)\n", st.getClassName(), st.getMethodName(), st.getFileName(), st.getLineNumber()));
        }
    }
    /**
     * 从有序的targetlist中，二分查找cSrc可插入的位置索引
     * Little: 由小到大
     * Big: 由大到小
     * @param targetlist 目标列表，下标索引从0开始，可以是空的
     * @param cSrc 需要和目标的key是同一种元素类型
     * @param nStartPos 从哪段开始查，因为是查一个区间
     * @param nEndPos 到哪段结束，因为是查一个区间, 包含设定端
     * @return 可插入的位置索引，nStartPos越界时返回-1
     */
    public static <T> int getIndexLittleOrder(List<T> targetlist, Object cSrc, int nStartPos, int nEndPos, IFindCompare fn)
    {
        // The lambda adapts list access so one search serves both lists and arrays. fn.call(cSrc,
        // key) is read by its sign: negative when cSrc sorts before key, 0 when equal, positive
        // when after.
        return getIndexLittleOrder_inside(targetlist.size(), cSrc, nStartPos, nEndPos, fn, (nPos)->targetlist.get(nPos));
    }
    public static <T> int getIndexLittleOrder(T[] targetlist, Object cSrc, int nStartPos, int nEndPos, IFindCompare fn)
    {
        return getIndexLittleOrder_inside(targetlist.length, cSrc, nStartPos, nEndPos, fn, (nPos)->targetlist[nPos]);
    }
    public static <T> int getIndexBigOrder(List<T> targetlist, Object cSrc, int nStartPos, int nEndPos, IFindCompare fn)
    {
        // Descending counterparts of the two overloads above, with the same access adapters.
        return getIndexBigOrder_inside(targetlist.size(), cSrc, nStartPos, nEndPos, fn, (nPos)->targetlist.get(nPos));
    }
    public static <T> int getIndexBigOrder(T[] targetlist, Object cSrc, int nStartPos, int nEndPos, IFindCompare fn)
    {
        return getIndexBigOrder_inside(targetlist.length, cSrc, nStartPos, nEndPos, fn, (nPos)->targetlist[nPos]);
    }
    private static <T> int getIndexLittleOrder_inside(int nLength, Object cSrc, int nStartPos, int nEndPos, IFindCompare fn, IGetFunc<T> fnGet)
    {
        // Returns an index in 0..nLength where inserting cSrc keeps ascending order, placed after
        // equal keys. For keys [1,3,3,5,7] and cSrc 3 the loop reaches mid 2, sees key[3]=5 above
        // cSrc, and returns 3.
        int nCount = nLength;
        if( nCount <= 0 ) return 0;
        // With a single key, an equal cSrc goes at index 0.
        if( nCount == 1 )
        {
            final T cMid = fnGet.get(0);
            if( fn.call(cSrc, cMid) <= 0 )
                return 0;
            return 1;
        }
        // nStartPos is a hint. A negative hint becomes 0, a hint past the end gives -1, and a hint
        // whose key is not below cSrc is too far right, so the search restarts at 0.
        if( nStartPos < 0 ) nStartPos = 0;
        else if( nStartPos >= nLength ) return -1;
        else
        {
            T cMid = fnGet.get(nStartPos);
            if( fn.call(cSrc, cMid) <= 0 )
                nStartPos = 0;
        }
        // An end out of range means the last index. If cSrc is above the key at nEndPos, the range
        // widens to the end.
        if( nEndPos < 0 || nEndPos >= nLength ) nEndPos = nLength-1; 
        
        if( nStartPos > nEndPos ) return -1;
        {
            T cMid = fnGet.get(nEndPos);
            if( fn.call(cSrc, cMid) > 0 )
                nEndPos = nLength-1;
        }
        // Fast exits: below the first key goes before it, equal goes just after it, and not below
        // the last key goes after it.
        T cMid = fnGet.get(nStartPos);
        int top = fn.call(cSrc, cMid);
        if( top < 0 ) return nStartPos;
        else if( top == 0 ) return nStartPos+1;
        cMid = fnGet.get(nEndPos);
        if( fn.call(cSrc, cMid) >= 0 ) return nEndPos+1;
        int mid = -1;
        top = nStartPos;
        int bottom = nEndPos;
        while (top <= bottom) 
        {
            // The loop stops at the first key above cSrc, where key[mid-1] <= cSrc < key[mid].
            mid = (top + bottom) / 2;
            cMid = fnGet.get(mid);
            if( fn.call(cSrc, cMid) < 0 )
            {
                if( mid <= 0 ) 
                    return 0;
                if( fn.call(cSrc, fnGet.get(mid-1)) < 0 )
                    bottom = mid-1;
                else
                    break;
            }
            else if( fn.call(cSrc, cMid) >= 0 )
            {
                // If cSrc is not below the last key in range, it goes right after nEndPos.
                if( mid >= nEndPos ) 
                {
                    mid = nEndPos+1;
                    break;
                }
                // Stepping to mid+1 when the next key is above cSrc leaves the answer at mid+1,
                // after any equal key.
                if( fn.call(cSrc, fnGet.get(mid+1)) >= 0 )
                    top = mid+1;
                else
                {
                    mid++;
                    break;
                }
            }
            else if( fn.call(cSrc, cMid) == 0 )
                break;
        }
        return mid;
    }
    private static <T> int getIndexBigOrder_inside(int nLength, Object cSrc, int nStartPos, int nEndPos, IFindCompare fn, IGetFunc<T> fnGet)
    {
        // Mirror of the ascending search for keys sorted largest first, again placing cSrc after
        // equal keys. For [9,7,7,4] and cSrc 7 it moves top to 2, then finds 4 below cSrc and
        // returns 3. With a single key, an equal cSrc goes at 1.
        int nCount = nLength;
        if( nCount <= 0 ) return 0;
        if( nCount == 1 )
        {
            final T cMid = fnGet.get(0);
            if( fn.call(cSrc, cMid) > 0 )
                return 0;
            return 1;
        }
        // Same hint handling, with the comparisons flipped: a hint whose key is not above cSrc
        // restarts at 0.
        if( nStartPos < 0 ) nStartPos = 0;
        else if( nStartPos >= nLength ) return -1;
        else
        {
            T cMid = fnGet.get(nStartPos);
            if( fn.call(cSrc, cMid) > 0 )
                nStartPos = 0;
        }
        if( nEndPos < 0 || nEndPos >= nLength ) nEndPos = nLength-1; 
        
        if( nStartPos > nEndPos ) return -1;
        {
            T cMid = fnGet.get(nEndPos);
            if( fn.call(cSrc, cMid) < 0 )
                nEndPos = nLength-1;
        }
        T cMid = fnGet.get(nStartPos);
        int top = fn.call(cSrc, cMid);
        // Above the first key goes before it, equal goes just after it, and not above the last key
        // goes after it.
        if( top > 0 ) return nStartPos;
        else if( top == 0 ) return nStartPos+1;
        cMid = fnGet.get(nEndPos);
        if( fn.call(cSrc, cMid) <= 0 ) return nEndPos+1;
        int mid = -1;
        top = nStartPos;
        int bottom = nEndPos;
        while (top <= bottom) 
        {
            mid = (top + bottom) / 2;
            cMid = fnGet.get(mid);
            if( fn.call(cSrc, cMid) > 0 )
            {
                if( mid <= 0 ) 
                    return 0;
                if( fn.call(cSrc, fnGet.get(mid-1)) > 0 )
                    bottom = mid-1;
                else
                    break;
            }
            else if( fn.call(cSrc, cMid) <= 0 )
            {
                if( mid >= nEndPos ) 
                {
                    mid = nEndPos+1;
                    break;
                }
                if( fn.call(cSrc, fnGet.get(mid+1)) <= 0 )
                    top = mid+1;
                else
                {
                    mid++;
                    break;
                }
            }
            else if( fn.call(cSrc, cMid) == 0 )
                break;
        }
        return mid;
    }
    
    /**************************************************************************
     * Function:       getRandomPosFromRate
     * Description:    随机DropRate索引
     * Input:          dwDropRate
     *                 nMaxRate 最大数量级
     *                 nCount dwDropRate的元素数量
     * Output:         无
     * Return:         当前的dwDropRate的下标
     *************************************************************************/
    public static int getRandomPosFromRate(int[] dwDropRate, int nMaxRate, int nCount)
    {
        // Invalid arguments give -1. dwDropRate holds ascending cumulative thresholds, and nCount
        // caps how many of them are used.
        if( dwDropRate != null && nMaxRate > 0 && nCount > 0 )
        {
            final int n = dwDropRate.length;
            // nCount is cut to the array length, so an empty array gives -1 and a single threshold
            // gives 0 without a roll.
            if( nCount > n ) nCount = n;
            if( nCount == 0 ) return -1;
            if( nCount == 1 ) return 0;
            // Math.random is below 1, so uRate lies in 0..nMaxRate-1. With thresholds [30,60,100]
            // and nMaxRate 100, rolls 0-29 pick 0, 30-59 pick 1 and 60-99 pick 2, that is 30%, 30%
            // and 40%. A roll of 45 gives index 1.
            int uRate = (int)(Math.random()*nMaxRate);
            if( nCount < 6 )
            {
                for(int i = 0; i < nCount; ++i)
                {
                    if( uRate < dwDropRate[i] )
                        return i;
                }
                // In this short-list path, a roll not below any threshold (nMaxRate above the last
                // threshold) falls back to index 0.
                return 0;
            }
            
            // The binary search finds the first threshold above uRate, as the linear scan does. A
            // roll beyond all thresholds returns nCount-1.
            int mid = -1;
            // With thresholds [10,20,30,40,50,60] and a roll of 35, mid 2 holds 30, so the next
            // key 40 is checked; it is above the roll, giving index 3.
            int top = 0;
            int bottom = nCount-1;
            while (top <= bottom) 
            {
                mid = (top + bottom) / 2;
                if( uRate < dwDropRate[mid] )
                {
                    if( mid <= 0 ) 
                        return 0;
                    if( uRate < dwDropRate[mid-1] )
                        bottom = mid-1;
                    else
                        break;
                }
                else if( uRate >= dwDropRate[mid] )
                {
                    if( mid >= nCount-1 ) 
                    {
                        mid = nCount-1;
                        break;
                    }
                    if( uRate >= dwDropRate[mid+1] )
                        top = mid+1;
                    else
                    {
                        mid++;
                        break;
                    }
                }
                else if( uRate == dwDropRate[mid] )
                    break;
            }
            return mid;
        }
        return -1;
    }
    public static int getRandomPosFromRate(List<Integer> dwDropRate, int nMaxRate, int nCount)
    {
        // Same pick as the array overload, reading unboxed Integers, so a null element throws
        // NullPointerException. The elements must be ascending.
        if( dwDropRate != null && nMaxRate > 0 && nCount > 0 )
        {
            final int n = dwDropRate.size();
            if( nCount > n ) nCount = n;
            if( nCount == 0 ) return -1;
            if( nCount == 1 ) return 0;
            int uRate = (int)(Math.random()*nMaxRate);
            if( nCount < 6 )
            {
                for(int i = 0; i < nCount; ++i)
                {
                    if( uRate < dwDropRate.get(i) )
                        return i;
                }
                // Same index-0 fallback as the array overload's short path.
                return 0;
            }
            // Same binary search as the array overload: a roll beyond all thresholds gives
            // nCount-1.
            int mid = -1;
            int top = 0;
            int bottom = nCount-1;
            while (top <= bottom) 
            {
                mid = (top + bottom) / 2;
                if( uRate < dwDropRate.get(mid) )
                {
                    if( mid <= 0 ) 
                        return 0;
                    if( uRate < dwDropRate.get(mid-1) )
                        bottom = mid-1;
                    else
                        break;
                }
                else if( uRate >= dwDropRate.get(mid) )
                {
                    if( mid >= nCount-1 ) 
                    {
                        mid = nCount-1;
                        break;
                    }
                    if( uRate >= dwDropRate.get(mid+1) )
                        top = mid+1;
                    else
                    {
                        mid++;
                        break;
                    }
                }
                else if( uRate == dwDropRate.get(mid) )
                    break;
            }            
            return mid;
        }
        return -1;
    }
}
