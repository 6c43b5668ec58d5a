/*
 * Polls an HTTP catalog service on a schedule for four collections (broker resources, partitions,
 * partition siblings and sites) and keeps each as an in-memory map that is rebuilt and swapped in
 * whole. Every request is a preemptive Basic-auth GET through a caching client, and a cache hit
 * means the old map is kept. Only the broker and partition refreshes report change; either one
 * triggers a reconcile that joins this site's partitions to its brokers, diffs the result against
 * `connectedPartitions` and notifies subscribers with copies. `postConstruct` must run before
 * `refresh`, and the sibling refresh reads `localPartitions`, so it runs after the partition
 * refresh.
 */
package com.lanretro.platform.r3.gc;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanretro.platform.r3.config.GlobalCatalog;
import com.lanretro.platform.r3.gc.model.Broker;
import com.lanretro.platform.r3.gc.model.Partition;
import com.lanretro.platform.r3.gc.model.PartitionSibling;
import com.lanretro.platform.r3.gc.model.Site;
import com.lanretro.platform.r3.partition.AbstractPartitionConfigProvider;
import com.lanretro.platform.r3.partition.PartitionConfigChangeSubscriber;
import com.lanretro.platform.r3.partition.R3BrokerPartition;
import com.lanretro.platform.r3.partition.R3Partition;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.cache.CacheResponseStatus;
import org.apache.http.client.cache.HttpCacheContext;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.cache.CacheConfig;
import org.apache.http.impl.client.cache.CachingHttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * A Global Catalog partition configuration provider
 */
/*
 * Poll /resources (cache AMQP broker resources whose site_id is the current site)
 * Poll /partitions (cache all partitions and a local cache of partitions whose site_id is the current site)
 * Poll /partition_siblings (cache siblings of local partitions)
 * Poll /sites (cache sites)
 */
public class GlobalCatalogPartitionConfigProvider extends AbstractPartitionConfigProvider {
	private static final Logger logger = LoggerFactory.getLogger(GlobalCatalogPartitionConfigProvider.class);

	/**
	 * Connection settings copied from the `GlobalCatalog` properties; every refresh rebuilds its
	 * request URI from these plus a fixed suffix, so a path of "/gc" yields "/gc/partitions".
	 */
	private String scheme;
	private String host;
	private int port;
	private String path;
	private String site;
	private Credentials credentials;
	/**
	 * Created in `postConstruct`; stays null until then, so `refresh` depends on that call having
	 * run first.
	 */
	private CloseableHttpClient client;
	private ObjectMapper mapper;
	
	/**
	 * Every site from /sites keyed by its `_id`, with at most one trailing slash removed from its
	 * R3 URL.
	 */
	private Map<String, Site> siteCache = new HashMap<String, Site>();
	/**
	 * Every valid partition from any site, keyed by `_id`; only `getSitebyPartitionId` reads it.
	 */
	private Map<String, Partition> partitionMap = new HashMap<String, Partition>();
	/**
	 * The subset of valid partitions whose `site_id` equals this provider's site; it drives both
	 * reconcile and the sibling filter.
	 */
	private Map<String, Partition> localPartitions = new HashMap<String, Partition>();
	/**
	 * Maps a partition id to the id of the local partition it is paired with, built in both
	 * directions when both ends are local.
	 */
	private Map<String, String> partitionSiblingCache = new HashMap<String, String>();
	/**
	 * Only the "amqp_broker" resources at this site that pass `validate`, keyed by `_id`.
	 */
	private Map<String, Broker> brokerCache = new HashMap<String, Broker>();
	/**
	 * Last reconciled partition per id, i.e. exactly what subscribers have been told exists.
	 */
	private Map<String, R3Partition> connectedPartitions = new HashMap<String, R3Partition>();
	
	/**
	 * The username and password become the credentials used for the Basic auth header on every
	 * request.
	 */
	public GlobalCatalogPartitionConfigProvider(GlobalCatalog properties, String site) {
		this.scheme = properties.getScheme();
		this.host = properties.getHost();
		this.port = properties.getPort();
		this.path = properties.getPath();
		this.site = site;
		credentials = new UsernamePasswordCredentials(properties.getUsername(), properties.getPassword());
	}

	/**
	 * The default cache config lets the client answer repeat requests from its cache; the refresh
	 * methods read that cache status to skip re-parsing.
	 */
	public void postConstruct() {
		CacheConfig cacheConfig = CacheConfig.custom().build();
		client = CachingHttpClients.custom().setCacheConfig(cacheConfig).build();
		mapper = new ObjectMapper();
	}

	/**
	 * The null check makes this a no-op if `postConstruct` never ran.
	 */
	public void preDestroy() throws IOException {
		if (client != null) { 
			client.close();
		}
	}
	
	/**
	 * Joins a partition to its broker by `brokerId`; returns null when that broker is not in
	 * `brokerCache`, for example a broker at another site or one that failed `validate`.
	 */
	private R3Partition getR3Partition(Partition p) {			
		Broker b = brokerCache.get(p.getBrokerId());
		
		if (b != null) {
			R3BrokerPartition brokerPartition = new R3BrokerPartition(p.getAmqp_vhost(), b.toAddressesString());
            return new R3Partition(p.get_id(), brokerPartition, p.getR3_routing_metadata());
		} 
		return null;
	}
	
	
	/**
	 * Runs at a fixed rate in milliseconds from `globalcatalog.pollInterval`. It is synchronized
	 * with the two read methods, so readers never see a half-finished reconcile.
	 */
	@Scheduled(fixedRateString = "${globalcatalog.pollInterval:3600000}") // default every hour
	public synchronized void refresh() {
		
		// Each flag stays false if its refresh got a cache hit or threw before returning.
		boolean partitionChange = false, brokerChange = false;
		// An exception stops the remaining refreshes, but a flag already set still counts. If
		// brokers refreshed and partitions then failed, reconcile runs against the previous
		// `localPartitions`.
		try {
		    brokerChange = refreshBrokerCache();
		    partitionChange = refreshPartitionCache();
		    refreshPartitionSiblingsCache();
		    refreshSiteCache();
		} catch (Exception e) {
			logger.error("failed to refresh broker and partition cache", e); 
		}
		
		// there must be difference in partition or broker
		if (partitionChange || brokerChange ) {
			// Reconcile failures are logged and not rethrown, so the scheduled task stays
			// scheduled for the next poll.
			try {
				reconcileConnectedPartitions();
			} catch (Exception e) {
				logger.error("failed reconcileConnectedPartitions ", e);
			}
		}

	}
	
	/**
	 * Works in two passes: first it drops ids no longer local, then it adds or updates from
	 * `localPartitions`. A local partition whose broker is missing also counts as a delete.
	 */
	private void reconcileConnectedPartitions() throws Exception {
        // For each partition: delete, update, new based on last poll to received
        // global catalog data 
		try {
			// Removal goes through the iterator because calling remove on the map during iteration
			// would throw `ConcurrentModificationException`.
			Iterator<Map.Entry<String, R3Partition>> it = connectedPartitions.entrySet().iterator();
			
			// check deleted 
			while (it.hasNext()) {
				Map.Entry<String, R3Partition> pair = it.next();			
	            if (!localPartitions.containsKey(pair.getKey())) {
	            	it.remove();
	                notifySubscribers(PartitionConfigChangeSubscriber.ChangeType.DELETE, pair.getValue());
	            }
			}
			
			// check update and new
	        for (Partition p : localPartitions.values()) {

	            R3Partition r3pConnected = connectedPartitions.get(p.get_id());
	            R3Partition r3p = getR3Partition(p);
	            
	            // The broker is missing, so the partition cannot be connected; an earlier
	            // connection is withdrawn with a DELETE.
	            if (r3p == null) {
	            	// if the partition is already in connectedPartitions but can not get r3 partition
	            	// delete the partiton  
	            	if (r3pConnected != null) {
	            		// Removing from `connectedPartitions` directly is allowed here because
	            		// this loop iterates `localPartitions`.
	            		connectedPartitions.remove(p.get_id()); 
	        	        notifySubscribers(PartitionConfigChangeSubscriber.ChangeType.DELETE, r3pConnected);	        		
	            	}
                    continue;
	            }
	            // Whether an UPDATE is sent depends on `R3Partition.equals`; an equal rebuild
	            // sends nothing.
	            if (r3pConnected != null) {
	                // update partition if diff
	                if (!r3pConnected.equals(r3p)) {
	                	connectedPartitions.put(r3p.getPartitionId(), r3p);
	                    notifySubscribers(PartitionConfigChangeSubscriber.ChangeType.UPDATE, r3p);
	                }
	            } else {
	            	// add new partition
	            	connectedPartitions.put(r3p.getPartitionId(), r3p);
	                notifySubscribers(PartitionConfigChangeSubscriber.ChangeType.NEW, r3p);
	            }
	        }
    
		} catch (Exception e) {
			logger.error("reconcileConnectedPartitions:exception:", e);
            // Rethrown after logging so `refresh` logs it again under its own message.
            throw e;
		}

    }
	
	/**
	 * Returns true only when a non-cached body was parsed without error. A validated cache entry
	 * also counts as changed even if the data is identical. On a cache hit or an exception both
	 * maps keep their previous contents.
	 */
	private boolean refreshPartitionCache() throws Exception {
		boolean changed = false;
		Map<String, Partition> partitions = new HashMap<String, Partition>();
		Map<String, Partition> allPartitions = new HashMap<String, Partition>();
		URI uri = new URIBuilder()
		.setScheme(this.scheme)
		.setHost(this.host)
		.setPort(this.port)
		.setPath(this.path + "/partitions")
		.build();
		logger.info("refreshPartitionCache:uri:" + uri.getRawPath());
		HttpGet httpget = new HttpGet(uri);
		// A fresh context per request makes the cache status below describe this call only.
		HttpCacheContext context = HttpCacheContext.create();
		BasicScheme bs = new BasicScheme();
		// Adds the Basic auth header up front instead of waiting for a 401 challenge.
		httpget.addHeader(bs.authenticate(credentials, httpget, context));
		JsonNode results;
		try (CloseableHttpResponse response = client.execute(httpget, context)) {
			CacheResponseStatus responseStatus = context.getCacheResponseStatus();
			if (responseStatus != CacheResponseStatus.CACHE_HIT) {
				String s = EntityUtils.toString(response.getEntity());
				logger.info("refreshPartitionCache:s:"+ s);				
				results = mapper.readTree(s);
				JsonNode rows = results.get("rows");
				// A body without "rows" aborts the refresh, so the old maps survive.
				if (rows == null) {
					throw new JsonMappingException("\"rows\" property missing from response body");
				}
				for (int i =0; i < rows.size(); i++) {
					JsonNode doc = rows.get(i);
					Partition partition = mapper.treeToValue(doc, Partition.class);
					// Invalid rows go into neither map. With this site "a", valid rows for sites
					// "a" and "b" both enter `allPartitions`, and only "a" enters `partitions`.
					if (partition.validate()) {
						if (partition.getSite_id().equals(this.site)) {
							partitions.put(partition.get_id(), partition);
						}
						allPartitions.put(partition.get_id(), partition);
					}
				}
			} else {
				// cached response: nothing changed, keep the current caches
				return changed;
			}
		} catch (Exception e) {
			logger.error("refreshPartitionCache:Exception:", e);
			throw e;
		}
		// Both maps are swapped only after the whole body parsed, so readers see either the old
		// set or the new one.
		this.partitionMap = allPartitions;
		this.localPartitions = partitions;
		changed = true;
		return changed;
	}
	
	/**
	 * Unlike the other refreshes, this one logs and swallows its exceptions, so the site refresh
	 * still runs. It reports no change, so sibling changes alone never trigger reconcile.
	 */
	private void refreshPartitionSiblingsCache()throws Exception {
		Map<String, String> partitionSiblings = new HashMap<String, String>();
		URI uri = new URIBuilder()
		.setScheme(this.scheme)
		.setHost(this.host)
		.setPort(this.port)
		.setPath(this.path + "/partition_siblings")
		.build();
		HttpGet httpget = new HttpGet(uri);
		HttpCacheContext context = HttpCacheContext.create();
		BasicScheme bs = new BasicScheme();
		httpget.addHeader(bs.authenticate(credentials, httpget, context));
		JsonNode results;
		try (CloseableHttpResponse response = client.execute(httpget, context)) {
			CacheResponseStatus responseStatus = context.getCacheResponseStatus();
			if (responseStatus != CacheResponseStatus.CACHE_HIT) {
				String s = EntityUtils.toString(response.getEntity());
				results = mapper.readTree(s);
				JsonNode rows = results.get("rows");
				if (rows == null) {
					throw new JsonMappingException("\"rows\" property missing from response body");
				}
				for (int i =0; i < rows.size(); i++) {
					JsonNode doc = rows.get(i);
					PartitionSibling partitionSibling = mapper.treeToValue(doc, PartitionSibling.class);
					// For a row {P1, S1} where P1 is local, S1 maps to P1. If S1 is also local, P1
					// maps to S1 as well. Rows touching no local partition are dropped.
					if (localPartitions != null
							&& localPartitions.containsKey(partitionSibling.getPartition_id())) {
						partitionSiblings.put(partitionSibling.getSibling_partition_id(), partitionSibling.getPartition_id());
					}
					if (localPartitions != null
							&& localPartitions.containsKey(partitionSibling.getSibling_partition_id())) {
						partitionSiblings.put(partitionSibling.getPartition_id(), partitionSibling.getSibling_partition_id());

					}

				}
				// This replaces the reference rather than mutating the old map, which matters
				// because `getPartitionSiblingCache` hands out the map itself without locking.
				this.partitionSiblingCache = partitionSiblings;
				logger.debug("SiblingPartitionCache: " + Arrays.asList(partitionSiblingCache));

			}
		} catch (Exception e) {
			logger.error("SiblingPartitionCache:Exception:", e);
		} 
	}
	
	/**
	 * Keeps a row only if its `site_id` equals this site, its `resource_type` is "amqp_broker" and
	 * `validate` passes. Rows without `site_id` are skipped, but a row at this site with no
	 * `resource_type` aborts the whole refresh.
	 */
	private boolean refreshBrokerCache() throws Exception {
		boolean changed = false;
		Map<String, Broker> brokers = new HashMap<String, Broker>();
		URI uri = new URIBuilder()
		.setScheme(this.scheme)
		.setHost(this.host)
		.setPort(this.port)
		.setPath(this.path + "/resources")
		.build();	
		HttpGet httpget = new HttpGet(uri);
		HttpCacheContext context = HttpCacheContext.create();
		BasicScheme bs = new BasicScheme();
		httpget.addHeader(bs.authenticate(credentials, httpget, context));
		JsonNode results;
		try (CloseableHttpResponse response = client.execute(httpget, context)) {
			CacheResponseStatus responseStatus = context.getCacheResponseStatus();
			if (responseStatus != CacheResponseStatus.CACHE_HIT) {
				String s = EntityUtils.toString(response.getEntity());
				logger.info("refreshBrokerCache:s:" + s);
				results = mapper.readTree(s);
				JsonNode rows = results.get("rows");
				if (rows == null) {
					throw new JsonMappingException("\"rows\" property missing from response body");
				}

				for (int i =0; i < rows.size(); i++) {
					JsonNode doc = rows.get(i);
					JsonNode sitetype = doc.get("site_id");
					if (sitetype != null) {
						String siteId = sitetype.asText();
						if (siteId.equals(this.site)) {
							JsonNode type = doc.get("resource_type");
							if (type == null) {
								throw new JsonMappingException("\"type\" property missing from ");
							}
							if (type.asText().equals("amqp_broker")) {
								Broker broker = mapper.treeToValue(doc, com.lanretro.platform.r3.gc.model.Broker.class);
								if (broker.validate()) {
									brokers.put(broker.get_id(), broker);
								}
							}
						}
					}
				}
			} else {
				// cached response: nothing changed, keep the current cache
				return changed;
			}
		} catch (Exception e) {
			logger.error("refreshBrokerCache:Exception", e);
			throw e;
		}
		this.brokerCache = brokers;
		changed = true;
		return changed;
	}
	
	/**
	 * The only refresh that checks the HTTP status: a 400 or higher throws with the URI, code and
	 * body. Like the others, it keeps the old map on a cache hit or a failure.
	 */
	private void refreshSiteCache() throws Exception {
		Map<String, Site> siteMap = new HashMap<String, Site>();
		URI uri = new URIBuilder()
		.setScheme(this.scheme)
		.setHost(this.host)
		.setPort(this.port)
		.setPath(this.path + "/sites")
		.build();	
		HttpGet httpget = new HttpGet(uri);
		HttpCacheContext context = HttpCacheContext.create();
		BasicScheme bs = new BasicScheme();
		httpget.addHeader(bs.authenticate(credentials, httpget, context));
		JsonNode results;
		try (CloseableHttpResponse response = client.execute(httpget, context)) {
			CacheResponseStatus responseStatus = context.getCacheResponseStatus();
			if (responseStatus != CacheResponseStatus.CACHE_HIT) {
				String body = EntityUtils.toString(response.getEntity());
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode >= 400) {
					throw new RuntimeException(String.format("Request to %s returned %s, body is: %s", httpget.getURI(), statusCode, body));
				}
				results = mapper.readTree(body);
				JsonNode rows = results.get("rows");
				if (rows == null) { throw new JsonMappingException("\"rows\" property missing from response body"); }
				for (int i = 0; i < rows.size(); i++) {
					JsonNode doc = rows.get(i);
					// This local `site` shadows the field of the same name inside the loop, so the
					// provider's own site id is not reachable here without `this.`.
					Site site = mapper.treeToValue(doc, com.lanretro.platform.r3.gc.model.Site.class);
					if (site != null) {
						if (site.getR3_url() != null && site.getR3_url().endsWith("/")) {
							// strip the trailing slash
							String r3Url = site.getR3_url().trim();
							site.setR3_url(r3Url.substring(0, r3Url.length() - 1));
						}
						siteMap.put(site.get_id(), site);
					}
				}
				siteCache = siteMap;
				if(logger.isDebugEnabled())
					logger.debug("SiteCache: " + Arrays.asList(siteCache));
			}
		} catch (Exception e) {
			logger.error("refreshSiteCache:Exception:", e);
			throw e;
		}
	}

	/**
	 * Logs the change, then gives each subscriber its own copy, so no subscriber can alter
	 * `connectedPartitions` or another subscriber's object.
	 */
	private void notifySubscribers(PartitionConfigChangeSubscriber.ChangeType type, R3Partition partition) {
		switch (type) {
			case NEW:
				logger.info("New Partition [_id={}, vhost={}, addresses={}]",
						partition.getPartitionId(),
						partition.getBrokerPartition().getvHost(),
						partition.getBrokerPartition().getAddresses());
				break;
			case UPDATE:
				logger.info("Updated Partition [_id={}, vhost={}, addresses={}]",
						partition.getPartitionId(),
						partition.getBrokerPartition().getvHost(),
						partition.getBrokerPartition().getAddresses());
				break;
			case DELETE:
				logger.info("Deleted Partition [_id={}]", partition.getPartitionId());
				break;
			default:
				break;
		}
		for (PartitionConfigChangeSubscriber s : subscribers) {
			// Always copy partition so subscribers don't leak reference to our internal partition cache
			s.changeNotification(type, new R3Partition(partition));
		}
	}

	@Override
	public synchronized Collection<R3Partition> getAllLocalPartitions() {
		Collection<R3Partition> partitions = new ArrayList<R3Partition>();
		for (R3Partition p : connectedPartitions.values()) {
	            partitions.add(new R3Partition(p));
		}

		return partitions;	
	}
	
	@Override
	public synchronized Site getSitebyPartitionId(String partitionId) {
		Site site = null;
		Partition p = partitionMap.get(partitionId);
		if (p != null) {
			String siteId = p.getSite_id();
			if (siteId != null) {
				site = siteCache.get(siteId);
			}
		}
		return site;
	}

	@Override
	public Map<String, String> getPartitionSiblingCache() {
		return this.partitionSiblingCache;
	}

}
