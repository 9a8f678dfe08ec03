/*
 * Standard Base64 encoding and decoding over byte arrays, with C-style helpers for zero-terminated
 * buffers. Encode writes four alphabet characters for every three input bytes, pads the last group
 * with '=', and returns the number of characters written; EncodeGetRequiredLength gives the size
 * it checks against. Decode maps characters back through DecodeChar, skips any that are not in the
 * alphabet, and reports the byte count through a KCBPInt. strlen and byte2str_cstyle read an
 * encoded buffer up to its first zero byte, since Encode writes no terminator.
 */
package com.fennovik.kcbpcli.util;

import com.fennovik.kcbpcli.KCBPInt;

public class CBase64 
{
	/**
	 * Indexed by a 6-bit value from 0 to 63 to give the output character.
	 */
	static final byte[] cvt64 = {
	    'A','B','C','D','E','F','G','H','I','J','K','L','M','N',
		'O','P','Q','R','S','T','U','V','W','X','Y','Z','a','b',
		'c','d','e','f','g','h','i','j','k','l','m','n','o','p',
		'q','r','s','t','u','v','w','x','y','z','0','1','2','3',
		'4','5','6','7','8','9','+','/'
		};
	
	static final String cvt =
	"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
		
	

	static final byte fillchar = '=';

	// 编码
	public static int
    Encode(byte [] pbSrcData, int nSrcLen, 
    byte [] szDest, int pnDestLen)
    {
        // Returns -1 before writing anything if the stated destination size is too small; szDest
        // itself must also be at least that long.
        if (pnDestLen <  EncodeGetRequiredLength(nSrcLen))
            return -1;

        int j             = 0;
        byte c            = '\0';
        
        for( int i = 0; i < nSrcLen; i++ )
        {
            c = (byte) ((pbSrcData[i] >> 2) & 0x3f);
            szDest[j++] = cvt64[c];
    
            // The low 2 bits of the first byte become the top of the second character, and the
            // next byte, if any, fills its low 4 bits.
            c = (byte) ((pbSrcData[i] << 4) & 0x3f);
            if( ++i < nSrcLen )
                c |= (byte) ((pbSrcData[i] >> 4) & 0x0f);
    
            szDest[j++] = cvt64[c];
    
            if( i < nSrcLen )
            {
                c = (byte) ((pbSrcData[i] << 2) & 0x3f);
                if( ++i < nSrcLen )
                    c |= (byte) ((pbSrcData[i] >> 6) & 0x03);
                szDest[j++] = cvt64[c];
            }
            else
	    {
                // Example: the single byte 0x4D gives 'T' and 'Q', then this branch and the one
                // below each write '=', producing "TQ==".
                ++i;    // Make sure i >= nSrcLen
                szDest[j++] = fillchar;
	    }
    
            if( i < nSrcLen )
            {
                c = (byte) (pbSrcData[i] & 0x3f);
                szDest[j++] = cvt64[c];
            }
            else
            {
                szDest[j++] = fillchar;
            }
        }
        // pnDestLen is passed by value, so the caller gets the count only through the return
        // value.
        pnDestLen = j;
        return pnDestLen;
    }
	
	// 解码
	public static boolean
    Decode(byte [] szSrc, int nSrcLen, byte [] pbDest, 
            KCBPInt pnDestLen)    
    {    
        if ( szSrc == null || pbDest == null || pnDestLen == null)    
            return false;    
        
        // 加入指针变量的偏移量    
        int szSrc_offset = 0;
        /**
         * 用于标示是否到达了szSrc结尾
         */
        int szSrc_end        = nSrcLen;    
        int pbDest_offset = 0;    
        int nWritten         = 0;    
        
        while(szSrc_offset < szSrc_end)  
        {    
            long dwCurr = 0;    
            
            int nBits = 0; // 每次循环标志已经处理的总位数    
            
            // 每次取出四个数值    
            for (int i = 0; i < 4 && szSrc_offset < szSrc_end; i++) 
            {    
                //查表，b64反向查    
                int nCh = DecodeChar(szSrc[szSrc_offset++]);    
                
                // 遇到padding字符‘=’等非编码字符    
                if (nCh == -1)    
                {    
                    // 要忽略掉
                    i--;                     
                    // Together with i-- this retries the same slot, so '=', whitespace and other
                    // characters outside the alphabet are dropped without ending the group.
                    continue;                
                }    
                
                dwCurr <<= 6;                
                dwCurr |=  nCh;            
                nBits += 6;                
            }    
            
            //调整数据，将所有的有效数据全部左移到dwCurr的高24位    
            dwCurr <<= 24-nBits;        
        
            // 移位处理    
            for (int i = 0; i < nBits/8; i++)
            {    
                // The group is left-aligned in 24 bits and nBits/8 bytes are taken from the top.
                // For "TQ==", nBits is 12, so one byte, 0x4D, is written, and a lone final
                // character (6 bits) yields no byte. pbDest's length is not checked, so the caller
                // must size it.
                pbDest[pbDest_offset] = (byte)((dwCurr&0x00ff0000) >>16);    
                // 除了有效数据，全部左移出掉    
                dwCurr <<= 8;    
                pbDest_offset++;            
                nWritten++;                
            }    
        }    
        
        pnDestLen.x = nWritten;    
        return true;    
    }   
	
	// 返回基数    
	public static int
    DecodeChar(int ch)    
    {    
        // Stays -1 for anything outside the alphabet, including '=' and negative, sign-extended
        // byte values.
        int v = -1;    
        
        if( ch >= 'A' && ch <= 'Z' )
        {    
            v = ch - 'A' + 0;    
        }
        else if( ch >= 'a' && ch <= 'z')
        {    
            v = ch - 'a' + 26;    
        }
        else if( ch >= '0' && ch <= '9' )
        {    
            v = ch - '0' + 52;    
        }
        else if( ch =='+' )
        {    
            v = 62;    
        }
        else if( ch =='/' )
        {    
            v = 63;    
        } 
            
        return v;    
    }


	// 返回所需要的存放数据的缓冲区长度    
	public static int EncodeGetRequiredLength(int nSrcLen)
    {
        // Example: 12 bytes need (12 + 2) / 3 * 4 = 16 characters, and 13 bytes need 20.
        int nRet=(nSrcLen + 2) / 3 * 4;
	return nRet;
    }

	public static void main(String [] argv)
	{
		byte [] BinMsgId = new byte [12];
		BinMsgId[0] = '1';
		BinMsgId[1] = '2';
		BinMsgId[2] = '3';
		BinMsgId[3] = '4';
		BinMsgId[4] = '5';
		BinMsgId[5] = '6';
		BinMsgId[6] = '7';
		BinMsgId[7] = '8';
		BinMsgId[8] = '9';
		BinMsgId[9] = 'a';
		BinMsgId[10] = 'b';
		BinMsgId[11] = 'c';
		// The buffer is longer than the 16 characters written, so its trailing zero bytes end the
		// string for byte2str_cstyle.
		byte [] EncodedStr = new byte [23]; /*(9~12) -> (16~23)*/
		Encode(BinMsgId, 12, EncodedStr, 23);
		byte2str_cstyle(EncodedStr);
	}
	
	 /**
	 * 将byte数组从开头到最后一个0之前的字符之前作为字符串返回，不含最后一个0（C语言风格）
	 * 
	 * @param value
	 *            传入的字节数组
	 * @return 以C语言风格 初始为0结尾的内容为字符串，不含最后的0
	 */
	public static String byte2str_cstyle(byte[] value){
		
		int len  = strlen(value);
		byte[] content = new byte[len];

		System.arraycopy(value, 0, content, 0, len);

			// Decodes with the platform default charset.
			String result = new String(content);
		return result;
	}
	
	/**
	 * 计算字节数组的C风格的字符串长度
	 *
	 * @param pbuffer 字节数组
	 * @return 字符串长度
	 */
	public static int strlen(byte[] pbuffer){
		int len = 0;

		// Stops at the first zero byte; if there is none, the whole array length is returned.
		for (int i=0;i<pbuffer.length;i++){
			if (pbuffer[i] == 0)
				break;
			len++;
		}
		return len;
	}
}
