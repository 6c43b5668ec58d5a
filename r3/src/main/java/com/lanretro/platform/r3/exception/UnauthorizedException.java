/*
 * Checked exception with no state or message of its own; only its type conveys the failure.
 */
package com.lanretro.platform.r3.exception;

public class UnauthorizedException extends Exception {
}
