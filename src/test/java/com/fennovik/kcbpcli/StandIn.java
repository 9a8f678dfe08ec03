/*
 * Starts a KCBPServerStub on a free local port that accepts the USER and PASSWORD constants and
 * serves queue QUEUE, and builds client handles aimed at it through one shared KCBPClient. Every
 * handle it makes is recorded, so that stop can force-disconnect them all before it stops the
 * server.
 */
package com.fennovik.kcbpcli;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import com.fennovik.kcbpstub.KCBPServerStub;

/**
 * Test helper: the server stand-in on 127.0.0.1, and client handles set up for it.
 */
public class StandIn {
	public static final String SERVER = "KCBP1";
	public static final String USER = "KCXP00";
	public static final String PASSWORD = "888888";
	public static final String QUEUE = "req1";

	public final KCBPClient client = new KCBPClient();
	public final int port;
	private final KCBPServerStub server;
	private final List<KCBPHandle> handles = new ArrayList<KCBPHandle>();

	public StandIn() throws Exception {
		this(freePort());
	}

	public StandIn(int port) throws Exception {
		this.port = port;
		server = KCBPServerStub.start(port, USER, PASSWORD, QUEUE);
	}

	/**
	 * Binding port 0 lets the OS pick a free port, which is released again so that the server can
	 * bind it.
	 */
	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Replies always go to queue ans1, and only the send queue varies, so tests can point a handle
	 * at an unserved queue or at an empty name.
	 */
	public tagKCBPConnectOption option(String sendQueue) {
		tagKCBPConnectOption option = new tagKCBPConnectOption();
		option.szServerName = SERVER;
		option.szAddress = "127.0.0.1";
		option.nPort = port;
		option.szSendQName = sendQueue;
		option.szReceiveQName = "ans1";
		return option;
	}

	/** An initialised handle whose connect option points at the stand-in. */
	public KCBPHandle handle(String sendQueue) {
		KCBPHandle handle = new KCBPHandle();
		client.KCBPCLI_Init(handle);
		client.KCBPCLI_SetConnectOption(handle, option(sendQueue));
		handles.add(handle);
		return handle;
	}

	/**
	 * Fails the calling test through the assertion if the connect does not return 0.
	 */
	public KCBPHandle connect() {
		KCBPHandle handle = handle(QUEUE);
		assertEquals(0, client.KCBPCLI_ConnectServer(handle, SERVER, USER, PASSWORD));
		return handle;
	}

	/**
	 * Every recorded handle is force-disconnected, whatever its state and whatever the return
	 * codes, before the server stops.
	 */
	public void stop() throws Exception {
		for (KCBPHandle handle : handles)
			client.KCBPCLI_DisConnectForce(handle);
		server.stop();
	}
}
