/*
 * A Spring message converter that writes a RESTError as either XML or JSON depending on the
 * response's content type. It claims JSON, XML, plain text and any other media type, so it can
 * write an error whatever the client accepts. Reading an error from a request is not supported.
 */
package com.lanretro.platform.r3.http;

import com.lanretro.platform.r3.util.RESTError;

import java.io.IOException;
import java.io.PrintWriter;

import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.AbstractHttpMessageConverter;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.http.converter.HttpMessageNotWritableException;

/**
 * Responsible to write a rest error to HTTP response
 */
public class RESTErrorResponseConverter extends AbstractHttpMessageConverter<RESTError> {

    public RESTErrorResponseConverter() {
        super(MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, MediaType.TEXT_PLAIN, MediaType.ALL);
    }

    @Override
    protected RESTError readInternal(Class<? extends RESTError> clazz, HttpInputMessage inputMessage) throws IOException, HttpMessageNotReadableException {
        return null;
    }

    @Override
    protected boolean supports(Class<?> clazz) {
        // Matches only the exact RESTError class, not its subclasses.
        return RESTError.class.equals(clazz);
    }

    @Override
    protected void writeInternal(RESTError error, HttpOutputMessage outputMessage) throws IOException, HttpMessageNotWritableException {
        // Closing the writer at the end of the block also closes the response body stream.
        try (PrintWriter writer = new PrintWriter(outputMessage.getBody())) {
            MediaType contentType = outputMessage.getHeaders().getContentType();
            // MediaType.equals also compares parameters, so only a bare application/xml chooses
            // XML. A value such as application/xml;charset=UTF-8, a missing content type or any
            // other type falls through to JSON.
            if (contentType != null && contentType.equals(MediaType.APPLICATION_XML)) {
                writer.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?><error>");
                writer.print(error.toXMLString());
                writer.print("</error>");
            } else {
                writer.print(error.toJSONString());
            }
            writer.flush();
        }
    }
}
