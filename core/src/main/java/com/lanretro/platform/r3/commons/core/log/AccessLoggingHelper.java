/*
 * Builds one access-log line per advice event and writes it at info level through a replaceable
 * SLF4J logger. emitLogData assembles a brace-wrapped list of name=value pairs. It starts with the
 * advice code's message, then adds class, method, session id and uri from the supplied map, and
 * duration and code for non-BEFORE events. It ends with the parameters, the return value or the
 * exception message. Each pair is size limited, and pairs named in the PII map are masked
 * wholesale or field by field through MaskingUtils. The logger is static state shared by all
 * callers.
 */
package com.lanretro.platform.r3.commons.core.log;

import com.google.common.primitives.Primitives;
import com.lanretro.platform.r3.commons.core.utils.MaskingUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.lanretro.platform.r3.commons.core.log.AccessLoggingConstants.*;

public class AccessLoggingHelper {

    private static final String LOGGER_NAME = "AccessLoggingHelper";
    public static final String XEPMPSESSIONID = "x-epmp-session-id";
    /**
     * Static and non-final so setLoggerName can redirect the output of all later emitLogData
     * calls.
     */
    private static Logger LOGGER = LoggerFactory.getLogger(LOGGER_NAME);

    /**
     * The getMessage() text is written as the op field; BEFORE, AFTER and EXCEPTION also select
     * which extra fields emitLogData adds.
     */
    public enum ADVICE_CODE {
        BEFORE("in "),
        AFTER("out "),
        EXCEPTION("err "),
        ACCESS_LOG_IN_ERROR("access log before advice runtime error"),
        ACCESS_LOG_OUT_ERROR("access log after advice runtime error"),
        ACCESS_LOG_EX_ERROR("access log exception advice runtime error");

        private String message;

        ADVICE_CODE(String msg) {
            this.message = msg;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * Passes processJson=false, so non-string parameter and return values are logged through
     * toString().
     */
    public static void emitLogData(ADVICE_CODE code, Map<String, Object> paramsAndValues, final Map<String,
            Object> configuration, final Map<String, List<String>> piiNames, final List<String> sizeLimitExclusionList) {
        emitLogData(code, paramsAndValues, configuration, piiNames, sizeLimitExclusionList, false);
    }

    /**
     * Expects paramsAndValues to hold PARAMETERS_NAMES (a List) and PARAMETERS_VALUES (an Object[]
     * at least as long) for BEFORE, and an Exception under EXCEPTION for EXCEPTION. If the names
     * list or the exception is missing, this throws NullPointerException.
     */
    public static void emitLogData(ADVICE_CODE code, Map<String, Object> paramsAndValues, final Map<String,
            Object> configuration, final Map<String, List<String>> piiNames, final List<String> sizeLimitExclusionList,
            final boolean processJson) {
        StringBuilder builder = new StringBuilder("{");

        // The op entry gets an empty PII map, so it is never masked and is only size limited.
        addNameAndValue(builder, configuration, EXECUTION, code.getMessage(), new HashMap<>(), sizeLimitExclusionList);
        addNameAndValue(builder, paramsAndValues, configuration, CLASS_NAME, sizeLimitExclusionList);
        addNameAndValue(builder, paramsAndValues, configuration, METHOD_NAME, sizeLimitExclusionList);
        addNameAndValue(builder, paramsAndValues, configuration, SESSIONID, sizeLimitExclusionList);
        addNameAndValue(builder, paramsAndValues, configuration, URI, sizeLimitExclusionList);

        // BEFORE records carry no duration or code; for other codes, entries absent from the map
        // are simply skipped.
        if(code != ADVICE_CODE.BEFORE) {
            addNameAndValue(builder, paramsAndValues, configuration, DURATION, sizeLimitExclusionList);
            addNameAndValue(builder, paramsAndValues, configuration, CODE, sizeLimitExclusionList);
        }

        Exception exception = null;        
        switch(code) {

            case BEFORE:
                List<String> methodParamsNames = (List<String>)paramsAndValues.get(PARAMETERS_NAMES);
                if(!methodParamsNames.isEmpty())
                    emitParametersInfo(builder, configuration, methodParamsNames, paramsAndValues.get(PARAMETERS_VALUES), piiNames, sizeLimitExclusionList, processJson);
                break;
            case AFTER:
                addNameAndValue(builder, configuration, RETURN_VALUE, getValueAsString(paramsAndValues.get(RETURN_VALUE), processJson), piiNames, sizeLimitExclusionList);
                break;
            case EXCEPTION:
                exception = (Exception)paramsAndValues.get(EXCEPTION);
                // The exception message is never masked; a null message adds no error pair, but
                // the exception itself is still passed to the logger below.
                addNameAndValue(builder, configuration, EXCEPTION, getValueAsString(exception.getMessage(), processJson), new HashMap<>(), sizeLimitExclusionList);
                break;
        }

        // Every appended pair ends with ", ", so this strips the last separator; op is always
        // present, so at least one pair exists. Example: "{op=in , CN=Foo, " becomes "{op=in ,
        // CN=Foo}".
        builder.setLength(builder.length()-2);
        builder.append(RIGHT_CURLY_BRACKET);

        String message = builder.toString();
        // Passing the exception as the last argument makes SLF4J log its stack trace after the
        // message.
        if (exception != null) {
            LOGGER.info(message, exception);
        } else {
            LOGGER.info(message);
        }
    }

    /**
     * Pairs names with values by index, so the values array must be at least as long as the names
     * list. A parameter absent from piiNames gets an empty map, so it skips masking but is still
     * size limited.
     */
    private static void emitParametersInfo(StringBuilder builder, final Map<String, Object> configuration, final List<String> methodParamsNames, Object args, final Map<String, List<String>> piiNames, final List<String> sizeLimitExclusionList, final boolean processJson) {


        Object[] methodParamsValues = (Object[])args;

        for(int index = 0; index < methodParamsNames.size(); index++) {
            String methodParamName = methodParamsNames.get(index);

            Map<String, List<String>> piiMap = piiNames;

            if (!piiNames.containsKey(methodParamName)) {
                piiMap = new HashMap<>();
            }
            addNameAndValue(builder, configuration, methodParamName, getValueAsString(methodParamsValues[index], processJson), piiMap, sizeLimitExclusionList);
        }
    }

    /**
     * A null value produces no pair at all, so no dangling separator is added.
     */
    private static void addNameAndValue(StringBuilder builder, final Map<String, Object> configuration, String paramName, String value, final Map<String, List<String>> piiNames, final List<String> sizeLimitExclusionList) {

        if(value == null)
            return;

        builder.append(paramName);
        builder.append(EQUAL);
        builder.append(applySizeLimit(configuration, value, paramName, piiNames, sizeLimitExclusionList));
        builder.append(COMMA_SPACE);
    }

    /**
     * Reads the value straight from the event map; its size limit ignores PII rules and is skipped
     * entirely for names in sizeLimitExclusionList.
     */
    private static void addNameAndValue(StringBuilder builder, Map<String, Object> paramsAndValues, final Map<String, Object> configuration, String paramName, final List<String> sizeLimitExclusionList) {
        Object paramValue = paramsAndValues.get(paramName);
        if(paramValue == null)
            return;

        builder.append(paramName);
        builder.append(EQUAL);

        String value = getValueAsString(paramValue);
        if(!sizeLimitExclusionList.contains(paramName)) {
            builder.append(applySizeLimit(configuration, value));
        }
        else
            builder.append(value);
        builder.append(COMMA_SPACE);
    }

    /**
     * With processJSON set, any value that is neither a boxed primitive nor a String is serialized
     * by org.json's bean-based JSONObject constructor. If that throws, the error is logged and
     * toString() is used instead.
     */
    private static String getValueAsString(Object paramValue, final boolean processJSON) {

        if(paramValue == null)
            return null;
        try {
            boolean isPrimitive = Primitives.isWrapperType(paramValue.getClass());
            boolean isString =  paramValue.getClass().equals(String.class);
            if (processJSON && !isPrimitive && !isString) {
                JSONObject newObj = new JSONObject(paramValue);
                return newObj.toString();
            }
        }catch(Exception e){
            LOGGER.error("Exception while converting Object to JSON String ",e);
        }
        return paramValue.toString();
    }


    private static String getValueAsString(Object paramValue) {

        if(paramValue == null)
            return null;

        return paramValue.toString();
    }

    /**
     * Returns the configured limit unless the key is absent or set to 0, in which case it returns
     * 100; e.g. 50 gives 50, and 0 gives 100. The stored value must be an Integer, or the cast
     * throws ClassCastException.
     */
    private static int getValueSizeLimit(final Map<String, Object> configuration) {

        return (configuration.containsKey(AccessLoggingConstants.MAX_VALUE_LENGTH_KEY) &&
                ((int)configuration.get(AccessLoggingConstants.MAX_VALUE_LENGTH_KEY)) != 0)
                ? (int)configuration.get(AccessLoggingConstants.MAX_VALUE_LENGTH_KEY) : AccessLoggingConstants.MAX_VALUE_LENGTH_DEFAULT;
    }

    /**
     * Truncates with no length marker; e.g. with a limit of 100, a 250-character value yields its
     * first 100 characters.
     */
    private static String applySizeLimit(final Map<String, Object> configuration, String value) {
        int maxSize = getValueSizeLimit(configuration);
        int actualSize = Math.min(maxSize, value.length());
        return value.substring(0, actualSize);
    }

    /**
     * Applies whole-value masking first, then field masking, then truncation, then the
     * original-length suffix. Example: with a limit of 100, an unmasked 250-character value
     * becomes its first 100 characters plus ";250". An expectedLength of 0 (an excluded name)
     * disables truncation here and is also passed on to MaskingUtils.
     */
    private static String applySizeLimit(final Map<String, Object> configuration, String value, final String paramName, final Map<String, List<String>> piiNames, final List<String> sizeLimitExclusionList) {

        // if whole value should be hidden, return without further processing
        boolean maskWholeValue = hideValueRequested(piiNames, paramName);
        if (maskWholeValue)
            return HIDE_PII_VALUE;

        // Apply size limit for logged data
        int expectedLength = getValueSizeLimit(configuration);

        // If the given key should be excluded from size limit, set size to 0
        if(sizeLimitExclusionList.contains(paramName))
            expectedLength = 0;

        // if value contains fields that may include PII, then apply masking with given expected length
        List<String> fieldsNames = piiNames.get(paramName);
        String adjustedValue;
        if (piiNames.containsKey(paramName)) {
            adjustedValue = MaskingUtils.doJsonListFieldsMasking(value, fieldsNames, expectedLength);
        } else {
            adjustedValue = value;
        }

        // apply size limit on the value
        if (expectedLength > 0 && adjustedValue.length() > 0) {
            adjustedValue = adjustedValue.substring(0, Math.min(expectedLength, adjustedValue.length()));
        }

        // finally append the original length for reference when the value was shortened
        adjustedValue = adjustedValue + (value.length() > adjustedValue.length() ? SEMICOLON + value.length() : "");

        // The length suffix also appears when masking alone made the value shorter than the
        // original.
        return adjustedValue;
    }

    // helper method to check if whole value should be masked (hidden)
    private static boolean hideValueRequested(final Map<String, List<String>> piiNames, final String paramName) {
        //No key in piiNames, no need to mask
        if(!piiNames.containsKey(paramName)){
            return false;
        }
        List<String> fieldsNames = piiNames.get(paramName);

        // An empty field list means the whole value is hidden; a present key mapped to a null list
        // would throw here.
        return fieldsNames.isEmpty();
    }

    /**
     * Replaces the shared logger for every subsequent call, from any thread.
     */
    public static void setLoggerName(String loggerName) {
        AccessLoggingHelper.LOGGER = LoggerFactory.getLogger(loggerName);
    }

    /**
     * Returns whichever logger setLoggerName last installed; initially it is the one named
     * AccessLoggingHelper.
     */
    public static Logger getLogger() {
        return LOGGER;
    }
}
