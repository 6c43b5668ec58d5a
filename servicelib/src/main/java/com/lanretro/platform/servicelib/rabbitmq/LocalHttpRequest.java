/*
 * Rebuilds an HTTP request from a RabbitMQ message. The constructor accepts only certain content
 * types and then calls initFromJson. That method takes the verb, URI and query string from
 * x-rest-* message headers, copies the other headers into Spring HttpHeaders and keeps the raw
 * message body. Header values may be plain objects or DataInputStreams, which getStringContent
 * reads into strings. Callers such as LocalHttpRequestProcessor.doRequest read the result through
 * the getters.
 */
package com.lanretro.platform.servicelib.rabbitmq;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

/**
 * Open the RabbitMQ message and extract out HTTP request details to these getters.
 */
public class LocalHttpRequest {
	// ############################# Member Variables ##################################
    private static final Logger LOGGER = LoggerFactory.getLogger(LocalHttpRequest.class);

	protected String method;
	protected String uri;
	protected HttpHeaders headers;
	protected byte[] body;

	// ############################# Constructor ##################################

	/**
	 * @param requestMessage RabbitMQ message carrying the HTTP request
	 * @throws Exception if the content type is unsupported or the message is incomplete
	 */
	public LocalHttpRequest(Message requestMessage) throws Exception {

		String contentType = requestMessage.getMessageProperties().getContentType();
		// A missing content type is accepted; otherwise the prefix check ignores case, so
		// "Application/JSON; charset=UTF-8" passes while "text/plain" throws.
		if(contentType == null || contentType.toLowerCase().startsWith("application/json") ||
				contentType.toLowerCase().startsWith("application/x-www-form-urlencoded") ||
				contentType.toLowerCase().startsWith("application/octet-stream") ||
				contentType.toLowerCase().startsWith("multipart/form-data")) {
			initFromJson(requestMessage);
		} else {
			throw new Exception(String.format("Request specifies unsupported Content-Type [%s]", contentType));
		}
	}

	// ############################# Methods ##################################

	/**
	 * Reads method, URI, headers and body from the message headers and properties.
	 * 
	 * @param requestMessage - RabbitMQ message carrying the HTTP request
	 * @throws Exception if method or URI is missing
	 */
	protected void initFromJson(Message requestMessage) throws Exception {

		Map<String, Object> messageHeaders = requestMessage.getMessageProperties().getHeaders();
		// Writes the receiving exchange into the message's own header map, so the default branch
		// below also copies it as an HTTP header.
		messageHeaders.put("x-epmp-exchange", requestMessage.getMessageProperties().getReceivedExchange());

		method = (String) messageHeaders.get("x-rest-verb");
		if (method == null) {
			throw new Exception("request message missing method");
		}

		Object objectUri = messageHeaders.get("x-rest-uri");
        uri = getStringContent(objectUri);


		// A non-empty query string is appended, e.g. uri "/items" and query "a=1" give
		// "/items?a=1"; x-rest-querystring itself is still copied as a header below.
		if (uri != null && messageHeaders.get("x-rest-querystring") != null) {
            Object objectQueryString = messageHeaders.get("x-rest-querystring");
            String queryString =  getStringContent(objectQueryString);

            if(!queryString.isEmpty())
				uri = uri + "?" + queryString;
        }

		if (uri == null) {
			throw new Exception("request message missing URI");
		}

		this.headers = new HttpHeaders();
		for (Map.Entry<String, Object> entry : messageHeaders.entrySet()) {
			// Matching uses the lowercased key but the original key is stored, and each copied
			// header gets a single value.
			switch(entry.getKey().toLowerCase()) {
				case "x-rest-uri":
				case "x-rest-verb":
					break;
				case "x-rest-accept":
					// x-rest-accept may list several types, e.g. "application/json, text/plain",
					// and all of them become the Accept header.
					headers.setAccept(MediaType.parseMediaTypes(getStringContent(entry.getValue())));
					break;
				default:
					List<String> values = new ArrayList<>();
                    Object objectValue = entry.getValue();
                    values.add(getStringContent(objectValue));
                    headers.put(entry.getKey(), values);
					break;
			}
		}
		List<String> values = new ArrayList<>();
		values.add(requestMessage.getMessageProperties().getContentType());
		// Set after the loop so it replaces any Content-Type header copied from the message.
		this.headers.put("Content-Type", values);
		if (requestMessage.getMessageProperties().getContentEncoding() != null) {
			values = new ArrayList<>();
			values.add(requestMessage.getMessageProperties().getContentEncoding());
			this.headers.put("Content-Encoding", values);
		}

		this.body = requestMessage.getBody();
	}

	public String getMethod() {
		return this.method;
	}

	public String getURI() {
		return this.uri;
	}

	public HttpHeaders getHeaders() {
		return this.headers;
	}

	public byte[] getBody() {
		return this.body;
	}

    /**
     * Joins lines without separators, so lines "a" and "b" become "ab". The stream is closed
     * afterwards, and on IOException the error is logged and the text read so far is returned.
     */
    private String getStringContent(final DataInputStream dataInputStream) {
        String data;
        StringBuilder stringBuilder = new StringBuilder();
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(dataInputStream))) {
            while ((data = bufferedReader.readLine()) != null) {
                stringBuilder.append(data);
            }
        } catch (IOException e) {
            LOGGER.error("Error processing DataInputStream content [{}], {}", e.getMessage(), e);
        }
        return stringBuilder.toString();
    }

    /**
     * Returns null only for a null value; anything other than a DataInputStream becomes its
     * String.valueOf text.
     */
    private String getStringContent(Object objectValue) {
        String value = null;
        if(objectValue !=null) {
            if(objectValue instanceof DataInputStream){
                value = getStringContent((DataInputStream) objectValue);
            } else {
                value = String.valueOf(objectValue);
            }
        }
        return value;
    }
}
