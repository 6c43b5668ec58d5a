/*
 * Enumerates three operator symbols, each exposing its literal character through value() for
 * string building.
 */
package com.lanretro.platform.r3.commons.core.defines;

public enum OperatorConstant {

	EQUAL("="),
	PLUS("+"),
	AMPERSAND("&");
	
	private final String value;

    private OperatorConstant(final String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
