// Stand-in: replaces the KCXP queue API, outside code that cannot be had (see README).
package com.fennovik.kcxp;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import jakarta.jms.BytesMessage;
import jakarta.jms.Connection;
import jakarta.jms.DeliveryMode;
import jakarta.jms.JMSException;
import jakarta.jms.JMSSecurityException;
import jakarta.jms.Message;
import jakarta.jms.MessageConsumer;
import jakarta.jms.MessageProducer;
import jakarta.jms.Queue;
import jakarta.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.thread.TaskRunnerFactory;

/**
 * Stand-in for the KCXP queue API (outside code that cannot be had). One KCXPAPI is one
 * connection to the queue server, carried by an ActiveMQ client connection. The message id,
 * correlation id, group id and reply queue of a message travel as its properties.
 * CompCode is 0 on success and 2 on failure, with the reason in Reason.
 */
public class KCXPAPI {
	public static final int REASON_NOT_AUTHORIZED = 2035;
	public static final int REASON_NOT_AVAILABLE = 2059;
	public static final int REASON_NO_MESSAGE = 2033;
	public static final int REASON_BAD_HANDLE = 2019;
	public static final int REASON_TRUNCATED = 2080;
	public static final int REASON_UNKNOWN_OBJECT = 2085;
	// a broken connection: the client reconnects on it
	public static final int REASON_BROKEN = 2003;

	static final String MSG_ID = "KCXPMsgId";
	static final String CORREL_ID = "KCXPCorrelId";
	static final String GROUP_ID = "KCXPGroupId";
	static final String REPLY_TO_Q = "KCXPReplyToQ";

	private Connection m_connection = null;
	private Session m_session = null;
	private MessageProducer m_producer = null;
	private final List<Queue> m_queues = new ArrayList<Queue>();

	public void Connx(String address, int port, String user, String password, KCXPPint CompCode, KCXPPint Reason) {
		// prefetch 0: a consumer is handed only the message it asks for, and nothing is held
		// back when it closes
		ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(
				"tcp://" + address + ":" + port + "?daemon=true&jms.prefetchPolicy.all=0");
		// the session's threads are daemon threads too, so a program that ends still exits
		factory.setSessionTaskRunner(new TaskRunnerFactory("KCXP Session Task", Thread.NORM_PRIORITY, true, 1000, false));
		try {
			m_connection = factory.createConnection(user, password);
			m_connection.start();
			m_session = m_connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			m_producer = m_session.createProducer(null);
			result(CompCode, Reason, 0);
		} catch (JMSSecurityException e) {
			Disconn(0, CompCode, Reason);
			result(CompCode, Reason, REASON_NOT_AUTHORIZED);
		} catch (JMSException e) {
			Disconn(0, CompCode, Reason);
			result(CompCode, Reason, REASON_NOT_AVAILABLE);
		}
	}

	public void Disconn(int options, KCXPPint CompCode, KCXPPint Reason) {
		try {
			if (m_connection != null)
				m_connection.close();
		} catch (JMSException e) {
			// already broken: nothing left to close
		}
		m_connection = null;
		m_session = null;
		m_queues.clear();
		result(CompCode, Reason, 0);
	}

	public void Open(KCXPOD od, int options, KCXPPint hobj, KCXPPint CompCode, KCXPPint Reason) {
		try {
			m_queues.add(m_session.createQueue(od.strObjectName));
			hobj.x = m_queues.size() - 1;
			result(CompCode, Reason, 0);
		} catch (IllegalArgumentException e) {
			// no queue can have this name, an empty one for example
			result(CompCode, Reason, REASON_UNKNOWN_OBJECT);
		} catch (JMSException | NullPointerException e) {
			result(CompCode, Reason, REASON_BROKEN);
		}
	}

	/**
	 * Sends the first len bytes of buffer. With bit 64 in pmo.Options a new unique message id is
	 * made and written back into md.strMsgId.
	 */
	public void Put(int hobj, KCXPMD md, KCXPPMO pmo, int len, byte[] buffer, KCXPPint CompCode, KCXPPint Reason) {
		Queue queue = queue(hobj);
		if (queue == null) {
			result(CompCode, Reason, REASON_BAD_HANDLE);
			return;
		}
		try {
			if ((pmo.Options & 64) != 0)
				md.strMsgId = UUID.randomUUID().toString().replace("-", "").substring(0, 24).toUpperCase();
			BytesMessage message = m_session.createBytesMessage();
			message.writeBytes(buffer, 0, len);
			message.setStringProperty(MSG_ID, text(md.strMsgId));
			message.setStringProperty(CORREL_ID, text(md.strCorrelId));
			message.setStringProperty(GROUP_ID, text(md.strGroupId));
			message.setStringProperty(REPLY_TO_Q, text(md.strReplyToQ));
			int nPriority = Math.max(0, Math.min(9, md.iPriority));
			m_producer.send(queue, message, DeliveryMode.NON_PERSISTENT, nPriority, Math.max(0, md.iLifeTime));
			result(CompCode, Reason, 0);
		} catch (JMSException | NullPointerException e) {
			result(CompCode, Reason, REASON_BROKEN);
		}
	}

	/**
	 * Takes the first message that matches gmo.MatchOptions, waiting gmo.WaitInterval seconds
	 * (-1: without limit, 0: not at all). Its body goes into buffer and its ids and reply queue
	 * into md.
	 */
	public void Get(int hobj, KCXPMD md, KCXPGMO gmo, int bufflen, byte[] buffer, KCXPPint DataLen,
			KCXPPint CompCode, KCXPPint Reason) {
		Queue queue = queue(hobj);
		if (queue == null) {
			result(CompCode, Reason, REASON_BAD_HANDLE);
			return;
		}
		StringBuilder selector = new StringBuilder();
		if ((gmo.MatchOptions & 1) != 0)
			match(selector, MSG_ID, md.strMsgId);
		if ((gmo.MatchOptions & 2) != 0)
			match(selector, CORREL_ID, md.strCorrelId);
		if ((gmo.MatchOptions & 4) != 0)
			match(selector, GROUP_ID, md.strGroupId);

		try (MessageConsumer consumer = m_session.createConsumer(queue,
				selector.length() == 0 ? null : selector.toString())) {
			Message message;
			if (gmo.WaitInterval < 0)
				message = consumer.receive();
			else if (gmo.WaitInterval == 0)
				message = consumer.receiveNoWait();
			else
				message = consumer.receive(gmo.WaitInterval * 1000L);
			if (message == null) {
				result(CompCode, Reason, REASON_NO_MESSAGE);
				return;
			}
			BytesMessage bytes = (BytesMessage) message;
			int nLen = (int) bytes.getBodyLength();
			DataLen.x = nLen;
			md.iDataLength = nLen;
			md.strMsgId = message.getStringProperty(MSG_ID);
			md.strCorrelId = message.getStringProperty(CORREL_ID);
			md.strGroupId = message.getStringProperty(GROUP_ID);
			md.strReplyToQ = message.getStringProperty(REPLY_TO_Q);
			md.iPriority = message.getJMSPriority();
			md.iLifeTime = message.getJMSExpiration() == 0 ? 0
					: (int) (message.getJMSExpiration() - message.getJMSTimestamp());
			if (nLen > bufflen) {
				result(CompCode, Reason, REASON_TRUNCATED);
				return;
			}
			bytes.readBytes(buffer, nLen);
			result(CompCode, Reason, 0);
		} catch (JMSException | NullPointerException e) {
			result(CompCode, Reason, REASON_BROKEN);
		}
	}

	private Queue queue(int hobj) {
		return hobj >= 0 && hobj < m_queues.size() ? m_queues.get(hobj) : null;
	}

	private static void match(StringBuilder selector, String name, String value) {
		if (selector.length() > 0)
			selector.append(" AND ");
		selector.append(name).append(" = '").append(text(value).replace("'", "''")).append('\'');
	}

	private static String text(String value) {
		return value == null ? "" : value;
	}

	private static void result(KCXPPint CompCode, KCXPPint Reason, int nReason) {
		CompCode.x = nReason == 0 ? 0 : 2;
		Reason.x = nReason;
	}
}
