package oracle.jdbc.driver;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.H2RelayDriver;

/**
 * Stand-in for the Oracle thin driver: jdbc:oracle:thin:@host:port:sid is served by the H2
 * database named sid on an H2 TCP server at host:port, in H2's Oracle mode.
 */
public class OracleDriver extends H2RelayDriver {

    private static final Pattern URL = Pattern.compile("jdbc:oracle:thin:@([^:/]+):(\\d+):(\\w+)", Pattern.CASE_INSENSITIVE);

    static {
        try {
            DriverManager.registerDriver(new OracleDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    protected String toH2Url(String url) {
        Matcher matcher = URL.matcher(url);
        return matcher.matches() ? String.format("jdbc:h2:tcp://%s:%s/%s;MODE=Oracle", matcher.group(1), matcher.group(2), matcher.group(3)) : null;
    }
}
