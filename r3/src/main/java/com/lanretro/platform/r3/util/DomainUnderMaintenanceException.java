/*
 * Checked exception for a domain under maintenance, with an optional message.
 */
package com.lanretro.platform.r3.util;

public class DomainUnderMaintenanceException extends Exception {

	public DomainUnderMaintenanceException() {
		super();
	}

	public DomainUnderMaintenanceException(final String message) {
		super(message);
	}

}
