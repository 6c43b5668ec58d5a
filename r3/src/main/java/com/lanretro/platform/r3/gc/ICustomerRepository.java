package com.lanretro.platform.r3.gc;

/**
 * The R3 customer repository interface
 */
public interface ICustomerRepository {

	/**
	 * Returns the Domain for a partition id, site id and token.
	 */
	Domain lookupPartition(final String partitionId, final String siteId, final String token) throws Exception;
	
}
