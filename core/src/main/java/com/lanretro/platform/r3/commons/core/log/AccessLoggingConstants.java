/*
 * Holds shared literals for access logging: the configuration key and default for the maximum
 * logged value length, punctuation used when assembling log lines, field names of the logged
 * record, result-status words, counter-name suffixes and HTTP method names. The class cannot be
 * instantiated and serves only as a source of static imports.
 */
package com.lanretro.platform.r3.commons.core.log;

public class AccessLoggingConstants {

    /**
     * Private constructor keeps the class static-only.
     */
    private AccessLoggingConstants() {
    }

    /**
     * Configuration key whose integer value caps logged value lengths; AccessLoggingHelper falls
     * back to MAX_VALUE_LENGTH_DEFAULT when the key is absent or maps to 0.
     */
    public static final String MAX_VALUE_LENGTH_KEY = "accesslog.parameter.value.max.length";
    public static final int MAX_VALUE_LENGTH_DEFAULT = 100;
    public static final String EQUAL = "=";
    public static final String LEFT_CURLY_BRACKET = "{";
    public static final String RIGHT_CURLY_BRACKET = "}";
    public static final String METHOD_NAME = "MN";
    public static final String CLASS_NAME = "CN";
    public static final String JTI = "JTI";
    public static final String COMMA = ",";
    public static final String COMMA_SPACE = ", ";
    /**
     * Replacement text written in place of a whole value whose parameter maps to an empty PII
     * field list.
     */
    public static final String HIDE_PII_VALUE = "****";

    public static final String EXECUTION = "op";
    public static final String RETURN_VALUE = "returnValue";
    public static final String EXCEPTION = "error";
    public static final String PARAMETERS_NAMES = "ParamsNames";
    public static final String PARAMETERS_VALUES = "ParamsValues";
    public static final String SEMICOLON = ";";
    public static final String DOUBLE_QUOTE = "\"";
    public static final String COLON = ":";
    public static final String NUMBER_SIGN = "#";
    public static final String DURATION = "duration";
    public static final String SESSIONID = "sessionId";
    public static final String HYPHEN = "-";
    public static final String URI = "uri";
	public static final String CODE = "code";
    public static final String STATUS = "status";
    public static final String SUCCEEDED = "succeeded";
    public static final String FAILED = "failed";
    public static final String PARTIAL_SUCCESS = "partial success";
    public static final String RESULTS = "results";
    public static final String SUCCESS_COUNTER = "-success-counter";
    public static final String FAIL_COUNTER = "-fail-counter";
    public static final String HTTP_GET = "GET";
    public static final String HTTP_POST = "POST";
    public static final String HTTP_PUT = "PUT";
    public static final String HTTP_DELETE = "DELETE";
}
