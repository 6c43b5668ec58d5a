/*
 * Stores Authorization records as rows of the authorizations table through Spring JDBC. Lookups
 * build a map of column-to-value conditions and pass it to search, which turns the keys into an
 * AND-ed WHERE clause and maps each row back through processAuthorizationFromDatabase. Writes go
 * through getDatabaseMap, which keeps scopes as one JSON text column. upsert relies on insert
 * wrapping a DuplicateKeyException inside ServiceException to decide when to fall back to an
 * update. Every database failure surfaces as ServiceException with DBConstants.DBHTTPSTATUSCODE.
 */
package com.lanretro.platform.identity.domain.repository;

import com.lanretro.platform.identity.config.IdentityConfig;
import com.lanretro.platform.identity.domain.constants.DBConstants;
import com.lanretro.platform.identity.domain.entity.Authorization;
import com.lanretro.platform.servicelib.exception.ServiceException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;

/**
 * MySQL implementation for the access to the data for Authorizations.
 */
public class MySQLAuthorizationsRepository implements IAuthorizationsRepository {

    private static final Logger LOGGER = LoggerFactory.getLogger(MySQLAuthorizationsRepository.class);

    private final IdentityConfig identityConfig;
    private final JdbcTemplate jdbcTemplate;
    private final NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    private final SimpleJdbcInsert insertAutorization;

    public MySQLAuthorizationsRepository(JdbcTemplate jdbcTemplate, IdentityConfig identityConfig) {
        this.identityConfig = identityConfig;
        this.jdbcTemplate = jdbcTemplate;
        // Shares the DataSource with jdbcTemplate; only upsert uses it, because its generated
        // update binds values by :name.
        this.namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(jdbcTemplate.getDataSource());
        // Takes its column names from the keys of each map passed to execute.
        this.insertAutorization = new SimpleJdbcInsert(jdbcTemplate).withTableName("authorizations");
    }

    /**
     * @param customerId
     * @param domainId
     * @return All of the authorizations in a customer/domain.
     * @throws ServiceException
     */
    @Override
    public List<Authorization> findAll(final String customerId, final String domainId) throws ServiceException {

        Map<String, Object> fields = new HashMap<>();
        fields.put("customer_id", customerId);
        fields.put("domain_id", domainId);

        // A limit of 0 tells search to add no limit clause.
        return search(fields, 0);
    }

    /**
     * @param customerId
     * @param domainId
     * @param field
     * @param value
     * @return A list of Authorizations with a particular field/value.
     * @throws ServiceException
     */
    @Override
    public List<Authorization> find(String customerId, String domainId, String field, String value) throws ServiceException {

        Map<String, Object> fields = new HashMap<>();
        fields.put("customer_id", customerId);
        fields.put("domain_id", domainId);
        // If field is customer_id or domain_id, this put overwrites the scope value above; for
        // example, field "domain_id" with value "d2" searches domain d2.
        fields.put(field, value);

        return search(fields, 0);
    }

    /**
     * @param customerId
     * @param domainId
     * @param field
     * @param value
     * @return The first Authorization with a particular field/value, or null if there is none.
     * @throws ServiceException
     */
    @Override
    public Authorization findOne(final String customerId, final String domainId, final String field, final String value)
            throws ServiceException {

        Map<String, Object> fields = new HashMap<>();
        fields.put("customer_id", customerId);
        fields.put("domain_id", domainId);
        fields.put(field, value);

        // Limit 1 caps the result at one row; with no ORDER BY, which row comes first when several
        // match is up to the database.
        List<Authorization> match = search(fields, 1);

        if (match.size() > 0) {
            return match.get(0);
        } else {
            return null;
        }
    }

    /**
     * @param id (primary key for database)
     * @return an authorization for a particular id
     */
    @Override
    public Authorization findById(String id) throws ServiceException {

        if (id == null) {
            return null;
        }

        try {
            Map<String, Object> authorizationMap =
                    this.jdbcTemplate.queryForMap("select * from authorizations where id = ?", id);
            // queryForMap throws EmptyResultDataAccessException when there is no row, which is
            // handled below as null; more than one row lands in the generic catch.
            return processAuthorizationFromDatabase(authorizationMap);
        } catch (EmptyResultDataAccessException e) {
            return null;
        } catch (Exception e) {
            throw new ServiceException("Exception finding authorization id [" + id + "]", DBConstants.DBHTTPSTATUSCODE, e);
        }
    }

    /**
     * Joins customer, domain, security principal and client id with colons.
     *
     * @param customerId
     * @param domainId
     * @param securityPrincipalId
     * @param clientId
     * @return the joined id
     */
    @Override
    public String formatMultitenantIdForSpByClientId(String customerId, String domainId, String securityPrincipalId, String clientId) {
        // For example, c1, d1, sp1 and cl1 give "c1:d1:sp1:cl1"; String.join writes a null part as
        // "null".
        return String.join(":", customerId, domainId, securityPrincipalId, clientId);
    }

    /**
     * Remove object with ID provided
     *
     * @param id
     */
    @Override
    public void remove(final String id) throws ServiceException {
        try {
            // Deleting an id with no row updates zero rows and raises no error.
            this.jdbcTemplate.update("delete from authorizations where id = ?", id);
        } catch (EmptyResultDataAccessException e) {
            // ignore, so call is idempotent
        } catch (Exception e) {
            throw new ServiceException("Could not remove authorization id [" + id + "]", DBConstants.DBHTTPSTATUSCODE, e);
        }
    }

    @Override
    public void insert(final Authorization authorization) throws ServiceException {
        try {
            // Insert failures, including a duplicate id, are wrapped with the original exception
            // as cause, which upsert inspects.
            this.insertAutorization.execute(getDatabaseMap(authorization));
        } catch (Exception e) {
            throw new ServiceException(
                    "Failed to insert authorization id [" + authorization.getId() + "] in database", DBConstants.DBHTTPSTATUSCODE, e);
        }
    }

    @Override
    public void upsert(final Authorization authorization) throws ServiceException {
        try {
            insert(authorization);
        } catch (Exception e) {
            // Only a duplicate key switches to an update; any other insert failure is rethrown,
            // wrapping the ServiceException from insert.
            if (e instanceof ServiceException && e.getCause() != null && e.getCause() instanceof DuplicateKeyException) {
                try {
                    Map<String, Object> map = getDatabaseMap(authorization);
                    // Sets every column in the map except modified, which is stamped with NOW();
                    // for example, keys id, scopes and modified give "update authorizations set
                    // modified = NOW(), id = :id, scopes = :scopes where id = :id ;", with column
                    // order following the map.
                    String sql = "update authorizations set modified = NOW(), "
                            + String.join(", ",
                                    map.keySet().stream().filter(k -> !k.equals("modified")).map(k -> k + " = :" + k).collect(Collectors.toList()))
                            + " where id = :id ;";

                    this.namedParameterJdbcTemplate.update(sql, new MapSqlParameterSource(map));
                } catch (Exception sqle) {
                    throw new ServiceException("Failed to update authorization id [" + authorization.getId() + "] in database", DBConstants.DBHTTPSTATUSCODE, sqle);
                }
            } else {
                throw new ServiceException(
                        "Failed to update authorization id [" + authorization.getId() + "] on insert in database", DBConstants.DBHTTPSTATUSCODE, e);
            }
        }
    }

    @Override
    public void removeField(final Authorization authorization, final String field) throws ServiceException {
        // The in-memory field is dropped before validation and the database update, and is not
        // restored if either of them throws.
        authorization.getJsonObject().remove(field);
        try {
            // the column name cannot be bound as a parameter, so only plain identifiers are allowed
            if (!isValidColumnName(field)) {
                throw new IllegalArgumentException("Invalid field [" + field + "]");
            }
            // Dots in the field name become '$' in the column name; for example, "scopes.read"
            // clears column scopes$read.
            this.jdbcTemplate.update("update authorizations set modified = NOW(), " + field.replaceAll("\\.", "\\$") + " = null where id = ?",
                    authorization.getId());
        } catch (Exception e) {
            throw new ServiceException(
                    "Failed to remove field [" + field + "] from authorization id [" + authorization.getId() + "] in database", DBConstants.DBHTTPSTATUSCODE, e);
        }
    }

    private Map<String, Object> getDatabaseMap(Authorization authorization) throws ServiceException {
        Map<String, Object> map = authorization.toMySqlDatabaseMap();
        // Scopes are kept as one column holding their text form, and any keys starting with
        // scopes$ are dropped so they are not written as separate columns.
        map.put("scopes", authorization.getScopes().toString());
        map.entrySet().removeIf(e -> e.getKey().startsWith("scopes$"));
        return map;
    }

    private Authorization processAuthorizationFromDatabase(Map<String, Object> map) {
        Authorization authorization = new Authorization(map.get("id").toString(), map);
        // Reverses getDatabaseMap by parsing the scopes text; a NULL column yields an empty scopes
        // object.
        authorization.setScopes(new JSONObject(map.get("scopes") != null ? (String) map.get("scopes") : "{}"));
        return authorization;
    }

    private List<Authorization> search(final Map<String, Object> fields, final int limit) throws ServiceException {
        // Keys and values come from the same map, so keySet and values iterate in matching order
        // and each ? lines up with its value; for example, customer_id c1 and domain_id d1 give
        // "customer_id = ? and domain_id = ?" with values c1 and d1.
        String sql =
                String.join(" and ", fields.keySet().stream().map(k -> k.replaceAll("\\.", "\\$") + " = ?").collect(Collectors.toList()));
        if (limit > 0) {
            sql += " limit " + limit;
        }

        try {
            // column names are written into the query, so only plain identifiers are allowed
            for (String key : fields.keySet()) {
                if (!isValidColumnName(key)) {
                    throw new IllegalArgumentException("Invalid field [" + key + "]");
                }
            }
            // A null value produces "column = NULL", which matches no row in SQL, so the result is
            // an empty list.
            final List<Map<String, Object>> results =
                    this.jdbcTemplate.queryForList("select * from authorizations where " + sql, fields.values().toArray());

            return results.stream().map(this::processAuthorizationFromDatabase).collect(Collectors.toList());
        } catch (Exception e) {
            throw new ServiceException("Failed to search for authorizations in database", DBConstants.DBHTTPSTATUSCODE, e);
        }
    }

    private static boolean isValidColumnName(final String name) {
        // Accepts one or more letters, digits, underscores, dots or dollar signs; "domain_id"
        // passes, while null, an empty string or "a b" fail.
        return name != null && name.matches("[A-Za-z0-9_.$]+");
    }
}
