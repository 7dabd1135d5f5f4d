package com.cymetix.util;

/**
 * Marker that an app attaches to a roster item through CymetixRosterItem.setPerson.
 */
public class Person {
}
