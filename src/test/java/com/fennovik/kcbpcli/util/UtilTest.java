/*
 * Checks the helpers that build and read request text, with no state shared between the tests.
 * Misc's escaping turns @ & % = and the comma into @ codes. API_SetValue, API_GetValueN and
 * API_FindValueByName work on a C-style byte buffer. CBase64 is compared with java.util.Base64,
 * and Cryption's password cipher is checked in a round trip under a key.
 */
package com.fennovik.kcbpcli.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.fennovik.kcbpcli.KCBPInt;
import com.fennovik.kcxp.KCXPPint;

/**
 * The rules the request text rests on: escaping, Base64 and the password cipher.
 */
class UtilTest {

	@Test
	void escapingRoundTrips() {
		String plain = "a@b&c%d=e,f 中";
		String encoded = Misc.str_Encode(plain);
		// Space and 中 pass through unchanged, while @ & % = , become @40 @26 @25 @3D @2C.
		assertEquals("a@40b@26c@25d@3De@2Cf 中", encoded);
		assertEquals(plain, Misc.str_Decode(encoded));
		// an '@' that starts no code stays as it is
		assertEquals("@x@", Misc.str_Decode("@x@"));
	}

	@Test
	void setValueEscapesKeyAndValueAndGetValueFindsOnlyAfterAmpersand() {
		byte[] buf = new byte[256];
		// len carries the text length from call to call; each call after the first puts an '&'
		// before its pair.
		KCXPPint len = new KCXPPint(0);
		assertEquals(0, Misc.API_SetValue("k=1", "v&w", buf, buf.length, len, true));
		assertEquals(0, Misc.API_SetValue("n", "值", buf, buf.length, len, true));
		String text = Misc.byte2str_cstyle(buf);
		assertEquals("k@3D1=v@26w&n=值", text);
		assertEquals(Misc.str2byte(text).length, len.x);
		assertEquals("值", Misc.API_GetValueN("n", text));
		// The first pair's key is stored escaped, as k@3D1, at the start of the text with no '&'
		// before it; looking it up as "k=1" gives null.
		assertNull(Misc.API_GetValueN("k=1", text));
		// A null value gives 2, and a buffer size equal to the used length gives 1; the text
		// checked below shows that neither call added anything.
		assertEquals(2, Misc.API_SetValue("m", null, buf, buf.length, len, true));
		assertEquals(1, Misc.API_SetValue("m", "x", buf, len.x, len, true));

		// without a key the value goes in as it is, and a lookup without a key gives the whole text
		assertEquals(0, Misc.API_SetValue("", "&raw=1", buf, buf.length, len, true));
		assertEquals("k@3D1=v@26w&n=值&raw=1", Misc.byte2str_cstyle(buf));
		byte[] whole = new byte[256];
		KCBPInt wholeLen = new KCBPInt();
		assertEquals(0, Misc.API_FindValueByName("", whole, wholeLen, buf));
		// An empty name copies the whole text, with the same length as len.x.
		assertEquals(len.x, wholeLen.x);
		assertEquals(Misc.byte2str_cstyle(buf), Misc.byte2str_cstyle(whole));

		assertEquals("a@b", Misc.str_Decode(Misc.API_PbEncode("a@b")));
	}

	@Test
	void base64RoundTrips() {
		// Lengths 0 to 5 cover every remainder mod 3, so output with zero, one and two '=' padding
		// characters is checked.
		for (int n = 0; n <= 5; n++) {
			byte[] data = new byte[n];
			for (int i = 0; i < n; i++)
				data[i] = (byte) (250 + i * 37);
			byte[] encoded = new byte[CBase64.EncodeGetRequiredLength(n)];
			assertEquals(encoded.length, CBase64.Encode(data, n, encoded, encoded.length));
			assertEquals(java.util.Base64.getEncoder().encodeToString(data), new String(encoded));
			// The output is given three spare bytes; size.x reports the true decoded length.
			byte[] decoded = new byte[n + 3];
			KCBPInt size = new KCBPInt();
			CBase64.Decode(encoded, encoded.length, decoded, size);
			assertEquals(n, size.x);
			assertArrayEquals(data, java.util.Arrays.copyOf(decoded, n));
		}
		// Three input bytes need four output characters, so a 3-byte output buffer gives -1.
		assertEquals(-1, CBase64.Encode(new byte[3], 3, new byte[3], 3));
	}

	@Test
	void passwordCipherRoundTrips() {
		byte[] cipher = new byte[33];
		// A 6-character password gives a 12-byte cipher, and a 7-character one below also gives
		// 12.
		assertEquals(12, Cryption.EncryptPassword("KCXP00".getBytes(), "888888".getBytes(), cipher, cipher.length));
		byte[] plain = new byte[33];
		assertEquals(0, Cryption.DecryptPassword("KCXP00".getBytes(), cipher, plain, plain.length));
		assertEquals("888888", Misc.byte2str_cstyle(plain));
		// only the padding is cut, and an output larger than the plain buffer is filled
		assertEquals(12, Cryption.EncryptPassword("KCXP00".getBytes(), "88 88 8".getBytes(), cipher, cipher.length));
		byte[] large = new byte[200];
		assertEquals(0, Cryption.DecryptPassword("KCXP00".getBytes(), cipher, large, large.length));
		assertEquals("88 88 8", Misc.byte2str_cstyle(large));

		byte[] other = new byte[33];
		Cryption.DecryptPassword("OTHER".getBytes(), cipher, other, other.length);
		// The return of DecryptPassword is not checked here, only that a different key does not
		// give back the password.
		assertEquals(false, "888888".equals(Misc.byte2str_cstyle(other)));
		// A 49-byte password gives 3 here instead of a cipher length such as 12.
		assertEquals(3, Cryption.EncryptPassword("u".getBytes(), "p".repeat(49).getBytes(), cipher, cipher.length));
	}
}
