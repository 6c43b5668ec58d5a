/*
 * Defines Spring MVC setup by hand: a WebMvcConfigurationSupport subclass makes Spring Boot back
 * off its own MVC configuration, so converters, interceptors and the handler adapter come from
 * here. Requests pass the IP whitelist interceptor before reaching handlers.
 */
package com.lanretro.platform.r3;

import com.lanretro.platform.r3.http.RESTErrorResponseConverter;
import com.lanretro.platform.r3.interceptor.RequestIPWhitelistInterceptor;
import com.lanretro.platform.r3.util.R3RequestMappingHandlerAdapter;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurationSupport;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;

@Configuration
public class WebConfiguration extends WebMvcConfigurationSupport {

	private final static Logger logger = LoggerFactory.getLogger(WebConfiguration.class);
	
	@Autowired
	private AppProperties properties;

    /**
     * Once any converter is added here Spring skips its defaults, so they are appended explicitly;
     * the two custom converters come first and are tried before any default one.
     */
    @Override
    public void configureMessageConverters(List<HttpMessageConverter<?>> converters) {
        StringHttpMessageConverter stringHttpMessageConverter = new StringHttpMessageConverter();
        // Keeps responses free of an Accept-Charset header listing every charset the JVM supports.
        stringHttpMessageConverter.setWriteAcceptCharset(false);
        converters.add(stringHttpMessageConverter);
        logger.info("Added StringHttpMessageConverter");

        converters.add(new RESTErrorResponseConverter());
        logger.info("Added RESTErrorResponseConverter");
        
        super.addDefaultHttpMessageConverters(converters);
    }
    
    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(new RequestIPWhitelistInterceptor(
        		properties.getR3Properties().getRoutesAllowedIp(),
        		properties.getR3Properties().getxForwardedForTrustedNumberOfHops()));
        super.addInterceptors(registry);
    }
    
    @Override
    protected RequestMappingHandlerAdapter createRequestMappingHandlerAdapter() {
        // Spring's requestMappingHandlerAdapter calls this factory and then configures the
        // returned adapter, including the converters above.
        return new R3RequestMappingHandlerAdapter();
    }
}
