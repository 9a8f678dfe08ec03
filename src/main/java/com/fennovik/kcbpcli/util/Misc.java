/*
 * Static helpers that build and read request strings of the form key=value&key=value, held either
 * in zero-terminated byte arrays or in Java strings. The writers (API_SetValue, API_Encode,
 * str_Encode) replace separator characters with '@' plus two hex digits. The readers
 * (API_FindValueByName, API_GetValueN, API_ReadField) locate a key by the text "&key=" or a
 * leading "key=", and API_Decode and str_Decode undo the escapes. Byte arrays are treated like C
 * strings: their logical length ends at the first zero byte, and strlen, strcpy, strcat, strchr
 * and strstr imitate the C library over them. Text crosses between bytes and strings as GBK, and
 * the public static flags and counters are shared by every caller in the process.
 */
package com.fennovik.kcbpcli.util;

import com.fennovik.kcbpcli.KCBPInt;
import com.fennovik.kcxp.KCXPPint;

import java.io.UnsupportedEncodingException;

public class Misc {
	/**
	 * When 0, both API_SetValue overloads reject an empty value with return code 2; at the default
	 * 1 an empty value is written as "key=".
	 */
	public static int g_nNullInputValuePass = 1;
	public static int g_nEncodeAtSymbol = 1;
	public static int g_nEncodeAtSymbolCol = 1;

	/**
	 * Sizes the key buffers in API_FindValueByName, which rejects keys longer than KEYNAME_SIZE-1
	 * (99) characters with code 4.
	 */
	public static final int KEYNAME_SIZE = 100;
	
	/**
	 * Total milliseconds spent in byte2str_cstyle; calltimes below counts its calls, and both only
	 * grow.
	 */
	public static long timeconsumed = 0;
	public static long calltimes = 0;
	public static long API_ReadField_timeconsumed = 0;
	public static long API_ReadField_calltimes = 0;

	public static String API_PbEncode(String OrgStr) {
		String pRtnBuf = "";
		for (int i = 0; i < OrgStr.length(); i++) {
			String cc = "";
			char onechar = OrgStr.charAt(i);
			if (onechar == '@') {
				cc += "@40";
			} else if (onechar >= 0x80) {
				cc += "@";
				cc += Integer.toHexString(onechar);
			} else {
				cc += onechar;
			}
			pRtnBuf += cc;
		}
		return pRtnBuf;
	}
	
	/**
	 * Appends one encoded pair at the write position currentSize.x and advances it. Returns 1 when
	 * the position is already at or past nSize, 2 when Value is null or is empty while
	 * g_nNullInputValuePass is 0, else 0. Example: from position 0, key "a" and value "x&y" write
	 * "a=x@26y" and leave the position at 7; a second call with "b","1" adds "&b=1", moving it to
	 * 11.
	 */
	public static int API_SetValue(String szKeyName, String Value, byte[] pBuf, int nSize, KCXPPint currentSize, boolean bDelKey)
    {
        int nLen = currentSize.x;

        // buf is full
        if( nLen >= nSize ) return 1;

        // no key name
        if( szKeyName == null || szKeyName.isEmpty() )
        {
        	// With no key the value is copied raw, in the platform default charset, unescaped and
        	// without a leading '&'.
        	byte[] src = Value.getBytes();
            System.arraycopy(src, 0, pBuf, nLen, src.length);
            currentSize.x += src.length;
            return 0;
        }

        // Value is null, or empty while empty values are not passed
        if( Value == null || g_nNullInputValuePass == 0 && Value.isEmpty() )
            return 2;

        // A '&' separates this pair from earlier content; the first pair in an empty buffer gets
        // none.
        if( nLen > 0 )
        	pBuf[nLen++] = '&';

        currentSize.x = nLen;

        
        // API_Encode ends each piece with a zero byte it does not count, so the '=' and the value
        // written next land on that zero and the buffer stays zero-terminated after the value.
        int addsize = API_EncodeStr(szKeyName, pBuf, nSize, currentSize);
        currentSize.x += addsize;

        pBuf[currentSize.x] = '=';
        currentSize.x++;
        
        addsize = API_EncodeStr(Value, pBuf, nSize, currentSize);
        currentSize.x += addsize;

        return 0;
    }
	
    /**
     * Encodes at currentSize.x and returns the bytes written; the buffer must have room for up to
     * three bytes per GBK input byte plus the terminator.
     */
    public static int API_EncodeStr( String OrgStr, byte[] pBuf, int nSize, KCXPPint currentSize)
    {
        return API_Encode(OrgStr, pBuf, currentSize.x);
    }
	
	public static int API_Encode( String Value, byte[] CodStr, int offset)
	{
		byte[] OrgStr = null;
		try {
			OrgStr = Value.getBytes("gbk");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		int len = OrgStr.length;
        int j = offset;
        // Each escape advances j twice inside its case and the loop's ++j moves past the third
        // byte, so j always indexes the next free byte.
        for( int i = 0; i < len; ++i, ++j )
        {
            switch( OrgStr[i] )
            {
            case '@' :
                if( g_nEncodeAtSymbol != 0 )
                {
                    CodStr[j++] = '@';
                    CodStr[j++] = '4';
                    CodStr[j] = '0';
                    break;
                }
                CodStr[j] = OrgStr[i];
                break;
                
            case '&' :
                CodStr[j++] = '@';
                CodStr[j++] = '2';
                CodStr[j] = '6';
                break;

            case '%' :
                CodStr[j++] = '@';
                CodStr[j++] = '2';
                CodStr[j] = '5';
                break;

            case '=' :
                CodStr[j++] = '@';
                CodStr[j++] = '3';
                CodStr[j] = 'D';
                break;

            default:
                CodStr[j] = OrgStr[i];
                break;
            }
        }

        // This zero lets strlen-based callers, such as the other API_SetValue overload, find the
        // end of the buffer.
        CodStr[j] = '\0';
        return (j - offset);
    }
	
	
	/**
	 * C-string variant: the end of pBuf is found with strlen, so the buffer must be
	 * zero-terminated, and a freshly zeroed array counts as empty. Return codes match the other
	 * overload. With no key, Value's bytes are copied over the start of pBuf, replacing earlier
	 * content instead of appending.
	 */
	public static int API_SetValue(String szKeyName, String Value, byte[] pBuf, int nSize, int nDelKey)
	{
		int nLen = strlen(pBuf);

		// buf is full
		if (nLen >= nSize)
			return 1;

		// no key name: copy the value as is
		if (szKeyName == null || szKeyName.isEmpty()) {
			strcpy(pBuf, Value.getBytes());
			return 0;
		}

		// Value is null, or empty while empty values are not passed
		if (Value == null || g_nNullInputValuePass == 0 && Value.isEmpty())
			return 2;

        if (pBuf[0] != '\0')
        	pBuf[nLen++] = '&';
        pBuf[nLen] = '\0';		

        API_EncodeStr(szKeyName, pBuf, nLen);
        // The zero written by API_Encode marks where the key ends, so strlen yields the slot for
        // '='.
        nLen = strlen(pBuf);
        pBuf[nLen++] = '=';
        API_EncodeStr(Value, pBuf, nLen);

		return 0;

	}
	
	static int API_EncodeStr(String OrgStr, byte[] CodStr, int offset)
	{
        return API_Encode( OrgStr, CodStr, offset);
	}
	
    /**
     * Copies the nIndex-th field (1-based) of pszInput, fields separated by chTerm, into
     * pszOutput, at most nLen bytes, and returns the bytes copied. Returns -1 for a null output,
     * -3 for nIndex below 1, and -2 when fewer than nIndex-1 separators exist. Example: "ab|cd|ef"
     * with nIndex 2 and '|' skips to offset 3, finds the next '|' at 5 and copies "cd", returning
     * 2; nIndex 3 runs to strlen and copies "ef".
     */
    public static int API_ReadField(byte[] pszInput, int nIndex, byte[] pszOutput, int nLen, byte chTerm)
    {
        int i               = 0;
        int nCount          = 0;
        int nPosOfFD        = 0;
        int nPosOfPreFD     = 0;
        int found           = 0;

        if( pszOutput == null ) return -1;

        // Zeroing before the remaining checks means the -3 and -2 returns leave the output empty.
        memset(pszOutput, 0, pszOutput.length);
        
        if( nIndex < 1 ) return -3;

        // The loop's update step copies nPosOfFD into nPosOfPreFD, so after the loop nPosOfPreFD
        // is the start of the wanted field.
        for( i = 1; i < nIndex; i++, nPosOfPreFD = nPosOfFD )
        {
        	// strchr scans to the end of the array and does not stop at a zero byte.
        	found = strchr(pszInput, chTerm, nPosOfPreFD);
            if( -1 == found ) return -2;
            nPosOfFD = found + 1;
        }
        
        found = strchr(pszInput, chTerm, nPosOfPreFD);
        // The last field has no trailing separator, so it runs to the zero terminator.
        nPosOfFD = -1 != found ? found : strlen( pszInput );
        nCount = nPosOfFD - nPosOfPreFD;
        i = nCount < nLen ? nCount : nLen;
        // strncpy reads the input from its fourth argument, the field start, and writes the output
        // from index 0.
        strncpy( pszOutput, 0, pszInput, nPosOfPreFD, i );
        
        if( i < nLen )
            pszOutput[i] = '\0';
        return i;
    }
    
    /**
     * Decodes in the platform default charset and trims every leading and trailing char at or
     * below space, which includes the zero padding. It then zero-fills the array and writes the
     * trimmed bytes back from index 0. Always returns 0.
     */
    public static int API_alltrim( byte[] trimbytes )
    {
    	String trimstr = new String(trimbytes);
    	trimstr = trimstr.trim();
    	memset( trimbytes, 0, trimbytes.length );
    	System.arraycopy( trimstr.getBytes(), 0, trimbytes, 0, trimstr.getBytes().length );
    	return 0;
    }
    
    /**
     * Looks up szKeyName in the encoded buffer pComm and copies its still-encoded value into
     * szValue and its length into nSrcLen.x. Returns 0 when found, 1 when absent (nSrcLen
     * untouched), 2 for a null pComm and 4 for a key over 99 chars; an empty key copies pComm up
     * to its first zero. Example: pComm "a=1&b=2" with key "b" builds "&b=", matches at 3 and
     * copies the single byte "2".
     */
    public static int API_FindValueByName(String szKeyName, byte[] szValue, KCBPInt nSrcLen, byte[] pComm)
    {
        int nLen = 0;
          
        byte[] cod_key = new byte[KEYNAME_SIZE+2];
        // Prefilling with '&' leaves '&' at index 0 once cod_key0 is copied in from index 1.
        memset( cod_key, (byte)'&', KEYNAME_SIZE+2 );
        
        byte[] cod_key0 = new byte[KEYNAME_SIZE+1];
        memset( cod_key0, (byte)'\0', KEYNAME_SIZE+1 );
        
        if( pComm == null ) return 2;

        if( szKeyName == null || szKeyName.isEmpty() )
        {
            nSrcLen.x = strlen( pComm );
            System.arraycopy(pComm, 0, szValue, 0, nSrcLen.x);
            return 0;
        }
        if( szKeyName.length() > KEYNAME_SIZE-1 ) return 4;
        
        // The key is encoded the same way it was written, so keys containing '&', '=' or '%' still
        // match.
        API_EncodeStr( szKeyName, cod_key0, 0 );
        strcat( cod_key0, "=".getBytes() );

        // cod_key = "&cod_key0"
        strcpy( cod_key, 1, cod_key0, 0 );
        // Every key is preceded by '&', except the first one.
        int keyPos = strstr(pComm, 0, cod_key, strlen(cod_key));
        // The "&key=" form is tried first, so a key that appears both at the start and after a
        // later '&' resolves to the later occurrence.
        if( keyPos != -1 )
        {
	        keyPos += strlen( cod_key );
	        // The value ends at the next '&', or at the zero terminator for the last pair.
	        int valueEnd = strchr(pComm, (byte)'&', keyPos);
	        if( valueEnd != -1 )
	            nLen = valueEnd - keyPos;
	        else
	            nLen = strlen( pComm ) - keyPos;

	        System.arraycopy(pComm, keyPos, szValue, 0, nLen );
	        nSrcLen.x = nLen;
        }
        else
        {	// first key
	        // The start of the buffer is compared with "key=" only when no "&key=" exists.
	        if( memcmp( pComm, cod_key0, strlen(cod_key0) ) != 0 ) return 1;
	        keyPos = strlen(cod_key0);
	        int valueEnd = strchr(pComm, (byte)'&', keyPos);
	        if( valueEnd != -1 )
	            nLen = valueEnd - keyPos;
	        else
	            nLen = strlen( pComm ) - keyPos;
	        System.arraycopy(pComm, keyPos, szValue, 0, nLen );
	        nSrcLen.x = nLen;
        }

        return 0;
    }
    
    
    /**
     * Reads at most 10 bytes into an 11-byte buffer, so a zero always follows them. A missing or
     * empty field leaves the buffer zeroed, and bytes2int then throws NumberFormatException.
     */
    public static int API_ReadFieldInt( byte[] pszInput, int nIndex, byte chTerm )
    {
    	byte[] szTmp = new byte[11];
        memset( szTmp, 0, szTmp.length );
        API_ReadField( pszInput, nIndex, szTmp, 10, chTerm );
        int result = bytes2int(szTmp);
        return result;
    }
    
    /**
     * Parses the bytes before the first zero as a decimal int, one char per byte; Integer.valueOf
     * throws NumberFormatException on empty, spaced or out-of-range text.
     */
    public static int bytes2int(byte[] bytesvalue)
    {
    	StringBuilder builder =  new StringBuilder();
    	for (int i = 0; i < bytesvalue.length; i++)
    	{
    		if ( 0 == bytesvalue[i] )
    			break;
    		builder.append((char)bytesvalue[i]);
    	}
    	return Integer.valueOf(builder.toString());
    }
    
    /**
     * Finds "&" + szKey + "=" in strComm and returns the value up to the next '&', decoded by
     * str_Decode, or null when absent. The key is matched unencoded, and a pair at the very start
     * is found only if strComm begins with '&'. Example: "&a=1&b=x@26y" with key "b" gives "x&y".
     */
    public static String API_GetValueN(String szKey, String strComm )
    {
        String szKeyName = new StringBuilder("&").append(szKey).append("=").toString();
        String strResult = null;
        String strFind = "";
        // find the key in the string
        int index_start = strComm.indexOf(szKeyName);
        if( index_start  != -1 )
        {
        	strFind = strComm.substring(index_start + szKeyName.length());
        	int index_end = strFind.indexOf("&");
        	if (-1 != index_end)
        	{
        		String strvalue = strFind.substring(0, index_end);
        		strResult = str_Decode(strvalue);
        	}
        	else
        	{
        		strResult = str_Decode(strFind);
        	}
        }
        
        return strResult;
    }
    
    // Decodes the @XX escapes written by str_Encode
    public static String str_Decode(String str)
    {
    	StringBuilder strbuilder = new StringBuilder();
    	int len = str.length();
    	for (int i = 0; i < len; )
    	{
    		// The i < len-2 test ensures both digit chars exist, so an '@' in the last two
    		// positions is copied as is. Digits are case-sensitive: "@3d" stays literal, while
    		// "a@3Db" becomes "a=b".
    		if( str.charAt(i) == '@' && i < (len - 2) )
    		{
    			boolean bdecode = true;
    			if( str.charAt(i+1) == '2' && str.charAt(i + 2) == '5' )
    				strbuilder.append('%');
    			else if( str.charAt(i+1) == '2' && str.charAt(i + 2) == '6' )
    				strbuilder.append('&');
    			else if( str.charAt(i+1) == '3' && str.charAt(i + 2) == 'D' )
    				strbuilder.append('=');
    			else if( str.charAt(i+1) == '4' && str.charAt(i + 2) == '0' )
    				strbuilder.append('@');
    			else if (str.charAt(i + 1) == '2' && str.charAt(i + 2) == 'C')
    				strbuilder.append(',');
    			else
    				bdecode = false;
    			
    	        if(bdecode)
                {
                    i += 3;
                    continue;
                }
    	        else
    	        {
    	        	// An unknown escape emits only '@' and resumes at the next char, so "@99"
    	        	// passes through unchanged.
    	        	strbuilder.append(str.charAt(i));
    	        	i++;
    	        	continue;
    	        }
    		}
    		else
    		{
    			strbuilder.append(str.charAt(i));
    	        i++;
    		}
    	}
    	return strbuilder.toString();
    }
    
    public static String str_Encode(String str )
    {
    	StringBuilder strbuilder = new StringBuilder();
    	int len = str.length();
    	for (int i = 0; i < len; ++i )
    	{
    		switch (str.charAt(i) )
            {
                case '@':
                    if (g_nEncodeAtSymbol != 0)
                    	strbuilder.append("@40");
                    else
                    	strbuilder.append(str.charAt(i));
                    break;

                case '&':
                	strbuilder.append("@26");
                    break;

                case '%':
                	strbuilder.append("@25");
                    break;

                case '=':
                	strbuilder.append("@3D");
                    break;

                case ',':
                	strbuilder.append("@2C");
                    break;
                default:
                	strbuilder.append(str.charAt(i));
                	break;
            }
    	}
    	return strbuilder.toString();
    }
    
    // Decodes len bytes of CodStr starting at offset into OrgStr, zero-terminated
    public static void API_Decode( byte[] CodStr, byte[] OrgStr, int offset, int len)
    {
        // An '@' at relative position len-2 or later cannot have two digits inside the range, so
        // the loop stops there and the rest is copied verbatim. Example: "x@26y", offset 0, len 5
        // gives nValid 3; the '@' at 1 copies "x" then '&', srcOffset becomes 4, and the final
        // copy adds "y", giving "x&y" plus a zero. OrgStr needs up to len+1 bytes.
        int nValid = len -1 - 1;

        byte[] src = CodStr;
        byte[] dst = OrgStr;
        int srcOffset = offset;
        int matchPos = 0;
        int dstOffset = 0;
        while((matchPos = strchr(src,(byte)'@',srcOffset)) != -1)
        { 
        	
            
            // strchr searches past len to the end of the array; a hit beyond the range fails this
            // test and ends the loop.
            if(matchPos - offset < nValid )
            {
                //Copy chars has no need to decode.
            	if( src[matchPos+1] == '2' && src[matchPos+2] == '5' )
            	{
                    int num = matchPos - srcOffset;
                    System.arraycopy(src, srcOffset, dst, dstOffset, num);
                    dstOffset += num;
            		dst[dstOffset++] = '%';
            		srcOffset = matchPos + 3;
            	}
            	else if( src[matchPos+1] == '2' && src[matchPos+2] == '6' )
            	{
                    int num = matchPos - srcOffset;
                    System.arraycopy(src, srcOffset, dst, dstOffset, num);
                    dstOffset += num;
            		dst[dstOffset++] = '&';
            		srcOffset = matchPos + 3;
            	}
                else if( src[matchPos+1] == '3' && src[matchPos+2] == 'D' )
                {
                    int num = matchPos - srcOffset;
                    System.arraycopy(src, srcOffset, dst, dstOffset, num);
                    dstOffset += num;
                    dst[dstOffset++] = '=';
                    srcOffset = matchPos + 3;
                }
                else if( src[matchPos+1] == '4' && src[matchPos+2] == '0' )
                {
                    int num = matchPos - srcOffset;
                    System.arraycopy(src, srcOffset, dst, dstOffset, num);
                    dstOffset += num;
                    dst[dstOffset++] = '@';
                    srcOffset = matchPos + 3;
                }
            	else if( src[matchPos+1] == '2' && src[matchPos+2] == 'C' )
            	{
            		int num = matchPos - srcOffset;
            		System.arraycopy(src, srcOffset, dst, dstOffset, num);
            		dstOffset += num;
            		dst[dstOffset++] = ',';
                    srcOffset = matchPos + 3;
            	}
            	else
            	{
                    // An unknown escape copies through the '@' itself and resumes after it, so its
                    // following chars are rescanned as ordinary text.
                    int num = matchPos - srcOffset + 1;
                    System.arraycopy(src, srcOffset, dst, dstOffset, num);
                    dstOffset += num;
            		srcOffset = matchPos + 1;
            	}
            }
            else
            {
                //The characters more than valid space size
                break;
            }
        }
        
        {
            // Copies whatever remains of the len-byte range after the last decoded escape.
            int num = len - (srcOffset - offset);
            System.arraycopy(src, srcOffset, dst, dstOffset, num);
            dstOffset += num;
        }
        dst[dstOffset] = '\0';
    }	
    
    /**
     * Length up to the first zero byte, or the whole array when none exists.
     */
    public static int strlen(byte[] pbuffer )
    {
    	int len = 0;
    	for (int i = 0; i < pbuffer.length; i++)
    	{
    		if ( pbuffer[i] != 0 )
    			len++;
    		else
    			break;
    	}
    	return len;
    }
    
	public static int strlen_int(int[] pbuffer )
	{
		int len = 0;
		for (int i = 0; i < pbuffer.length; i++)
		{
			if ( pbuffer[i] != 0 )
				len++;
			else
				break;
		}
		return len;
	}
    
    /**
     * Returns the difference of the first unequal pair as signed bytes, so 0x80 and above compare
     * below ASCII, or 0 when the first len bytes match; both arrays need at least len bytes.
     */
    public static int memcmp(byte[] pbuffer1, byte[] pbuffer2, int len )
    {
    	int result = 0;
    	for (int i = 0; i < len; i++)
    	{
    		if( pbuffer1[i] != pbuffer2[i] )
    		{
    			result = pbuffer1[i] - pbuffer2[i];
    			break;
    		}
    	}
    	return result;
    }
    
    /**
     * Converts the whole array, zero bytes included, so a zero-padded buffer makes Integer.valueOf
     * throw NumberFormatException.
     */
    public static int atoi(byte[] pbuffer )
    {
    	String strvalue =new String(pbuffer);
    	return Integer.valueOf(strvalue);
    }
    
    /**
     * Copies min(value.length, pbuffer.length, n) bytes, read from value starting at destoffset,
     * into pbuffer from index 0, then writes a zero after them if room remains; returns the count.
     */
    public static int strncpy(byte[] pbuffer, int srcoffset, byte[] value, int destoffset, int n )
    {
    	int copylen = 0;
    	int minsize = (value.length< pbuffer.length)?value.length:pbuffer.length;
    	minsize = (minsize < n )?minsize:n;
    	for (int i = 0; i < minsize; i++)
    	{
    		pbuffer[i] = value[i + destoffset];
    		copylen++;
    	}
    	if (copylen < pbuffer.length) 
    	{
    		pbuffer[copylen] = '\0';
    	}
    	return copylen;
    }
    
    static int strcpy(byte[] pbuffer, byte[] value ) 
    {
    	return strcpy(pbuffer, 0, value, 0 );
    }
    
    /**
     * Copies value from destoffset into pbuffer from srcoffset, limited by the smaller of the two
     * array lengths; the zero is written at index copylen.
     */
    public static int strcpy(byte[] pbuffer, int srcoffset, byte[] value, int destoffset ) 
    {
    	int copylen = 0;
    	int minsize = (value.length< pbuffer.length)?value.length:pbuffer.length;
    	for (int i = 0; i < minsize; i++)
    	{
    		pbuffer[i+srcoffset] = value[i+destoffset];
    		copylen++;
    	}
    	if (copylen < pbuffer.length) 
    	{
    		pbuffer[copylen] = '\0';
    	}
    	return copylen;
    }
    
	/**
	 * Appends at the current strlen, truncated to the space left, adds a zero if room remains, and
	 * returns the bytes appended.
	 */
	public static int strcat(byte[] pbuffer, byte[] value) {
		int offset = strlen(pbuffer);
		int space = pbuffer.length - offset;
		int copylen = 0;
		int minsize = (space < value.length) ? space : value.length;
		for (int i = 0; i < minsize; i++) {
			pbuffer[i + offset] = value[i];
			copylen++;
		}
		if (copylen+offset < pbuffer.length) {
			pbuffer[copylen+offset] = '\0';
		}
		return copylen;
	}
	
	/**
	 * Same as strcat above, but appends at start instead of at strlen.
	 */
	public static int strcat(byte[] pbuffer, byte[] value, int start) {
		int offset = start;
		int space = pbuffer.length - offset;
		int copylen = 0;
		int minsize = (space < value.length) ? space : value.length;
		for (int i = 0; i < minsize; i++) {
			pbuffer[i + offset] = value[i];
			copylen++;
		}
		if (copylen+offset < pbuffer.length) {
			pbuffer[copylen+offset] = '\0';
		}
		return copylen;
	}
    
    /**
     * Returns the first index from offset where sublen bytes of sub match buf, or -1; a null or
     * empty sub gives -1. Zero bytes in buf do not end the search.
     */
    public static int strstr( byte[] buf, int offset, byte[] sub, int sublen )
    {
    	int findindex = -1;
    	boolean bfind = true;
    	if (sub == null || sub[0] == '\0' )
    		return -1;
    	for (int i = offset; i < buf.length-sublen; i++)
    	{
    		bfind = true;
    		for (int j = 0; j < sublen; j++)
    		{
    			if (buf[i+j] != sub[j])
    			{
    				bfind = false;
    				break;
    			}
    		}
    		if (bfind)
    		{
				findindex = i;
				break;
    		}
    	}
    	return findindex;
    }
    
    /**
     * Returns the first index at or after offset holding sub, or -1.
     */
    public static int strchr( byte[] buf, byte sub, int offset )
    {
    	int findindex = -1;
    	for (int i = offset; i < buf.length; i++)
    	{
    		if (buf[i] == sub )
    		{
    			findindex = i;
    			break;
    		}
    	}
    	return findindex;
    }
	
	/**
	 * Decodes the bytes before the first zero as GBK, adding the elapsed milliseconds to
	 * timeconsumed and one to calltimes.
	 */
	public static String byte2str_cstyle(byte[] value)
	{
		calltimes ++ ;
		long tStart = System.currentTimeMillis();
		String encodestr = "";
		int len = strlen(value);
		byte[] content = new byte[len];
		System.arraycopy(value, 0, content, 0, len);
		try {
			encodestr = new String(content,"gbk");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		long tEnd = System.currentTimeMillis();
		timeconsumed += (tEnd - tStart);
		return encodestr;
	}
	
	public static byte[] str2byte(String strvalue)
	{
		byte[] content = null;
		try {
			content = strvalue.getBytes("gbk");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return content;
	}
	
	/**
	 * Most significant byte first: 0x01020304 gives {1,2,3,4}, and -1 gives four 0xFF bytes.
	 */
	public static byte[] intToByteArray(int i) {
		byte[] result = new byte[4];
		// most significant byte first
		result[0] = (byte) ((i >> 24) & 0xFF);
		result[1] = (byte) ((i >> 16) & 0xFF);
		result[2] = (byte) ((i >> 8) & 0xFF);
		result[3] = (byte) (i & 0xFF);
		return result;
	}
	
	/**
	 * Concatenates each int's four big-endian bytes at index i*4.
	 */
	public static byte[] intToByteArray(int[] iarrays) {
		int len = 4 * iarrays.length;
		byte[] result = new byte[len];
		for (int i = 0; i < iarrays.length; i++) {
			byte[] bytes = intToByteArray(iarrays[i]);
			for (int j = 0; j < bytes.length; j++) {
				result[i * 4 + j] = bytes[j];
			}
		}
		return result;
	}
	/**
	 * Sets the first size bytes to init's low 8 bits; a size beyond the array length throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static int memset(byte[] values, int init, int size) {
		for (int i = 0; i < size; i++) {
			values[i] = (byte) init;
		}
		return 0;
	}
	
	/**
	 * init is cast to byte before being widened, so 255 stores -1 and 300 stores 44.
	 */
	public static int memset_int(int[] values, int init, int size) {
		for (int i = 0; i < size; i++) {
			values[i] = (byte) init;
		}
		return 0;
	}
}
