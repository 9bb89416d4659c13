package net.sourceforge.jtds.jdbc;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.H2RelayDriver;

/**
 * Stand-in for the jTDS SQL Server driver: jdbc:jtds:sqlserver://host:port/database;... is served
 * by the H2 database of that name on an H2 TCP server at host:port, in H2's MSSQLServer mode. The
 * URL's properties (instance and the like) are not used.
 */
public class Driver extends H2RelayDriver {

    private static final Pattern URL = Pattern.compile("jdbc:jtds:sqlserver://([^/;]+)/([^;]+)(;.*)?", Pattern.CASE_INSENSITIVE);

    static {
        try {
            DriverManager.registerDriver(new Driver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    protected String toH2Url(String url) {
        Matcher matcher = URL.matcher(url);
        return matcher.matches() ? String.format("jdbc:h2:tcp://%s/%s;MODE=MSSQLServer", matcher.group(1), matcher.group(2)) : null;
    }
}
