/*
 * Runs a LocalHttpRequest in-process through the application's own Spring MVC controllers, using
 * MockMvc built from the web application context, and wraps the result as a LocalHttpResponse.
 * doRequest takes a MockMvc from a small synchronized pool and builds the mock request: method,
 * path, headers, encoding, body and parameters. It performs the request synchronously and returns
 * the instance to the pool in a finally block. Failures while building the method and path become
 * a 400 response instead of an exception.
 */
package com.lanretro.platform.servicelib.rabbitmq;

import com.lanretro.platform.servicelib.LoggerFilter;
import com.lanretro.platform.servicelib.URITools;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * Layer that conveys RabbitMQ message to the HTTP request processing which is being
 * invoked through {@code doRequest(LocalHttpRequest request)} method of the class. 
 * Class field {@code wac} is being auto-wired (initialized by Spring framework)
 * to invoke above method.
 * 
 */
@Component
public class LocalHttpRequestProcessor {
	
	// ############################ Member Variables ###############################
	@Autowired
	private WebApplicationContext wac;

	/**
	 * Pool of idle MockMvc instances, guarded by synchronizing on the set itself; an instance is
	 * in the set only while no request is using it.
	 */
	private final Set<MockMvc> mockMvsSet;
    /**
     * Maps the verb string from x-rest-verb to HttpMethod; keys are uppercase, so the lookup is
     * case-sensitive.
     */
    private final Map<String, HttpMethod> httpMethodMap;
	
	// ############################ Constructor ################################

	public LocalHttpRequestProcessor() {
        mockMvsSet = new HashSet<>();

        httpMethodMap = new HashMap<>();
        httpMethodMap.put("GET",        HttpMethod.GET);
        httpMethodMap.put("POST",        HttpMethod.POST);
        httpMethodMap.put("HEAD",        HttpMethod.HEAD);
        httpMethodMap.put("OPTIONS",     HttpMethod.OPTIONS);
        httpMethodMap.put("PUT",         HttpMethod.PUT);
        httpMethodMap.put("PATCH",       HttpMethod.PATCH);
        httpMethodMap.put("DELETE",      HttpMethod.DELETE);
        httpMethodMap.put("TRACE",       HttpMethod.TRACE);
	}
	
	// ############################ Methods #####################################
	
	/**
	 * Processes request messages in turn but unable to handle asynchronous
	 * responses, as mockMvc doesn't support it.
	 * @param request HTTP servlet request object represented with {@code LocalHttpRequest}.
	 * @return New HTTP servlet response object represented with {@code LocalHttpResponse} class.
	 */
	public LocalHttpResponse doRequest(final LocalHttpRequest request) throws Exception {

		MockMvc mockMvc = getMockMvc();
        try {
            // URI contains the path and query string...

			MockHttpServletRequestBuilder builder;

			// Any exception from resolving the path or creating the builder becomes a 400 error
			// body via ExceptionTools; the finally block still returns the MockMvc to the pool.
			try{
                builder = MockMvcRequestBuilders.request(
                        httpMethodMap.get(request.getMethod()),
                        URITools.getPath(request.getURI()));
            } catch (Exception e){
                return new LocalHttpResponse(HttpStatus.BAD_REQUEST, e);
            }

			HttpHeaders headers = request.getHeaders();
			if (headers != null) {
				// LocalHttpRequest copies the message's content encoding into Content-Encoding;
				// that value becomes the servlet character encoding, defaulting to UTF-8.
				List<String> originalContentEncoding = headers.get("Content-Encoding");
				String characterEncoding;
				if(originalContentEncoding != null && !originalContentEncoding.isEmpty()) {
					characterEncoding = originalContentEncoding.get(0);
				} else {
					characterEncoding = "UTF-8";
				}

				MediaType contentType;
				if(headers.getContentType() != null)
					contentType = headers.getContentType();
				else
					contentType = MediaType.APPLICATION_JSON;

                builder.headers(headers)
						.contentType(contentType)
						.characterEncoding(characterEncoding);
			}
			
			builder.content(request.getBody());

            //append queryparams if present
            if(request.getHeaders().containsKey("x-rest-queryparams")) {
                // x-rest-queryparams holds a JSON array of objects that map names to value arrays;
                // e.g. [{"a":["1","2"]}] adds a=1 and a=2. When this header is present, the URI's
                // query parameters are not added.
                JSONArray params = new JSONArray(request.getHeaders().get("x-rest-queryparams").get(0));
                for(int i = 0; i < params.length(); i++) {
                    JSONObject o = params.getJSONObject(i);

                    for(Object k: o.keySet() ){
                        String key = k.toString();
                        JSONArray values = o.getJSONArray(key);
                        for(int v = 0; v < values.length(); v++){
                            builder.param(key, getValueOrEmptyString(values.getString(v)));
                        }
                    }
                }
            } else {
                // Otherwise parameters come from the query string that LocalHttpRequest appended
                // to the URI, read with UTF-8, and each name carries one value.
                Map<String, String> parameterMap = URITools.getParameterMap(request.getURI(), StandardCharsets.UTF_8);
                for (Map.Entry<String, String> entry : parameterMap.entrySet()) {
                    builder.param(entry.getKey(), entry.getValue());
                }
            }

            // perform runs synchronously, and the body is copied out as bytes before the MockMvc
            // goes back to the pool.
            MvcResult mvcResult = mockMvc.perform(builder).andReturn();
			return new LocalHttpResponse(mvcResult.getResponse(),
					mvcResult.getResponse().getContentAsByteArray());
		} finally {
			returnMockMvc(mockMvc);
		}
	}

	private String getValueOrEmptyString(String originalValue) {
		return (originalValue != null ? originalValue : "");
	}

	/**
	 * Reuses an idle instance if one exists. Otherwise it builds a new one outside the lock, so
	 * concurrent requests each get their own MockMvc and the pool can grow to the largest number
	 * used at once.
	 */
	private MockMvc getMockMvc() {
		synchronized(mockMvsSet) {
			// Reuse a pooled instance if one is available
			Iterator<MockMvc> iterator = mockMvsSet.iterator();
			if (iterator.hasNext()) {
				MockMvc mockMvc = iterator.next();
				iterator.remove();
				return mockMvc;
			}
		}

        // Each new instance includes LoggerFilter in its filter chain.
        return MockMvcBuilders.webAppContextSetup(wac).
            addFilter(new LoggerFilter()).build();
	}
	
	private void returnMockMvc(final MockMvc mockMvc) {
		synchronized(mockMvsSet) {
			// Null is ignored, and because this is a HashSet a returned instance cannot be pooled
			// twice.
			if (mockMvc != null) {
                mockMvsSet.add(mockMvc);
            }
		}
	}
}
