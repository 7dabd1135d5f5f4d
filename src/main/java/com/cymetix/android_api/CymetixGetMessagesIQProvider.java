package com.cymetix.android_api;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses the &lt;items&gt; of a CymetixGetMessagesIQ with the item parsing of CymetixRosterPresenceProvider.
 */
public class CymetixGetMessagesIQProvider implements IQProvider {

	public IQ parseIQ(XmlPullParser parser) throws Exception {
		CymetixGetMessagesIQ iq = new CymetixGetMessagesIQ();
		iq.getItems().addAll(((CymetixRosterPresence) new CymetixRosterPresenceProvider().parseExtension(parser)).getItems());
		return iq;
	}
}
