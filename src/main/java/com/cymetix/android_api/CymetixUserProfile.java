package com.cymetix.android_api;

import java.text.ParseException;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's profile as the server's createorloadprofile answer gives it. Every value is kept
 * as the string received.
 */
public class CymetixUserProfile {
	private String username;
	private String origId;
	private String fullName;
	private String gender;
	private String locale;
	private String link;
	private String pictureUrl;
	private String privacy;
	private String hideOnMap;
	private String locationBlurring;
	private String radius;
	private String radiusUnit;
	private String nickName;
	private String statusMessage;
	private String fbFriends;
	private Calendar creationDate;

	public CymetixUserProfile(JSONObject json) throws JSONException, ParseException {
		username = json.getString("username");
		origId = json.getString("origid");
		fullName = json.getString("fullname");
		gender = json.getString("gender");
		locale = json.getString("locale");
		link = json.getString("link");
		pictureUrl = json.getString("pictureurl");
		privacy = json.getString("privacy");
		hideOnMap = json.getString("hideonmap");
		locationBlurring = json.getString("locationblurring");
		radius = json.getString("radius");
		radiusUnit = json.getString("radiusunit");
		nickName = json.getString("nickname");
		statusMessage = json.getString("statusmessage");
		fbFriends = json.getString("fbfriends");
		creationDate = ISO8601.toCalendar(json.getString("creationDate"));
	}

	public String getUsername() {
		return username;
	}

	public String getOrigId() {
		return origId;
	}

	public String getFullName() {
		return fullName;
	}

	public String getGender() {
		return gender;
	}

	public String getLocale() {
		return locale;
	}

	public String getLink() {
		return link;
	}

	public String getPictureUrl() {
		return pictureUrl;
	}

	public String getPrivacy() {
		return privacy;
	}

	public String getHideOnMap() {
		return hideOnMap;
	}

	public String getLocationBlurring() {
		return locationBlurring;
	}

	public String getRadius() {
		return radius;
	}

	public String getRadiusUnit() {
		return radiusUnit;
	}

	public String getNickName() {
		return nickName;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public String getFbFriends() {
		return fbFriends;
	}

	public Calendar getCreationDate() {
		return creationDate;
	}
}
