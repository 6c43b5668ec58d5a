/*
 * Resolves a customer and domain pair to a Domain record and its partition id, keeping a Guava
 * cache bounded by size and age in front of GCCustomerRepository, which queries the global
 * catalog. postConstruct must run before any lookup or invalidation, since it creates the cache
 * and starts the catalog client. lookupDomain checks a negative "blacklist_" entry first, then the
 * positive entry, and only then the catalog. lookupPartition adds status checks on top of
 * lookupDomain.
 */
package com.lanretro.platform.r3.gc;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.lanretro.platform.identity.util.IdentitySupportProperties;
import com.lanretro.platform.r3.config.GlobalCatalog;
import com.lanretro.platform.r3.util.DomainInactiveException;
import com.lanretro.platform.r3.util.DomainUnderMaintenanceException;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomerRepository  {

    private static final Logger LOGGER = LoggerFactory.getLogger(CustomerRepository.class);
  
    private int maxCacheSize;
    private int expireAfterWrite;
    
    /**
     * Keyed by (customerId, domainId) for found domains and by (customerId, "blacklist_" +
     * domainId) for pairs the catalog reported as unknown; Object values let both kinds of entry
     * share one cache.
     */
    private Cache<Pair<String, String>, Object> partitionMappingCache;

    private GCCustomerRepository gcCustomerRepository;

    /**
     * Only copies settings and builds the catalog repository; nothing connects and no cache exists
     * until postConstruct runs.
     */
    public CustomerRepository(GlobalCatalog properties) {
        this.maxCacheSize = properties.getCacheMaxSize();
        this.expireAfterWrite = properties.getCacheExpireAfter();
        this.gcCustomerRepository = new GCCustomerRepository(properties, new IdentitySupportProperties());
    }


    public synchronized void postConstruct() {
        // The null check keeps an existing cache on repeated calls, and the nested client start
        // has its own null check. expireAfterWrite is in minutes, so a value of 10 evicts an entry
        // ten minutes after it was stored, however often it is read.
        if (partitionMappingCache == null) {
            partitionMappingCache = CacheBuilder.newBuilder().maximumSize(this.maxCacheSize)
                    .expireAfterWrite(this.expireAfterWrite, TimeUnit.MINUTES).build();
            LOGGER.info("CustomerRepository cache config. maxCacheSize={}, expireAfterWrite={}", this.maxCacheSize,
                    this.expireAfterWrite);
        }
        this.gcCustomerRepository.postConstruct();
    }
    
    public synchronized void preDestroy() throws IOException {
    }
    
    


    /**
     * Returns null when no domain is found (blacklisted pairs included) or the domain has no
     * partition id. A null or empty status counts as active. "deleted" and "deprovisioned" throw
     * DomainInactiveException. "maintenance" throws DomainUnderMaintenanceException unless the
     * session id contains "ccforzasession".
     */
    public String lookupPartition(final String customerId, final String domainId, final String sessionId)
            throws DomainInactiveException, DomainUnderMaintenanceException {
        String partitionId = null;
        Domain domain = lookupDomain(customerId, domainId, sessionId);
        if (domain != null) {
            String domainStatus = (domain.getDomainStatus() == null || domain.getDomainStatus().isEmpty()) ? DOMAIN_STATUS.ACTIVE.value()
                    : domain.getDomainStatus();
            // The inactive check is case-sensitive while the maintenance check ignores case. A
            // status that matches none of these, such as "blacklist_domain", falls through and
            // returns the domain's partition id, which is null for that marker.
            if (domainStatus.equals(DOMAIN_STATUS.DELETED.value())
                    || domainStatus.equals(DOMAIN_STATUS.DEPROVISIONED.value())) {        
               LOGGER.info("Domain is inactive. Status: {}", domainStatus);
               throw new DomainInactiveException("Inactive domain status: " + domainStatus);
            }
            else if (domainStatus.equalsIgnoreCase(DOMAIN_STATUS.MAINTENANCE.value())
                    && (StringUtils.isEmpty(sessionId) || !sessionId.contains("ccforzasession"))) {
                LOGGER.info("Domain is under maintenance, please retry after sometime");
                throw new DomainUnderMaintenanceException("Domain under Maintenance, please retry after sometime.");
            }
            partitionId = domain.getPartitionId();
            if (null != partitionId) {
                return partitionId;
            }
        }
        return partitionId;
    }

    /**
     * Known status strings in lowercase; value() gives the raw text that is compared with
     * Domain.getDomainStatus().
     */
    private enum DOMAIN_STATUS {
        ACTIVE("active"),
        MAINTENANCE("maintenance"),
        DEPROVISIONED("deprovisioned"),
        DELETED("deleted");

        private final String v;

        DOMAIN_STATUS(final String v) {
            this.v = v;
        }

        public String value() {
            return this.v;
        }
    }

    /**
     * Returns null when the pair is blacklisted, when the catalog finds nothing, or when any
     * exception occurs; exceptions are logged, not rethrown. Found domains are cached under the
     * plain pair, blacklist markers included.
     */
    public Domain lookupDomain(final String customerId, final String domainId, final String sessionId) {
        Domain domain = null;
        try {
            final Pair<String, String> custDomPair = new ImmutablePair<String, String>(customerId, domainId);
            final Pair<String, String> custDomBlackListPair = new ImmutablePair<String, String>(customerId,
                    "blacklist_" + domainId);
            // A marker cached under the blacklist key makes later calls return null without a
            // catalog request until that entry expires.
            if (this.partitionMappingCache.getIfPresent(custDomBlackListPair) != null) {
                LOGGER.warn(" Domain lookup is blacklisted for  customerId {} :  domainId {}  : sessionId {} ",
                        customerId, domainId, sessionId);
                return null;
            }
            domain = (Domain) this.partitionMappingCache.getIfPresent(custDomPair);
            if (domain != null) {
                return domain;
            }

            // Cache miss, so the catalog is queried; anything it throws is caught by the handler
            // below.
            domain = this.gcCustomerRepository.lookupPartition(customerId, domainId, sessionId);
            if (null != domain) {
                // GCCustomerRepository returns this status when the catalog answers 404 for the
                // customer.
                if ("blacklist_domain" == domain.getDomainStatus()) {
                    LOGGER.warn("Blacklist: Failed to look up partition. customerId={}, domainId={}, sessionId={}",
                            customerId, domainId, sessionId);
                    this.partitionMappingCache.put(custDomBlackListPair, domain);
                }
            }

            if (null != domain) {
                this.partitionMappingCache.put(custDomPair, domain);
            } else {
                LOGGER.warn("Failed to look up partition. customerId={}, domainId={}, sessionId={}", customerId,
                        domainId, sessionId);
            }   
           
        } catch (Exception e) {
            LOGGER.warn("Failed to look up partition. customerId={}, domainId={}, sessionId={}, message={}", customerId,
                    domainId, sessionId, e.getMessage());
        }
        return domain;
    }

    /**
     * Removes only the positive entry; a blacklist entry for the same pair stays until it expires.
     */
    public void invalidateCustomerDomain(final String customerId, final String domainId, final String sessionId) {
        final Pair<String, String> custDomPair = new ImmutablePair<String, String>(customerId, domainId);
        this.partitionMappingCache.invalidate(custDomPair);
    }

}
