package com.cymetix.android_api;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses the &lt;items&gt; of a CymetixSetLocationIQ with the item parsing of CymetixRosterPresenceProvider.
 */
public class CymetixSetLocationIQProvider implements IQProvider {

	public IQ parseIQ(XmlPullParser parser) throws Exception {
		CymetixSetLocationIQ iq = new CymetixSetLocationIQ();
		iq.getItems().addAll(((CymetixRosterPresence) new CymetixRosterPresenceProvider().parseExtension(parser)).getItems());
		return iq;
	}
}
