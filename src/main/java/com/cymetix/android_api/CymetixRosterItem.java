/*
 * Carries one roster contact's position, presence and profile values, all kept as strings, and
 * converts them to and from other forms. The constructor takes every value except status and
 * person, which are set afterwards through their setters. toXml renders the values as escaped
 * attributes of an item element for outgoing IQs, copyData overwrites this item's values from
 * another item, and toString gives an unescaped dump for logging.
 */
package com.cymetix.android_api;

import android.util.Log;

import org.jivesoftware.smack.util.StringUtils;

import com.cymetix.util.Person;

public class CymetixRosterItem {
	/**
	 * Every value, including coordinates, speed and times, is held as the raw string received or
	 * supplied; nothing here parses or checks a number or format.
	 */
	private String jid;
	private String lat;
	private String lon;
	private String radius;
	private String radiusUnit;
	private String bearing;
	private String lastUpdate;
	private String speed;
	private String name;
	private String distanceAway;
	private String statusMessage;
	private String status;
	private String beamed;
	private String clientId;
	private String loginTime;
	private String pictureUrl;
	/**
	 * Stays null until setPerson is called; copyData and toXml both leave it out, and only
	 * toString reads it.
	 */
	private Person person = null;

	public Person getPerson() {
		return person;
	}

	public void setPerson(Person person) {
		this.person = person;
	}

	/**
	 * Status is not a parameter, so a new item has a null status until setStatus runs, as the
	 * presence provider does right after construction.
	 */
	public CymetixRosterItem(String jid, String lat, String lon, String radius, String radiusUnit, String bearing,
			String lastUpdate, String speed, String name, String distanceAway, String statusMessage, String beamed,
			String clientId, String loginTime, String pictureUrl) {

		// Store parameters
		this.jid = jid;
		this.lat = lat;
		this.lon = lon;
		this.radius = radius;
		this.radiusUnit = radiusUnit;
		this.bearing = bearing;
		this.lastUpdate = lastUpdate;
		this.speed = speed;
		this.name = name;
		this.distanceAway = distanceAway;
		this.statusMessage = statusMessage;
		this.beamed = beamed;
		this.clientId = clientId;
		this.loginTime = loginTime;
		this.pictureUrl = pictureUrl;
	}

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getLon() {
		return lon;
	}

	public void setLon(String lon) {
		this.lon = lon;
	}

	public String getRadius() {
		return radius;
	}

	public void setRadius(String radius) {
		this.radius = radius;
	}

	public String getRadiusUnit() {
		return radiusUnit;
	}

	public void setRadiusUnit(String radiusUnit) {
		this.radiusUnit = radiusUnit;
	}

	public String getBearing() {
		return bearing;
	}

	public void setBearing(String bearing) {
		this.bearing = bearing;
	}

	public String getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(String lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public String getSpeed() {
		return speed;
	}

	public void setSpeed(String speed) {
		this.speed = speed;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDistanceAway() {
		return distanceAway;
	}

	public void setDistanceAway(String distanceAway) {
		this.distanceAway = distanceAway;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	public String getBeamed() {
		return beamed;
	}

	public void setBeamed(String beamed) {
		this.beamed = beamed;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getLoginTime() {
		return loginTime;
	}

	public void setLoginTime(String loginTime) {
		this.loginTime = loginTime;
	}

	public String getPictureUrl() {
		return pictureUrl;
	}

	public void setPictureUrl(String pictureUrl) {
		this.pictureUrl = pictureUrl;
	}

	/**
	 * Builds a self-closing item element with fifteen attributes in a fixed order; lastUpdate,
	 * status and person are not written. Each value goes through StringUtils.escapeForXML, so a
	 * quote, ampersand or angle bracket in a value cannot end the attribute early.
	 */
	public String toXml() {
		StringBuilder buf = new StringBuilder();
		// The jid value is written under the attribute name username.
		buf.append("<item username=\"");
		buf.append(StringUtils.escapeForXML(this.jid)).append("\"");

		buf.append(" lat=\"");
		buf.append(StringUtils.escapeForXML(this.lat)).append("\"");

		buf.append(" lon=\"");
		buf.append(StringUtils.escapeForXML(this.lon)).append("\"");

		buf.append(" bearing=\"");
		buf.append(StringUtils.escapeForXML(this.bearing)).append("\"");

		buf.append(" speed=\"");
		buf.append(StringUtils.escapeForXML(this.speed)).append("\"");

		// Free text entered by the user is escaped before it goes into the XML
		buf.append(" name=\"");
		buf.append(StringUtils.escapeForXML(this.name)).append("\"");

		// The status message appears twice, here as message and again below as statusMessage, so
		// both attributes always hold the same value.
		buf.append(" message=\"");
		buf.append(StringUtils.escapeForXML(this.statusMessage)).append("\"");

		buf.append(" distanceAway=\"");
		buf.append(StringUtils.escapeForXML(this.distanceAway)).append("\"");

		buf.append(" statusMessage=\"");
		buf.append(StringUtils.escapeForXML(this.statusMessage)).append("\"");

		buf.append(" beamed=\"");
		buf.append(StringUtils.escapeForXML(this.beamed)).append("\"");

		buf.append(" clientId=\"");
		buf.append(StringUtils.escapeForXML(this.clientId)).append("\"");

		// The attribute name is all lowercase, pictureurl, which is the spelling the presence
		// provider reads back.
		buf.append(" pictureurl=\"");
		buf.append(StringUtils.escapeForXML(this.pictureUrl)).append("\"");

		buf.append(" radius=\"");
		buf.append(StringUtils.escapeForXML(this.radius)).append("\"");

		buf.append(" radiusUnit=\"");
		buf.append(StringUtils.escapeForXML(this.radiusUnit)).append("\"");

		buf.append(" loginTime=\"");
		buf.append(StringUtils.escapeForXML(this.loginTime)).append("\"");

		buf.append("/>");

		return buf.toString();
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Copies fifteen values from the given item by reference; status and person on this item are
	 * left as they were. If the argument is null, the first getter throws, the exception is caught
	 * and logged under the CYMETIX tag, and no field changes.
	 */
	public void copyData(CymetixRosterItem myCymetixRosterItemToCopy) {
		try {
			this.jid = myCymetixRosterItemToCopy.getJid();
			this.lat = myCymetixRosterItemToCopy.getLat();
			this.lon = myCymetixRosterItemToCopy.getLon();
			this.radius = myCymetixRosterItemToCopy.getRadius();
			this.radiusUnit = myCymetixRosterItemToCopy.getRadiusUnit();
			this.bearing = myCymetixRosterItemToCopy.getBearing();
			this.lastUpdate = myCymetixRosterItemToCopy.getLastUpdate();
			this.speed = myCymetixRosterItemToCopy.getSpeed();
			this.name = myCymetixRosterItemToCopy.getName();
			this.distanceAway = myCymetixRosterItemToCopy.getDistanceAway();
			this.statusMessage = myCymetixRosterItemToCopy.getStatusMessage();
			this.beamed = myCymetixRosterItemToCopy.getBeamed();
			this.clientId = myCymetixRosterItemToCopy.getClientId();
			this.loginTime = myCymetixRosterItemToCopy.getLoginTime();
			this.pictureUrl = myCymetixRosterItemToCopy.getPictureUrl();
		} catch (Exception mye) {
			Log.e("CYMETIX", "CymetixRosterItem.copyData: " + mye.getMessage());
		}

	}

	/**
	 * Lists all sixteen string fields plus person without escaping; a null field is printed as the
	 * text null, and person is printed through its own toString.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("CymetixRosterItem [jid=").append(jid);
		builder.append(", lat=").append(lat);
		builder.append(", lon=").append(lon);
		builder.append(", radius=").append(radius);
		builder.append(", radiusUnit=").append(radiusUnit);
		builder.append(", bearing=").append(bearing);
		builder.append(", lastUpdate=").append(lastUpdate);
		builder.append(", speed=").append(speed);
		builder.append(", name=").append(name);
		builder.append(", distanceAway=").append(distanceAway);
		builder.append(", statusMessage=").append(statusMessage);
		builder.append(", status=").append(status);
		builder.append(", beamed=").append(beamed);
		builder.append(", clientId=").append(clientId);
		builder.append(", loginTime=").append(loginTime);
		builder.append(", pictureUrl=").append(pictureUrl);
		builder.append(", person=").append(person);
		builder.append("]");
		return builder.toString();
	}
}
