/*
 * Lists the base products the upgrader can run beside. Each has a name, a code used to pick its
 * entry from SAM data, a config file path relative to the deployment root, and a flag. discover
 * tries the constants in declaration order and returns the first whose config file exists and
 * whose PRODUCT_NAME equals its name. Each constant then supplies how to read its database
 * settings, the SQL that yields version and customer id, and how to turn SAM's compatible version
 * into a comparable string. Every SAM accessor goes through getCurrentProductDetail.
 */
package com.rennero.upgrader.models;

import static com.rennero.upgrader.utils.TagUtils.LOG_TAG;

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

@AllArgsConstructor @ToString
public enum BaseProduct {
  RPOS7(
      "rpos7",
      "500-07.0",
      Paths.get("..", "WebReporter", "dev_help", "db_config.ini").toString(),
      true
  ) {
    // Drops the first eight characters of SAM's compatible version; a value shorter than eight
    // characters throws StringIndexOutOfBoundsException.
    @Override
    public String getComparableVersionFromSAM(SAMVersionInfo samVersionInfo) {
        return getVersionFromSAM(samVersionInfo).substring(8);
    }

    @Override
    public String parseName(Path configFilePath) {
      return IniUtils.get(configFilePath, "dbconfig", "PRODUCT_NAME");
    }

    // Reads the connection keys from the dbconfig section; Database_Driver selects the Database
    // type, and the other values fill DbConfig in constructor order.
    @Override
    public DbConfig discoverer() {
      Path configFilePath = dbConfigAbsolutePath();
      Map<String,String> values = IniUtils.get(configFilePath,
          "dbconfig",
          "IPAddress", "PortNo", "Database_Name", "InstanceName", "User_Name", "Password", "Database_Driver");
      Database database = Database.parse(values.get("Database_Driver"));
      return new DbConfig(database, values.get("IPAddress"), values.get("PortNo"), values.get("Database_Name"),
          values.get("InstanceName"), values.get("User_Name"), values.get("Password"));
    }

    @Override
    public String queryToGetVersionAndCustomerId() {
      return "select msm_rcver, msm_customerid from med_shop_mast where msm_default = 1";
    }
  },
  RPOS6(
      "rpos6",
      "500-06.5",
      Paths.get("..", "WebReporter", "dev_help", "db_config.ini").toString(),
      true) {

    // Splits on underscores, strips the dots from each part, reads each part as an integer and
    // rejoins them with dots. For example "1.2_03" gives 12 and 3, so "12.3". A part that is empty
    // or not all digits after stripping throws NumberFormatException.
    @Override
    public String getComparableVersionFromSAM(SAMVersionInfo samVersionInfo) {
      String version = getVersionFromSAM(samVersionInfo);
      List<String> versionList =
          Arrays.stream(version.split("_")).map(item -> String.format("%d", getVersionAsInteger(item))).collect(Collectors.toList());
      return String.join(".", versionList);
    }

    @Override
    public String parseName(Path configFilePath) {
      return IniUtils.get(configFilePath, "dbconfig", "PRODUCT_NAME");
    }

    @Override
    public DbConfig discoverer() {
      Path configFilePath = dbConfigAbsolutePath();
      Map<String,String> values = IniUtils.get(configFilePath,
          "dbconfig",
          "IPAddress", "PortNo", "Database_Name", "InstanceName", "User_Name", "Password", "Database_Driver");
      Database database = Database.parse(values.get("Database_Driver"));
      return new DbConfig(database, values.get("IPAddress"), values.get("PortNo"), values.get("Database_Name"),
          values.get("InstanceName"), values.get("User_Name"), values.get("Password"));
    }

    @Override
    public String queryToGetVersionAndCustomerId() {
      return "select msm_rcver,msm_customerid from med_shop_mast where msm_default = 1";
    }
  },
  DE(
      "de",
      "200-06.0",
      Paths.get("..", "WebReporter", "dev_help", "db_config.ini").toString(),
      true) {

    // The result is the string form of whatever CommonUtils.parseVersion returns for the
    // compatible version.
    @Override
    public String getComparableVersionFromSAM(SAMVersionInfo samVersionInfo) {
      return String.format("%s", CommonUtils.parseVersion(getVersionFromSAM(samVersionInfo)));
    }

    @Override
    public String parseName(Path configFilePath) {
      return IniUtils.get(configFilePath, "dbconfig", "PRODUCT_NAME");
    }

    @Override
    public DbConfig discoverer() {
      Path configFilePath = dbConfigAbsolutePath();
      Map<String,String> values = IniUtils.get(configFilePath,
          "dbconfig",
          "IPAddress", "PortNo", "Database_Name", "InstanceName", "User_Name", "Password", "Database_Driver");
      Database database = Database.parse(values.get("Database_Driver"));
      return new DbConfig(database, values.get("IPAddress"), values.get("PortNo"), values.get("Database_Name"),
          values.get("InstanceName"), values.get("User_Name"), values.get("Password"));
    }

    @Override
    public String queryToGetVersionAndCustomerId() {
      // Aliases gpc_crnt_verid to msm_rcver so the columns carry the same names as in the other
      // queries; the join on (1=1) pairs every config row with every shop row that has a null shop
      // code.
      return "select msm_customerid,gpc_crnt_verid as msm_rcver from gft_product_config inner join " +
          "med_shop_mast on (1=1) where msm_shop_code is null";
    }
  },
  HQ(
      "hq",
      "300-03.0",
      Paths.get("..", "RenneRoHQ", "dev_help", "db_config.ini").toString(),
      false
  ) {
    @Override
    public String getComparableVersionFromSAM(SAMVersionInfo samVersionInfo) {
      return getVersionFromSAM(samVersionInfo).substring(8);
    }

    @Override
    public String parseName(Path configFilePath) {
      // HQ's config is read as flat properties rather than from an ini section.
      return IniUtils.getAsProperty(configFilePath, "PRODUCT_NAME");
    }

    @Override
    public DbConfig discoverer() {
      Path configFilePath = dbConfigAbsolutePath();
      Map<String,String> values = IniUtils.readAsProperties(configFilePath, "IPAddress", "PortNo", "Tns_Name", "User_Name", "Password", "Database_Driver");
      Database database = Database.parse(values.get("Database_Driver"));
      // Tns_Name goes where the other products pass InstanceName, and the database name is null.
      return new DbConfig(database, values.get("IPAddress"), values.get("PortNo"), null, values.get("Tns_Name"),
          values.get("User_Name"), values.get("Password"));
    }

    @Override
    public String queryToGetVersionAndCustomerId() {
      // Aliases both columns to the same names the other products' queries return.
      return "select customer_id as msm_customerid, product_version as msm_rcver from view_gst_customer_details";
    }
  };

  /**
   * Compared case-insensitively with the config file's PRODUCT_NAME in discover.
   */
  private String baseProductName;
  /**
   * Matched case-insensitively against each SAM product code in getCurrentProductDetail.
   */
  private String baseProductCode;
  /**
   * Relative path, resolved against the deployment root by dbConfigAbsolutePath.
   */
  private String dbConfigPath;
  @Getter
  private boolean isSupportAntennaAvailable;

  public String getBaseProductCode() {
    return baseProductCode;
  }

  public abstract DbConfig discoverer();

  public abstract String queryToGetVersionAndCustomerId();

  /**
   * Returns SAM's compatible version unchanged; getComparableVersionFromSAM reshapes it per
   * product.
   */
  public String getVersionFromSAM(SAMVersionInfo samVersionInfo) {
    return getCurrentProductDetail(samVersionInfo).getCompatibleVersion();

  }

  public abstract String getComparableVersionFromSAM(SAMVersionInfo samVersionInfo);

  public String getAppVersionFromSAM(SAMVersionInfo samVersionInfo) {
    return getCurrentProductDetail(samVersionInfo).getMinimumVersion();
  }

  public String getAppDownloadURL(SAMVersionInfo samVersionInfo) {
    return getCurrentProductDetail(samVersionInfo).getDownloadPath();
  }

  public String getFileHashValue(SAMVersionInfo samVersionInfo) {
    return getCurrentProductDetail(samVersionInfo).getFileHash();
  }

  /**
   * Picks the first SAM detail whose product code equals this constant's code, ignoring case;
   * Optional.get throws NoSuchElementException when none matches.
   */
  public SAMProductDetail getCurrentProductDetail(SAMVersionInfo samVersionInfo) {
    return samVersionInfo.getProductDetails()
        .stream().filter(item -> item.getProductCode().equalsIgnoreCase(getBaseProductCode())).findFirst().get();
  }

  /**
   * True only when BaseProductVersion reports SAM's comparable version as greater than the
   * installed one.
   */
  public boolean shouldUpdateBaseProduct(SAMVersionInfo samVersionInfo, BaseProductInfo baseProductInfo) {
    String versionFromSAM = getComparableVersionFromSAM(samVersionInfo);
    String versionFromProduct = baseProductInfo.getBaseProductVersion();

    return new BaseProductVersion(versionFromSAM).isGreaterThan(new BaseProductVersion(versionFromProduct));
  }

  /**
   * Removes every dot before parsing, so "06.5" becomes 65; the escaped regex matches a literal
   * dot rather than any character.
   */
  private static int getVersionAsInteger(String version) {
      return Integer.parseInt(version.replaceAll("\\.", ""));
  }

  public Path dbConfigAbsolutePath() {
    return Paths.get(deploymentRootPath().toString(), dbConfigPath);
  }

  /**
   * Tomcat's catalina.base takes precedence, then catalina.home, then the parent of the working
   * directory.
   */
  private Path deploymentRootPath() {
    String catalinaBase = System.getProperty("catalina.base");
    String catalinaHome = System.getProperty("catalina.home");
    String userDir = System.getProperty("user.dir");

    if(catalinaBase != null) {
      return Paths.get(catalinaBase);
    } else if(catalinaHome != null) {
      return Paths.get(catalinaHome);
    } else if(userDir != null) {
      return Paths.get(userDir, "..");
    } else {
      throw new RuntimeException(String.format("%s : Unable to discover deployment root directory", LOG_TAG));
    }
  }

  /**
   * Because the negated Files.notExists is used, a path whose existence cannot be determined still
   * goes on to the name check. RPOS7, RPOS6 and DE share one config path, so only the PRODUCT_NAME
   * value tells them apart.
   */
  public static BaseProduct discover() {
    Optional<BaseProduct> baseProductOptional = Arrays.stream(BaseProduct.values())
        .filter(baseProduct -> !Files.notExists(baseProduct.dbConfigAbsolutePath()) &&
            baseProduct.baseProductName.equalsIgnoreCase(baseProduct.parseName(baseProduct.dbConfigAbsolutePath())))
        .findFirst();

    if(baseProductOptional.isPresent()) {
      return baseProductOptional.get();
    }

    throw new RuntimeException(
        String.format("%s : Unable to find the db config files from the pre configured locations - hence unable to " +
            "discover product", LOG_TAG));
  }

  public abstract String parseName(Path configFilePath);
}
