/*
 * Turns the first row of the base-product query into a BaseProductInfo holding its version and
 * customer id columns, or returns null when there are no rows.
 */
package com.rennero.upgrader.repo.rowmappers;

import static com.rennero.upgrader.utils.TagUtils.LOG_TAG;

import com.rennero.upgrader.models.BaseProductInfo;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BaseProductInfoRowMapper implements SingleRowMapper<BaseProductInfo> {
    private final Logger logger = Logger.getLogger(BaseProductInfoRowMapper.class.getName());

    @Override
    public BaseProductInfo map(ResultSet rs) {
        try {
            // Only the first row is read. An empty result returns null, which BaseProductRepo
            // turns into an exception.
            if (!rs.next()) {
                return null;
            }
            // Reads the columns msm_rcver and msm_customerid, in that order.
            return new BaseProductInfo(rs.getString("msm_rcver"), rs.getString("msm_customerid"));
        } catch (SQLException e) {
            logger.log(Level.INFO, String.format("%s : Encountered an error while getting the base product info", LOG_TAG));
            throw new RuntimeException(String.format("%s : Encountered an error while getting the base product info", LOG_TAG), e);
        }
    }
}
