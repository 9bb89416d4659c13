package stubs;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Stand-in for the base products' database drivers (SQL Server through jTDS, Oracle), which can't
 * run here. A subclass takes the URL that the upgrader builds for its database and names the H2
 * database that stands in for it, served by an H2 TCP server at the same host and port; the
 * connection is H2's own.
 */
public abstract class H2RelayDriver implements Driver {

    private final Driver h2 = new org.h2.Driver();

    /**
     * The H2 URL that stands in for the given URL, or null when the URL is not this driver's.
     */
    protected abstract String toH2Url(String url);

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        String h2Url = toH2Url(url);
        return h2Url == null ? null : h2.connect(h2Url, info);
    }

    @Override
    public boolean acceptsURL(String url) {
        return toH2Url(url) != null;
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
