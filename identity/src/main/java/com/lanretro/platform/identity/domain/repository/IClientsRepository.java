/*
 * Declares storage for Client records, with listing and field/value lookup scoped to a customer
 * and domain, lookup and removal by id, insert, upsert, and removal of one field from a stored
 * client. All methods can throw ServiceException.
 */
package com.lanretro.platform.identity.domain.repository;

import com.lanretro.platform.identity.domain.entity.Client;
import com.lanretro.platform.servicelib.exception.ServiceException;

import java.util.List;

/**
 * Interface for the access to the data for Clients
 */
public interface IClientsRepository {

    List<Client> findAll(String customerId, String domainId) throws ServiceException;

    List<Client> find(String customerId, String domainId, String field, String value) throws ServiceException;

    Client findOne(String customerId, String domainId, String field, String value) throws ServiceException;

    Client findById(String clientId) throws ServiceException;

    void remove(String id) throws ServiceException;

    void insert(Client client) throws ServiceException;

    void upsert(Client client) throws ServiceException;
    
    void removeField(final Client client, String field) throws ServiceException;
}
