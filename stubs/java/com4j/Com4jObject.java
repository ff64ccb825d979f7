/*
 * Stand-in for com4j's Com4jObject (the real com4j needs its Windows DLL): only the members that
 * the project calls. See README, "Stand-ins".
 */
package com4j;

public interface Com4jObject {
	/**
	 * Returns this object as the given interface, or null when it does not implement it.
	 */
	<T extends Com4jObject> T queryInterface(Class<T> comInterface);

	/**
	 * Releases the object.
	 */
	void dispose();
}
