/*
 * Backs the identity service's data access with one Spring JdbcTemplate. Construction only stores
 * the template and configuration. The post-construct step then builds the authorization, cert,
 * client and token repositories over that same template and configuration, so each repository
 * getter returns null until it has run. A health probe runs a trivial query and turns any failure
 * into false. A scheduled task asks the token repository to purge old records on a configured
 * delay.
 */
package com.lanretro.platform.identity.domain.service;

import com.lanretro.platform.identity.config.IdentityConfig;
import com.lanretro.platform.identity.domain.repository.IAuthorizationsRepository;
import com.lanretro.platform.identity.domain.repository.ICertsRepository;
import com.lanretro.platform.identity.domain.repository.IClientsRepository;
import com.lanretro.platform.identity.domain.repository.ITokensRepository;
import com.lanretro.platform.identity.domain.repository.MySQLAuthorizationsRepository;
import com.lanretro.platform.identity.domain.repository.MySQLCertsRepository;
import com.lanretro.platform.identity.domain.repository.MySQLClientsRepository;
import com.lanretro.platform.identity.domain.repository.MySQLTokensRepository;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.support.DataAccessUtils;
import org.springframework.jdbc.IncorrectResultSetColumnCountException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Repository;

/**
 * This is the actual implementation of the concrete SQL service. This
 * provides the methods for managing the lifecycle of the service. It also
 * provides a way to get the repository instances for CRUD operations.
 */
@Repository
public class MySQLService implements IDBService {

    private static final Logger LOGGER = 
        LoggerFactory.getLogger(MySQLService.class);
    /**
     * Handed to every repository built in init; set once by the constructor.
     */
    private IdentityConfig identityConfig;
    private JdbcTemplate jdbcTemplate;
    /**
     * These four stay null until init runs, and the getters below return them as they are, so
     * callers that run earlier get null.
     */
    private ITokensRepository tokensRepository;
    private ICertsRepository certsRepository;
    private IAuthorizationsRepository authorizationsRepository;
    private IClientsRepository clientsRepository;

    /**
     * Only stores the collaborators; no repository is created and no database call is made here.
     */
    @Autowired
    public MySQLService(final JdbcTemplate jdbcTemplate, 
        final IdentityConfig identityConfig) {
        this.jdbcTemplate = jdbcTemplate;
        this.identityConfig = identityConfig;
    }
    
    /**
     * The initialization of the repositories occur here post construction of the
     * instance.
     */
    @PostConstruct
    public void init() throws Exception {
        // Each repository gets the same JdbcTemplate, so they share its DataSource. Because init
        // declares Exception, anything a repository constructor throws fails the bean's
        // initialization.
        authorizationsRepository = new MySQLAuthorizationsRepository(jdbcTemplate, identityConfig);
        certsRepository = new MySQLCertsRepository(jdbcTemplate, identityConfig);
        clientsRepository = new MySQLClientsRepository(jdbcTemplate, identityConfig);
        tokensRepository = new MySQLTokensRepository(jdbcTemplate, identityConfig);
        LOGGER.info("MySQLService successfully connected to MySQL Database");
    }
    
    /**
     * The cleanup method that gets called during the destruction of the instance.
     */
    @PreDestroy
    public void destroy() {
        LOGGER.info("MySQL Database closed successfully");
    }
    
    /**
     * @see {@link IDBService#getTokensRepository()}
     */
    @Override
    public ITokensRepository getTokensRepository() {
        return tokensRepository;
    }

    /**
     * @see {@link IDBService#getCertsRepository()}
     */
    @Override
    public ICertsRepository getCertsRepository() {
        return certsRepository;
    }

    /**
     * @see {@link IDBService#getAuthorizationsRepository()}
     */
    @Override
    public IAuthorizationsRepository getAuthorizationsRepository() {
        return authorizationsRepository;
    }
    
    /**
     * @see {@link IDBService#getClientsRepository()}
     */
    @Override
    public IClientsRepository getClientsRepository() {
        return clientsRepository;
    }

    /**
     * Not part of IDBService; it exposes the template so MySQLHealthCheck can reach its
     * DataSource.
     */
    public JdbcTemplate getJdbcTemplate() {
        return jdbcTemplate;
    }
    
    /**
     * @see {@link IDBService#getStatus()}
     */
    @Override
    public boolean getStatus(){
		try {
			// "select 1" should yield one row with one column. The mapper throws on any other
			// column count, and requiredSingleResult throws on zero rows or more than one, e.g. an
			// empty list raises EmptyResultDataAccessException.
			final List<Object> results = jdbcTemplate.query("select 1", new SingleColumnRowMapper());
			DataAccessUtils.requiredSingleResult(results);
			LOGGER.debug("MySQL Health Check success");
			return true;
		}catch (Exception ex){
			// Every exception, including a failed connection, becomes false and is logged at info
			// with only its message, so callers never see it.
			LOGGER.info("MySQL Health Check failed: {}", ex.getMessage());
			return false;
		}
	}

    /**
     * This is a timed method that will be used to run maintenance activities for
     * cleaning up old and unused data.
     */
    @Scheduled(initialDelayString = "${identity.databaseMaintenanceInitialDelay}",
        fixedDelayString = "${identity.databaseMaintenanceFixedDelay}")
    public void purgeExpiredTokens() {
        try {
            // The result is the number of records the token repository removed in this run.
            int tokensDeleted = tokensRepository.performDatabaseMaintenance();
            // A run that deletes nothing writes no log line.
            if (tokensDeleted > 0) {
                LOGGER.info(String.format("Periodic database maintenance purged %d records", tokensDeleted));
            }
        } catch (Exception e) {
            // Failures are logged as warnings and not rethrown, so the exception never leaves this
            // method and the next run follows after the fixed delay.
            LOGGER.warn("Periodic database maintenance failure", e);
        }
    }

    /**
     * Maps a row to the value of its only column, returned as Object so its Java type is whatever
     * JdbcUtils picks for that column.
     */
    private static class SingleColumnRowMapper implements RowMapper<Object> {
		public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
			ResultSetMetaData metaData = rs.getMetaData();
			int columns = metaData.getColumnCount();
			// A row with two columns throws with expected 1 and actual 2, which getStatus turns
			// into false.
			if (columns != 1) {
				throw new IncorrectResultSetColumnCountException(1, columns);
			}
			// JDBC column indexes start at 1, so this reads the first and only column.
			return JdbcUtils.getResultSetValue(rs, 1);
		}
	}

}
