package com.lanretro.platform.r3.util;

import com.google.common.collect.ObjectArrays;

import io.micrometer.core.instrument.MeterRegistry;

/**
 * r3 Micrometer metric keys
 * Please follow this pattern to add new metrics:
 * - when a metric is tagged with {@link #TAG_PROTOCOL}, use r3.(in|out)_(rq|rs)_ prefix (in/out is requests incoming/outgoing to/from r3):
 *   e.g. r3.in_rq_error
 * - all other metric keys should begin with r3. prefix:
 *   e.g. r3.rabbit.connections
 */
public class MicrometerUtil
{
    public static final String R3_IN_RQ_TOTAL = "r3.in_rq_total";
    //incoming, protocol
    // successfully decoded payloads (json/string)
    public static final String R3_IN_RQ_DROP_BAD = "r3.in_rq_drop_bad";
    //incoming, protocol, reason
    public static final String R3_IN_RQ_SERVICE_UNAVAILABLE = "r3.in_rq_service_unavailable"; // service instance is not available
    public static final String R3_IN_RQ_INTERNAL_ERROR = "r3.in_rq_internal_error";
    public static final String R3_IN_RQ_ROUTE_SIBLING_PARTITION_FAIL = "r3.in_rq_route_sibling_partition_fail";
    public static final String R3_IN_RQ_ROUTE_SIBLING_PARTITION_SUCCESS = "r3.in_rq_route_sibling_partition_success";
    public static final String R3_IN_RQ_PAYLOAD_SIZE = "r3.in_rq_payload_size";

    public static final String R3_OUT_RQ_TOTAL = "r3.out_rq_total";
    //outgoing, protocol; successfully sent out payloads
    public static final String R3_OUT_RQ_FALLBACK_TO_AMQP = "r3.out_rq_amqp_fallback";
    public static final String R3_OUT_RQ_TIMEOUT = "r3.out_rq_timeout";
    public static final String R3_OUT_RQ_ERROR = "r3.out_rq_error";

    public static final String R3_IN_RS_TOTAL = "r3.in_rs_total";
    //incoming, protocol
    // successfully decoded payloads (json/string)
    public static final String R3_IN_RS_DROP_MISSING_CORRELATION_ID = "r3.in_rs_drop_missing_correlation_id";
    public static final String R3_IN_RS_RESPONSE_AFTER_TIMEOUT = "r3.in_rs_after_timeout"; // response came too late; after the previous response's future instance was removed from the waiting map
    public static final String R3_IN_RS_PAYLOAD_SIZE = "r3.in_rs_payload_size";
    
    public static final String R3_OUT_RS_TOTAL = "r3.out_rs_total";
    //outgoing payload sent

    public static final String R3_IN_RQ_OOSLA_FAILURE = "r3.in_rq_oosla_failure";
    public static final String R3_IN_RQ_OOSLA_LATENCY = "r3.in_rq_oosla_latency";
    public static final String R3_IN_RS_OOSLA_FAILURE = "r3.in_rs_oosla_failure";
    public static final String R3_IN_RS_OOSLA_LATENCY = "r3.in_rs_oosla_latency";
    
    public static final String R3_IN_RQ_RESPONSE_TIME = "r3.in_rq_response_time";
    public static final String R3_IN_RQ_ROUTE_TIME = "r3.in_rq_route_time";
    public static final String R3_OUT_RQ_RESPONSE_TIME = "r3.out_rq_response_time";
    public static final String R3_IN_RS_ROUTE_TIME = "r3.in_rs_route_time";
    // tags
    public static final String TAG_PROTOCOL = "protocol";
    /**
     * Tag keys and values become part of the exported series, so renaming one starts a new series.
     */
    public static final String TAG_REASON = "reason";
    public static final String TAG_STATUS = "status";
    public static final String TAG_PRODUCT_ID = "product";
    public static final String TAG_SERVICE_ID = "service";
    public static final String TAG_CHAIN_ID = "servicechain";
    public static final String TAG_JOB_CODE_ID = "servicejobcode";
    // protocol values
    public static final String[] PROTOCOL_AMQP = new String[] { TAG_PROTOCOL, "amqp" };
    public static final String[] PROTOCOL_HTTP = new String[] { TAG_PROTOCOL, "http" };
    // reason tag values
    public static final String REASON_MISSING_REPLY_TO = "missing_replyto";
    public static final String SESSIONID_TOO_LONG = "sessionid_too_long";
    public static final String INVALID_JSON = "invalid_json";
    public static final String DOMAIN_IS_INACTIVE = "domain_is_inactive";
    public static final String DOMAIN_UNDER_MAINTENANCE = "domain_under_maintenance";
    public static final String NO_PARTITION_MAPPING_FOUND = "no_partition_mapping_found";

    /**
     * Wraps a summary in a combination of micrometer DistributionSummary and Timer.
     */
    public static SummaryAsTimerMeter summary(MeterRegistry meterRegistry, String name,  String ... tags) {
        // Both meters share the tags. For "r3.in_rq_payload_size" the summary is registered as
        // "r3.in_rq_payload_size.summary" and the timer keeps the plain name. Tags must come in
        // key/value pairs.
        return new SummaryAsTimerMeter(
                meterRegistry.summary(name + ".summary", tags),
                meterRegistry.timer(name, tags)
                );
    }

    /**
     * Returns a new array and leaves both inputs unchanged. Example: addTags(PROTOCOL_HTTP,
     * TAG_REASON, INVALID_JSON) gives {"protocol", "http", "reason", "invalid_json"}.
     */
    public static String[] addTags(String[] tags, String... extraTags) {
        return ObjectArrays.concat(tags, extraTags, String.class);
    }
}
