/*
 * Stores token entities as rows of the tokens table through Spring JDBC and purges old rows. The
 * access-token timestamps under JSON key a (fields e and t) are copied into the a$e and a$t
 * columns as SQL timestamps on insert. They are copied back as JSON date values on read, which
 * lets the maintenance deletes compare them with now(). Lookups go through search, which joins
 * equality tests over dotted field names mapped to $ columns and checked against a cached metadata
 * set. The database product name, read once at construction, picks the date syntax for the purge.
 */
package com.lanretro.platform.identity.domain.repository;

import com.lanretro.platform.identity.config.IdentityConfig;
import com.lanretro.platform.identity.domain.constants.DBConstants;
import com.lanretro.platform.identity.domain.entity.TokenEntity;
import com.lanretro.platform.identity.domain.service.MySQLUtils;
import com.lanretro.platform.identity.util.DateTools;
import com.lanretro.platform.servicelib.exception.ServiceException;

import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;

public class MySQLTokensRepository implements ITokensRepository {

    private final static Logger LOGGER = LoggerFactory.getLogger(MySQLTokensRepository.class);
    /**
     * 24 * 60 * 60 * 30 = 2,592,000 seconds.
     */
    private final static int thirtyDaysInSeconds = 24 * 60 * 60 * 30;

    private final IdentityConfig identityConfig;
    private final JdbcTemplate jdbcTemplate;
    /**
     * Product name from the connection metadata, or null when there is no DataSource; only the
     * maintenance purge reads it.
     */
    private final String jdbcProductName;
    private final SimpleJdbcInsert insertToken;
    private volatile Set<String> columnNames;

    public MySQLTokensRepository(
            final JdbcTemplate jdbcTemplate,
            final IdentityConfig identityConfig) throws SQLException {
        this.identityConfig = identityConfig;
        this.jdbcTemplate = jdbcTemplate;
        DataSource ds = jdbcTemplate.getDataSource();
        if(ds != null) {
          // A connection is opened once just to read metadata and is closed by try-with-resources;
          // a failure here propagates as SQLException from the constructor.
          try ( Connection conn = ds.getConnection() ) {
            jdbcProductName = conn.getMetaData().getDatabaseProductName();
          }
        } else {
          LOGGER.warn("Unable to get JDBC product name because JDBC template has no data source");
          jdbcProductName = null;
        }

        this.insertToken = new SimpleJdbcInsert(jdbcTemplate).withTableName("tokens");
        // Requested at construction so the id_token column is handled before the first insert or
        // query.
        MySQLUtils.addColumnToTable(jdbcTemplate, "tokens", "id_token", "VARCHAR(4096)");
    }

    @Override
    public List<TokenEntity> findAll(
            final String customerId,
            final String domainId) throws ServiceException {
        Map<String, Object> fields = new HashMap<>();
        fields.put("customer_id", customerId);
        fields.put("domain_id", domainId);
        // Unlike find, the full listing is capped at 1000 rows.
        return search(fields, 1000);
    }

    @Override
    public List<TokenEntity> find(
            final String customerId,
            final String domainId,
            final String field,
            final String value) throws ServiceException {
        Map<String, Object> fields = new HashMap<>();
        fields.put("customer_id", customerId);
        fields.put("domain_id", domainId);
        fields.put(field, value);
        // Limit 0 means no cap; dotted field names like a.e match the a$e column.
        return search(fields, 0);
    }

    @Override
    public TokenEntity findOne(
            final String customerId,
            final String domainId,
            final String field,
            final String value) throws ServiceException {
        Map<String, Object> fields = new HashMap<>();
        fields.put("customer_id", customerId);
        fields.put("domain_id", domainId);
        fields.put(field, value);
        // Asks for a single row; no match returns null.
        List<TokenEntity> match = search(fields, 1);
        if (match.size() > 0) {
            return match.get(0);
        } else {
            return null;
        }
    }

    @Override
    public TokenEntity findById(final String id) throws ServiceException {
        // A null id returns null with no query.
        if (id == null) {
            return null;
        }
        try {
            Map<String, Object> tokenMap = jdbcTemplate.queryForMap("select * from tokens where id = ?", id);
            return processTokenFromDatabase(tokenMap);
        } catch (EmptyResultDataAccessException e) {
            return null;
        } catch (Exception e) {
            throw new ServiceException("Exception finding token id [" + id + "]", DBConstants.DBHTTPSTATUSCODE, e);
        }
    }

    @Override
    public void remove(final String id) throws ServiceException {
        try {
            jdbcTemplate.update("delete from tokens where id = ?", id);
        } catch (EmptyResultDataAccessException e) {
            return; // Successful if token not in database
        } catch (Exception e) {
            throw new ServiceException("Could not remove token id [" + id+ "]", DBConstants.DBHTTPSTATUSCODE, e);
        }
    }

    @Override
    public void insert(final TokenEntity token) throws ServiceException {
        // The entity's own column map; for access tokens the a$e and a$t entries are put into it
        // as Timestamps below.
        Map<String, Object> parameters = token.toMySqlDatabaseMap();
        try {
            // Only tokens carrying an a object get a$e and a$t. Both a.e and a.t must be present
            // as strings, or getJSONObject and getString throw.
            if (token.getJsonObject().has("a")) { // Access Token
               // The a.e string is parsed by DateTools into a Date, then turned into a Timestamp
               // with the same epoch milliseconds.
               parameters.put("a$e", new Timestamp(DateTools.JSONValueToDate(token.getJsonObject().getJSONObject("a").getString("e")).getTime()));
               parameters.put("a$t", new Timestamp(DateTools.JSONValueToDate(token.getJsonObject().getJSONObject("a").getString("t")).getTime()));
            }
        } catch (ParseException e) {
            throw new ServiceException("Date parse error on insert of token id [" + token.getId() + "]", e);
        }
        try {
            this.insertToken.execute(parameters);
        } catch (Exception e) {
            throw new ServiceException("Failed to insert token id [" + token.getId() + "] in database", DBConstants.DBHTTPSTATUSCODE, e);
        }
    }

    @Override
    public void removeField(final TokenEntity token, final String field) throws ServiceException {
        // Removed from the in-memory JSON first, so that removal remains even if the update fails.
        token.getJsonObject().remove(field);
        try {
            // Dotted names map to $ columns before the check, e.g. a.e clears a$e; an unknown
            // column throws and is wrapped below.
            jdbcTemplate.update("update tokens set modified = NOW(), " + column(field.replaceAll("\\.", "\\$")) + " = null where id = ?", token.getId());
        } catch (Exception e) {
            throw new ServiceException("Failed to remove field [" + field + "] from token id [" + token.getId() + "] in database", DBConstants.DBHTTPSTATUSCODE, e);
        }
    }

    @Override
    public int performDatabaseMaintenance() throws ServiceException {
        // The same cap applies to each of the two deletes, so one run removes at most twice this
        // many rows.
        final int deleteTokensLimit = identityConfig.getDeleteTokensLimit();
        LOGGER.info("Start of delete tokens purge");

        int response = 0;

        try{
            // First pass removes tokens without a refresh token whose a$e is already before now().
            response = jdbcTemplate.update(" delete from tokens  where  refresh_token is null and a$e < now() limit " + deleteTokensLimit);
        } catch (Exception e) {
            throw new ServiceException("MySQL database maintenance failed", DBConstants.DBHTTPSTATUSCODE, e);
        }

        try{
           // equalsIgnoreCase with a null product name is false, so an unknown database takes the
           // MySQL date_sub form.
           if ("h2".equalsIgnoreCase(jdbcProductName)) { // Apply correct SQL syntax for H2 and MySQL
               // Second pass removes tokens whose a$t is more than 20 days old, refresh token or
               // not. With a limit of 500, counts of 500 and 120 make the method return 620.
               response += jdbcTemplate.update(" delete from tokens  where  a$t < timestampadd(DAY, -20, now()) limit " + deleteTokensLimit);
           } else {
               response += jdbcTemplate.update(" delete from tokens  where  a$t < date_sub(now(), INTERVAL 20 DAY) limit " + deleteTokensLimit);
           }
        } catch (Exception e) {
            throw new ServiceException("MySQL database maintenance failed", DBConstants.DBHTTPSTATUSCODE, e);
        }

        LOGGER.info("End of delete tokens purge");
        return response;
    }

    /////////////////////////////////////////////////////////////////////////////
    // Private methods
    /////////////////////////////////////////////////////////////////////////////

    private TokenEntity processTokenFromDatabase(Map<String, Object> map) {
        TokenEntity token = new TokenEntity(map.get("id").toString(), map);
        // This reverses insert: a$e and a$t are read as Timestamps and written back into a.e and
        // a.t as DateTools JSON values. Both columns must be non-null for a token with an a
        // object.
        if (token.getJsonObject().has("a")) { // Access Token
            token.getJsonObject().getJSONObject("a").put("e", DateTools.dateToJSONValue(new Date(((Timestamp) map.get("a$e")).getTime())));
            token.getJsonObject().getJSONObject("a").put("t", DateTools.dateToJSONValue(new Date(((Timestamp) map.get("a$t")).getTime())));
        }
        return token;
    }

    private String column(final String name) {
        // Same lookup as in the clients repository, against the tokens table: a case-insensitive
        // check, one reload on a miss, IllegalArgumentException if the name is still unknown, and
        // the name returned as passed.
        String key = name.toLowerCase(Locale.ROOT);
        Set<String> columns = columnNames;
        if (columns == null || !columns.contains(key)) {
            // Returns no rows, only the metadata listing every column label.
            columns = jdbcTemplate.query("select * from tokens where 1 = 0", (ResultSetExtractor<Set<String>>) rs -> {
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

    private List<TokenEntity> search(final Map<String, Object> fields, final int limit) throws ServiceException {
        try {
            // Keys become column = ? joined by and, e.g. customer_id = ? and domain_id = ? and a$e
            // = ?. The values come from the same HashMap in matching iteration order.
            String sql = String.join(" and ", fields.keySet()
                    .stream()
                    .map(k -> column(k.replaceAll("\\.", "\\$")) + " = ?")
                    .collect(Collectors.toList()));
            // Positive limits append limit n; findAll passes 1000 and findOne passes 1.
            if (limit > 0) {
                sql = sql + " limit " + limit;
            }
            List<Map<String, Object>> results = jdbcTemplate.queryForList("select * from tokens where " + sql, fields.values().toArray());
            return results.stream().map(this::processTokenFromDatabase).collect(Collectors.toList());
        } catch (Exception e) {
            throw new ServiceException("Failed to search for tokens in database", DBConstants.DBHTTPSTATUSCODE, e);
        }
    }
}
