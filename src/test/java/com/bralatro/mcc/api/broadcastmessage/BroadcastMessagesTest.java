package com.bralatro.mcc.api.broadcastmessage;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.ServiceTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** S14: operator messages, read from the file the code names on external storage, stored and announced. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastMessagesTest {

	private ServiceTestSupport s;

	@Before
	public void setUp() throws Exception {
		s = ServiceTestSupport.start();
	}

	@After
	public void tearDown() {
		s.stop();
	}

	@Test
	public void messagesFromTheFileAreStoredAndAnnounced() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "MCC");
		dir.mkdirs();
		Files.write(new File(dir, "broadcast_messages.json.txt").toPath(), ("{\"messages\":[{\"id\":7,\"title\":\"Update\","
				+ "\"body\":\"A new version is out\",\"type\":\"notification_update\",\"action_type\":\"check_for_updates\"}]}")
				.getBytes(StandardCharsets.UTF_8));
		final List<Intent> received = new ArrayList<Intent>();
		s.app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, new IntentFilter(MccService.BROADCAST_MESSAGES_RECEIVED));

		MccService service = s.startService();
		s.register();
		service.refreshSettings(); // the stand-in's settings switch broadcast messaging on
		s.idle();
		service.refreshBroadcastMessages();
		s.await("messages announced", () -> received.size() > 0);
		BroadcastMessages store = BroadcastMessages.getInstance(s.app);
		assertEquals(1, store.size());
		assertEquals("A new version is out", store.get(0).getBody());
		assertEquals(BroadcastMessage.ACTION_CHECK_FOR_UPDATES, store.get(0).getAction());
		assertEquals(7, store.getHighestMessageId());

		// the next refresh finds the file with a new message beside the old one: only the new one is added
		Files.write(new File(dir, "broadcast_messages.json.txt").toPath(), ("{\"messages\":[{\"id\":7,\"body\":\"A new version is out\"},"
				+ "{\"id\":8,\"body\":\"Maintenance tonight\"}]}").getBytes(StandardCharsets.UTF_8));
		s.await("new message announced", () -> {
			service.refreshBroadcastMessages(); // dropped while the first refresh is still running
			return received.size() > 1;
		});
		assertEquals(2, store.size());
		assertEquals("Maintenance tonight", store.get(1).getBody());
		assertEquals(8, store.getHighestMessageId());
	}
}
