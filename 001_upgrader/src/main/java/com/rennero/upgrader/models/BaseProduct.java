/*
 * Enumerates the base products the upgrader can run beside, each with a product name, a product
 * code, a db_config.ini path relative to the deployment root, and a flag. discover() walks the
 * constants in declared order and picks the first whose config file is present and whose
 * PRODUCT_NAME matches. The chosen constant then builds a DbConfig from that file, supplies the
 * SQL that reads the installed version and customer id, and pulls its own compatible version out
 * of a SAMVersionInfo. shouldUpdateBaseProduct ties these together by comparing SAM's normalised
 * version with the installed one.
 */
package com.rennero.upgrader.models;

import com.rennero.upgrader.utils.CommonUtils;
import com.rennero.upgrader.utils.IniUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * Lombok's generated constructor takes the fields in declaration order, so each constant's
 * arguments are name, code, relative config path, then the flag.
 */
@AllArgsConstructor
@ToString
public enum BaseProduct {
	/**
	 * RPOS7, RPOS6 and DE point at the same WebReporter config file, so discover() tells them
	 * apart only by PRODUCT_NAME; HQ has its own file.
	 */
	RPOS7("rpos7", "500-07.0", Paths.get("..", "WebReporter", "dev_help", "db_config.ini").toString(), true) {
		@Override
		public String getComparableVersionFromSAM(SAMVersionInfo samVersionInfo) {
			// Drops the first eight characters of the SAM value; a value shorter than eight
			// characters throws StringIndexOutOfBoundsException, and a null value throws
			// NullPointerException.
			return getVersionFromSAM(samVersionInfo).substring(8);
		}

		@Override
		public String parseName(Path configFilePath) {
			return IniUtils.get(configFilePath, "dbconfig", "PRODUCT_NAME");
		}

		@Override
		public DbConfig discoverer() {
			Path configFilePath = dbConfigAbsolutePath();
			// Reads the connection settings from the [dbconfig] section; Database_Driver selects
			// MSSQL or ORACLE, and Database.parse throws for any other value.
			Map<String, String> values = IniUtils.get(configFilePath, "dbconfig",
					"IPAddress", "PortNo", "Database_Name", "InstanceName", "User_Name", "Password", "Database_Driver");
			Database database = Database.parse(values.get("Database_Driver"));
			return new DbConfig(database, values.get("IPAddress"), values.get("PortNo"), values.get("Database_Name"), values.get("InstanceName"), values.get("User_Name"), values.get("Password"));
		}

		@Override
		public String queryToGetVersionAndCustomerId() {
			return "select msm_rcver, msm_customerid from med_shop_mast where msm_default = 1";
		}

		@Override
		public String getVersionFromSAM(SAMVersionInfo samVersionInfo) {
			return samVersionInfo.getCompatibleRPOS7();
		}

	}, RPOS6("rpos6", "500-06.5", Paths.get("..", "WebReporter", "dev_help", "db_config.ini").toString(), true) {

		@Override
		public String getComparableVersionFromSAM(SAMVersionInfo samVersionInfo) {
			String version = getVersionFromSAM(samVersionInfo);
			// Splits on underscores, strips the dots from each piece, parses it as an int (which
			// drops leading zeros) and rejoins the pieces with dots. For example, "06.5_01" gives
			// the pieces 065 and 01, which become 65 and 1, so the result is "65.1". A piece
			// holding other characters throws NumberFormatException.
			List<String> versionList = Arrays.stream(version.split("_"))
					.map(item -> String.format("%d", getVersionAsInteger(item))).collect(Collectors.toList());
			return String.join(".", versionList);
		}

		@Override
		public String parseName(Path configFilePath) {
			return IniUtils.get(configFilePath, "dbconfig", "PRODUCT_NAME");
		}

		@Override
		public DbConfig discoverer() {
			Path configFilePath = dbConfigAbsolutePath();
			Map<String, String> values = IniUtils.get(configFilePath, "dbconfig",
					"IPAddress", "PortNo", "Database_Name", "InstanceName", "User_Name", "Password", "Database_Driver");
			Database database = Database.parse(values.get("Database_Driver"));
			return new DbConfig(database, values.get("IPAddress"), values.get("PortNo"), values.get("Database_Name"),
					values.get("InstanceName"), values.get("User_Name"), values.get("Password"));
		}

		@Override
		public String queryToGetVersionAndCustomerId() {
			return "select msm_rcver,msm_customerid from med_shop_mast where msm_default = 1";
		}

		@Override
		public String getVersionFromSAM(SAMVersionInfo samVersionInfo) {
			return samVersionInfo.getCompatibleRPOS6();
		}

	}, DE("de", "200-06.0", Paths.get("..", "WebReporter", "dev_help", "db_config.ini").toString(), true) {
		@Override
		public String getComparableVersionFromSAM(SAMVersionInfo samVersionInfo) {
			// Normalises the DE value through CommonUtils.parseVersion and prints the result with
			// %s, so the resulting form depends on what that method returns.
			return String.format("%s", CommonUtils.parseVersion(getVersionFromSAM(samVersionInfo)));
		}

		@Override
		public String parseName(Path configFilePath) {
			return IniUtils.get(configFilePath, "dbconfig", "PRODUCT_NAME");
		}

		@Override
		public DbConfig discoverer() {
			Path configFilePath = dbConfigAbsolutePath();
			Map<String, String> values = IniUtils.get(configFilePath, "dbconfig",
					"IPAddress", "PortNo", "Database_Name", "InstanceName", "User_Name", "Password", "Database_Driver");
			Database database = Database.parse(values.get("Database_Driver"));
			return new DbConfig(database, values.get("IPAddress"), values.get("PortNo"), values.get("Database_Name"),
					values.get("InstanceName"), values.get("User_Name"), values.get("Password"));
		}

		@Override
		public String queryToGetVersionAndCustomerId() {
			// Joins the product config to the shop rows on an always-true condition, keeps only
			// rows with no shop code, and aliases the version column to msm_rcver so callers read
			// the same column names as in the RPOS queries.
			return "select msm_customerid,gpc_crnt_verid as msm_rcver from gft_product_config inner join med_shop_mast on (1=1) where msm_shop_code is null";
		}

		@Override
		public String getVersionFromSAM(SAMVersionInfo samVersionInfo) {
			return samVersionInfo.getCompatibleDE6();
		}

	}, HQ("hq", "300-03.0", Paths.get("..", "RenneRoHQ", "dev_help", "db_config.ini").toString(), false) {

		@Override
		public String getComparableVersionFromSAM(SAMVersionInfo samVersionInfo) {
			return getVersionFromSAM(samVersionInfo).substring(8);
		}

		@Override
		public String parseName(Path configFilePath) {
			// HQ's file is read as plain key=value properties, not by INI section.
			return IniUtils.getAsProperty(configFilePath, "PRODUCT_NAME");
		}

		@Override
		public DbConfig discoverer() {
			Path configFilePath = dbConfigAbsolutePath();
			Map<String, String> values = IniUtils.readAsProperties(configFilePath,
					"IPAddress", "PortNo", "Tns_Name", "User_Name", "Password", "Database_Driver");
			Database database = Database.parse(values.get("Database_Driver"));
			// HQ has no database name. Tns_Name goes into the instance slot, which is the value
			// the ORACLE connection string uses.
			return new DbConfig(database, values.get("IPAddress"), values.get("PortNo"), null, values.get("Tns_Name"), values.get("User_Name"), values.get("Password"));
		}

		@Override
		public String queryToGetVersionAndCustomerId() {
			// The aliases give this view's columns the msm_customerid and msm_rcver names the
			// other queries return.
			return "select customer_id as msm_customerid, product_version as msm_rcver from view_gst_customer_details";
		}

		@Override
		public String getVersionFromSAM(SAMVersionInfo samVersionInfo) {
			return samVersionInfo.getCompatibleHQ3();
		}

	};

	private String baseProductName;
	@Getter
	private String baseProductCode;
	private String dbConfigPath;
	@Getter
	private boolean isSupportAntennaAvailable;

	public abstract DbConfig discoverer();

	public abstract String queryToGetVersionAndCustomerId();

	public abstract String getVersionFromSAM(SAMVersionInfo samVersionInfo);

	public abstract String getComparableVersionFromSAM(SAMVersionInfo samVersionInfo);

	/**
	 * Both strings are compared through BaseProductVersion, so the normalisation in
	 * getComparableVersionFromSAM decides what is set against the installed value.
	 */
	public boolean shouldUpdateBaseProduct(SAMVersionInfo samVersionInfo, BaseProductInfo baseProductInfo) {
		String versionFromSAM = getComparableVersionFromSAM(samVersionInfo);
		String versionFromProduct = baseProductInfo.getBaseProductVersion();
		return new BaseProductVersion(versionFromSAM).isGreaterThan(new BaseProductVersion(versionFromProduct));
	}

	/**
	 * Removes every dot before parsing, so "0.5" yields 5 and "1.2.3" yields 123.
	 */
	private static int getVersionAsInteger(String version) {
		return Integer.parseInt(version.replaceAll("\\.", ""));
	}

	/**
	 * Joins the relative path onto the root without normalising it. With catalina.base at
	 * /opt/tomcat, the result is /opt/tomcat/../WebReporter/dev_help/db_config.ini, which is a
	 * file beside the root directory.
	 */
	public Path dbConfigAbsolutePath() {
		return Paths.get(deploymentRootPath().toString(), dbConfigPath);
	}

	/**
	 * Prefers catalina.base, then catalina.home, then the parent of user.dir; the exception is
	 * reached only when all three properties are unset.
	 */
	private Path deploymentRootPath() {
		String catalinaBase = System.getProperty("catalina.base");
		String catalinaHome = System.getProperty("catalina.home");
		String userDir = System.getProperty("user.dir");
		if (catalinaBase != null) {
			return Paths.get(catalinaBase);
		} else if (catalinaHome != null) {
			return Paths.get(catalinaHome);
		} else if (userDir != null) {
			return Paths.get(userDir, "..");
		} else {
			throw new RuntimeException(String.format("%s : Unable to discover deployment root directory", "[Webapp-Upgrader]"));
		}
	}

	/**
	 * Returns the first constant, in declaration order, whose config file is not known to be
	 * absent and whose PRODUCT_NAME equals the constant's name, ignoring case. For example, a
	 * shared file naming rpos6 fails the RPOS7 check and matches RPOS6. Files.notExists returns
	 * false when existence cannot be determined, so such a path still goes on to parseName.
	 */
	public static BaseProduct discover() {
		Optional<BaseProduct> baseProduct = Arrays.stream(BaseProduct.values())
				.filter(b -> !Files.notExists(b.dbConfigAbsolutePath()) && b.baseProductName.equalsIgnoreCase(b.parseName(b.dbConfigAbsolutePath())))
				.findFirst();
		if (baseProduct.isPresent()) {
			return baseProduct.get();
		} else {
			throw new RuntimeException(String.format("%s : Unable to find the db config files from the pre configured locations - hence unable to discover product", "[Webapp-Upgrader]"));
		}
	}

	public abstract String parseName(Path configFilePath);

}
