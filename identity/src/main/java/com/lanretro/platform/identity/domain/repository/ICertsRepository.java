/*
 * Declares storage for Cert records: lookup, insert and removal by id, listing all, an append
 * operation, and building a multitenant id from customer and domain for atomic updates.
 */
package com.lanretro.platform.identity.domain.repository;

import com.lanretro.platform.identity.domain.entity.Cert;
import com.lanretro.platform.servicelib.exception.ServiceException;

import java.util.List;

/**
 * Interface for the access to the data for Certs
 */
public interface ICertsRepository {

    Cert findById(final String id) throws ServiceException;

    void insert(final Cert cert) throws ServiceException;

    void append(final Cert cert) throws ServiceException;

    String formatMultitenantIdForAtomicUpdates(final String customerId, final String domainId);

    void removeById(final String id) throws ServiceException;

    List<Cert> findAll() throws ServiceException;
}
