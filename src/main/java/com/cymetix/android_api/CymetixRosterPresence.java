package com.cymetix.android_api;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * Holds the roster items parsed from a presence packet. CymetixRosterPresenceProvider fills it
 * through addItem.
 */
public class CymetixRosterPresence implements PacketExtension {

	private List<CymetixRosterItem> items = new ArrayList<CymetixRosterItem>();

	public void addItem(CymetixRosterItem myItem) {
		items.add(myItem);
	}

	public List<CymetixRosterItem> getItems() {
		return items;
	}

	public String getElementName() {
		return null;
	}

	public String getNamespace() {
		return null;
	}

	@Override
	public String toXML() {
		return null;
	}

}
