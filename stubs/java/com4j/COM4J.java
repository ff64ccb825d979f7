/*
 * Stand-in for com4j's COM4J (the real com4j needs its Windows DLL): createInstance gives the
 * stand-in workplace of standin.Workplace. See README, "Stand-ins".
 */
package com4j;

import standin.Workplace;

public abstract class COM4J {
	private COM4J() {
	}

	public static <T extends Com4jObject> T createInstance(Class<T> primaryInterface, String clsid) {
		// Ignores clsid, which real com4j uses to create the COM object.
		return primaryInterface.cast(new Workplace());
	}
}
