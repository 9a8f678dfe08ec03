/*
 * Encrypts and decrypts short passwords with IDEA in CBC mode, keyed by the user name, and carries
 * the ciphertext as Base64 text. EncryptPassword pads the password with spaces to whole 8-byte
 * blocks, runs idea_cryption and Base64-encodes the result; DecryptPassword decodes, decrypts and
 * strips the trailing spaces. idea_cryption builds the key schedule from the first 16 bytes of the
 * user buffer and uses its first 8 bytes as the IV. For decryption it inverts that schedule before
 * running idea_cbc_encrypt. Blocks travel as two big-endian 32-bit words, split into four 16-bit
 * halves for the rounds.
 */
package com.fennovik.kcbpcli.util;

import com.fennovik.kcbpcli.KCBPInt;

public class Cryption {

	/**
	 * Direction flags shared by idea_cryption and idea_cbc_encrypt; block and key sizes are in
	 * bytes.
	 */
	public static final int IDEA_ENCRYPT = 1;
	public static final int IDEA_DECRYPT = 0;
	public static final int IDEA_BLOCK = 8;
	public static final int IDEA_KEY_LENGTH = 16;
	
	/**
	 * Length limits in bytes; the working buffers allocate one extra byte for a terminating zero.
	 */
	public static final int KCBP_USER_SIZE = 64;
	public static final int KCBP_PASSWORD_SIZE = 128;
	public static final int KCBP_USER_NAME_SIZE = 32;
	
	/**
	 * Round trip of a fixed user name and password through EncryptPassword and DecryptPassword;
	 * both return codes are discarded.
	 */
	public static void main(String[] args) {
		//Test
		byte[] szUserName = new byte[KCBP_USER_NAME_SIZE+1];
		byte[] szPlainPassword = new byte[KCBP_PASSWORD_SIZE+1];
		byte[] szCipherPassword = new byte[KCBP_PASSWORD_SIZE+1];
		byte[] szCipherPassword1 = new byte[KCBP_PASSWORD_SIZE+1];
		int ret = 0;
		
		// 清空密码和用户名
		Misc.memset(szUserName, 0, szUserName.length);
		Misc.memset(szPlainPassword, 0, szPlainPassword.length);
		Misc.memset(szCipherPassword, 0, szCipherPassword.length);
		
		// 要登录的用户名和密码
		String username="KCXP00";
		String password="777777";
		System.arraycopy(username.getBytes(), 0, szUserName, 0, username.getBytes().length);
		System.arraycopy(password.getBytes(), 0, szPlainPassword, 0, password.getBytes().length);	

		ret = EncryptPassword(szUserName, szPlainPassword, szCipherPassword, szCipherPassword.length-1);
		ret = DecryptPassword(szUserName, szCipherPassword, szCipherPassword1, szCipherPassword1.length);
	}
	/**
	 * Returns 1 for a null argument or non-positive size, 2 if the user name exceeds 64 bytes, 3
	 * if the password exceeds 48 bytes, 4 if nOutSize is too small, 5 if the cipher fails,
	 * otherwise the value from CBase64.Encode. The zero-padded user buffer is the key, so a name
	 * shorter than 16 bytes is keyed with trailing zeros.
	 */
	public static int EncryptPassword(byte[] szUserName, byte[] szPassword, byte[] szOutputPassword, int nOutSize ) {
		byte[] szUser =	new byte[KCBP_USER_SIZE+1];
		byte[] szPlainPassword =	new byte[KCBP_PASSWORD_SIZE+1];
		byte[] szCipherPassword =	new byte[KCBP_PASSWORD_SIZE+1];
		int ret = 0;
		if (szUserName == null || szPassword == null || 
			szOutputPassword == null ||	nOutSize <= 0) {
			return 1;
		}
		if (Misc.strlen(szUserName) > KCBP_USER_SIZE) {
			return 2;
		}
		if (Misc.strlen(szPassword) > KCBP_PASSWORD_SIZE/2-16) {
			return 3;
		}
		// Required size is the Base64 length of the padded ciphertext: a 6-byte password pads to
		// 8, and 8*4/3 + 8*4%3 = 10 + 2 = 12.
		if (nOutSize < (((Misc.strlen(szPassword)+7)/8*8)*4/3+((Misc.strlen(szPassword)+7)/8*8)*4%3)) {
			return 4;
		}
		Misc.memset(szUser, 0, szUser.length);
		Misc.memset(szPlainPassword, 0, szPlainPassword.length);
		
		Misc.strcpy(szUser, szUserName);
		Misc.strcpy(szPlainPassword, szPassword);
		
		// pad the password with spaces up to a whole number of IDEA blocks
		int  nPasswordLen = (Misc.strlen(szPlainPassword)+IDEA_BLOCK-1)/IDEA_BLOCK*IDEA_BLOCK;
		
		// Example: strlen 6 gives nPasswordLen 8, so bytes 6 and 7 become spaces; a length already
		// a multiple of 8 gets no padding.
		int contentlen = Misc.strlen(szPlainPassword);
		for (int i=contentlen;i<nPasswordLen;i++){
			szPlainPassword[i]=' ';
		}	
		// The ciphertext is as long as the padded input, so nPasswordLen bytes are encoded.
		ret = idea_cryption( szUser, IDEA_KEY_LENGTH, IDEA_ENCRYPT, szPlainPassword, nPasswordLen, szCipherPassword);
		if (ret != 0) {
			return 5;
		}
		
		ret = CBase64.Encode( szCipherPassword, nPasswordLen, szOutputPassword, nOutSize );
		
		return ret;
	}

	/**
	 * Return codes mirror EncryptPassword, with the input limit raised to 128 Base64 characters;
	 * on success returns 0 after copying the recovered zero-terminated password.
	 */
	public static int DecryptPassword(byte[] szUserName, byte[] szPassword, byte[] szOutputPassword, int nOutSize) {
		byte[] szUser =	new byte[KCBP_USER_SIZE+1];
		byte[]	szPlainPassword =	new byte[KCBP_PASSWORD_SIZE+1];
		byte[]	szDecodePassword =	new byte[KCBP_PASSWORD_SIZE+1];
		int  i,ret;

		if (szUserName == null || szPassword == null || 
			szOutputPassword == null ||	nOutSize <= 0) {
			return 1;
		}
		// An empty input clears the whole output buffer; the checks below still run afterwards.
		if (Misc.strlen(szPassword) == 0) {
			Misc.memset( szOutputPassword, 0, szOutputPassword.length);
		}
		if (Misc.strlen(szUserName) > KCBP_USER_SIZE) {
			return 2;
		}
		if (Misc.strlen(szPassword) > KCBP_PASSWORD_SIZE) {
			return 3;
		}
		if (nOutSize < Misc.strlen(szPassword)*3/4) {
			return 4;
		}
		Misc.memset(szPlainPassword, 0, szPlainPassword.length);
		Misc.memset(szUser, 0, szUser.length);
		
		Misc.strcpy(szUser, szUserName);
		KCBPInt decodelen = new KCBPInt();
		// Decoding is given the full array length rather than the string length; the decoded byte
		// count lands in decodelen.x.
		CBase64.Decode( szPassword, szPassword.length, szDecodePassword, decodelen);
		ret = idea_cryption( szUser, IDEA_KEY_LENGTH, IDEA_DECRYPT, szDecodePassword, decodelen.x, szPlainPassword);
		if (ret != 0) {
			return 5;
		}
		// Removes the space padding by scanning back from the last non-zero byte, so a recovered
		// "abc     " becomes "abc"; spaces that ended the original password go too.
		for (i=Misc.strlen(szPlainPassword)-1; i>=0; i--) {
			if (szPlainPassword[i]== ' ') {
				szPlainPassword[i]= 0;	
			} else {
				break;
			}
		}
		// Copies at most the 129-byte work buffer, however large nOutSize is.
		System.arraycopy(szPlainPassword, 0, szOutputPassword, 0, Math.min(nOutSize, szPlainPassword.length));
		return 0;
	}
	
	/**
	 * Returns -1 unless keyStringLen is 16 and bEncryption is IDEA_ENCRYPT or IDEA_DECRYPT,
	 * otherwise 0; outData receives the result.
	 */
	static int idea_cryption(byte[] keyDERString, int keyStringLen, int bEncryption, byte[] inData, int inLen, byte[] outData) {
		IDEA_KEY_SCHEDULE eks = new IDEA_KEY_SCHEDULE();
		IDEA_KEY_SCHEDULE dks = new IDEA_KEY_SCHEDULE();
		byte[] iv = new byte[8];
		
		if (keyStringLen != IDEA_KEY_LENGTH) {
			return -1;
		}
		
		idea_set_encrypt_key( keyDERString, eks);
		// the IV is the first 8 bytes of the key
		System.arraycopy(keyDERString, 0, iv, 0, 8);
		
		if (bEncryption == IDEA_ENCRYPT) {
			idea_cbc_encrypt( inData, 0, outData, 0, inLen, eks, iv, IDEA_ENCRYPT);	
		} else if (bEncryption == IDEA_DECRYPT) {
			// Decryption reuses the same round function with the inverted schedule.
			idea_set_decrypt_key (eks, dks);
			// idea_cbc_encrypt writes the last ciphertext block back into iv, so the second call
			// continues the chain from the first block just as a single call over inLen bytes
			// would.
			idea_cbc_encrypt( inData, 0, outData, 0, 8, dks, iv, IDEA_DECRYPT);
			idea_cbc_encrypt( inData, 8, outData, 8, inLen-8, dks, iv, IDEA_DECRYPT);
		} else {
			return -1;
		}
		
		return 0;
	}
	
	/**
	 * Builds the decryption subkeys from the encryption schedule in reverse round order.
	 * Multiplicative keys become their inverse mod 65537, and additive keys their negation mod
	 * 65536, swapped. Each round's two multiply-add keys are copied from the round before. Reading
	 * starts at the output transform at offset 48 and steps back 6 per round; 9 passes write 4
	 * words each, plus 2 more on the first 8, for 52.
	 */
	static void idea_set_decrypt_key(IDEA_KEY_SCHEDULE ek, IDEA_KEY_SCHEDULE dk) {
		int r;
		int[] tp = dk.data;
		int tp_offset = 0;
		int[] fp = ek.data;
		int fp_offset = 48;
		int t;

		for (r = 0; r < IDEA_BLOCK + 1; r++) {
			tp[tp_offset++]= inverse( fp[fp_offset]);
			tp[tp_offset++]= (int)(((0x10000L-fp[fp_offset+2])& 0xffff));
			tp[tp_offset++]= (int)(((0x10000L-fp[fp_offset+1])& 0xffff));
			tp[tp_offset++]= inverse(fp[fp_offset+3]);
			if( r == IDEA_BLOCK ) break;
			fp_offset -= 6; 
			tp[tp_offset++]= fp[fp_offset+4];
			tp[tp_offset++]= fp[fp_offset+5];
		}

		// The first and last groups keep their additive keys unswapped, so the swap made in the
		// loop is undone for entries 1-2 and 49-50.
		tp = dk.data;
		tp_offset = 0;
		t = tp[1];
		tp[1] = tp[2];
		tp[2] = t;
		
		t = tp[49];
		tp[49] = tp[50];
		tp[50] = t;
	}
		
    // multiplicative inverse modulo 0x10001
    static int inverse(int xin) 
    {
	long n1, n2, q, r, b1, b2, t;
	// Zero stands for 65536, which is its own inverse modulo 65537, so it maps back to 0.
	if (xin == 0)
		b2=0;
	else {
		n1 = 0x10001;
		n2 = xin;
		b2 = 1;
		b1 = 0;

		// Extended Euclid: b2 tracks the coefficient of xin, and a negative result is lifted by
		// 65537 once the remainder reaches zero. Example: inverse(2) is 32769, since 2*32769 =
		// 65538 = 65537 + 1.
		do {
			r = (n1 % n2);
			q = (n1 - r) / n2;
			if (r == 0) {
				if (b2 < 0)
					b2 = b2 + 0x10001L;
			}
			else {
				n1 = n2;
				n2 = r;
				t = b2;
				b2 = b1 - q*b2;
				b1 = t;
				}
		} while (r != 0);
	}

	return((int)b2);
    }
    
    /**
     * Loads the 128-bit key as eight big-endian 16-bit words. Each next group of eight comes from
     * rotating the key left by 25 bits, so a new word is (w[i+1] << 9 | w[i+2] >> 7) & 0xffff over
     * the previous group. The last group stops after six words, so 8 + 5*8 + 6 fills all 54
     * entries.
     */
    static void idea_set_encrypt_key(byte[] key, IDEA_KEY_SCHEDULE ks) {
		int i;
		int kt_offset = 0;
		int kf_offset = 0;
		int[] kf, kt;
		int r0,r1,r2;
	    int offset = 0;
		kt=ks.data;
		kt[0]=readShort(key, offset);
		offset+=2;
		kt[1]=readShort(key, offset);
		offset+=2;
		kt[2]=readShort(key, offset);
		offset+=2;
		kt[3]=readShort(key, offset);
		offset+=2;
		kt[4]=readShort(key, offset);
		offset+=2;
		kt[5]=readShort(key, offset);
		offset+=2;
		kt[6]=readShort(key, offset);
		offset+=2;
		kt[7]=readShort(key, offset);
		offset+=2;
		kf = kt;
		kt_offset += 8;
		for (i = 0; i < 6; i++) {
			r2 = kf[kf_offset+1];
			r1 = kf[kf_offset+2];
			kt[kt_offset++] = ( (r2 << 9 | r1 >> 7)&0x0000ffff);
			r0 = kf[kf_offset+3];
			kt[kt_offset++] = ((r1 << 9 | r0 >> 7)&0x0000ffff);
			r1 = kf[kf_offset+4];
			kt[kt_offset++] = ((r0 << 9 | r1 >> 7)&0x0000ffff);
			r0 = kf[kf_offset+5];
			kt[kt_offset++] = (( r1 << 9 | r0 >> 7)&0x0000ffff);
			r1 = kf[kf_offset+6];
			kt[kt_offset++] = ((r0 << 9 | r1 >> 7)&0x0000ffff);
			r0 = kf[kf_offset+7];
			kt[kt_offset++] = ( ( r1 << 9 | r0 >> 7)&0x0000ffff);
			r1 = kf[kf_offset+0];
			if (i >= 5) break;
			kt[kt_offset++] = ( ((r0 << 9 | r1 >> 7)&0x0000ffff));
			kt[kt_offset++] = ( ((r1 << 9 | r2 >> 7)&0x0000ffff));
			kf_offset += 8;
		}
	}

	/**
	 * CBC over 8-byte blocks read as two big-endian 32-bit words. Encrypting XORs each plaintext
	 * block with the previous ciphertext block, the IV first, before idea_encrypt. Decrypting runs
	 * idea_encrypt with the decryption schedule, then XORs with the previous ciphertext block.
	 * Both paths write the last ciphertext block back into iv so a later call continues the chain.
	 */
	static void idea_cbc_encrypt(byte[] in, int inoffset, byte[] out, int outoffset, long length, IDEA_KEY_SCHEDULE ks, byte[] iv, int encrypt)
	{
		long  tin0 = 0 , tin1 = 0;
		long  l = length;
		long tout0, tout1, xor0, xor1;
		long[] tin = new long[2];
		int iv_offset = 0;
		int in_offset = inoffset;
		int out_offset = outoffset;
		if(encrypt != 0) {
			tout0 = readLong(iv, iv_offset);
			iv_offset+= 4;
			tout1 = readLong(iv, iv_offset);
			iv_offset +=4;
			
			iv_offset-=8;
            
			// l counts bytes left after the current block, and l == -8 at the end means length was
			// a multiple of 8. Example: length 12 runs one full block and leaves l = -4, a 4-byte
			// final block.
			for(l -= 8; l >= 0; l-=8)
			{
				tin0 = readLong(in, in_offset);
				in_offset+=4;
				tin1 = readLong(in, in_offset);
				in_offset+=4;
				tin0 ^= tout0;
				tin1 ^= tout1;
				tin[0] = tin0;
				tin[1] = tin1;
				idea_encrypt(tin, ks);
				tout0 = tin[0];
				writeLong(tout0, out,  out_offset);
				out_offset+=4;
				tout1 = tin[1];
				writeLong(tout1, out,  out_offset);
				out_offset+=4;
			}
			// A short final block is read partially but encrypted and written as a full 8 bytes,
			// rounding the output up.
			if(l != -8) {
				LongRef lref1 = new LongRef(tin0);
				LongRef lref2 = new LongRef(tin1);
				readPartialLong(in, in_offset, lref1, lref2, (int)(l+8));
				tin0 = lref1.l;
				tin1 = lref2.l;

				tin0 ^= tout0;
				tin1 ^= tout1;
				tin[0] = tin0;
				tin[1] = tin1;
				idea_encrypt(tin, ks);
				tout0 = tin[0];
				writeLong(tout0, out,  out_offset);
				out_offset+=4;
				tout1 = tin[1];
				writeLong(tout1, out,  out_offset);
				out_offset+=4;
			}
			writeLong(tout0, iv,  iv_offset);
			iv_offset+=4;
			writeLong(tout1, iv,  iv_offset);
			iv_offset+=4;
		} else {
			xor0 = readLong(iv, iv_offset);
			iv_offset+=4;
			xor1 = readLong(iv, iv_offset);
			iv_offset+=4;
			
			iv_offset-=8;

			for(l -= 8; l >= 0; l-=8)
			{
				tin0 = readLong(in, in_offset);
				in_offset+=4;
				tin[0] = tin0;
				tin1 = readLong(in, in_offset);
				in_offset+=4;
				tin[1] = tin1;
				idea_encrypt(tin, ks);
				tout0 = tin[0] ^ xor0;
				tout1 = tin[1] ^ xor1;
				writeLong(tout0, out,  out_offset);
				out_offset+=4;
				writeLong(tout1, out,  out_offset);
				out_offset+=4;
				xor0 = tin0;
				xor1 = tin1;
			}
			if(l != -8) {
				tin0 = readLong(in, in_offset);
				in_offset+=4;
				tin[0] = tin0;
				tin1 = readLong(in, in_offset);
				in_offset+=4;
				tin[1] = tin1;
				idea_encrypt(tin, ks);
				tout0 = tin[0] ^ xor0;
				tout1 = tin[1] ^ xor1;
				// For a short final block only the remaining l+8 plaintext bytes are written.
				writePartialLong(tout0, tout1, out,  out_offset, (int)(l+8));
				xor0 = tin0;
				xor1 = tin1;
			}

			writeLong(xor0, iv,  iv_offset);
			iv_offset+=4;
			writeLong(xor1, iv,  iv_offset);
			iv_offset+=4;
		}
		// Working values are zeroed before returning.
		xor1 = 0;
		xor0 = 0;
		tin1 = 0;
		tin0 = 0;
		tout1 = 0;
		tout0 = 0;
		tin[0] = tin[1] = 0;
	}
	
	/**
	 * Combines two bytes into a 16-bit word, high byte first.
	 */
	static int readShort(byte[] c, int offset) 
    {
        int idata;
        idata = c[offset];
        idata <<= 8;
        offset++;
        idata |= c[offset];
        return idata;
    }
	/**
	 * Reads four bytes big-endian as an unsigned value; bytes 01 02 03 04 give 0x01020304.
	 */
	static long readLong(byte[] c, int offset) 
    {
        long ldata1, ldata2, ldata3, ldata4, ldata;
        int cvalue;
        cvalue = c[offset];
		cvalue &= 0xFF;
        ldata1 = cvalue;
        ldata1 <<= 24;
        offset++;
        cvalue = c[offset];
		cvalue &= 0xFF;
        ldata2 = cvalue;
        ldata2 <<= 16;
        offset++;
        cvalue = c[offset];
		cvalue &= 0xFF;
        ldata3 = cvalue;
        ldata3 <<= 8;
        offset++;
        cvalue = c[offset];
		cvalue &= 0xFF;
        ldata4 = cvalue;
        offset++;
        ldata = ldata1 | ldata2 | ldata3 | ldata4;
		return ldata;
    }
	/**
	 * Reads the n bytes, 1 to 8, of a short final block by entering the switch at case n and
	 * falling through, walking backward from offset+n. Bytes 4-7 feed lref2 and bytes 0-3 feed
	 * lref1. Any other n leaves both zero.
	 */
	static int readPartialLong(byte[] c, int offset, LongRef lref1, LongRef lref2, int n) 
    {
        int cvalue;
		long l1 = 0, l2 = 0;
		offset += n;
		switch (n)
		{
		case 8: offset--; cvalue = c[offset]; l2 = cvalue;
		case 7: offset--; cvalue = c[offset];cvalue <<= 8; l2 = cvalue;
		case 6: offset--; cvalue = c[offset];cvalue <<= 16; l2 = cvalue;
		case 5: offset--; cvalue = c[offset];cvalue <<= 24; l2 = cvalue;
		case 4: offset--; cvalue = c[offset]; l1 = cvalue;
		case 3: offset--; cvalue = c[offset];cvalue <<= 8; l1 = cvalue;
		case 2: offset--; cvalue = c[offset];cvalue <<= 16; l1 = cvalue;
		case 1: offset--; cvalue = c[offset];cvalue <<= 24; l1 = cvalue;
		default:
			break;
		}
		lref1.l = l1;
		lref2.l = l2;
		return 0;
	}
	/**
	 * Counterpart of readPartialLong: writes the first n bytes of the big-endian pair l1, l2,
	 * walking back from offset+n; any other n writes nothing.
	 */
	static int writePartialLong(long l1, long l2, byte[] c, int offset, int n) 
    {
		offset += n;
		switch (n)
		{
		case 8: offset--; c[offset] = (byte)(l2 & 0xff); 
		case 7: offset--; c[offset] = (byte)((l2 >> 8) & 0xff);
		case 6: offset--; c[offset] = (byte)((l2 >> 16) & 0xff);
		case 5: offset--; c[offset] = (byte)((l2 >> 24) & 0xff);
		case 4: offset--; c[offset] = (byte)(l1 & 0xff); 
		case 3: offset--; c[offset] = (byte)((l1 >> 8) & 0xff);
		case 2: offset--; c[offset] = (byte)((l1 >> 16) & 0xff);
		case 1: offset--; c[offset] = (byte)((l1 >> 24) & 0xff);
		default:
			break;
		}
		return 0;
	}
	/**
	 * Writes the low 32 bits of ldata big-endian into four bytes.
	 */
	static int writeLong(long ldata, byte[] c, int offset)
    {      
        c[offset] = (byte)((ldata >> 24) & 0xff);
        offset++;
        c[offset] = (byte)((ldata >> 16) & 0xff);
        offset++;
        c[offset] = (byte)((ldata >> 8) & 0xff);
        offset++;
        c[offset] = (byte)(ldata & 0xff);
        offset++;
		return 0;
    }
	/**
	 * Transforms one block in place, with d[0] and d[1] each holding two 16-bit halves. Eight
	 * rounds consume subkeys 0-47, and the output transform uses 48-51 and undoes the last round's
	 * middle swap. This lets the same function decrypt when given the inverted schedule.
	 */
	static void idea_encrypt(long[] d, IDEA_KEY_SCHEDULE key)
	{
		long  x1 = 0,x2 = 0,x3 = 0,x4 = 0,t0 = 0,t1 = 0,ul = 0;
		x2 = d[0];
		x1 = x2>>16;
		x4 = d[1];
		x3 = x4>>16;
		
		int[] p = key.data;
		int p_offset = 0;
		
		// All seven working values travel between rounds through params, since each E_IDEA call
		// must update them.
		long[] params = new long[7];
		params[0] = x1;
		params[1] = x2;
		params[2] = x3;
		params[3] = x4;
		params[4] = t0;
		params[5] = t1;
		params[6] = ul;
		
		p_offset = E_IDEA(0, p, p_offset, params);
		p_offset = E_IDEA(1, p, p_offset, params);
		p_offset = E_IDEA(2, p, p_offset, params);
		p_offset = E_IDEA(3, p, p_offset, params);
		p_offset = E_IDEA(4, p, p_offset, params);
		p_offset = E_IDEA(5, p, p_offset, params);
		p_offset = E_IDEA(6, p, p_offset, params);
		p_offset = E_IDEA(7, p, p_offset, params);
		
		x1 = params[0];
		x2 = params[1];
		x3 = params[2];
		x4 = params[3];
		t0 = params[4];
		t1 = params[5];
		ul = params[6];

		x1&=0xffff;
		x1=idea_mul(x1,p[p_offset],ul);
		p_offset++;
		t0 = (x3+p[p_offset++])&0xffff;
		t1 = (x2+p[p_offset++])&0xffff;
		x4 &= 0xffff;
		x4 = idea_mul(x4,p[p_offset],ul);
		
		d[0] = ((x1 & 0xffff)<<16)|(t0&0xffff);
		d[1] = ((t1&0xffff)<<16)|(x4&0xffff);
	}
	
	// one IDEA round; state is passed in and out through params
	static int E_IDEA(int num, int[] p, int p_offset, long[] params)
	{
		long x1 = 0, x2 = 0, x3 = 0, x4 = 0, t0 = 0, t1 = 0, ul = 0;
		x1 = params[0]; x2 = params[1]; x3 = params[2]; x4 = params[3]; t0 = params[4]; t1 = params[5]; ul = params[6];
		// Multiplies x1 and x4 and adds to x2 and x3 using four subkeys, mixes through two more
		// multiplications, then swaps x2 and x3 through ul; returns p_offset advanced by 6.
		x1&=0xffff;
		x1=idea_mul(x1,p[p_offset],ul);
		p_offset++;
		x2 += p[p_offset++];
		x3 += p[p_offset++];
		x4 &= 0x0000FFFF;
		x4 = idea_mul(x4,p[p_offset],ul);
		p_offset++;
		t0 = (x1^x3)&0xffff;
		t0 = idea_mul(t0,p[p_offset],ul);
		p_offset++;
		// t0 and t1 form the multiply-add layer, and both are XORed into all four words.
		t1 = ((t0+(x2^x4))&0xffff);
		t1 = idea_mul(t1,p[p_offset],ul);
		p_offset++;
		t0 += t1;
		x1 ^= t1;
		x4 ^= t0;
		ul = x2^t0;
		x2 = x3^t1;
		x3 = ul;

		params[0] = x1; params[1] = x2; params[2] = x3; params[3] = x4; params[4] = t0; params[5] = t1; params[6] = ul;
		return p_offset;
	}
	
	/**
	 * Prints all 54 schedule entries as nine comma-separated rows of six.
	 */
	static void show_IDEA_KEY(IDEA_KEY_SCHEDULE key) {
		for(int i=0;i<9;i++) {
			for (int j=0;j<6;j++) {
				System.out.print(key.data[i*6+j]);
				System.out.print(",");
			}
			System.out.println("");
		}
	}
	/**
	 * Multiplies modulo 65537 with 0 standing for 65536; only the low 16 bits of the result count.
	 * A nonzero product reduces as low half minus high half, so 2*32769 = 0x10002 gives 2 - 1 = 1,
	 * and r >> 16 adds 1 back when that difference is negative. A zero product means one factor is
	 * 0, giving 1 - a - b: a=0, b=5 yields -4, whose low 16 bits 65532 equal -5 mod 65537.
	 */
	static long idea_mul(long a, long b, long ul)
	{
		long r;
		ul = a*b;
		if(ul != 0)
		{
			r = (ul&0xffff) - (ul>>16);
			r -= r>>16;
		}
		else
			r = -(int)a - b + 1;
		return (r);
	}

}
