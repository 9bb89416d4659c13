/*
 * Checks how BaseProduct.discover picks the installed base product from the db_config.ini files
 * next to Tomcat's base, and how each product's DbConfig reads connection details from those
 * files. Before each test, catalina.base is pointed at a temp tomcat folder, so the WebReporter
 * and RenneRoHQ folders written beside it are what discovery sees. The old value is restored
 * afterwards because system properties are shared by the whole JVM.
 */
package com.rennero.upgrader.models;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BaseProductDiscoveryTest {

    @TempDir
    Path root;
    private String catalinaBase;

    @BeforeEach
    void pointCatalinaBaseIntoTheRoot() throws IOException {
        // May be null when the JVM has no catalina.base; restoreCatalinaBase then clears it, since
        // System.setProperty refuses a null value.
        catalinaBase = System.getProperty("catalina.base");
        System.setProperty("catalina.base", Files.createDirectories(root.resolve("tomcat")).toString());
    }

    @AfterEach
    void restoreCatalinaBase() {
        if (catalinaBase == null) {
            System.clearProperty("catalina.base");
        } else {
            System.setProperty("catalina.base", catalinaBase);
        }
    }

    @Test
    void theProductNameInWebReportersConfigTellsRposAndDeApart() throws IOException {
        // The WebReporter file opens with a [dbconfig] section header, and the product name
        // matches regardless of case, so de finds DE.
        writeConfig("WebReporter", "[dbconfig]\nPRODUCT_NAME=RPOS6\nDatabase_Driver=mssql\n");
        assertEquals(BaseProduct.RPOS6, BaseProduct.discover());
        writeConfig("WebReporter", "[dbconfig]\nPRODUCT_NAME=de\n");
        assertEquals(BaseProduct.DE, BaseProduct.discover());
    }

    @Test
    void hqReadsItsFlatFileAndTakesTnsNameAsTheOracleInstance() throws IOException {
        // The HQ file has no section header, and Tns_Name becomes the instance at the end of the
        // Oracle thin URL.
        writeConfig("RenneRoHQ", "PRODUCT_NAME=hq\nIPAddress=localhost\nPortNo=1521\nTns_Name=hqdb\nUser_Name=u\nPassword=p\nDatabase_Driver=oracle\n");
        assertEquals(BaseProduct.HQ, BaseProduct.discover());
        assertEquals("jdbc:oracle:thin:@localhost:1521:hqdb", BaseProduct.HQ.discoverer().connectionString());
    }

    @Test
    void configValuesAreTrimmedKeepEveryEqualsSignAfterTheFirstAndMayBeEmptyOrMissing() throws IOException {
        // Spaces around = are trimmed, an empty value reads as an empty string, and a value that
        // contains = keeps it whole.
        writeConfig("RenneRoHQ", "PRODUCT_NAME = hq\nIPAddress = localhost\nPortNo=1521\nTns_Name=hqdb\nUser_Name=\nPassword=c2E=\nDatabase_Driver=oracle\n");
        assertEquals(BaseProduct.HQ, BaseProduct.discover());
        DbConfig hq = BaseProduct.HQ.discoverer();
        assertEquals("jdbc:oracle:thin:@localhost:1521:hqdb", hq.connectionString());
        assertEquals("", hq.getUsername());
        assertEquals("c2E=", hq.getPassword());
        writeConfig("RenneRoHQ", "PRODUCT_NAME=\n");
        // parseName reads only the product name, here empty.
        assertEquals("", BaseProduct.HQ.parseName(BaseProduct.HQ.dbConfigAbsolutePath()));

        writeConfig("WebReporter", "[dbconfig]\nPRODUCT_NAME=rpos7\nIPAddress=localhost\nPortNo=1433\nDatabase_Name=rpos7\nUser_Name=sa\nPassword=sa\nDatabase_Driver=mssql\n");
        assertEquals("sa", BaseProduct.RPOS7.discoverer().getUsername());
    }

    @Test
    void theFirstMatchInDeclarationOrderWins() throws IOException {
        // With both files present RPOS7 wins over HQ, being declared earlier in BaseProduct.
        writeConfig("RenneRoHQ", "PRODUCT_NAME=hq\n");
        writeConfig("WebReporter", "[dbconfig]\nPRODUCT_NAME=rpos7\n");
        assertEquals(BaseProduct.RPOS7, BaseProduct.discover());
    }

    @Test
    void noMatchingConfigIsAnError() throws IOException {
        // Both a missing file and an unknown product name throw.
        assertThrows(RuntimeException.class, BaseProduct::discover);
        writeConfig("WebReporter", "[dbconfig]\nPRODUCT_NAME=other\n");
        assertThrows(RuntimeException.class, BaseProduct::discover);
    }

    /**
     * Writes productFolder/dev_help/db_config.ini under the temp root, replacing any earlier file.
     */
    private void writeConfig(String productFolder, String content) throws IOException {
        Path devHelp = Files.createDirectories(root.resolve(Paths.get(productFolder, "dev_help")));
        Files.write(devHelp.resolve("db_config.ini"), content.getBytes());
    }
}
