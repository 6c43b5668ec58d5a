package com.lanretro.platform.identity.domain.repository;

import com.lanretro.platform.identity.config.IdentityConfig;
import com.lanretro.platform.identity.domain.constants.DBConstants;
import com.lanretro.platform.identity.domain.entity.Cert;
import com.lanretro.platform.servicelib.exception.ServiceException;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;

/**
 * MySQL implementation for the access to the data for Certs.
 */
public class MySQLCertsRepository implements ICertsRepository {

    private final IdentityConfig identityConfig;
    private final JdbcTemplate jdbcTemplate;
    private final SimpleJdbcInsert insertCert;

    public MySQLCertsRepository(JdbcTemplate jdbcTemplate, IdentityConfig identityConfig) {
        this.identityConfig = identityConfig;
        this.jdbcTemplate = jdbcTemplate;
        this.insertCert = new SimpleJdbcInsert(jdbcTemplate).withTableName("certs");
    }

    /**
     * @param id (primary key for database)
     * @return a cert for a particular id
     */
    @Override
    public Cert findById(final String id) throws ServiceException {

        if (id == null) {
            return null;
        }

        try {
            Map<String, Object> certMap =
                    this.jdbcTemplate.queryForMap("select * from certs where id = ?", id);
            // The id column must be present and non-null.
            return new Cert(certMap.get("id").toString(), certMap);
        } catch (EmptyResultDataAccessException e) {
            return null;
        } catch (Exception e) {
            throw new ServiceException("Exception finding cert id [" + id + "]", DBConstants.DBHTTPSTATUSCODE, e);
        }
    }

    /**
     * @return all Certs in the database with a public and private key
     * @throws ServiceException
     */
    @Override
    public List<Cert> findAll() throws ServiceException {
        try {
            // Keeps only rows whose public and private keys are both non-empty. Rows with NULL in
            // either column are also excluded, because NULL <> "" is not true.
            final List<Map<String, Object>> results =
                    this.jdbcTemplate.queryForList("select * from certs where pub <> \"\" and priv <>\"\" ");
            return results.stream().map(this::processCertsFromDatabase).collect(Collectors.toList());
        } catch (Exception e) {
            throw new ServiceException("Failed to search for certs in database", DBConstants.DBHTTPSTATUSCODE, e);
        }
    }

    private Cert processCertsFromDatabase(Map<String, Object> map) {
        return new Cert(map.get("id").toString(), map);
    }

    @Override
    public void insert(final Cert cert) throws ServiceException {
        try {
            Map<String, Object> map = cert.toMySqlDatabaseMap();

            // keypair_ids is stored as plain text so that append can concatenate to it.
            if (cert.getKeypairIds() != null) {
                map.put("keypair_ids", cert.getKeypairIds());
            }

            this.insertCert.execute(map);
        } catch (Exception e) {
            throw new ServiceException("Failed to insert cert id [" + cert.getId() + "] in database", DBConstants.DBHTTPSTATUSCODE, e);
        }
    }

    @Override
    public void append(final Cert cert) throws ServiceException {
        try {
            // Any insert failure, not only a duplicate id, falls back to appending to the existing
            // row.
            insert(cert);
        } catch (Exception e) {
            try {
                // Appends with a space separator, so "k1" followed by "k2" becomes "k1 k2"; a NULL
                // column is skipped, so it becomes "k2". If no row has this id, the insert's error
                // is reported.
                if (this.jdbcTemplate.update("update certs set modified = NOW(), keypair_ids = concat_ws(' ', keypair_ids, ?) where id = ?",
                        cert.getKeypairIds(), cert.getId()) == 0) {
                    throw e;
                }
            } catch (Exception sqle) {
                throw new ServiceException("Failed to append cert id [" + cert.getId() + "] in database", DBConstants.DBHTTPSTATUSCODE, e);
            }
        }
    }

    /**
     * Builds the multitenant id used for atomic updates.
     *
     * @param customerId
     * @param domainId
     * @return the id in the form v1:customerId:domainId
     */
    @Override
    public String formatMultitenantIdForAtomicUpdates(final String customerId, final String domainId) {
        // For example "c1" and "d1" give "v1:c1:d1".
        return "v1:" + customerId + ":" + domainId;
    }

    /**
     * Remove object with ID provided
     *
     * @param id
     */
    @Override
    public void removeById(final String id) throws ServiceException {
        try {
            // A missing id deletes zero rows and returns normally.
            this.jdbcTemplate.update("delete from certs where id = ?", id);
        } catch (EmptyResultDataAccessException e) {
            // ignore, so call is idempotent
        } catch (Exception e) {
            throw new ServiceException("Could not remove cert id [" + id + "]", DBConstants.DBHTTPSTATUSCODE, e);
        }
    }

}
