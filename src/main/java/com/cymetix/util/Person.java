package com.cymetix.util;

/**
 * Object that an app attaches to a roster item through CymetixRosterItem.setPerson.
 */
public class Person {
}
