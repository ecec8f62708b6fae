/*
 * Checks quest and badge refresh against the stub server. startWithQuestSettings starts the
 * service and registers it, either through the support helper or with a given MSISDN. It then
 * refreshes remote settings, which decide whether any quest calls are made. Quest and achievement
 * broadcasts are collected from setUp on, in arrival order.
 */
package com.bralatro.mcc.api.quest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.ServiceTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** S13: quests and badges from the stand-in, switched on by remote settings for a whitelisted MSISDN. */
@RunWith(RobolectricTestRunner.class)
public class QuestsTest {

	private ServiceTestSupport s;
	/**
	 * Holds both update actions in arrival order; the first test reads the first entry and then
	 * the last.
	 */
	private final List<Intent> broadcasts = new ArrayList<Intent>();

	@Before
	public void setUp() throws Exception {
		s = ServiceTestSupport.start();
		IntentFilter f = new IntentFilter(Quests.QUESTS_UPDATED_ACTION);
		f.addAction(QuestAchievements.ACHIEVEMENTS_UPDATED_ACTION);
		s.app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, f);
	}

	@After
	public void tearDown() {
		s.stop();
	}

	private MccService startWithQuestSettings(String msisdn) {
		MccService service = s.startService();
		if (msisdn == null) {
			s.register();
		} else {
			// Registering with an explicit MSISDN sends a real registration request. The code
			// waits for both that request and the registered flag so refreshSettings runs after
			// registration is complete.
			service.performRegistration(msisdn);
			s.awaitReceived("registration", 1);
			s.await("registered", () -> com.bralatro.mcc.api.registration.RegistrationManager.getInstance(s.app).isRegistered());
		}
		service.refreshSettings();
		s.idle();
		return service;
	}

	@Test
	public void questsAndBadgesAreStoredAndALevelUpIsBroadcast() {
		MccService service = startWithQuestSettings(null);
		service.refreshQuests();
		s.awaitReceived("badges", 1);
		s.await("quests stored", () -> Quests.getInstance(s.app).size() == 2);
		// The quests request carries the phone's latitude as a query parameter.
		assertTrue(s.stub.received("quests").get(0).contains("lat=51.5074"));
		assertTrue(Quests.getInstance(s.app).get("102").isRoute());
		s.await("quests broadcast", () -> broadcasts.size() > 0);
		assertEquals(Quests.QUESTS_UPDATED_ACTION, broadcasts.get(0).getAction());

		// Rerouting badges to return one achievement makes the next accepted refresh report a
		// level-up.
		s.stub.route("QuestApi/BadgeNotification", "badges",
				q -> "{\"achievements\":[{\"theme_id\":1,\"level\":2,\"theme_name\":\"Explorer\"}]}");
		// refreshQuests is retried inside the wait until one is accepted and its achievement
		// broadcast arrives.
		s.await("achievement broadcast", () -> {
			service.refreshQuests(); // dropped while the first refresh is still running
			return broadcasts.size() > 1;
		});
		Intent up = broadcasts.get(broadcasts.size() - 1);
		assertEquals(QuestAchievements.ACHIEVEMENTS_UPDATED_ACTION, up.getAction());
		// The one achievement in the response gives total_updated of 1.
		assertEquals(1, up.getIntExtra("total_updated", 0));
	}

	@Test
	public void anMsisdnOutsideTheWhitelistGetsNoQuests() {
		MccService service = startWithQuestSettings("447700900123");
		service.refreshQuests();
		// Ten simulated seconds give any request time to go out; none may reach either route for
		// this MSISDN.
		s.advance(10000);
		assertTrue(s.stub.received("quests").isEmpty());
		assertTrue(s.stub.received("badges").isEmpty());
	}
}
