package com.cymetix.android_api;

import static org.junit.Assert.*;

import java.io.StringReader;
import java.text.ParseException;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The rules the jobs rest on: item parsing, CymetixRosterItem's XML and copy, ISO 8601.
 */
@RunWith(RobolectricTestRunner.class)
public class CymetixRulesTest {

	private static XmlPullParser parserAt(String xml) throws Exception {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(new StringReader(xml));
		parser.nextTag();
		return parser;
	}

	@Test
	public void itemsParseIntoPresenceAndIQs() throws Exception {
		String xml = "<items xmlns=\"cymetix:iq:update_roster\"><other/><item jid=\"bob\" lat=\"1.5\" name=\"B &amp; b\"/>"
				+ "<item/></items>";
		CymetixRosterPresence presence = (CymetixRosterPresence) new CymetixRosterPresenceProvider().parseExtension(parserAt(xml));
		assertEquals(2, presence.getItems().size());
		CymetixRosterItem bob = presence.getItems().get(0);
		assertEquals("bob", bob.getJid());
		assertEquals("1.5", bob.getLat());
		assertEquals("B & b", bob.getName());
		CymetixRosterItem empty = presence.getItems().get(1);
		for (String value : new String[] { empty.getName(), empty.getLastUpdate(), empty.getStatusMessage(), empty.getStatus(),
				empty.getDistanceAway(), empty.getClientId(), empty.getPictureUrl() }) {
			assertEquals("", value);
		}
		for (String value : new String[] { empty.getJid(), empty.getLat(), empty.getLon(), empty.getBearing(), empty.getSpeed(),
				empty.getBeamed(), empty.getRadius(), empty.getRadiusUnit(), empty.getLoginTime() }) {
			assertNull(value);
		}

		XmlPullParser parser = parserAt(xml.replace("update_roster", "get_roster"));
		CymetixGetRosterIQ roster = (CymetixGetRosterIQ) new CymetixGetRosterIQProvider().parseIQ(parser);
		assertEquals("bob", roster.getItems().get(0).getJid());
		assertEquals(2, roster.getItems().size());
		assertEquals("items", parser.getName());
		assertEquals(XmlPullParser.END_TAG, parser.getEventType());
		assertEquals(1, ((CymetixGetMessagesIQ) new CymetixGetMessagesIQProvider().parseIQ(parserAt("<items><item jid=\"a\"/></items>"))).getItems().size());
		assertEquals(1, ((CymetixSetLocationIQ) new CymetixSetLocationIQProvider().parseIQ(parserAt("<items><item jid=\"a\"/></items>"))).getItems().size());
	}

	@Test
	public void rosterItemEscapesAndKeepsValuesOnNullCopy() {
		CymetixRosterItem item = new CymetixRosterItem("j\"1", "1", "2", "3", "km", "4", "t", "5", "<A&B>", "6", "it's", "1", "c", "l", "p");
		String xml = item.toXml();
		assertTrue(xml, xml.startsWith("<item username=\"j&quot;1\""));
		assertTrue(xml, xml.contains(" name=\"&lt;A&amp;B&gt;\""));
		assertTrue(xml, xml.contains(" statusMessage=\"it&apos;s\""));
		assertTrue(xml, xml.contains(" message=\"it&apos;s\""));
		assertTrue(xml, xml.endsWith("/>"));

		item.copyData(null);
		assertEquals("j\"1", item.getJid());
		assertEquals("p", item.getPictureUrl());

		CymetixRosterItem copy = new CymetixRosterItem(null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
		copy.setStatus("kept");
		copy.copyData(item);
		assertEquals("<A&B>", copy.getName());
		assertEquals("p", copy.getPictureUrl());
		assertEquals("kept", copy.getStatus());
	}

	@Test
	public void iso8601RoundTripsAndRejectsShortInput() throws Exception {
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+05:30"));
		calendar.set(2026, Calendar.DECEMBER, 15, 10, 0, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		String text = ISO8601.fromCalendar(calendar);
		assertTrue(text, text.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d[+-]\\d\\d:\\d\\d"));
		assertEquals(calendar.getTimeInMillis(), ISO8601.toCalendar(text).getTimeInMillis());
		assertEquals(ISO8601.toCalendar("2026-12-15T04:30:00Z").getTimeInMillis(), calendar.getTimeInMillis());
		try {
			ISO8601.toCalendar("2026-12-15");
			fail("short input parsed");
		} catch (ParseException expected) {
		}
	}
}
