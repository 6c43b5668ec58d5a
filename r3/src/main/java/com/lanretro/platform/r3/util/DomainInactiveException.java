/*
 * Checked exception for an inactive domain, with an optional message.
 */
package com.lanretro.platform.r3.util;

public class DomainInactiveException extends Exception {

	public DomainInactiveException() {
		super();
	}

	public DomainInactiveException(String message) {
		super(message);
	}

}
