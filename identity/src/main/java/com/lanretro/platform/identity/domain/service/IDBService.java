package com.lanretro.platform.identity.domain.service;

import com.lanretro.platform.r3.commons.core.GenericHealthStatus;
import com.lanretro.platform.identity.domain.repository.IAuthorizationsRepository;
import com.lanretro.platform.identity.domain.repository.ICertsRepository;
import com.lanretro.platform.identity.domain.repository.IClientsRepository;
import com.lanretro.platform.identity.domain.repository.ITokensRepository;

/**
 * This interface defines the general lifecycle & access methods for sql databases.
 * Custom logic for particular databases can be implemented by implementing this interface
 * and the CRUD interfaces for each table. 
 */
public interface IDBService extends GenericHealthStatus{
	/**
	 * Getters may return null until the implementation has finished its startup initialisation;
	 * MySQLService fills them in its post-construct step.
	 */
	ITokensRepository getTokensRepository();

	ICertsRepository getCertsRepository();

	IAuthorizationsRepository getAuthorizationsRepository();
	
	IClientsRepository getClientsRepository();

	/**
	 * Reports failure as false instead of throwing, so callers can poll it without handling
	 * exceptions.
	 */
	boolean getStatus(); 
}
