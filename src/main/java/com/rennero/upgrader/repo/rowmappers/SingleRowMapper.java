package com.rennero.upgrader.repo.rowmappers;

import java.sql.ResultSet;

/**
 * Maps the first row of a result set, or answers null when there is none.
 */
public interface SingleRowMapper<T> {

    T map(ResultSet resultSet);
}
