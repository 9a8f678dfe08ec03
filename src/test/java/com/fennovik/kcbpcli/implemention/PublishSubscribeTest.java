/*
 * Exercises publish and subscribe by calling CKCBPCliBase directly, on the base object that
 * KCBPCLI_Init stored in each handle. One server is started for the whole class, and each test
 * connects its own subscriber and publisher handles to it.
 */
package com.fennovik.kcbpcli.implemention;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fennovik.kcbpcli.KCBPHandle;
import com.fennovik.kcbpcli.StandIn;
import com.fennovik.kcbpcli.tagCallCtrl;

/**
 * Publish and subscribe through CKCBPCliBase, the base of a KCBPClient handle connected to the
 * stand-in.
 */
class PublishSubscribeTest {
	static StandIn standIn;

	@BeforeAll
	static void start() throws Exception {
		standIn = new StandIn();
	}

	@AfterAll
	static void stop() throws Exception {
		standIn.stop();
	}

	/**
	 * Takes the base object out of the CKCBPCli that KCBPCLI_Init placed on the handle.
	 */
	static CKCBPCliBase base(KCBPHandle handle) {
		return ((CKCBPCli) handle.getX()).m_pKCBPCliBase;
	}

	@Test
	void subscribePublishReceiveUnsubscribe() throws Exception {
		CKCBPCliBase subscriber = base(standIn.connect());
		CKCBPCliBase publisher = base(standIn.connect());
		tagCallCtrl subscription = new tagCallCtrl();
		subscription.nExpiry = 5;
		// Subscribe fills szId, and the same ctrl is then passed to every later receive and to
		// Unsubscribe.
		assertEquals(0, subscriber.Subscribe(subscription, "行情", ""));
		assertFalse(subscription.szId.isEmpty());

		tagCallCtrl publication = new tagCallCtrl();
		assertEquals(0, publisher.Publish(publication, "行情", "第一条 a&b=c"));
		assertEquals(0, publisher.Publish(publication, "行情", "second"));
		// The publication on topic other is not delivered: the two receives return the two 行情
		// messages in the order they were published.
		assertEquals(0, publisher.Publish(publication, "other", "not for us"));
		assertEquals("第一条 a&b=c", subscriber.ReceivePublication(subscription));
		assertEquals("second", subscriber.ReceivePublication(subscription));

		// the publisher's expiry reaches the server: an expired publication is not delivered
		tagCallCtrl shortLived = new tagCallCtrl();
		shortLived.nExpiry = 1;
		assertEquals(0, publisher.Publish(shortLived, "行情", "expired"));
		// Sleeping 1.5 s outlasts the 1-second expiry, so the next receive returns third rather
		// than expired.
		Thread.sleep(1500);
		assertEquals(0, publisher.Publish(publication, "行情", "third"));
		assertEquals("third", subscriber.ReceivePublication(subscription));

		assertEquals(0, subscriber.Unsubscribe(subscription));
		assertEquals(0, publisher.Publish(publication, "行情", "too late"));
		// nExpiry is lowered to 1 before the last receive, which returns null because the
		// publication sent after Unsubscribe does not reach this subscriber.
		subscription.nExpiry = 1;
		assertNull(subscriber.ReceivePublication(subscription));
		// A second Unsubscribe on the same ctrl is refused with a nonzero code.
		assertNotEquals(0, subscriber.Unsubscribe(subscription));
	}

	@Test
	void registerAndDeregisterPublisher() {
		CKCBPCliBase publisher = base(standIn.connect());
		tagCallCtrl ctrl = new tagCallCtrl();
		// RegisterPublisher fills szId; deregistering twice fails the second time.
		assertEquals(0, publisher.RegisterPublisher(ctrl, "行情"));
		assertFalse(ctrl.szId.isEmpty());
		assertEquals(0, publisher.DeregisterPublisher(ctrl));
		assertNotEquals(0, publisher.DeregisterPublisher(ctrl));
		// An empty topic is refused with 1 by both Subscribe and Publish.
		assertEquals(1, publisher.Subscribe(ctrl, "", ""));
		assertEquals(1, publisher.Publish(ctrl, "", "x"));
	}
}
