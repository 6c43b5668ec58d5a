/*
 * Sets the expected results of MaskingUtils.doJsonListFieldsMasking: values of listed field names
 * become ****, key order is kept, an optional budget truncates the output, and input that cannot
 * be masked as JSON comes back unchanged.
 */
package com.lanretro.platform.r3.commons.core.utils;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MaskingUtilsTest {

    private static final List<String> PII = List.of("password", "token");

    @Test
    void masksListedFieldsOfObjectsAndArrayElementsKeepingKeyOrder() {
        assertEquals("{\"user\":\"bob\",\"password\":\"****\",\"n\":3}",
                MaskingUtils.doJsonListFieldsMasking("{\"user\":\"bob\",\"password\":\"pw\",\"n\":3}", PII));
        // Masking reaches objects inside an array, and elements without a listed field are left as
        // they are.
        assertEquals("[{\"token\":\"****\",\"id\":1},{\"id\":2}]",
                MaskingUtils.doJsonListFieldsMasking("[{\"token\":\"t1\",\"id\":1},{\"id\":2}]", PII));
    }

    @Test
    void truncationBudgetCutsTheValueThatReachesItAndDropsWhatFollows() {
        // "name" + "abcdef" + 2 = 12 against a budget of 10: the value loses 2 characters
        assertEquals("{\"name\":\"abcd\"}",
                MaskingUtils.doJsonListFieldsMasking("{\"name\":\"abcdef\",\"x\":\"y\"}", PII, 10));
        // each element uses 9 of the 18 characters; the third one no longer fits
        assertEquals("[{\"a\":\"1\"},{\"a\":\"2\"}]",
                MaskingUtils.doJsonListFieldsMasking("[{\"a\":\"1\"},{\"a\":\"2\"},{\"a\":\"3\"}]", PII, 18));
    }

    @Test
    void textThatIsNotMaskableJsonIsReturnedUnchanged() {
        // Plain text, an unfinished object and an array of strings all come back exactly as given,
        // even with a budget of 5.
        for (String text : new String[] {"plain text", "{\"password\":", "[\"a\",\"b\"]"}) {
            assertEquals(text, MaskingUtils.doJsonListFieldsMasking(text, PII, 5));
        }
    }
}
