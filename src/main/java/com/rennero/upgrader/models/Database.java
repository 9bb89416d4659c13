/*
 * Maps the Database_Driver setting to a JDBC driver class and builds the matching connection URL,
 * loading the driver class each time a URL is built. cleanup is for shutdown: it deregisters every
 * driver DriverManager reports to this class and stops the jTDS timer thread, ignoring failures so
 * one error does not halt the rest.
 */
package com.rennero.upgrader.models;

import static com.rennero.upgrader.utils.TagUtils.LOG_TAG;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;

import lombok.AllArgsConstructor;
import lombok.Getter;
import net.sourceforge.jtds.util.TimerThread;

@AllArgsConstructor
public enum Database {
	MSSQL("net.sourceforge.jtds.jdbc.Driver") {
		public String connectionString(String host, String port, String database, String instance) {
			registerDatabaseDriver(this.getDriver());
			// The jTDS URL carries host, port, database and a named instance.
			return String.format("jdbc:jtds:sqlserver://%s:%s/%s;instance=%s", host, port, database, instance);
		}
	}, ORACLE("oracle.jdbc.driver.OracleDriver") {
		public String connectionString(String host, String port, String database, String instance) {
			registerDatabaseDriver(this.getDriver());
			// The Oracle thin URL ignores the database argument and places instance as the SID
			// after host and port.
			return String.format("jdbc:oracle:thin:@%s:%s:%s", host, port, instance);
		}
	};

	@Getter
	private String driver;

	public abstract String connectionString(String host, String port, String database, String instance);

	/**
	 * Matching ignores case; a null argument throws NullPointerException.
	 */
	public static Database parse(String databaseDriver) {
		switch (databaseDriver.toLowerCase()) {
		case "mssql":
			return MSSQL;
		case "oracle":
			return ORACLE;
		default:
			throw new RuntimeException(String.format("%s : Not supporting database %s", LOG_TAG, databaseDriver));
		}
	}

	private static void registerDatabaseDriver(String driver) {
		try {
			// Class.forName runs the driver's static initialiser, which is where JDBC drivers
			// register themselves with DriverManager.
			Class.forName(driver);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("Exception while loading the driver ", e);
		}
	}

	public static void cleanup() {
		unRegisterDatabaseDrivers();
		cleanupJtdsTimer();
	}

	public static void unRegisterDatabaseDrivers() {
		try {
			// DriverManager.getDrivers lists only drivers visible to this class's loader, so
			// drivers loaded elsewhere stay registered.
			Enumeration<Driver> drivers = DriverManager.getDrivers();
			while (drivers.hasMoreElements()) {
				Driver driver = drivers.nextElement();
				try {
					DriverManager.deregisterDriver(driver);
				} catch (SQLException e) {
				}
			}
		} catch (Exception e) {
		}
	}

	private static void cleanupJtdsTimer() {
		try {
			// Stops the jTDS timer thread; any exception is ignored so cleanup still completes.
			TimerThread.stopTimer();
		} catch (Exception e) {
		}
	}
}
