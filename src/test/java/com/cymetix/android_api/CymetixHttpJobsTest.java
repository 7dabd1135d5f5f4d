package com.cymetix.android_api;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.CymetixServer;

/**
 * The HTTP jobs, as an app calls them, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class CymetixHttpJobsTest {
	private final Recorder recorder = new Recorder();
	private CymetixAPI api;

	@Before
	public void setUp() throws Exception {
		CymetixServer.start();
		api = CymetixAPI.getInstance(RuntimeEnvironment.getApplication(), "key", "secret", false);
	}

	private String createUser(String user) throws Exception {
		api.createUser(user, "pw", recorder);
		String[] answer = (String[]) recorder.next();
		assertEquals("ok", answer[0]);
		return answer[1];
	}

	@Test
	public void createUserAnswersOkThenAlreadyExistsThenError() throws Exception {
		String token = createUser("hanna");
		api.createUser("hanna", "pw", recorder);
		assertArrayEquals(new String[] { "UserAlreadyExistsException", token }, (String[]) recorder.next());
		api.createUser("hanna", "", recorder);
		assertTrue(((String) recorder.next()).startsWith("onError: error"));
	}

	private Object getProfile(String user, String token) throws Exception {
		api.setUsername(user);
		api.getProfile("facebook", "123", "Jan Doe", "male", "en_US", "http://example.org/jan", "http://example.org/jan.png", 0, false,
				false, false, false, 0.5f, "Out & about", "ann,bob", token, recorder);
		return recorder.next();
	}

	@Test
	public void getProfileCreatesTheProfileAndRefusesAWrongToken() throws Exception {
		CymetixUserProfile profile = (CymetixUserProfile) getProfile("jan", createUser("jan"));
		assertEquals("Jan Doe", profile.getFullName());
		assertEquals("male", profile.getGender());
		assertEquals("en_US", profile.getLocale());
		assertEquals("http://example.org/jan", profile.getLink());
		assertEquals("http://example.org/jan.png", profile.getPictureUrl());
		assertEquals("ann,bob", profile.getFbFriends());
		assertEquals("Out & about", profile.getStatusMessage());
		assertNotNull(profile.getCreationDate());
		assertEquals("onError: error: invalid token", getProfile("jan", "wrong"));
	}

	@Test
	public void networkErrorsReachTheCallbacksOnTheMainThread() throws Exception {
		String server = api.server;
		api.server = "offline.cymetix.com";
		try {
			api.loadAllUsers(recorder);
			assertEquals("onError: DownloadUsersTask: offline.cymetix.com", recorder.next());
			assertEquals("onError: GetProfileTask: offline.cymetix.com", getProfile("jan", "token"));
		} finally {
			api.server = server;
		}
	}

	@Test
	public void loadAllUsersParsesEachUser() throws Exception {
		getProfile("ida", createUser("ida"));
		api.loadAllUsers(recorder);
		CymetixUser ida = recorder.nextUser("ida");
		assertEquals("Jan Doe", ida.getName());
		assertEquals(-1.0, ida.getRadius(), 0);
		assertEquals(0.0, ida.getLat(), 0);
		assertEquals("http://example.org/jan.png", ida.getPictureUrl());
		assertNull(ida.getLastUpdate());
	}
}
