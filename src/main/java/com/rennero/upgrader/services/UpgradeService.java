/*
 * Upgrades a web application product. upgrade reads the installed base product info, gets the
 * required app version, download URL and file hash from SAM through the chosen upgrade type, and
 * compares them with the version the running app reports. If the app is already current, or the
 * base product is too old, it only records a final status; otherwise downloadAndInitiateDeploy
 * downloads and unpacks the archive, runs the deploy script, then schedules polling for the new
 * version. Progress for each product is kept in deployState and served as JSON by
 * getUpgradeStatus, and destroy shuts down the shared executor.
 */
package com.rennero.upgrader.services;

import com.rennero.upgrader.models.BaseProduct;
import com.rennero.upgrader.models.BaseProductInfo;
import com.rennero.upgrader.models.CommandResult;
import com.rennero.upgrader.models.Database;
import com.rennero.upgrader.models.DeployStatus;
import com.rennero.upgrader.models.Product;
import com.rennero.upgrader.models.SAMTicketRequest;
import com.rennero.upgrader.models.SAMVersionInfo;
import com.rennero.upgrader.models.UpgradeInfo;
import com.rennero.upgrader.models.UpgradeType;
import com.rennero.upgrader.models.UpgradingAppVersion;
import com.rennero.upgrader.repo.BaseProductRepo;
import com.rennero.upgrader.repo.DeployState;
import com.rennero.upgrader.utils.ArchiveUtils;
import com.rennero.upgrader.utils.CommandUtils;
import com.rennero.upgrader.utils.FileUtils;
import com.rennero.upgrader.utils.HttpUtils;
import com.rennero.upgrader.utils.Locations;
import com.rennero.upgrader.utils.PlatformUtils;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZonedDateTime;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class UpgradeService {
  private static Logger logger = Logger.getLogger(UpgradeService.class.getName());
  private UpgradeService() { }
  /**
   * The only instance, since the constructor is private. The executor and deployState live on it,
   * so callers must share INSTANCE.
   */
  public static final UpgradeService INSTANCE = new UpgradeService();

  /**
   * Runs the delayed version checks from checkForSuccessfulUpgrade; destroy shuts it down.
   */
  private AsyncScheduledExecutor executor = new AsyncScheduledExecutor();
  /**
   * Holds the per-product progress status written during download and install and read back by
   * getUpgradeStatus.
   */
  private DeployState deployState = new DeployState();
  private SamService samService = new SamService();
  private BaseProductRepo baseProductRepo = new BaseProductRepo();
  private UpgradingAppGateway upgradingAppGateway = new UpgradingAppGateway();

  /**
   * Every exception, including one already reported to SAM in the inner catch, ends in the outer
   * catch, which marks the product FAILED and rethrows it wrapped in ServletException.
   */
  public void upgrade(
      Product product,
      String baseUrl,
      UpgradeType upgradeType) throws ServletException {
    try {
      BaseProductInfo baseProductInfo = baseProductRepo.getBaseProductInfo(BaseProduct.discover());
      logger.info(String.format("%s currently installed base product information %s", "[WEBAPP-UPGRADER]", baseProductInfo));
      BaseProduct baseProduct = baseProductInfo.getBaseProduct();
      logger.info(String.format("%s Base Product %s", "[WEBAPP-UPGRADER]", baseProduct));
      // The upgrade type decides how SAM is queried; product and installed base product version
      // are passed so SAM can answer for this setup.
      SAMVersionInfo samVersionInfo =
          upgradeType.getSAMVersionInfo(
              samService,
              product,
              baseProduct,
              baseProductInfo.getBaseProductVersion());
      logger.info(String.format("%s version information from SAM %s", "[WEBAPP-UPGRADER]", samVersionInfo));
      String minAppVersionFromSAM = baseProduct.getAppVersionFromSAM(samVersionInfo);
      logger.info(String.format("%s min version information from SAM %s", "[WEBAPP-UPGRADER]", minAppVersionFromSAM));
      String appDownloadURL = baseProduct.getAppDownloadURL(samVersionInfo);
      logger.info(String.format("%s app download url information from SAM %s", "[WEBAPP-UPGRADER]", appDownloadURL));
      UpgradingAppVersion upgradingAppVersion = upgradingAppGateway.getProductVersion(product, baseUrl);
      logger.info(String.format("%s version of deployed application %s", "[WEBAPP-UPGRADER]", upgradingAppVersion));
      String md5ReceivedFromSAM = baseProduct.getFileHashValue(samVersionInfo);

      // A null version, such as when the app does not answer, counts as not current, so the
      // upgrade proceeds.
      if (upgradingAppVersion != null && upgradingAppVersion.isLatest(minAppVersionFromSAM)) {
        DeployState.clear(product, new DeployStatus(
            DeployStatus.Status.SUCCESS,
            "You're already on latest version"));
      } else {
        logger.info(String.format("%s minimum required version of application not deployed!",
            "[WEBAPP-UPGRADER]"));
        // Stops before any download: the FAILED message names the base product version SAM
        // requires, taken from the same SAM answer.
        if (baseProductInfo.isNotCompatible(samVersionInfo)) {
          logger.info(String.format("%s base product is not compatible for the minimum required app version. Force base product patch",
              "[WEBAPP-UPGRADER]"));
          DeployState.clear(product,
              new DeployStatus(DeployStatus.Status.FAILED,
                  String.format("Please update base product version to %s before proceeding.",
                      baseProductInfo.getVersionInSAM(samVersionInfo))));
        } else {
          SAMTicketRequest samTicketRequest = new SAMTicketRequest(
              baseProduct,
              baseProductInfo.getCustomerId(),
              product.getProductCode(),
              minAppVersionFromSAM);
          // Captured before the download so both the failure and success reports to SAM carry the
          // start time of this attempt.
          ZonedDateTime runDateTime = ZonedDateTime.now();
          try {
            downloadAndInitiateDeploy(
                product,
                baseUrl,
                minAppVersionFromSAM,
                samTicketRequest,
                appDownloadURL,
                md5ReceivedFromSAM);
          } catch (Exception ex) {
            // Gathers the top-level message plus the root cause's message and stack trace, so SAM
            // sees the underlying error rather than only a wrapper.
            String remarks = String.format(
                " UpgradeType - %s \n ErrorMessage - %s \n RootCauseMessage - %s \n  RootCauseStackTrace - %s",
                upgradeType,
                ExceptionUtils.getMessage(ex),
                ExceptionUtils.getRootCauseMessage(ex),
                ExceptionUtils.getStackTrace(ExceptionUtils.getRootCause(ex)));
            UpgradeInfo upgradeInfo = new UpgradeInfo(
                product,
                upgradingAppVersion == null ? "" : upgradingAppVersion.getAppVersion(),
                minAppVersionFromSAM,
                runDateTime,
                UpgradeInfo.PatchStatus.F,
                remarks);
            samService.postUpgradeStatusToSAM(baseProduct, upgradeInfo);
            // Rethrown after reporting so the outer catch still sets the FAILED status and wraps
            // it for the servlet caller.
            throw ex;
          }
          // Reaching here means the script ran without failure and polling was scheduled; the
          // outcome of polling goes only to the deploy status, not to SAM.
          String remarks = String.format("UpgradeType - %s", upgradeType);
          UpgradeInfo upgradeInfo = new UpgradeInfo(
              product,
              upgradingAppVersion == null ? "" : upgradingAppVersion.getAppVersion(),
              minAppVersionFromSAM,
              runDateTime,
              UpgradeInfo.PatchStatus.S,
              remarks);
          samService.postUpgradeStatusToSAM(baseProduct, upgradeInfo);
        }
      }
    } catch (Exception ex) {
      logger.log(Level.SEVERE, String.format("%s : Encountered error while upgrading product %s",
          "[WEBAPP-UPGRADER]", product), ex);
      // Overwrites any progress status with FAILED; the message is whatever the exception carries
      // and may be null.
      DeployState.clear(product, new DeployStatus(DeployStatus.Status.FAILED, ex.getMessage()));
      throw new ServletException(ex);
    }
  }

  public boolean initiate(Product product) {
    return DeployState.init(product);
  }

  /**
   * Always answers 200 with the current status as JSON, whatever that status is.
   */
  public void getUpgradeStatus(Product product, HttpServletResponse response) {
    response.setContentType("application/json");
    HttpUtils.writeResponse(
        response,
        deployState.getDeployStatus(product).getAsJson(),
        HttpServletResponse.SC_OK,
        "application/json");
  }

  protected void downloadAndInitiateDeploy(
      Product product,
      String baseUrl,
      String minAppVersionFromSAM,
      SAMTicketRequest samTicketRequest,
      String appDownloadURL,
      String md5ReceivedFromSAM) {
    // A per-product working directory; the finally block deletes it whether a step throws or not.
    Path targetFolder = Locations.workingDirectory(product);
    try {
      // The archive lands inside the working directory under the product's artifact name, for
      // example tfa.tar.gz for TFA.
      Path targetFilePath = Paths.get(targetFolder.toString(), product.getArtifactName());
      download(product, appDownloadURL, targetFilePath, md5ReceivedFromSAM);
      ArchiveUtils.unTar(targetFilePath, targetFolder, samTicketRequest);
      initiateDeploy(product, samTicketRequest);
      // Set only after the deploy script returned without failure; polling then replaces it with
      // SUCCESS or FAILED.
      deployState.setDeployStatus(product, new DeployStatus(DeployStatus.Status.INITIATING,
              "Waiting for patch installation to complete"));
      // Only schedules the first check and returns at once, so the working directory is deleted
      // while polling continues on the executor.
      checkForSuccessfulUpgrade(product, baseUrl, minAppVersionFromSAM);
    } finally {
      FileUtils.deleteDir(targetFolder.toFile());
    }
  }

  private void download(
      Product product,
      String appDownloadURL,
      Path targetFilePath,
      String md5ReceivedFromSAM) {
    // Shows "0%" before the first byte arrives; each progress callback then overwrites it, so a
    // value of 42 becomes "42%".
    deployState.setDeployStatus(product,
        new DeployStatus(DeployStatus.Status.DOWNLOADING, "0%"));

    // SAM's hash is handed to FileUtils together with the URL and target path.
    FileUtils.downloadFile(
        appDownloadURL,
        targetFilePath,
        md5ReceivedFromSAM,
        progressPercent -> deployState.setDeployStatus(product,
            new DeployStatus(DeployStatus.Status.DOWNLOADING, String.format("%d%%", progressPercent))));
  }

  private void initiateDeploy(
      Product product,
      SAMTicketRequest samTicketRequest) {
    // Marks INSTALLING before the script runs, so a status query during a long install shows this
    // step.
    deployState.setDeployStatus(product, new DeployStatus(DeployStatus.Status.INSTALLING,
        "Cleaning up existing patch files"));

    logger.info(String.format("%s initiating application deployment", "[WEBAPP-UPGRADER]"));
    // Linux runs the .sh script and other platforms the bare name. CommandUtils picks the shell
    // by platform.
    String command = PlatformUtils.linuxPlatform() ?
        "webapp_deploy.sh" :
        "webapp_deploy";
    // The script runs inside the product's working directory, where the archive was unpacked, with
    // the product name as its argument.
    CommandResult commandResult =
        CommandUtils.executeCommand(
            command,
            product.getName(),
            Locations.workingDirectory(product).toFile());

    // On failure the script's error and output go to SAM and into the thrown exception; upgrade
    // then posts a failed status as well.
    if (commandResult.failed()) {
      samService.reportToSAM(samTicketRequest,
          String.format("%s installation of %s failed with ERROR: %s and with OUTPUT: %s",
              "[WEBAPP-UPGRADER]", product, commandResult.getError(), commandResult.getOutput()));
      throw new RuntimeException(
          String.format(
              "%s : Encountered error while initiating deploy for product %s\nERROR: %s\nOUTPUT: %s",
              "[WEBAPP-UPGRADER]",
              product,
              commandResult.getError(),
              commandResult.getOutput()));
    } else {
      logger.log(Level.INFO,
          String.format(
              "%s : product %s installation initiated without error! \nERROR: %s\nOUTPUT: %s",
              "[WEBAPP-UPGRADER]",
              product,
              commandResult.getError(),
              commandResult.getOutput()));
    }
  }

  /**
   * Each run schedules one task 20 seconds ahead; a task that gets no version calls this method
   * again, so checks happen at 20, 40, 60 seconds and so on, while DeployState allows.
   */
  private void checkForSuccessfulUpgrade(
      Product product,
      String serverURL,
      String minAppVersionFromSAM) {
    // Polls the deployed app version every 20 seconds until a version is reported or checking is stopped
    executor.schedule(() -> {
      logger.info(String.format("%s checking deployment status", "[WEBAPP-UPGRADER]"));
      UpgradingAppVersion upgradingAppVersion = upgradingAppGateway.getProductVersion(product, serverURL);
      if(upgradingAppVersion != null) {
        logger.info(String.format("%s received deployed app version %s", "[WEBAPP-UPGRADER]", upgradingAppVersion));
        // A reported version below the SAM minimum ends checking at once with FAILED; there is no
        // retry for a wrong version.
        if(upgradingAppVersion.isLatest(minAppVersionFromSAM)) {
          logger.info(String.format("%s received deployed app version, matches minimum version in SAM", "[WEBAPP-UPGRADER]"));
          DeployState.clear(product, new DeployStatus(DeployStatus.Status.SUCCESS));
        } else {
          logger.info(String.format("%s received deployed app version, does not matche the minimum version in SAM! Marking as failed", "[WEBAPP-UPGRADER]"));
          DeployState.clear(product, new DeployStatus(DeployStatus.Status.FAILED));
        }
      } else {
        // When this returns false, checking simply stops and no further status is set here.
        if(DeployState.shouldContinueChecking(product)) {
          checkForSuccessfulUpgrade(product, serverURL, minAppVersionFromSAM);
        }
      }
    }, 20L, TimeUnit.SECONDS);
  }

  /**
   * Stops the shared executor used for version checks and then calls Database.cleanup.
   */
  public void destroy() {
    executor.shutdown();
    Database.cleanup();
  }
}
