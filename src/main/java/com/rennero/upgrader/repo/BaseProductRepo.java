/*
 * Reads the installed base product's version and customer id and inserts outbound CRM rows,
 * opening a fresh connection from the product's discovered DbConfig for each call.
 */
package com.rennero.upgrader.repo;

import static com.rennero.upgrader.utils.TagUtils.LOG_TAG;

import com.rennero.upgrader.models.BaseProduct;
import com.rennero.upgrader.models.BaseProductInfo;
import com.rennero.upgrader.models.DbConfig;
import com.rennero.upgrader.repo.rowmappers.BaseProductInfoRowMapper;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class BaseProductRepo extends BaseRepo {

    /**
     * A null from the mapper means no rows were returned, and it becomes an exception, so callers
     * never receive null. The result is rebuilt with the base product attached.
     */
    public BaseProductInfo getBaseProductInfo(BaseProduct baseProduct) {
        String query = baseProduct.queryToGetVersionAndCustomerId();
        BaseProductInfo baseProductInfo = executeQuery(baseProduct, query, new BaseProductInfoRowMapper());
        if (baseProductInfo == null) {
            throw new RuntimeException("Zero records returned for base product information, unable to proceed");
        }
        return new BaseProductInfo(baseProduct, baseProductInfo);
    }

    /**
     * The row gets status 'P' and a timestamp that the database evaluates with GETDATE(). xmlData
     * is bound as a parameter, so markup or quotes inside it do not change the SQL.
     */
    public void postToCRM(BaseProduct baseProduct, String xmlData) {
        String query = "insert into POST_TO_CRM(PTC_PURPOSE,PTC_META_DATA, PTC_STATUS, PTC_DATETIME) values ('POST_TFA_ISSUE', ?, 'P', GETDATE())";
        DbConfig dbConfig = baseProduct.discoverer();
        try (Connection connection = DriverManager.getConnection(dbConfig.connectionString(),
                dbConfig.getUsername(), dbConfig.getPassword());
             PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setString(1, xmlData);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(String.format("%s : Encountered an error in executing the query", LOG_TAG), e);
        }
    }
}
