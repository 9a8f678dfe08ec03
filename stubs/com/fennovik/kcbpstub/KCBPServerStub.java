// Stand-in: replaces the KCBP server and its queue server, outside programs that cannot be had (see README).
package com.fennovik.kcbpstub;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.activemq.broker.BrokerFilter;
import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.ConnectionContext;
import org.apache.activemq.command.ConnectionInfo;

import com.fennovik.kcxp.KCXPAPI;
import com.fennovik.kcxp.KCXPGMO;
import com.fennovik.kcxp.KCXPMD;
import com.fennovik.kcxp.KCXPOD;
import com.fennovik.kcxp.KCXPPMO;
import com.fennovik.kcxp.KCXPPint;

/**
 * Stand-in for the KCBP server and the queue server in front of it (outside programs that cannot
 * be had). It starts an embedded ActiveMQ broker on 127.0.0.1 that admits one user, and serves the
 * requests arriving on one request queue as shared/protocol.md describes: login and logout, calls
 * of its programs with and without a transaction, and the publish/subscribe functions of the
 * program "system". Its only real program is "test1", which echoes the request.
 *
 * Start: KCBPServerStub [port [user [password [request queue]]]]; it runs until stopped.
 */
public class KCBPServerStub {
	public static final int DEFAULT_PORT = 61616;
	public static final String DEFAULT_USER = "KCXP00";
	public static final String DEFAULT_PASSWORD = "888888";
	public static final String DEFAULT_QUEUE = "req1";

	static final Charset GBK = Charset.forName("GBK");
	// header fields in wire order
	static final int[] FIELD_SIZES = { 2, 1, 1, 10, 6, 1, 5, 5, 5, 12, 8, 12, 26, 8, 5, 6, 10, 3 };
	static final int VERSION = 0, TYPE = 1, EXTEND = 2, CONNECTION = 3, INDEX = 4, EOP = 5, DEST_NODE = 8,
			ADAPTER = 9, USER = 10, SERIAL = 12, SERVICE = 13, LENGTH = 14, RETURN_CODE = 15, PARITY = 17;
	static final int HEAD_SIZE = 126;
	static final int BODY_SIZE = 4084 - HEAD_SIZE;
	static final int PACKETS_PER_GROUP = 8;
	static final int ERR_PROGRAM = 100, ERR_SERIAL = 101, ERR_REQUEST = 102, ERR_ID = 103;

	private final BrokerService m_broker = new BrokerService();
	private final KCXPAPI m_kcxp = new KCXPAPI();
	private final Map<String, Integer> m_queues = new HashMap<String, Integer>();
	private final Map<String, Request> m_pending = new HashMap<String, Request>();
	private final Set<String> m_serials = new HashSet<String>();
	private final Map<String, Request> m_subscriptions = new LinkedHashMap<String, Request>();
	private final Map<String, String> m_publishers = new HashMap<String, String>();
	private int m_nLastId = 0;
	private volatile boolean m_bRunning = true;
	private Thread m_thread;

	/** One request, gathered from its packets. */
	static class Request {
		String[] head;
		KCXPMD md;
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// escaped key -> escaped value, in the order of the request
		Map<String, String> pairs = new LinkedHashMap<String, String>();
		String topic;
		String receiveQueue;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		String user = args.length > 1 ? args[1] : DEFAULT_USER;
		String password = args.length > 2 ? args[2] : DEFAULT_PASSWORD;
		String queue = args.length > 3 ? args[3] : DEFAULT_QUEUE;
		start(port, user, password, queue);
		System.out.printf("KCBP server stand-in on 127.0.0.1:%d, user %s, request queue %s%n", port, user, queue);
		Thread.currentThread().join();
	}

	public static KCBPServerStub start(int port, final String user, final String password, String queue)
			throws Exception {
		KCBPServerStub server = new KCBPServerStub();
		server.m_broker.setBrokerName("kcbpstub" + port);
		server.m_broker.setPersistent(false);
		server.m_broker.setUseJmx(false);
		server.m_broker.addConnector("tcp://127.0.0.1:" + port);
		server.m_broker.setPlugins(new BrokerPlugin[] { next -> new BrokerFilter(next) {
			@Override
			public void addConnection(ConnectionContext context, ConnectionInfo info) throws Exception {
				if (!user.equals(info.getUserName()) || !password.equals(info.getPassword()))
					throw new SecurityException("user name or password is invalid");
				super.addConnection(context, info);
			}
		} });
		server.m_broker.start();
		server.m_broker.waitUntilStarted();

		KCXPPint CompCode = new KCXPPint();
		KCXPPint Reason = new KCXPPint();
		server.m_kcxp.Connx("127.0.0.1", port, user, password, CompCode, Reason);
		int hRequest = server.open(queue);
		if (CompCode.x != 0 || hRequest < 0)
			throw new IllegalStateException("the stand-in cannot open " + queue + ": " + Reason.x);
		server.m_thread = new Thread(() -> server.serve(hRequest), "kcbp-server-stub");
		server.m_thread.setDaemon(true);
		server.m_thread.start();
		return server;
	}

	public void stop() throws Exception {
		m_bRunning = false;
		m_thread.join();
		m_kcxp.Disconn(0, new KCXPPint(), new KCXPPint());
		m_broker.stop();
		m_broker.waitUntilStopped();
	}

	private void serve(int hRequest) {
		byte[] buffer = new byte[64 * 1024];
		KCXPPint DataLen = new KCXPPint();
		KCXPPint CompCode = new KCXPPint();
		KCXPPint Reason = new KCXPPint();
		while (m_bRunning) {
			KCXPMD md = new KCXPMD();
			KCXPGMO gmo = new KCXPGMO();
			gmo.WaitInterval = 1;
			m_kcxp.Get(hRequest, md, gmo, buffer.length, buffer, DataLen, CompCode, Reason);
			if (CompCode.x != 0) {
				if (Reason.x != KCXPAPI.REASON_NO_MESSAGE)
					return;
				continue;
			}
			if (DataLen.x < HEAD_SIZE)
				continue;
			String[] head = parseHead(buffer);
			Request request = m_pending.get(md.strMsgId);
			if (request == null) {
				request = new Request();
				request.head = head;
				request.md = md;
				m_pending.put(md.strMsgId, request);
			}
			int nLength = Math.min(Integer.parseInt(head[LENGTH].trim()), DataLen.x - HEAD_SIZE);
			request.body.write(buffer, HEAD_SIZE, nLength);
			if ((Integer.parseInt(head[EOP].trim()) & 1) != 0) {
				m_pending.remove(md.strMsgId);
				handle(request);
			}
		}
	}

	static String[] parseHead(byte[] buffer) {
		String[] head = new String[FIELD_SIZES.length];
		int nOffset = 0;
		for (int i = 0; i < FIELD_SIZES.length; i++) {
			head[i] = new String(buffer, nOffset, FIELD_SIZES[i], GBK);
			nOffset += FIELD_SIZES[i];
		}
		return head;
	}

	private void handle(Request request) {
		for (String pair : new String(request.body.toByteArray(), GBK).split("&")) {
			int nEqual = pair.indexOf('=');
			if (nEqual > 0)
				request.pairs.put(pair.substring(0, nEqual), pair.substring(nEqual + 1));
		}
		int nType = Integer.parseInt(request.head[TYPE], 16);
		int nExtend = Integer.parseInt(request.head[EXTEND], 16) & ~8;
		int nConnectionId = Integer.parseInt(request.head[CONNECTION].trim());
		String szSerial = text(request.head[SERIAL]);
		Reply reply = new Reply();

		if (nType == 0) {
			nConnectionId = ++m_nLastId;
		} else if (nType == 2) {
			if (nExtend == 2 && !m_serials.contains(szSerial)) {
				reply.error(ERR_SERIAL, "unknown transaction serial " + szSerial);
			} else {
				call(text(request.head[SERVICE]), request, reply);
				if (reply.nReturnCode == 0 && nExtend == 1) {
					szSerial = "T" + (++m_nLastId);
					m_serials.add(szSerial);
				}
			}
			if (nExtend == 0 || reply.nReturnCode != 0 && nExtend == 1)
				szSerial = "";
		} else if (nType == 9 || nType == 10 || nType == 11 || nType == 4) {
			if (!m_serials.remove(szSerial))
				reply.error(ERR_SERIAL, "unknown transaction serial " + szSerial);
			szSerial = "";
		} else if (nType != 1) {
			reply.error(ERR_REQUEST, "unknown request type " + nType);
		}
		send(request, reply.cut(), nConnectionId, szSerial, reply.nReturnCode, request.md.strMsgId,
				request.md.strReplyToQ, request.md.iLifeTime);
	}

	private void call(String szProgram, Request request, Reply reply) {
		if (szProgram.equals("test1"))
			echo(request, reply);
		else if (szProgram.equals("system"))
			system(request, reply);
		else
			reply.error(ERR_PROGRAM, "program " + szProgram + " not found");
	}

	/**
	 * test1: the request's plain pairs, a status set, a set of their values, then the request's
	 * tables.
	 */
	private void echo(Request request, Reply reply) {
		List<String> keys = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		for (Map.Entry<String, String> pair : request.pairs.entrySet()) {
			String key = pair.getKey();
			if (key.equals("_CA") || key.equals("_ENDIAN") || key.equals("_RC") || key.equals("_CC")
					|| key.equals("_TL") || key.matches("_(RS_|EORS_)?[0-9]+"))
				continue;
			reply.scalars.add("&" + key + "=" + pair.getValue());
			keys.add(unescape(key));
			values.add(unescape(pair.getValue()));
		}
		List<List<String>> rows = new ArrayList<List<String>>();
		rows.add(List.of("0", "0", "success"));
		reply.addTable("status", List.of("flag", "code", "msg"), rows);
		if (!keys.isEmpty())
			reply.addTable("echo", keys, List.of(values));

		for (int n = 1; request.pairs.containsKey("_RS_" + n); n++) {
			String[] info = unescape(request.pairs.get("_RS_" + n)).split(";", -1);
			int nStart = Integer.parseInt(info[3]);
			String szEnd = request.pairs.get("_EORS_" + n);
			int nEnd = szEnd == null ? nStart - 1 : Integer.parseInt(unescape(szEnd));
			List<List<String>> table = new ArrayList<List<String>>();
			for (int r = nStart; r <= nEnd; r++) {
				List<String> cells = new ArrayList<String>();
				for (String cell : request.pairs.getOrDefault("_" + r, "").split(",", -1))
					cells.add(unescape(cell));
				table.add(cells);
			}
			reply.addTable(info[0], List.of(info[2].split(",")), table);
		}
	}

	/**
	 * system: the publish/subscribe functions.
	 */
	private void system(Request request, Reply reply) {
		String function = value(request, "function");
		String id = value(request, "id");
		if ("subscribe".equals(function)) {
			String[] init = value(request, "initstring").split(",", -1);
			request.topic = value(request, "topic");
			request.receiveQueue = init.length > 4 ? init[4] : "";
			String szId = "S" + (++m_nLastId);
			m_subscriptions.put(szId, request);
			reply.scalars.add("&id=" + escape(szId, false));
		} else if ("unsubscribe".equals(function)) {
			if (m_subscriptions.remove(id) == null)
				reply.error(ERR_ID, "unknown subscription " + id);
		} else if ("registerpublisher".equals(function)) {
			String szId = "P" + (++m_nLastId);
			m_publishers.put(szId, value(request, "topic"));
			reply.scalars.add("&id=" + escape(szId, false));
		} else if ("deregisterpublisher".equals(function)) {
			if (m_publishers.remove(id) == null)
				reply.error(ERR_ID, "unknown publisher " + id);
		} else if ("publish".equals(function)) {
			String topic = value(request, "topic");
			Reply publication = new Reply();
			publication.scalars.add("&topic=" + escape(topic, false));
			publication.scalars.add("&message=" + escape(value(request, "message"), false));
			// the publication lives for the publisher's expiry (seconds), else as long as its request
			String expiry = value(request, "expiry");
			int nLifeTime = expiry.matches("[1-9][0-9]*") ? Integer.parseInt(expiry) * 1000 : request.md.iLifeTime;
			for (Request subscription : m_subscriptions.values()) {
				if (topic.equals(subscription.topic))
					send(subscription, publication.cut(), 0, "", 0, subscription.md.strMsgId,
							subscription.receiveQueue, nLifeTime);
			}
		} else {
			reply.error(ERR_REQUEST, "unknown function " + function);
		}
	}

	private static String value(Request request, String key) {
		String value = request.pairs.get(escape(key, false));
		return value == null ? "" : unescape(value);
	}

	/** Puts every packet of a reply on the reply queue at once. */
	private void send(Request request, List<byte[]> packets, int nConnectionId, String szSerial,
			int nReturnCode, String szMsgId, String szReplyQueue, int nLifeTime) {
		int hQueue = open(szReplyQueue);
		if (hQueue < 0)
			return;
		String[] head = request.head;
		for (int i = 0; i < packets.size(); i++) {
			byte[] body = packets.get(i);
			int nEOP = ((i + 1) % PACKETS_PER_GROUP == 0 ? 2 : 0) | (i == packets.size() - 1 ? 1 : 0);
			int nType = Integer.parseInt(head[TYPE], 16);
			Object[] fields = { 1, nType < 10 ? nType : 0, 0, nConnectionId, i, nEOP, 0, 0,
					Integer.parseInt(head[DEST_NODE].trim()), text(head[ADAPTER]), text(head[USER]), "", szSerial,
					text(head[SERVICE]), body.length, nReturnCode, "", "" };
			byte[] packet = new byte[HEAD_SIZE + body.length];
			int nOffset = 0;
			int nParity = 0;
			for (int f = 0; f < FIELD_SIZES.length; f++) {
				byte[] field = new byte[FIELD_SIZES[f]];
				if (fields[f] instanceof Integer) {
					byte[] digits = String.format("%0" + FIELD_SIZES[f] + "d", fields[f]).getBytes(GBK);
					System.arraycopy(digits, 0, field, 0, Math.min(digits.length, field.length));
				} else {
					byte[] chars = ((String) fields[f]).getBytes(GBK);
					System.arraycopy(chars, 0, field, 0, Math.min(chars.length, field.length));
				}
				if (f != INDEX && f != PARITY) {
					for (byte b : field)
						nParity += b;
				}
				System.arraycopy(field, 0, packet, nOffset, field.length);
				nOffset += field.length;
			}
			for (byte b : body)
				nParity += b;
			byte[] parity = String.format("%03d", nParity % 255).getBytes(GBK);
			System.arraycopy(parity, 0, packet, HEAD_SIZE - 3, 3);
			System.arraycopy(body, 0, packet, HEAD_SIZE, body.length);

			KCXPMD md = new KCXPMD();
			md.strMsgId = szMsgId;
			md.strCorrelId = String.valueOf(i);
			md.strGroupId = request.md.strGroupId;
			md.iLifeTime = nLifeTime;
			md.iPriority = 5;
			m_kcxp.Put(hQueue, md, new KCXPPMO(), packet.length, packet, new KCXPPint(), new KCXPPint());
		}
	}

	private int open(String szQueue) {
		Integer hQueue = m_queues.get(szQueue);
		if (hQueue == null) {
			KCXPOD od = new KCXPOD();
			od.strObjectName = szQueue;
			KCXPPint hobj = new KCXPPint();
			KCXPPint CompCode = new KCXPPint();
			m_kcxp.Open(od, 0, hobj, CompCode, new KCXPPint());
			if (CompCode.x != 0)
				return -1;
			hQueue = hobj.x;
			m_queues.put(szQueue, hQueue);
		}
		return hQueue;
	}

	/** A reply body: scalar pairs, then result sets; cut into packets and groups of eight. */
	static class Reply {
		int nReturnCode = 0;
		String szErrorMsg = "";
		List<String> scalars = new ArrayList<String>();
		List<String> sets = new ArrayList<String>();
		StringBuilder tableList = new StringBuilder();
		int nSets = 0;
		int nRows = 0;
		int nColumns = 0;

		void error(int nCode, String szMsg) {
			nReturnCode = nCode;
			szErrorMsg = szMsg;
		}

		void addTable(String name, List<String> columns, List<List<String>> rows) {
			int nSet = ++nSets;
			sets.add("&_RS_" + nSet + "=" + escape(name + ";" + columns.size() + ";" + String.join(",", columns)
					+ ";" + (nRows + 1), false));
			for (List<String> row : rows) {
				List<String> cells = new ArrayList<String>();
				for (String cell : row)
					cells.add(escape(cell, true));
				sets.add("&_" + (++nRows) + "=" + escape(String.join(",", cells), false));
			}
			sets.add("&_EORS_" + nSet + "=" + nRows);
			tableList.append(columns.size()).append(':').append(rows.size()).append(';');
			nColumns = columns.size();
		}

		/**
		 * Every group but the last is eight packets holding whole pairs only.
		 */
		List<byte[]> cut() {
			List<String> all = new ArrayList<String>();
			all.add("_CA=2.3");
			all.add("&_ERRNO=" + nReturnCode);
			all.add("&_ERRMSG=" + escape(szErrorMsg, false));
			all.addAll(scalars);
			if (!sets.isEmpty()) {
				all.add("&_RC=" + nRows);
				all.add("&_CC=" + nColumns);
				all.add("&_TL=" + tableList);
			}
			all.addAll(sets);

			List<byte[]> packets = new ArrayList<byte[]>();
			ByteArrayOutputStream group = new ByteArrayOutputStream();
			for (int i = 0; i < all.size(); i++) {
				byte[] pair = all.get(i).getBytes(GBK);
				if (group.size() > 0 && group.size() + pair.length > BODY_SIZE * PACKETS_PER_GROUP) {
					byte[] bytes = group.toByteArray();
					int nChunk = (bytes.length + PACKETS_PER_GROUP - 1) / PACKETS_PER_GROUP;
					for (int p = 0; p < PACKETS_PER_GROUP; p++)
						packets.add(slice(bytes, p * nChunk, nChunk));
					group.reset();
				}
				group.write(pair, 0, pair.length);
			}
			byte[] bytes = group.toByteArray();
			for (int nOffset = 0; nOffset == 0 || nOffset < bytes.length; nOffset += BODY_SIZE)
				packets.add(slice(bytes, nOffset, BODY_SIZE));
			return packets;
		}

		static byte[] slice(byte[] bytes, int nFrom, int nLength) {
			int nStart = Math.min(nFrom, bytes.length);
			int nEnd = Math.min(nFrom + nLength, bytes.length);
			byte[] part = new byte[nEnd - nStart];
			System.arraycopy(bytes, nStart, part, 0, part.length);
			return part;
		}
	}

	static String text(String field) {
		int nZero = field.indexOf('\0');
		return (nZero < 0 ? field : field.substring(0, nZero)).trim();
	}

	/** Escapes a value (and a cell's comma too). */
	static String escape(String plain, boolean bCell) {
		StringBuilder sb = new StringBuilder();
		for (char c : plain.toCharArray()) {
			switch (c) {
			case '@': sb.append("@40"); break;
			case '&': sb.append("@26"); break;
			case '%': sb.append("@25"); break;
			case '=': sb.append("@3D"); break;
			case ',': sb.append(bCell ? "@2C" : ","); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	static String unescape(String escaped) {
		String[][] codes = { { "@40", "@" }, { "@26", "&" }, { "@25", "%" }, { "@3D", "=" }, { "@2C", "," } };
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < escaped.length();) {
			String code = null;
			for (String[] pair : codes) {
				if (escaped.startsWith(pair[0], i))
					code = pair[1];
			}
			sb.append(code == null ? String.valueOf(escaped.charAt(i)) : code);
			i += code == null ? 1 : 3;
		}
		return sb.toString();
	}
}
