/*
 * Calls AccessLoggingHelper.emitLogData directly with a hand-built info map and checks the entry
 * line it writes to the helper's logger.
 */
package com.lanretro.platform.r3.commons.core.log;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class AccessLoggingHelperTest {

    @Test
    void beforeEntryMasksPiiParametersAndCapsLongValues() {
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        ((Logger) AccessLoggingHelper.getLogger()).addAppender(appender);

        String longValue = "x".repeat(150);
        Map<String, Object> info = new HashMap<>();
        info.put(AccessLoggingConstants.CLASS_NAME, "Svc");
        info.put(AccessLoggingConstants.METHOD_NAME, "login");
        info.put(AccessLoggingConstants.PARAMETERS_NAMES, List.of("body", "pin", "note", "trace"));
        info.put(AccessLoggingConstants.PARAMETERS_VALUES,
                new Object[] {"{\"user\":\"bob\",\"password\":\"pw\"}", "1234", longValue, longValue});
        // Body is mapped to one field name, so only its password field is masked; pin is mapped to
        // an empty list, so its whole value is masked.
        Map<String, List<String>> pii = Map.of("body", List.of("password"), "pin", List.of());

        // A maximum value length of 40 cuts note to 40 characters followed by ";150", its full
        // length, while trace, listed in the last argument, is logged whole.
        AccessLoggingHelper.emitLogData(AccessLoggingHelper.ADVICE_CODE.BEFORE, info,
                Map.of(AccessLoggingConstants.MAX_VALUE_LENGTH_KEY, 40), pii, List.of("trace"));

        assertEquals("{op=in , CN=Svc, MN=login, body={\"user\":\"bob\",\"password\":\"****\"}, pin=****, note="
                + "x".repeat(40) + ";150, trace=" + longValue + "}", appender.list.get(0).getFormattedMessage());
    }
}
