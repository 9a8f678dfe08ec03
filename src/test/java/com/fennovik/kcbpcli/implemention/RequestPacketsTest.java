/*
 * Sends an asynchronous request to a queue that nothing reads, then takes its packets straight off
 * that queue through a separate KCXP connection. Each packet is parsed with CKCBPECI's own packet
 * and header code, and its parity and EOP flags are checked. A 10 x 4084-character value is
 * expected to span 11 packets, with EOP & 2 set only on every eighth packet and EOP & 1 marking
 * the last.
 */
package com.fennovik.kcbpcli.implemention;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fennovik.kcbpcli.KCBPClient;
import com.fennovik.kcbpcli.KCBPHandle;
import com.fennovik.kcbpcli.StandIn;
import com.fennovik.kcbpcli.tagCallCtrl;
import com.fennovik.kcxp.KCXPAPI;
import com.fennovik.kcxp.KCXPGMO;
import com.fennovik.kcxp.KCXPMD;
import com.fennovik.kcxp.KCXPOD;
import com.fennovik.kcxp.KCXPPint;

/**
 * The packets of a request as they lie on the queue, read back with CKCBPECI's own header code.
 */
class RequestPacketsTest {
	static StandIn standIn;

	@BeforeAll
	static void start() throws Exception {
		standIn = new StandIn();
	}

	@AfterAll
	static void stop() throws Exception {
		standIn.stop();
	}

	@Test
	void eachPacketMarksItsOwnGroupEndAndParity() {
		// a queue no server reads, and no login on it
		KCBPClient client = standIn.client;
		KCBPHandle handle = standIn.handle("raw");
		client.KCBPCLI_SetOption(handle, 14, 0);
		assertEquals(0, client.KCBPCLI_ConnectServer(handle, StandIn.SERVER, StandIn.USER, StandIn.PASSWORD));
		client.KCBPCLI_BeginWrite(handle);
		client.KCBPCLI_SetValue(handle, "big", "x".repeat(10 * 4084));
		tagCallCtrl ctrl = new tagCallCtrl();
		ctrl.nExpiry = 10;
		assertEquals(0, client.KCBPCLI_ACallProgramAndCommit(handle, "test1", ctrl));

		KCXPPint CompCode = new KCXPPint();
		KCXPPint Reason = new KCXPPint();
		KCXPAPI api = new KCXPAPI();
		// A second, separate KCXP connection to the same server opens queue raw and reads it
		// directly.
		api.Connx("127.0.0.1", standIn.port, StandIn.USER, StandIn.PASSWORD, CompCode, Reason);
		KCXPOD od = new KCXPOD();
		od.strObjectName = "raw";
		KCXPPint hobj = new KCXPPint();
		api.Open(od, 0, hobj, CompCode, Reason);
		CKCBPECI eci = new CKCBPECI();
		int nPackets = 0;
		// The loop stops after the packet whose EOP has bit 1 set, and that packet is still
		// counted.
		for (int nEOP = 0; (nEOP & 1) == 0; nPackets++) {
			KCXPMD md = new KCXPMD();
			// The correlation id is set to the packet's index before each Get, with MatchOptions 2
			// and a wait of 5.
			md.strCorrelId = String.valueOf(nPackets);
			KCXPGMO gmo = new KCXPGMO();
			gmo.MatchOptions = 2;
			gmo.WaitInterval = 5;
			// Each buffer is sized by KCBP_SEND_BUF_SIZE, the client's own send buffer size.
			byte[] buffer = new byte[CKCBPECI.KCBP_SEND_BUF_SIZE];
			KCXPPint len = new KCXPPint();
			api.Get(hobj.x, md, gmo, buffer.length, buffer, len, CompCode, Reason);
			assertEquals(0, CompCode.x);
			// KCBPPacket and KCBPPacketHeadCooked are inner classes, so they are created through
			// the eci instance.
			CKCBPECI.KCBPPacket packet = eci.new KCBPPacket();
			eci.Buffer2Packet(buffer, packet, len.x);
			CKCBPECI.KCBPPacketHeadCooked head = eci.new KCBPPacketHeadCooked();
			eci.PacketHeadRaw2Cooked(head, packet.stKCBPPacketHeadRaw);
			assertEquals(0, eci.VerifyParity(packet), "parity of packet " + nPackets);
			nEOP = head.EOP;
			// (nPackets + 1) % 8 is 0 only for index 7 among indexes 0 to 10, so only the eighth
			// packet may have EOP & 2 set.
			assertEquals((nPackets + 1) % 8 == 0 ? 2 : 0, nEOP & 2, "EOP of packet " + nPackets);
		}
		// The 40840-character value, together with the rest of the request, must fill exactly 11
		// packets.
		assertEquals(11, nPackets);
		api.Disconn(0, CompCode, Reason);
	}
}
