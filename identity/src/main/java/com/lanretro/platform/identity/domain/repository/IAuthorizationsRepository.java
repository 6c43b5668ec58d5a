/*
 * Declares the storage operations for Authorization records: listing and field/value lookup within
 * a customer and domain, lookup and removal by id, insert, upsert and single-field removal. It
 * also builds a composite id from customer, domain, security principal and client ids. Every
 * method except the id builder can throw ServiceException.
 */
package com.lanretro.platform.identity.domain.repository;

import com.lanretro.platform.identity.domain.entity.Authorization;
import com.lanretro.platform.servicelib.exception.ServiceException;

import java.util.List;

/**
 * Interface for the access to the data for Authorizations
 */
public interface IAuthorizationsRepository {

    List<Authorization> findAll(String customerId, String domainId) throws ServiceException;

    List<Authorization> find(String customerId, String domainId, String field, String value) throws ServiceException;

    Authorization findOne(String customerId, String domainId, String field, String value) throws ServiceException;

    Authorization findById(String authorizationId) throws ServiceException;

    String formatMultitenantIdForSpByClientId(String customerId, String domainId, String securityPrincipalId, String clientId);

    void remove(String id) throws ServiceException;

    void insert(Authorization authorization) throws ServiceException;

    void upsert(Authorization authorization) throws ServiceException;
    
    void removeField(final Authorization authorization, String field) throws ServiceException;
}
