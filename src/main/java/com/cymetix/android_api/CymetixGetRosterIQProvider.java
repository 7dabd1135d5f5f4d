package com.cymetix.android_api;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses the &lt;items&gt; of a CymetixGetRosterIQ with the item parsing of CymetixRosterPresenceProvider.
 */
public class CymetixGetRosterIQProvider implements IQProvider {

	public IQ parseIQ(XmlPullParser parser) throws Exception {
		CymetixGetRosterIQ iq = new CymetixGetRosterIQ();
		iq.getItems().addAll(((CymetixRosterPresence) new CymetixRosterPresenceProvider().parseExtension(parser)).getItems());
		return iq;
	}
}
