/*
 * Masks named fields in JSON text for logging by replacing their values with the hide marker, and
 * can also cut the output down to a character budget. The string entry point parses the input with
 * LogJsonTokener. A single object goes straight to maskJsonListObject, a string is returned as it
 * is, and an array has each element masked with whatever budget is left. Any failure is logged and
 * the input is returned as given.
 */
package com.lanretro.platform.r3.commons.core.utils;

import static com.lanretro.platform.r3.commons.core.log.AccessLoggingConstants.HIDE_PII_VALUE;

import java.util.List;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MaskingUtils {

    private static Logger LOGGER = LoggerFactory.getLogger("MaskingUtils");

    public static String doJsonListFieldsMasking(final String value, final List<String> fieldsNames) {
        // A truncateSize of 0 turns truncation off.
        return doJsonListFieldsMasking(value, fieldsNames, 0);
    }

    public static String doJsonListFieldsMasking(final String value, final List<String> fieldsNames, int truncateSize) {
        LogJsonTokener tokener = new LogJsonTokener(value);
        try {
            Object o = tokener.nextValue();
            if (o instanceof JsonListObject) {
                // The object is parsed again from the raw value instead of reusing the parsed
                // result.
                return maskJsonListObject(new JsonListObject(value), fieldsNames, truncateSize).toString();
            } else if (o instanceof String) {
                return (String)o;
            }
            JSONArray array = (JSONArray)o;
            JSONArray masked = new JSONArray();
            // sizeLeft goes down by the text length of each masked element. Once it reaches zero
            // with truncation on, the remaining elements are dropped.
            int sizeLeft = truncateSize;
            for (Object object : array) {

                if (sizeLeft <= 0 && truncateSize > 0) {
                    break;
                }
                JsonListObject jsonListObject =
                        maskJsonListObject(new JsonListObject(object.toString()), fieldsNames, sizeLeft);
                sizeLeft = sizeLeft - jsonListObject.toString().length();
                masked.put(jsonListObject);
            }
            return masked.toString();
        } catch (Exception e) {
            LOGGER.error("Error while doing doJsonListFieldsMasking ", e);
            return value;
        }
    }

    public static JsonListObject maskJsonListObject(JsonListObject jsonObject, final List<String> fieldsNames, int truncateSize) {
        int lastIndex = 0;
        try {
            List<ItemEntry> valueList = jsonObject.toList();
            int totalSize = 0;
            int diff = 0;
            for (ItemEntry i : valueList) {

                if (fieldsNames.contains(i.getKey())) {
                    // Masking happens before counting, so the budget uses the length of the masked
                    // value.
                    i.setValue(HIDE_PII_VALUE);
                }

                // This also counts the entry that hits the budget, so the clear below removes only
                // the entries after it.
                lastIndex++;

                if (truncateSize <= 0) {
                    continue;
                }
                // for each item add the key size, the value size and 2 more characters
                if (null == i.getValue()) {
                    continue;
                }
                totalSize += i.getKey().length();
                totalSize += i.getValue().toString().length();
                totalSize += 2;

                // For example, with a budget of 10, key "name" (4) and value "abcdefgh" (8), the
                // total is 14 and diff is 4, so the value becomes "abcd".
                diff = totalSize - truncateSize;
                // we did not pass the max size need to check more
                if (diff < 0) {
                    continue;
                }
                // we pass max size let only part of it
                String lastValue = i.getValue().toString();
                // If diff is longer than the value, the value is emptied. A diff of 0 keeps it
                // whole.
                if (diff > lastValue.length()) {
                    i.setValue("");
                } else if (diff != 0) {
                    i.setValue(lastValue.substring(0, lastValue.length() - diff));
                }
                break;
            }
            if (valueList.size() > lastIndex) {
                valueList.subList(lastIndex, valueList.size()).clear();
            }
            return new JsonListObject(valueList);
        } catch (Exception e) {
            LOGGER.error("Error while doing maskJsonListObject ", e);
            return jsonObject;
        }
    }
}
