/*
 * Adapts an AMQP reply Message to InvokeResponse. Headers are converted once, in the constructor,
 * into a lowercase-keyed map of single-value arrays. The status code is parsed from the
 * x-rest-status header on each call, and the body is held as given.
 */
package com.lanretro.platform.invoke;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;

/**
 * AMQP Response wrapper
 */
public class AMQPServiceResponse implements InvokeResponse {
	private static final Logger LOGGER = LoggerFactory.getLogger(AMQPServiceResponse.class);
	
	private final Message message;
	private final byte [] body;
	private final Map<String, String[]> stringHeaders;

	public AMQPServiceResponse(Message message,byte [] body) {
		this.message = message;
		this.body = body;
		stringHeaders = new HashMap<>();
		Map<String,Object> headers = message.getMessageProperties().getHeaders();
		// Integer header values are turned into text and every other value is cast to String. Keys
		// are lowercased so that InvokeResponse.getHeader can find them.
		headers.forEach((k,v) -> {
				String values[] = new String [1];
				if(v instanceof Integer){
					values[0] = String.valueOf(v);
				}else{
					values[0] = (String) v;
				}
				stringHeaders.put(k.toLowerCase(), values); 	
				});
	}

	@Override
	public void close() throws IOException {
		// noop for AMQP
	}
	
	@Override
	public int getStatusCode() {
		return Integer.parseInt((String) (message.getMessageProperties().getHeaders().get("x-rest-status")));
	}

	@Override
	public Map<String, String[]> getHeaders() {
		return stringHeaders;
	}

	@Override
	public HttpEntity getContent() {
		return new ByteArrayEntity(body);
	}

	@Override
	public byte[] getBodyBytes() throws IOException {	
		return body;
	}

	public Message getMessage() {
		return message;
	}
}
