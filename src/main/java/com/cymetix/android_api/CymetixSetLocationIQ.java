/*
 * Wraps roster items as the child of a location-publishing IQ: each added item's toXml output
 * goes, in insertion order, into one items element in the cymetix:iq:set_location namespace.
 */
package com.cymetix.android_api;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

/**
 * Data structure to store a publish of the position of the user
 */
public class CymetixSetLocationIQ extends IQ {

	private List<CymetixRosterItem> items = new ArrayList<CymetixRosterItem>();
	
	
	public void addItem(CymetixRosterItem myItem)
	{
		items.add(myItem);
	}
	
	public List<CymetixRosterItem> getItems()
	{
		return items;
	}
	
	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
        buf.append("<items xmlns=\"cymetix:iq:set_location\">");

		// No items gives an empty items element.
		for(CymetixRosterItem myItem : items)
		{
			buf.append(myItem.toXml());
		}

        buf.append("</items>");

        return buf.toString();
	}

	
}
