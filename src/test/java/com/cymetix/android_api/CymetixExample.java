package com.cymetix.android_api;

import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What an app does with the library, in Android's place, against the stand-in server started by
 * hand (java stubs/CymetixServer.java). Run: mvn -B test -Dtest=CymetixExample, and again with
 * -Dexample.user=bob to see the first user in the second one's answers.
 */
@RunWith(RobolectricTestRunner.class)
public class CymetixExample {

	@Test
	public void run() throws Exception {
		String user = System.getProperty("example.user", "alice");
		Recorder recorder = new Recorder();
		CymetixAPI api = CymetixAPI.getInstance(RuntimeEnvironment.getApplication(), "key", "secret", false);
		api.createUser(user, "secret", recorder);
		String token = ((String[]) print("createUser", recorder.next()))[1];
		api.setUsername(user);
		api.setPassword("secret");
		api.getProfile("facebook", user, user + " Example", "female", "en_US", "", "", 0, false, false, false, false, 0f, "", "", token, recorder);
		print("getProfile (HTTP)", recorder.next());

		api.connect(CymetixExample::show);
		api.performLogin();
		api.sendPresence(Presence.Type.available);
		api.setStatus(true, "Trying the example");
		api.setLocation(48.85, 2.35, 0, 0, false);
		api.getRoster(48.85, 2.35);
		api.sendMessage(user, user + " Example", "", "", "Hello from " + user, 48.85, 2.35, false, CymetixAPI.COMPOSING_TYPE_TYPING);
		api.getLastMessages(48.85, 2.35);
		api.setProfile(user, "Done with the example", user, 10, "km", 0, 0, 0, 0, 0, 0, "", true);
		Thread.sleep(1000); // the XMPP answers come to the listener meanwhile

		api.loadAllUsers(recorder);
		print("loadAllUsers", recorder.next());
		api.destroy();
	}

	private static Object print(String job, Object result) {
		System.out.println(job + ":");
		if (result instanceof String[]) {
			System.out.println("  " + Arrays.toString((String[]) result));
		} else if (result instanceof CymetixUserProfile) {
			CymetixUserProfile profile = (CymetixUserProfile) result;
			System.out.println("  " + profile.getUsername() + ": " + profile.getFullName() + ", " + profile.getGender() + ", "
					+ profile.getLocale() + ", created " + ISO8601.fromCalendar(profile.getCreationDate()));
		} else if (result instanceof List) {
			for (Object each : (List<?>) result) {
				CymetixUser u = (CymetixUser) each;
				System.out.println("  " + u.getUsername() + " (" + u.getName() + ") at " + u.getLat() + "," + u.getLon() + ", status message '"
						+ u.getStatusMessage() + "', radius " + u.getRadius() + " " + u.getRadiusUnit());
			}
		} else {
			System.out.println("  " + result);
		}
		return result;
	}

	private static void show(Packet packet) {
		List<CymetixRosterItem> items = null;
		if (packet instanceof CymetixGetRosterIQ) {
			items = ((CymetixGetRosterIQ) packet).getItems();
		} else if (packet instanceof CymetixGetMessagesIQ) {
			items = ((CymetixGetMessagesIQ) packet).getItems();
		} else if (packet instanceof CymetixSetLocationIQ) {
			items = ((CymetixSetLocationIQ) packet).getItems();
		}
		for (PacketExtension extension : packet.getExtensions()) {
			if (extension instanceof CymetixRosterPresence) {
				items = ((CymetixRosterPresence) extension).getItems();
			}
		}
		if (items != null) {
			System.out.println("listener: " + packet.getClass().getSimpleName() + " with " + items.size() + " item(s)");
			for (CymetixRosterItem item : items) {
				System.out.println("  " + item);
			}
		} else if (packet instanceof Message) {
			System.out.println("listener: message from " + packet.getFrom() + ": " + ((Message) packet).getBody());
		} else {
			System.out.println("listener: " + packet.toXML());
		}
	}
}
