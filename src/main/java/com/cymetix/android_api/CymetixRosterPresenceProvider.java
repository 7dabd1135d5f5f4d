/*
 * Parses an incoming presence extension into a CymetixRosterPresence by walking the pull parser
 * forward from the current element. Each item start tag becomes a CymetixRosterItem built from its
 * attributes and added in document order; every other start tag and its text is skipped, and
 * parsing stops at the first items end tag, leaving the parser positioned on it.
 */
package com.cymetix.android_api;

import android.util.Log;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class CymetixRosterPresenceProvider implements PacketExtensionProvider {

	public PacketExtension parseExtension(XmlPullParser parser) throws Exception {

		Log.d("CYMETIX", String.format("Received presence packet, namespace[%s], name[%s]", parser.getNamespace(), parser.getName()));

		CymetixRosterPresence presence = new CymetixRosterPresence();

		// Read every <item> until the closing </items> tag
		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("item")) {
					String jid;
					String lat;
					String lon;
					String bearing;
					String speed;
					String name;
					String lastUpdate;
					String statusMessage;
					String status;
					String distanceAway;
					String beamed;
					String clientId;
					String pictureUrl;
					String radius;
					String radiusUnit;
					String loginTime;

					// Attributes are looked up with an empty namespace; a missing attribute yields
					// null.
					jid = parser.getAttributeValue("", "jid");
					lat = parser.getAttributeValue("", "lat");
					lon = parser.getAttributeValue("", "lon");
					bearing = parser.getAttributeValue("", "bearing");
					speed = parser.getAttributeValue("", "speed");
					name = parser.getAttributeValue("", "name");
					lastUpdate = parser.getAttributeValue("", "lastUpdate");
					statusMessage = parser.getAttributeValue("", "statusMessage");
					status = parser.getAttributeValue("", "status");
					distanceAway = parser.getAttributeValue("", "distanceAway");
					beamed = parser.getAttributeValue("", "beamed");
					clientId = parser.getAttributeValue("", "clientId");
					pictureUrl = parser.getAttributeValue("", "pictureurl");
					radius = parser.getAttributeValue("", "radius");
					radiusUnit = parser.getAttributeValue("", "radiusUnit");
					loginTime = parser.getAttributeValue("", "loginTime");

					// Only these seven values are replaced by an empty string when missing; jid,
					// lat, lon, bearing, speed, beamed, radius, radiusUnit and loginTime stay null
					// and reach the item as null.
					if (name == null)
						name = "";

					if (lastUpdate == null)
						lastUpdate = "";

					if (statusMessage == null)
						statusMessage = "";

					if (status == null)
						status = "";

					if (distanceAway == null)
						distanceAway = "";

					if (clientId == null)
						clientId = "";

					if (pictureUrl == null)
						pictureUrl = "";

					CymetixRosterItem myCymetixRosterItem = new CymetixRosterItem(jid, lat, lon, radius, radiusUnit, bearing, lastUpdate, speed, name,
							distanceAway, statusMessage, beamed, clientId, loginTime, pictureUrl);
					// Status is set separately because the constructor has no parameter for it.
					myCymetixRosterItem.setStatus(status);

					presence.addItem(myCymetixRosterItem);

				}
			} else if (eventType == XmlPullParser.END_TAG) {
				// The check matches by local name only, so the first items end tag met ends
				// parsing, whatever its namespace.
				if (parser.getName().equals("items")) {
					done = true;
				}
			}
		}

		return presence;
	}
}
