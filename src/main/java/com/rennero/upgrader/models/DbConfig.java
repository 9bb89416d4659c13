/*
 * Holds the connection settings a BaseProduct reads from its config file and turns them into a
 * JDBC URL by delegating to the chosen Database.
 */
package com.rennero.upgrader.models;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public class DbConfig {
	private Database database;
	private String host;
	private String port;
	private String dbName;
	private String instanceName;
	@Getter
	private String username;
	@Getter
	private String password;

	/**
	 * HQ passes a null dbName, which the ORACLE URL does not use.
	 */
	public String connectionString() {
		return database.connectionString(host, port, dbName, instanceName);
	}

	@Override
	public String toString() {
		return "DbConfig(database=" + database + ", host=" + host + ", port=" + port + ", dbName=" + dbName + ", instanceName=" + instanceName + ", username="
				+ getUsername() + ", password=" + getPassword() + ")";
	}

}
