/*
 * Gathers the five configuration objects the container injects into one bean and hands each back
 * through its own getter, so R3 and WebConfiguration reach every setting through this single
 * dependency. The fields are final and set only in the constructor, so each getter always returns
 * the object the container supplied.
 */
package com.lanretro.platform.r3;

import com.lanretro.platform.r3.config.Accesslog;
import com.lanretro.platform.r3.config.GlobalCatalog;
import com.lanretro.platform.r3.config.MetricsConfig;
import com.lanretro.platform.r3.config.R3_epmp_i;
import com.lanretro.platform.r3.config.Rabbit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AppProperties {

	private static final Logger logger = LoggerFactory.getLogger(AppProperties.class);
	
	private final R3_epmp_i r3Properties;
	private final Rabbit rabbit;
	private final GlobalCatalog globalcatalog;
	private final MetricsConfig metrics;
	private final Accesslog accessLog;
	
	/**
	 * Spring resolves each parameter by type, and creation of this bean fails if any of the five
	 * is absent from the context.
	 */
	@Autowired
	public AppProperties(R3_epmp_i r3Properties, Rabbit rabbit, GlobalCatalog gc, MetricsConfig metrics, Accesslog  accessLog) {
		this.r3Properties = r3Properties;
		this.rabbit = rabbit;
		this.globalcatalog = gc;
		this.metrics = metrics;
		this.accessLog = accessLog;
	}
	
	public R3_epmp_i getR3Properties() {
		return r3Properties;
	}

	public Rabbit getRabbitProperties() {
		return this.rabbit;
	}

	public GlobalCatalog getGlobalCatalogProperties() {
		return this.globalcatalog;
	}

	public MetricsConfig getMetricsProperties() {
		return this.metrics;
	}
	
	public Accesslog getAccessLogProperties() {
		return this.accessLog;
	}
}
