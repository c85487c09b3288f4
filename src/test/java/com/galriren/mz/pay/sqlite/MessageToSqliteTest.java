/*
 * Saves two notices, marks one as read, saves it again, and checks that findAllMessageByTag lists
 * only unread notices while findAllMessage keeps every row.
 */
package com.galriren.mz.pay.sqlite;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import com.galriren.mz.pay.beans.MessageBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageToSqliteTest {

	@Test
	public void readNoticesLeaveTheUnreadListAndStayReadWhenFetchedAgain() {
		MessageToSqlite db = new MessageToSqlite(RuntimeEnvironment.getApplication());
		db.saveMessage("1", "停机维护", "今晚维护", "20240101120000");
		db.saveMessage("2", "费率调整", "下月调整", "20240201120000");
		// Before any update, notice 2 heads the unread list.
		assertEquals("2", db.findAllMessageByTag().get(0).getId2());

		db.updateFalg("2");
		// Saving an already read id again must neither clear its read flag nor add a second row,
		// as the size of 2 confirms.
		db.saveMessage("2", "费率调整", "下月调整", "20240201120000");

		List<MessageBean> unread = db.findAllMessageByTag();
		assertEquals(1, unread.size());
		assertEquals("1", unread.get(0).getId2());
		assertEquals(2, db.findAllMessage().size());
		assertEquals("1", db.findAllMessage().get(0).getFlag());
		db.close();
	}
}
