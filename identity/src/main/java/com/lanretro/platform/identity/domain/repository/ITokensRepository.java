/*
 * Declares storage for TokenEntity records: listing and field/value lookup scoped to a customer
 * and domain, lookup, insert and removal by token id, removal of one field, and a maintenance call
 * returning an int. Unlike the client and authorization contracts, it has no upsert.
 */
package com.lanretro.platform.identity.domain.repository;

import com.lanretro.platform.identity.domain.entity.TokenEntity;
import com.lanretro.platform.servicelib.exception.ServiceException;

import java.util.List;

/**
 * Interface for the access to the data for Tokens
 */
public interface ITokensRepository {

    List<TokenEntity> findAll(String customerId, String domainId) throws ServiceException;

    List<TokenEntity> find(String customerId, String domainId, String field, String value) throws ServiceException;

    TokenEntity findOne(String customerId, String domainId, String field, String value) throws ServiceException;

    TokenEntity findById(String tokenId) throws ServiceException;

    void remove(String tokenId) throws ServiceException;

    void insert(TokenEntity tokenEntity) throws ServiceException;

    void removeField(final TokenEntity tokenEntity, String field) throws ServiceException;

    int performDatabaseMaintenance() throws ServiceException;
}
