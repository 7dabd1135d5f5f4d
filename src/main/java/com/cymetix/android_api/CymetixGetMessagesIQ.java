package com.cymetix.android_api;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

/**
 * Last messages IQ; its payload is one <items> element in the cymetix:iq:get_messages namespace.
 */
public class CymetixGetMessagesIQ extends IQ {

	private List<CymetixRosterItem> items = new ArrayList<CymetixRosterItem>();
	
	/**
	 * Returns the live list, so changes made by callers show up in the XML.
	 */
	public List<CymetixRosterItem> getItems()
	{
		return items;
	}
	
	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
        buf.append("<items xmlns=\"cymetix:iq:get_messages\">");

		for(CymetixRosterItem myItem : items)
		{
			buf.append(myItem.toXml());
		}

        buf.append("</items>");

        return buf.toString();
	}
}
