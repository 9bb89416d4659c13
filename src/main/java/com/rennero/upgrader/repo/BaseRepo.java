/*
 * Gives repositories a connection-per-call pattern. Each query opens a JDBC connection from the
 * base product's DbConfig, passes it to a handler and closes it when the handler returns or
 * throws. One helper maps a result set to a single value, and the other runs an update and returns
 * the affected row count.
 */
package com.rennero.upgrader.repo;

import static com.rennero.upgrader.utils.TagUtils.LOG_TAG;

import com.rennero.upgrader.models.BaseProduct;
import com.rennero.upgrader.models.DbConfig;
import com.rennero.upgrader.repo.rowmappers.SingleRowMapper;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.function.Function;
import java.util.logging.Logger;

public class BaseRepo {

    private static Logger logger = Logger.getLogger(BaseRepo.class.getName());

    /**
     * Only SQLExceptions from opening or closing the connection are wrapped here; the handlers
     * wrap their own, because a Function cannot throw checked exceptions.
     */
    private <T> T withConnection(BaseProduct baseProduct, Function<Connection, T> handler) {
        DbConfig dbConfig = baseProduct.discoverer();
        try (Connection connection = DriverManager.getConnection(dbConfig.connectionString(),
                dbConfig.getUsername(), dbConfig.getPassword())) {
            return handler.apply(connection);
        } catch (SQLException e) {
            throw new RuntimeException(String.format("%s : Unable to get the database connection for base product : %s",
                    LOG_TAG, baseProduct.name()), e);
        }
    }

    /**
     * The result set and statement are closed before the connection, so the mapper must read
     * everything it needs inside map. The query text is executed exactly as given.
     */
    protected <T> T executeQuery(BaseProduct baseProduct, String query, SingleRowMapper<T> mapper) {
        return withConnection(baseProduct, (connection) -> {
            try (Statement statement = connection.createStatement(); ResultSet resultSet = statement.executeQuery(query)) {
                return mapper.map(resultSet);
            } catch (SQLException e) {
                throw new RuntimeException(String.format("%s : Encountered an error in getting the result set", LOG_TAG), e);
            }
        });
    }

    /**
     * Returns the update count; it is told apart from the read overload only by the missing mapper
     * argument.
     */
    protected int executeQuery(BaseProduct baseProduct, String query) {
        return withConnection(baseProduct, (connection) -> {
            try (Statement statement = connection.createStatement()) {
                return statement.executeUpdate(query);
            } catch (SQLException e) {
                throw new RuntimeException(String.format("%s : Encountered an error in executing the query", LOG_TAG), e);
            }
        });
    }
}
