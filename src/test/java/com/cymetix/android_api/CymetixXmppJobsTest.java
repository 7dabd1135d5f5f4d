package com.cymetix.android_api;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Presence.Type;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.util.PacketParserUtils.UnparsedResultIQ;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.CymetixServer;

/**
 * The XMPP jobs, as an app calls them, against the stand-in server. CymetixAPI is always user ann;
 * where a job needs a second user, ben logs in on a plain Smack connection.
 */
@RunWith(RobolectricTestRunner.class)
public class CymetixXmppJobsTest {
	private static final String DOMAIN = "stage.cymetix.com";
	private static final String CHAT_STATES = "http://jabber.org/protocol/chatstates";
	private final BlockingQueue<Packet> packets = new LinkedBlockingQueue<Packet>();
	private final BlockingQueue<Packet> benPackets = new LinkedBlockingQueue<Packet>();
	private final Recorder recorder = new Recorder();
	private CymetixAPI api;
	private XMPPTCPConnection ben;

	@Before
	public void setUp() throws Exception {
		CymetixServer.start();
		api = CymetixAPI.getInstance(RuntimeEnvironment.getApplication(), "key", "secret", false);
		for (String user : new String[] { "ann", "ben" }) {
			api.createUser(user, "pw", recorder);
			recorder.next();
		}
	}

	@After
	public void tearDown() throws Exception {
		api.destroy();
		api.setConnectionErrorCallback(null);
		if (ben != null) {
			ben.disconnect();
		}
	}

	private void login(String password) throws Exception {
		api.connect(packets::add);
		api.setUsername("ann");
		api.setPassword(password);
		api.performLogin();
	}

	private void loginBen() throws Exception {
		ben = new XMPPTCPConnection(new ConnectionConfiguration(DOMAIN, 5222));
		ben.connect();
		ben.login("ben", "pw", "test");
		ben.addPacketListener(benPackets::add, null);
	}

	/** Ben's beamroster query; returns the server's answer. */
	private IQ benQuery(final String attributes) throws Exception {
		IQ iq = new IQ() {
			@Override
			public String getChildElementXML() {
				return "<query xmlns=\"cymetix:iq:beamroster\" " + attributes + "/>";
			}
		};
		return (IQ) ben.createPacketCollectorAndSend(iq).nextResultOrThrow();
	}

	/** Waits until CymetixAPI's own earlier packets have been handled by the server. */
	private void sync() throws Exception {
		api.getRoster(0, 0);
		next(packets, CymetixGetRosterIQ.class);
	}

	private static <T> T next(BlockingQueue<Packet> queue, Class<T> type) throws InterruptedException {
		for (Packet packet; (packet = queue.poll(5, TimeUnit.SECONDS)) != null;) {
			if (type.isInstance(packet)) {
				return type.cast(packet);
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " arrived");
	}

	/** The item of the next roster presence pushed with the given status. */
	private static CymetixRosterItem pushed(BlockingQueue<Packet> queue, String status) throws InterruptedException {
		while (true) {
			for (PacketExtension extension : next(queue, Presence.class).getExtensions()) {
				if (extension instanceof CymetixRosterPresence && ((CymetixRosterPresence) extension).getItems().get(0).getStatus().equals(status)) {
					return ((CymetixRosterPresence) extension).getItems().get(0);
				}
			}
		}
	}

	private static CymetixRosterItem item(List<CymetixRosterItem> items, String jid) {
		for (CymetixRosterItem item : items) {
			if (jid.equals(item.getJid())) {
				return item;
			}
		}
		return null;
	}

	@Test
	public void connectLogInAndDestroy() throws Exception {
		login("pw");
		assertTrue(api.isConnected());
		assertTrue(api.isAuthenticated());
		api.destroy();
		assertFalse(api.isConnected());
		assertFalse(api.isAuthenticated());

		api.connect(packets::add);
		api.setPassword("wrong");
		try {
			api.performLogin();
			fail("logged in with a wrong password");
		} catch (CymetixSecurityException expected) {
		}
		assertFalse(api.isAuthenticated());
	}

	@Test
	public void setLocationAnswersWithOwnItem() throws Exception {
		login("pw");
		api.setLocation(48.8566, 2.3522, 3, 90, true);
		CymetixRosterItem item = next(packets, CymetixSetLocationIQ.class).getItems().get(0);
		assertEquals("ann", item.getJid());
		assertEquals("48.8566", item.getLat());
		assertEquals("2.3522", item.getLon());
		assertEquals("1", item.getBeamed());
	}

	@Test
	public void getRosterListsOtherUsersWithTheirDistance() throws Exception {
		login("pw");
		loginBen();
		benQuery("iqtype=\"set_location\" latitude=\"51.5074\" longitude=\"-0.1278\"");
		api.setLocation(48.8566, 2.3522, 0, 0, false);
		api.getRoster(48.8566, 2.3522);
		List<CymetixRosterItem> items = next(packets, CymetixGetRosterIQ.class).getItems();
		assertEquals(343.56, Double.parseDouble(item(items, "ben").getDistanceAway()), 0.01);
		assertNull(item(items, "ann"));
	}

	@Test
	public void sendMessageDeliversBodyPropertiesAndOneComposingNotice() throws Exception {
		login("pw");
		loginBen();
		for (int i = 0; i < 2; i++) {
			api.sendMessage("ben", "Ann", "http://example.org/ann.png", "", null, 48.8566, 2.3522, true, CymetixAPI.COMPOSING_TYPE_TYPING);
		}
		api.sendMessage("ben", "Ann", "http://example.org/ann.png", "", "Hello Ben", 48.8566, 2.3522, false, CymetixAPI.COMPOSING_TYPE_TYPING);
		Message composing = next(benPackets, Message.class);
		assertNull(composing.getBody());
		assertNotNull(composing.getExtension("composing", CHAT_STATES));
		Message message = next(benPackets, Message.class);
		assertEquals("Hello Ben", message.getBody());
		assertTrue(message.getFrom().startsWith("ann@" + DOMAIN + "/"));
		assertNotNull(message.getExtension("active", CHAT_STATES));
		assertEquals(48.8566, JivePropertiesManager.getProperty(message, "lat"));
		assertEquals("Ann", JivePropertiesManager.getProperty(message, "name"));
	}

	@Test
	public void getLastMessagesListsTheKeptMessage() throws Exception {
		login("pw");
		api.sendMessage("ben", "Ann", "http://example.org/ann.png", "", "Kept for later", 48.8566, 2.3522, false, CymetixAPI.COMPOSING_TYPE_TYPING);
		api.getLastMessages(48.8566, 2.3522);
		CymetixRosterItem kept = null;
		for (CymetixRosterItem item : next(packets, CymetixGetMessagesIQ.class).getItems()) {
			if (item.getStatusMessage().equals("Kept for later")) {
				kept = item;
			}
		}
		assertEquals("ann", kept.getJid());
		assertEquals("Ann", kept.getName());
		assertEquals("http://example.org/ann.png", kept.getPictureUrl());
		assertEquals(0, Double.parseDouble(kept.getDistanceAway()), 0);
	}

	@Test
	public void sendPresenceFollowsTheRosterUntilUnavailable() throws Exception {
		login("pw");
		loginBen();
		api.sendPresence(Type.available);
		sync();
		benQuery("iqtype=\"set_location\" latitude=\"1.5\" longitude=\"2.5\"");
		CymetixRosterItem moved = pushed(packets, CymetixAPI.PRESENCE_STATUS_USER_UPDATED);
		assertEquals("ben", moved.getJid());
		assertEquals("1.5", moved.getLat());

		api.sendPresence(Type.unavailable);
		sync();
		benQuery("iqtype=\"set_location\" latitude=\"3.5\" longitude=\"4.5\"");
		api.getRoster(0, 0);
		for (Packet packet; !((packet = packets.poll(5, TimeUnit.SECONDS)) instanceof CymetixGetRosterIQ);) {
			assertNull("pushed after unavailable", packet.getExtension("items", "cymetix:iq:update_roster"));
		}
	}

	@Test
	public void setStatusShowsInOthersRosterAndLogsOut() throws Exception {
		login("pw");
		loginBen();
		api.setLocation(48.8566, 2.3522, 0, 0, false);
		api.setStatus(true, "Out for lunch");
		sync();
		Presence subscribe = new Presence(Type.available);
		subscribe.setTo("chat@cymetix." + DOMAIN);
		ben.sendPacket(subscribe);
		CymetixGetRosterIQ roster = (CymetixGetRosterIQ) benQuery("iqtype=\"get_roster\" latitude=\"0\" longitude=\"0\"");
		assertEquals("Out for lunch", item(roster.getItems(), "ann").getStatus());

		api.setStatus(false, "Gone");
		assertEquals("ann", pushed(benPackets, CymetixAPI.PRESENCE_STATUS_LOGGED_OUT).getJid());
	}

	@Test
	public void createEntryAddsTheBuddyToTheRoster() throws Exception {
		login("pw");
		api.createEntry("ben@" + DOMAIN, "Ben");
		Roster roster = api.getConnection().getRoster();
		for (int i = 0; i < 100 && roster.getEntry("ben@" + DOMAIN) == null; i++) {
			Thread.sleep(50);
		}
		assertEquals("Ben", roster.getEntry("ben@" + DOMAIN).getName());
	}

	@Test
	public void getProfileAndSetProfileOverXmppStoreTheProfile() throws Exception {
		login("pw");
		api.getProfile("facebook", "42", "Ann Example", "female", "http://example.org/ann", "en_GB", "http://example.org/ann.png", 0, false,
				false, false, false, 0f, "Hi", "ben");
		next(packets, UnparsedResultIQ.class);
		api.setProfile("ann", "Busy", "annie", 5, "km", 0, 0, 0, 0, 0, 0, "ben", true);
		IQ answer;
		do {
			answer = next(packets, IQ.class);
		} while (!"set_profile".equals(answer.getPacketID()));

		api.loadAllUsers(recorder);
		CymetixUser ann = recorder.nextUser("ann");
		assertEquals("Ann Example", ann.getName());
		assertEquals("http://example.org/ann.png", ann.getPictureUrl());
		assertEquals("Busy", ann.getStatusMessage());
		assertEquals(5.0, ann.getRadius(), 0);
		assertEquals("km", ann.getRadiusUnit());
	}

	@Test
	public void connectionEventsReachTheCallback() throws Exception {
		final List<String> events = new CopyOnWriteArrayList<String>();
		api.setConnectionErrorCallback(new CymetixAPI.ConnectionErrorCallback() {
			public void connected(XMPPConnection connection) {
				events.add("connected");
			}

			public void authenticated(XMPPConnection connection) {
				events.add("authenticated");
			}

			public void connectionClosed() {
				events.add("closed");
			}

			public void connectionClosedOnError(Exception e) {
				events.add("closed on error");
			}

			public void reconnectingIn(int seconds) {
			}

			public void reconnectionFailed(Exception e) {
			}

			public void reconnectionSuccessful() {
			}
		});
		login("pw");
		api.destroy();
		api.sendMessage("ben", "Ann", "", "", "Too late", 0, 0, false, CymetixAPI.COMPOSING_TYPE_TYPING);
		assertEquals(Arrays.asList("connected", "authenticated", "closed", "closed on error"), events);
	}
}
