package com.cymetix.android_api;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.List;


/**
 * Records what CymetixAPI's callbacks hand over; next() idles the main looper, where AsyncTask's
 * onPostExecute runs, until something arrives.
 */
class Recorder implements CymetixAPI.CreateUserCallback, CymetixAPI.LoadAllUsersCallback, CymetixAPI.GetProfileCallback {
	private volatile Object last;

	public void onSuccess(String result, String token) {
		last = new String[] { result, token };
	}

	public void onSuccess(List<CymetixUser> list) {
		last = list;
	}

	public void onSuccess(CymetixUserProfile profile) {
		last = profile;
	}

	public void onError(String errorMessage) {
		last = (Looper.myLooper() == Looper.getMainLooper() ? "onError: " : "onError off the main thread: ") + errorMessage;
	}

	Object next() throws InterruptedException {
		for (int i = 0; i < 1000 && last == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		Object result = last;
		last = null;
		assertNotNull("no callback", result);
		return result;
	}

	/** The user of that name in the list that loadAllUsers hands over next. */
	CymetixUser nextUser(String username) throws InterruptedException {
		for (Object user : (List<?>) next()) {
			if (((CymetixUser) user).getUsername().equals(username)) {
				return (CymetixUser) user;
			}
		}
		return null;
	}
}
