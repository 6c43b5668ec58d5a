package com.lanretro.platform.identity.domain.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.BadSqlGrammarException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Static helpers for changing an existing schema in place.
 */
public class MySQLUtils {

    private static final Logger LOGGER = 
        LoggerFactory.getLogger(MySQLUtils.class);
    
    /**
     * The method to check if a given column exists on a table. It returns with no action 
     * if the column exists already, and adds the column if it does not.
     * 
     * @param jdbcTemplate the jdbc template for executing SQL queries in Spring
     * @param table the name of the table for performing the check
     * @param column the name of the column to be added to the table
     * @param columnType the column type to be added to the table
     */
    public static void addColumnToTable(final JdbcTemplate jdbcTemplate,
        final String table, final String column, final String columnType) {
        // The column is probed by selecting it. A table with rows returns normally. An empty table
        // raises EmptyResultDataAccessException. An unknown column raises BadSqlGrammarException,
        // which adds it.
        try {
            final String sql = String.format("select %s from %s limit 1", column, table);
            jdbcTemplate.queryForMap(sql);
        } catch (final BadSqlGrammarException e) {
            LOGGER.info("Extending {} table to include {}", table, column);
            // Table, column and type go into the SQL text unchanged. A missing table also lands
            // here, and the alter then fails with its own exception.
            final String sql = String.format("alter table %s add column %s %s", table, column, columnType);
            jdbcTemplate.execute(sql);
        } catch (final EmptyResultDataAccessException e) {
            // intentionally blank; column exists already
        }
    }
    
}
