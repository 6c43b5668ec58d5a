/*
 * Stores Client entities as rows of the clients table through Spring JDBC, with lookups scoped by
 * customer_id and domain_id. Reads go through search, which builds an AND of equality tests over
 * checked column names, or through findById. Every row read is turned back into a Client by
 * processClientFromDatabase, which parses the JSON list columns back into arrays. Writes go
 * through getDatabaseMap, which flattens JSONArray values to JSON text. upsert falls back from
 * insert to an update when the insert hits a duplicate key, and column names used in SQL are
 * checked against a cached set read from the table's metadata.
 */
package com.lanretro.platform.identity.domain.repository;

import com.lanretro.platform.identity.config.IdentityConfig;
import com.lanretro.platform.identity.domain.constants.DBConstants;
import com.lanretro.platform.identity.domain.entity.Client;
import com.lanretro.platform.identity.domain.service.MySQLUtils;
import com.lanretro.platform.servicelib.exception.ServiceException;

import java.sql.ResultSetMetaData;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;

public class MySQLClientsRepository implements IClientsRepository {

    private static final Logger LOGGER = LoggerFactory.getLogger(MySQLClientsRepository.class);

    private final IdentityConfig identityConfig;
    private final JdbcTemplate jdbcTemplate;
    private final NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    private final SimpleJdbcInsert insertClient;
    /**
     * Lower-cased column labels of clients, filled lazily by column(). It is volatile so a set
     * built by one thread is seen by others, and it is replaced whole rather than changed in
     * place.
     */
    private volatile Set<String> columnNames;

    public MySQLClientsRepository(
            final JdbcTemplate jdbcTemplate,
            final IdentityConfig identityConfig) {
        this.identityConfig = identityConfig;
        this.jdbcTemplate = jdbcTemplate;
        // Named-parameter template over the same DataSource, used only by upsert's update so
        // values can be bound by key.
        this.namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(jdbcTemplate.getDataSource());
        // Insert helper for the clients table; each execute matches map keys to the table's
        // columns.
        this.insertClient = new SimpleJdbcInsert(jdbcTemplate).withTableName("clients");
        // Both columns are requested at construction time, ahead of any query that reads or writes
        // them.
        MySQLUtils.addColumnToTable(jdbcTemplate, "clients", "post_logout_redirect_uris", "TEXT");
        MySQLUtils.addColumnToTable(jdbcTemplate, "clients", "initiate_login_uri", "VARCHAR(1024)");
    }

    @Override
    public List<Client> findAll(final String customerId, final String domainId) throws ServiceException {
        Map<String, Object> fields = new HashMap<>();
        fields.put("customer_id", customerId);
        fields.put("domain_id", domainId);
        // A limit of 0 makes search add no limit clause, so every client of the customer and
        // domain is returned.
        return search(fields, 0);
    }

    @Override
    public List<Client> find(
            final String customerId,
            final String domainId,
            final String field,
            final String value) throws ServiceException {
        Map<String, Object> fields = new HashMap<>();
        fields.put("customer_id", customerId);
        fields.put("domain_id", domainId);
        // The field name may use dots; search maps them to $ before the column check, e.g. a.b
        // becomes a$b.
        fields.put(field, value);
        return search(fields, 0);
    }

    @Override
    public Client findOne(
            final String customerId,
            final String domainId,
            final String field,
            final String value) throws ServiceException {
        Map<String, Object> fields = new HashMap<>();
        fields.put("customer_id", customerId);
        fields.put("domain_id", domainId);
        fields.put(field, value);
        // Limit 1 asks the database for a single row; an empty list yields null rather than an
        // exception.
        List<Client> match = search(fields, 1);
        if (match.size() > 0) {
            return match.get(0);
        } else {
            return null;
        }
    }

    @Override
    public Client findById(final String id) throws ServiceException {
        // A null id returns null without touching the database.
        if (id == null) {
            return null;
        }
        try {
            Map<String, Object> clientMap = jdbcTemplate.queryForMap("select * from clients where id = ?", id);
            return processClientFromDatabase(clientMap);
        } catch (EmptyResultDataAccessException e) {
            return null;
        } catch (Exception e) {
            throw new ServiceException("Exception finding client id [" + id + "]", DBConstants.DBHTTPSTATUSCODE, e);
        }
    }

    @Override
    public void remove(final String id) throws ServiceException {
        try {
            jdbcTemplate.update("delete from clients where id = ?", id);
        } catch (EmptyResultDataAccessException e) {
            return; // Successful if client not in database
        } catch (Exception e) {
            throw new ServiceException("Could not remove client id [" + id+ "]", DBConstants.DBHTTPSTATUSCODE, e);
        }
    }

    @Override
    public void insert(final Client client) throws ServiceException {
        try {
            // Any failure, including a duplicate key, is wrapped with the original as cause;
            // upsert relies on that cause to tell a duplicate apart.
            this.insertClient.execute(getDatabaseMap(client));
        } catch (Exception e) {
            throw new ServiceException("Failed to insert client id [" + client.getId() + "] in database", DBConstants.DBHTTPSTATUSCODE, e);
        }
    }

    @Override
    public void upsert(final Client client) throws ServiceException {
        try {
            insert(client);
        } catch (Exception e) {
            // Only a wrapped DuplicateKeyException switches to an update; any other insert failure
            // is wrapped again and rethrown.
            if (e instanceof ServiceException &&
                    ((ServiceException)e).getCause() != null &&
                    ((ServiceException)e).getCause() instanceof DuplicateKeyException) {
                try {
                    Map<String, Object> map = getDatabaseMap(client);
                    // Every map key except modified becomes key = :key, e.g. keys id and name give
                    // update clients set modified = NOW(), id = :id, name = :name where id = :id
                    // ;, with values bound by name from the same map.
                    final String sql = "update clients set modified = NOW(), " +
                            String.join(", ", map.keySet()
                                    .stream()
                                    .filter(k -> !k.equals("modified"))
                                    .map(k -> k + " = :" + k)
                                    .collect(Collectors.toList())) +
                            " where id = :id ;";
                    this.namedParameterJdbcTemplate.update(sql, new MapSqlParameterSource(map));
                } catch (Exception sqle) {
                    throw new ServiceException("Failed to update client id [" + client.getId() + "] in database", DBConstants.DBHTTPSTATUSCODE, sqle);
                }
            } else {
                throw new ServiceException("Failed to update client id [" + client.getId() + "] on insert in database", DBConstants.DBHTTPSTATUSCODE, e);
            }
        }
    }

    @Override
    public void removeField(final Client client, final String field) throws ServiceException {
        // The JSON field is dropped before the database call, so it stays removed in memory even
        // if the column check or update fails.
        client.getJsonObject().remove(field);
        try {
            // The field goes to column() as given, with no dot mapping; an unknown name throws
            // IllegalArgumentException, which the catch wraps.
            jdbcTemplate.update("update clients set modified = NOW(), " + column(field) + " = null where id = ?", client.getId());
        } catch (Exception e) {
            throw new ServiceException("Failed to remove field [" + field + "] from client id [" + client.getId() + "] in database", DBConstants.DBHTTPSTATUSCODE, e);
        }
    }


    /////////////////////////////////////////////////////////////////////////////
    // Private methods
    /////////////////////////////////////////////////////////////////////////////

    private Map<String, Object> getDatabaseMap(Client client) throws ServiceException {
        // JSONArray values become JSON text strings before binding, e.g. a two-item list is stored
        // as ["x","y"]; processClientFromDatabase parses them back.
        Map<String, Object> map = client.toMySqlDatabaseMap();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (entry.getValue() instanceof JSONArray) {
                entry.setValue(((JSONArray) entry.getValue()).toString());
            }
        }
        return map;
    }

    private Client processClientFromDatabase(Map<String, Object> map) {
        // The id column must be present and non-null, since toString is called on it.
        Client client = new Client(map.get("id").toString(), map);
        // Only these keys are parsed back from JSON text; a value that is not a String is left as
        // it is.
        String[] listKeys = new String[]{"grant_types", "response_types", "redirect_uris", "post_logout_redirect_uris", "contacts", "allow_ips"};
        for (String listKey : listKeys) {
            Object value = client.getJsonObject().opt(listKey);
            if (value instanceof String) {
                client.getJsonObject().put(listKey, new JSONArray((String)value));
            }
        }
        return client;
    }

    private String column(final String name) {
        // Matching is case-insensitive against lower-cased labels, but the name is returned as
        // passed, not lower-cased.
        String key = name.toLowerCase(Locale.ROOT);
        Set<String> columns = columnNames;
        // A miss reloads the set once, so columns added after the first load are picked up; a name
        // still missing after the reload throws.
        if (columns == null || !columns.contains(key)) {
            // where 1 = 0 returns no rows but still yields result set metadata with every column
            // label.
            columns = jdbcTemplate.query("select * from clients where 1 = 0", (ResultSetExtractor<Set<String>>) rs -> {
                Set<String> names = new HashSet<>();
                ResultSetMetaData metaData = rs.getMetaData();
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    names.add(metaData.getColumnLabel(i).toLowerCase(Locale.ROOT));
                }
                return names;
            });
            columnNames = columns;
        }
        if (columns == null || !columns.contains(key)) {
            throw new IllegalArgumentException("Unknown column [" + name + "]");
        }
        return name;
    }

    private List<Client> search(final Map<String, Object> fields, final int limit) throws ServiceException {
        try {
            // Each key becomes column = ? joined by and, e.g. customer_id = ? and domain_id = ?.
            // The values array comes from the same HashMap, whose keys and values iterate in
            // matching order, so each ? gets its own value.
            String sql = String.join(" and ", fields.keySet()
                    .stream()
                    .map(k -> column(k.replaceAll("\\.", "\\$")) + " = ?")
                    .collect(Collectors.toList()));
            // A positive limit appends limit n; 0 or less leaves the result uncapped.
            if (limit > 0) {
                sql = sql + " limit " + limit;
            }
            List<Map<String, Object>> results = jdbcTemplate.queryForList("select * from clients where " + sql, fields.values().toArray());
            return results.stream().map(this::processClientFromDatabase).collect(Collectors.toList());
        } catch (Exception e) {
            throw new ServiceException("Failed to search for clients in database", DBConstants.DBHTTPSTATUSCODE, e);
        }
    }
}
