/*
 * Spring AOP around-advice for methods annotated with AccessLogging: it logs a BEFORE record of
 * parameter names and values, runs the method, then logs the return value or exception. Access
 * tokens are masked and a sessionId parameter is left out of the record. Session, customer,
 * domain, jti and client id are put into the thread-local SLF4J MDC from an HttpServletRequest or
 * Message argument, a sessionId parameter or access tokens, and removed again in a finally block.
 * PII names are rebuilt on each call from the annotation plus configured entries. Formatting is
 * left to AccessLoggingHelper.emitLogData. Unless built without Metrics, each call is timed and
 * counted.
 */
package com.lanretro.platform.r3.commons.log;

import static com.lanretro.platform.r3.commons.core.log.AccessLoggingConstants.*;

import com.codahale.metrics.Timer;
import com.google.common.collect.Lists;
import com.lanretro.platform.identity.oauth2.OAuth2Tools;
import com.lanretro.platform.identity.tokens.Token;
import com.lanretro.platform.r3.commons.core.log.AccessLoggingHelper;
import com.lanretro.platform.r3.commons.core.metrics.Metrics;
import com.lanretro.platform.r3.commons.core.utils.Identifiers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.CodeSignature;
import org.slf4j.MDC;
import org.springframework.amqp.core.Message;
import org.springframework.http.ResponseEntity;
import org.springframework.web.context.request.async.DeferredResult;

/**
 * You can use this class with Spring AOP to perform advised logging of the message processing.
 * Access logging used for:
 * - avoiding large log lines
 * - prevent leakage of sensitive personally identifiable information(PII) data
 * - convert sensitive access tokens with identifiers of resource and client owner usable for audit
 * - optionally log elapsed time of the request processing
 */
@Aspect
public class AccessLoggingInterceptor {
	/**
	 * Passed to the helper as the maximum value length only when above zero, so the default 0 sets
	 * no limit.
	 */
	private int parameterValueMaxSize;
	/**
	 * Comma-separated parameter names, split on each call with no trimming: "a, b" yields "a" and
	 * " b".
	 */
	private String parameterNamesExcludedFromValueMaxSize;
	/**
	 * Entries separated by '#', each in the same "param;field1,field2" form as
	 * AccessLogging.piiName.
	 */
	private String additionalPiiEntries;
	private final boolean loggingEnabled;
	/**
	 * Set to true only by the constructor without Metrics; it then chooses the untimed path in
	 * doLogging.
	 */
	private boolean metricsDisabled;
	private final Metrics metrics;

	/**
	 * A null or empty logger name skips the static setter on AccessLoggingHelper.
	 */
	public AccessLoggingInterceptor(final String loggerName, final boolean loggingEnabled, final Metrics metrics) {
		if (loggerName != null && !loggerName.isEmpty()) {
			AccessLoggingHelper.setLoggerName(loggerName);
		}
		this.loggingEnabled = loggingEnabled;
		this.metrics = metrics;
	}

	public AccessLoggingInterceptor(final String loggerName, final boolean loggingEnabled) {
		if (loggerName != null && !loggerName.isEmpty()) {
			AccessLoggingHelper.setLoggerName(loggerName);
		}
		this.loggingEnabled = loggingEnabled;
		this.metricsDisabled = true;
		this.metrics = null;
	}

	public void setParameterValueMaxSize(final int parameterValueMaxSize) {
		this.parameterValueMaxSize = parameterValueMaxSize;
	}

	public void setParameterNamesExcludedFromValueMaxSize(final String parameterNamesExcludedFromValueMaxSize) {
		this.parameterNamesExcludedFromValueMaxSize = parameterNamesExcludedFromValueMaxSize;
	}

	public void setAdditionalPiiEntries(final String additionalPiiEntries) {
		this.additionalPiiEntries = additionalPiiEntries;
	}

	@Around("@annotation(accessLogging)")
	public Object logAround(final ProceedingJoinPoint joinPoint, final AccessLogging accessLogging)
			throws Throwable {
		// With logging disabled the target runs directly: no MDC entries, records, timer or
		// counters.
		if (!this.loggingEnabled) {
			return joinPoint.proceed();
		}
		return doLogging(joinPoint, accessLogging);
	}


	/**
	 * Removes all five keys whether or not this call set them, so an outer caller's context is
	 * lost too.
	 */
	public static void clearMDCContext() {

		MDC.remove(LoggingContextConstants.MDC_KEY_SESSION_ID);
		MDC.remove(LoggingContextConstants.MDC_KEY_CUSTOMER_ID);
		MDC.remove(LoggingContextConstants.MDC_KEY_DOMAIN_ID);
		MDC.remove(LoggingContextConstants.MDC_KEY_JTI);
		MDC.remove(LoggingContextConstants.MDC_KEY_CLIENT_ID);
	}

	private void setMDCParams(final Object[] args, final Map<String, Object> methodInfo) {
		// Only the first HttpServletRequest or Message argument is used; the break skips any later
		// ones.
		for (Object arg : args) {
			if (arg instanceof HttpServletRequest){
				HttpServletRequest httpRequest = (HttpServletRequest) arg;
				setMDCParamsFromRequest(httpRequest, methodInfo);
				break;
			}
			if (arg instanceof Message){
				Message message = (Message) arg;
				setMDCParamsFromMessage(message, methodInfo);
				break;
			}
		}
	}

	private void setMDCParamsFromRequest(final HttpServletRequest httpRequest, final Map<String, Object> methodInfo) {
		String sessionId = httpRequest.getHeader("x-epmp-session-id");
		// A request with no session header still gets a fresh id, so its log lines can be grouped.
		if (sessionId == null) {
			sessionId = Identifiers.newUrlSafeBase64Id();
		}
		MDC.put(LoggingContextConstants.MDC_KEY_SESSION_ID, sessionId);

		MDC.put(LoggingContextConstants.MDC_KEY_CUSTOMER_ID, httpRequest.getHeader("x-epmp-customer-id"));
		MDC.put(LoggingContextConstants.MDC_KEY_DOMAIN_ID, httpRequest.getHeader("x-epmp-domain-id"));
		updateMdcFromAccessToken(httpRequest.getHeader("Authorization"));

		String uri = httpRequest.getRequestURI();
		if (uri != null) {
			methodInfo.put(URI, uri);
		}
	}

	private void setMDCParamsFromMessage(final Message message, final Map<String, Object> methodInfo) {
		String sessionId = Objects.toString(message.getMessageProperties().getHeaders().get("x-epmp-session-id"), null);
		if (sessionId == null) {
			sessionId = Identifiers.newUrlSafeBase64Id();
		}
		MDC.put(LoggingContextConstants.MDC_KEY_SESSION_ID, sessionId);

		// Objects.toString is given no default here, so an absent customer or domain header is
		// stored as the text "null", unlike the session id.
		MDC.put(LoggingContextConstants.MDC_KEY_CUSTOMER_ID,
				Objects.toString(message.getMessageProperties().getHeaders().get("x-epmp-customer-id")));
		MDC.put(LoggingContextConstants.MDC_KEY_DOMAIN_ID,
				Objects.toString(message.getMessageProperties().getHeaders().get("x-epmp-domain-id")));
		// A header value that isn't a String throws ClassCastException; doLogging's inner catch
		// turns that into an ACCESS_LOG_IN_ERROR record, and the target still runs.
		updateMdcFromAccessToken((String) message.getMessageProperties().getHeaders().get("Authorization"));

		String uri = (String) message.getMessageProperties().getHeaders().get("x-rest-uri");
		if (uri != null) {
			methodInfo.put(URI, uri);
		}
	}




	public Object doLogging(final ProceedingJoinPoint joinPoint, final AccessLogging accessLogging)
			throws Throwable {
		final Map<String, Object> configuration = new HashMap<>();
		// Settings are read on every call, so setters take effect on the next advised call.
		if (AccessLoggingInterceptor.this.parameterValueMaxSize > 0) {
			configuration.put(MAX_VALUE_LENGTH_KEY,
					AccessLoggingInterceptor.this.parameterValueMaxSize);
		}

		final Map<String, List<String>> piiNames = parsePiiData(accessLogging.piiName());

		if (!StringUtils.isEmpty(additionalPiiEntries)) {
           // Example: "tok;refresh_token#password" adds refresh_token to tok's fields and marks
           // the whole password parameter.
           addAdditionalPiiData(piiNames, additionalPiiEntries.split("#"));
		}

		final String[] accessTokenParameterNameList = accessLogging.accessTokens();
		List<String> sizeLimitExclusionList = new ArrayList<String>();
		if (!StringUtils.isEmpty(AccessLoggingInterceptor.this.parameterNamesExcludedFromValueMaxSize)) {
			String[] excludedParamNames = AccessLoggingInterceptor.this.parameterNamesExcludedFromValueMaxSize
					.split(",");
			sizeLimitExclusionList.addAll(Arrays.asList(excludedParamNames));
		}

		// Records which keys were absent before this call, so the finally block removes only what
		// this call added and a nested advised call keeps its caller's context.
		final boolean sessionIdWasUnset = MDC.get(LoggingContextConstants.MDC_KEY_SESSION_ID) == null;
		final boolean jtiWasUnset = MDC.get(LoggingContextConstants.MDC_KEY_JTI) == null;
		final boolean clientIdWasUnset = MDC.get(LoggingContextConstants.MDC_KEY_CLIENT_ID) == null;
		try {
			Map<String, Object> methodInfo = new HashMap<>();
			Signature signature = joinPoint.getSignature();
			String methodName = signature.getName();
			Object theClass = joinPoint.getTarget();
			String className = theClass.getClass().getSimpleName();
			Object[] args = joinPoint.getArgs();
			boolean processJson = accessLogging.processJsonObject();
			try {
				// The inner try ensures a failure while building the BEFORE record never stops the
				// target from running.
				setCommonMethodInfo(methodInfo, methodName, className, null);

				if (accessLogging.processSessionId()) {
					setMDCParams(args, methodInfo);
				}

				List<String> methodParamsNames = Arrays
						.asList(((CodeSignature) signature).getParameterNames());


				// Falls back to a parameter named sessionId. The length check requires parameter
				// names to be available and aligned with the arguments; a null or empty value gets
				// a generated id instead.
				if (MDC.get(LoggingContextConstants.MDC_KEY_SESSION_ID) == null &&
						methodParamsNames.contains("sessionId") &&
						methodParamsNames.size() == args.length) {
					Object sessionId = args[methodParamsNames.indexOf("sessionId")];

					if (sessionId != null && !StringUtils.isEmpty(String.valueOf(sessionId))) {
						MDC.put(LoggingContextConstants.MDC_KEY_SESSION_ID, String.valueOf(sessionId));
					} else {
						MDC.put(LoggingContextConstants.MDC_KEY_SESSION_ID, Identifiers.newUrlSafeBase64Id());
					}
				}

				for (String atName : accessTokenParameterNameList) {
					int index = methodParamsNames.indexOf(atName);
					if (index != -1) {
						// The raw token feeds the MDC before the array slot is replaced, so only
						// the formatted form reaches the log record. A non-String parameter throws
						// here and ends in the inner catch.
						updateMdcFromAccessToken((String) args[index]);
						args[index] = OAuth2Tools.formatOAuth2AccessTokenForLogging((String) args[index]);
					}
				}

				// Names and values both drop sessionId so they stay aligned: params (sessionId,
				// id) with args ("s1", 5) log as [id] and [5].
				methodInfo.put(PARAMETERS_NAMES, paramNamesWithRemovedSessionId(methodParamsNames));
				methodInfo.put(PARAMETERS_VALUES, argsWithRemovedSessionId(methodParamsNames.indexOf("sessionId"), args));
				AccessLoggingHelper.emitLogData(
						AccessLoggingHelper.ADVICE_CODE.BEFORE,
						methodInfo, configuration, piiNames, sizeLimitExclusionList, processJson);
			} catch (Exception e) {
				setCommonMethodInfo(methodInfo, methodName, className, null);
				methodInfo.put(EXCEPTION, e.toString());
				AccessLoggingHelper.emitLogData(
						AccessLoggingHelper.ADVICE_CODE.ACCESS_LOG_IN_ERROR,
						methodInfo, configuration, piiNames, sizeLimitExclusionList, processJson);
			}

			// Both paths log the outcome and rethrow the same exception. Only Exception is caught,
			// so an Error skips the result record, but the finally still cleans the MDC.
			if (!metricsDisabled) {
				return proceed(joinPoint, className, methodName, methodInfo, configuration, piiNames, sizeLimitExclusionList, processJson);
			} else {
				try {
					Object output = joinPoint.proceed();
					logResult(methodInfo, className, methodName, configuration, piiNames, sizeLimitExclusionList,
							RETURN_VALUE, AccessLoggingHelper.ADVICE_CODE.AFTER,
							AccessLoggingHelper.ADVICE_CODE.ACCESS_LOG_OUT_ERROR, output, null, processJson);
					return output;
				} catch (Exception e) {
					logResult(methodInfo, className, methodName, configuration, piiNames, sizeLimitExclusionList,
							EXCEPTION, AccessLoggingHelper.ADVICE_CODE.EXCEPTION,
							AccessLoggingHelper.ADVICE_CODE.ACCESS_LOG_EX_ERROR, e, null, processJson);
					throw e;
				}
			}
		} finally {
			// Runs even when the target throws. Calls that filled the MDC from a request or
			// message clear it; other calls remove only the keys they added.
			if (accessLogging.processSessionId()) {
				clearMDCContext();
			} else {
				if (sessionIdWasUnset) {
					MDC.remove(LoggingContextConstants.MDC_KEY_SESSION_ID);
				}
				if (jtiWasUnset) {
					MDC.remove(LoggingContextConstants.MDC_KEY_JTI);
				}
				if (clientIdWasUnset) {
					MDC.remove(LoggingContextConstants.MDC_KEY_CLIENT_ID);
				}
			}
		}
	}


	private Object proceed(final ProceedingJoinPoint joinPoint, final String className, final String methodName,
			final Map<String, Object> methodInfo, final Map<String, Object> configuration,
			final Map<String, List<String>> piiNames, final List<String> sizeLimitExclusionList, final boolean processJson)
					throws Throwable {
		// Example: class OrderController and method getOrder give the timer
		// "ordercontroller-getorder-timer" and counters with the same prefix.
		String metricPrefix = className.toLowerCase() + "-" + methodName.toLowerCase();
		String timerMetricName = metricPrefix + "-timer";
		Timer.Context context = metrics.timer(timerMetricName).time();
		try {
			Object output = joinPoint.proceed();
			long duration = 0;
			if (context != null) {
				// Timer.Context.stop returns elapsed nanoseconds. Nulling the context keeps the
				// catch block from stopping it a second time if a later step throws.
				duration = context.stop();
				context = null;
			}
			metrics.incrementCounter(metricPrefix + SUCCESS_COUNTER);
			logResult(methodInfo, className, methodName, configuration, piiNames, sizeLimitExclusionList,
					RETURN_VALUE, AccessLoggingHelper.ADVICE_CODE.AFTER,
					AccessLoggingHelper.ADVICE_CODE.ACCESS_LOG_OUT_ERROR, output, duration, processJson);
			return output;
		} catch (Exception e) {
			long duration = 0;
			if (context != null) {
				duration = context.stop();
			}
			// A failure also reaches here if the success counter or result logging throws after
			// the target returned.
			metrics.incrementCounter(metricPrefix + FAIL_COUNTER);
			logResult(methodInfo, className, methodName, configuration, piiNames, sizeLimitExclusionList, EXCEPTION,
					AccessLoggingHelper.ADVICE_CODE.EXCEPTION,
					AccessLoggingHelper.ADVICE_CODE.ACCESS_LOG_EX_ERROR, e, duration, processJson);
			throw e;
		}
	}

	private void logResult(final Map<String, Object> methodInfo, final String className, final String methodName,
			final Map<String, Object> configuration, final Map<String, List<String>> piiNames,
			final List<String> sizeLimitExclusionList,
			final String resultType, final AccessLoggingHelper.ADVICE_CODE adviceCode,
			final AccessLoggingHelper.ADVICE_CODE exceptionAdviceCode, final Object result,
			final Long duration, final boolean processJson) {
		try {
			// Integer division truncates: 2,500,000 ns is logged as 2 ms.
			if (duration != null) {
				// duration is in nanoseconds, log it in milliseconds
				setCommonMethodInfo(methodInfo, methodName, className, (duration) / 1000000L);
			} else {
				setCommonMethodInfo(methodInfo, methodName, className, null);
			}
			// Only a DeferredResult already holding a ResponseEntity adds its status code; one not
			// yet completed logs without a code.
			if (result instanceof DeferredResult) {
				Object actualResult = ((DeferredResult<?>) result).getResult();
				if (actualResult instanceof ResponseEntity) {
					ResponseEntity<?> responseEntity = (ResponseEntity<?>) actualResult;
					methodInfo.put(CODE, responseEntity.getStatusCode());
				}
			}
			methodInfo.put(resultType, result);
			AccessLoggingHelper.emitLogData(adviceCode, methodInfo, configuration, piiNames, sizeLimitExclusionList, processJson);
		} catch (Exception e) {
			// If the record can't be emitted, an error record with exceptionAdviceCode replaces
			// it; the caller still returns or rethrows the original outcome.
			setCommonMethodInfo(methodInfo, methodName, className, null);
			methodInfo.put(EXCEPTION, e);
			AccessLoggingHelper.emitLogData(exceptionAdviceCode, methodInfo, configuration, piiNames, sizeLimitExclusionList, processJson);
		}
	}

	/**
	 * With the annotation's default {""}, the map gets an empty-string key with no fields.
	 */
	private Map<String, List<String>> parsePiiData(final String[] piiName) {
		Map<String, List<String>> piiData = new HashMap<>();
		addAdditionalPiiData(piiData, piiName);
		return piiData;
	}

	private void addAdditionalPiiData(final Map<String, List<String>> piiData, final String[] additionalPiiEntries) {
		for (String piiEntry : additionalPiiEntries) {
			int semiColonIndex = piiEntry.indexOf(";");
			if (semiColonIndex != -1) {
				String[] split = piiEntry.split(";");
				String parameterName = split[0];
				String[] fieldsName = split[1].split(",");
				if (!piiData.containsKey(parameterName)) {
					// Arrays.asList is fixed-size, hence the copy into an ArrayList before merging
					// below.
					piiData.put(parameterName, Arrays.asList(fieldsName));
				} else {
					List<String> existingFields = piiData.get(parameterName);
					List<String> modifiableList = new ArrayList<>(existingFields);
					for (String additionalFieldName : fieldsName) {
						// Empty names and fields already listed are skipped: "tok;access_token"
						// then "tok;refresh_token,access_token" gives tok → [access_token,
						// refresh_token].
						if (!StringUtils.isEmpty(additionalFieldName) && !existingFields.contains(additionalFieldName)) {
							modifiableList.add(additionalFieldName);
						}
					}
					piiData.put(parameterName, modifiableList);
				}
			} else {
				// An entry without ';' marks the whole parameter and replaces any field list
				// gathered for it earlier.
				piiData.put(piiEntry, new ArrayList<>(0));
			}
		}
	}

	private void setCommonMethodInfo(final Map<String, Object> methodInfo, final String methodName, final String className,
			final Long duration) {
		// Clearing first means each record starts from method and class name only; BEFORE
		// parameters don't leak into the AFTER or error record.
		methodInfo.clear();
		methodInfo.put(METHOD_NAME, methodName);
		methodInfo.put(CLASS_NAME, className);
		if (duration != null) {
			methodInfo.put(DURATION, duration);
		}
	}

	private Object[] argsWithRemovedSessionId(final int sessionIdIndex, final Object[] args) {
		if (sessionIdIndex == -1) {
			return args;
		}
		// Copies every argument except the one at sessionIdIndex, so the result is one shorter and
		// keeps order.
		Object[] remainingArgs = new Object[args.length - 1];
		for (int i = 0, j = 0; i < args.length; i++) {
			if (i == sessionIdIndex) {
				continue;
			}
			remainingArgs[j++] = args[i];
		}
		return remainingArgs;
	}

	private List<String> paramNamesWithRemovedSessionId(final List<String> methodParamNames) {
		// A copy is needed because the list from Arrays.asList can't shrink, and doLogging still
		// uses the original for indexOf.
		List<String> paramNames = Lists.newArrayList(methodParamNames);
		paramNames.remove("sessionId");
		return paramNames;
	}

	private static void updateMdcFromAccessToken(final String accessToken) {
		// Runs only while neither jti nor clientId is set, so the first token seen in a call wins.
		if (accessToken != null
				&& MDC.get(LoggingContextConstants.MDC_KEY_JTI) == null
				&& MDC.get(LoggingContextConstants.MDC_KEY_CLIENT_ID) == null) {
			try {
				// A case-insensitive "basic" prefix is treated as Basic credentials, and the first
				// decoded element becomes the client id. Anything else is parsed as a Token, and
				// its jti is stored even if null.
				if (accessToken.trim().toLowerCase().startsWith("basic")) {
					String[] basicHeader = OAuth2Tools.decodeBasicAuthorizationHeader(accessToken);
					MDC.put(LoggingContextConstants.MDC_KEY_CLIENT_ID, basicHeader[0]);
				} else {
					Token token = new Token(accessToken);
					MDC.put(LoggingContextConstants.MDC_KEY_JTI, token.getJti());

					// Add client id to MDC context, if the token carries one
					if (token.getClientId() != null) {
						MDC.put(LoggingContextConstants.MDC_KEY_CLIENT_ID, token.getClientId());
					}
				}

			} catch (Exception ignore) {
			}
		}
	}


}
