/*
 * Checks that Database.parse matches driver names regardless of case and throws for any other
 * name, and that each database builds its own JDBC URL: MSSQL uses host, port, database and
 * instance, while Oracle drops the database name and puts the instance after the port.
 */
package com.rennero.upgrader.models;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class DatabaseTest {

    @Test
    void parseIgnoresCaseAndRefusesOtherDatabases() {
        assertEquals(Database.MSSQL, Database.parse("MSSql"));
        assertEquals(Database.ORACLE, Database.parse("oracle"));
        assertThrows(RuntimeException.class, () -> Database.parse("mysql"));
    }

    @Test
    void connectionStringsFollowEachDriversForm() {
        assertEquals("jdbc:jtds:sqlserver://db:1433/shop;instance=SQLEXPRESS", Database.MSSQL.connectionString("db", "1433", "shop", "SQLEXPRESS"));
        assertEquals("jdbc:oracle:thin:@db:1521:orcl", Database.ORACLE.connectionString("db", "1521", "ignored", "orcl"));
    }
}
