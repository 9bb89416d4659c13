/*
 * Drives a web application upgrade for one product. It reads the installed base product and the
 * version data SAM returns, and compares them with the version the running application reports. It
 * then either finishes at once or downloads, unpacks and deploys the new artifact. Progress goes
 * into the per-product deploy state as DOWNLOADING, INSTALLING, INITIATING and finally SUCCESS or
 * FAILED, which getUpgradeStatus returns as JSON. The deploy step only starts the install; a check
 * scheduled 20 seconds later asks the application for its version, repeating until it answers, and
 * records the outcome.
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
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

public class UpgradeService {
  private static Logger logger = Logger.getLogger(UpgradeService.class.getName());

  /**
   * Runs the delayed deployment checks queued by checkForSuccessfulUpgrade; destroy shuts it down.
   */
  private AsyncScheduledExecutor executor = new AsyncScheduledExecutor();
  private DeployState deployState = new DeployState();
  private SamService samService = new SamService();
  private BaseProductRepo baseProductRepo = new BaseProductRepo();
  private UpgradingAppGateway upgradingAppGateway = new UpgradingAppGateway();

  /**
   * Any exception on the way, such as a failed deploy command or SAM data with no entry for this
   * base product, marks the product FAILED with the exception message and is rethrown wrapped in a
   * ServletException. On success the method returns before the scheduled check has run, so the
   * final state is written later.
   */
  public void upgrade(Product product, String baseUrl) throws ServletException {
    try {
      // BaseProduct.discover throws when no known config file matches, so the upgrade ends in the
      // catch before SAM is contacted.
      BaseProductInfo baseProductInfo = baseProductRepo.getBaseProductInfo(BaseProduct.discover());
      logger.info(String.format("%s currently installed base product information %s",
          "[Webapp-Upgrader]", baseProductInfo));


      SAMVersionInfo samVersionInfo = samService.getVersionFromSAM(product);
      logger.info(String.format("%s version information from SAM %s", "[Webapp-Upgrader]", samVersionInfo));

      BaseProduct baseProduct = baseProductInfo.getBaseProduct();
      logger.info(String.format("%s Base Product %s", "[Webapp-Upgrader]", baseProduct));

      String minAppVersionFromSAM = baseProduct.getAppVersionFromSAM(samVersionInfo);
      logger.info(String.format("%s min version information from SAM %s", "[Webapp-Upgrader]",
          minAppVersionFromSAM));

      String appDownloadURL = baseProduct.getAppDownloadURL(samVersionInfo);
      logger.info(String.format("%s app download url information from SAM %s", "[Webapp-Upgrader]",
          appDownloadURL));

      UpgradingAppVersion upgradingAppVersion = upgradingAppGateway.getProductVersion(product, baseUrl);
      logger.info(String.format("%s version of deployed application %s", "[Webapp-Upgrader]", upgradingAppVersion));

      // The hash from SAM is handed to FileUtils.downloadFile together with the artifact URL.
      String md5ReceivedFromSAM = baseProduct.getFileHashValue(samVersionInfo);

      // A null version means the deployed app did not answer; that case falls through to the
      // upgrade branch instead of counting as current.
      if (upgradingAppVersion != null && upgradingAppVersion.isLatest(minAppVersionFromSAM)) {
        DeployState.clear(product, new DeployStatus(DeployStatus.Status.SUCCESS, "You're already on latest version"));
      } else {
        logger.info(String.format("%s minimum required version of application not deployed!", "[Webapp-Upgrader]"));

        // The base product is checked before anything is downloaded: when it is too old for this
        // app version, the state is closed as FAILED with the base product version SAM asks for.
        if (baseProductInfo.isNotCompatible(samVersionInfo)) {
          logger.info(String.format(
              "%s base product is not compatible for the minimum required app version. Force base product patch",
              "[Webapp-Upgrader]"));
          DeployState.clear(product,
              new DeployStatus(DeployStatus.Status.FAILED, String.format(
                  "Please update base product version to %s before proceeding.",
                  baseProductInfo.getVersionInSAM(samVersionInfo))));
        } else {
          // The ticket request is passed both to the unpack step and to the SAM failure report in
          // initiateDeploy.
          SAMTicketRequest samTicketRequest =
              new SAMTicketRequest(baseProduct, baseProductInfo.getCustomerId(), product.getProductCode(),
                  minAppVersionFromSAM);

          downloadAndInitiateDeploy(product, baseUrl, minAppVersionFromSAM, samTicketRequest, appDownloadURL,
              md5ReceivedFromSAM);
        }
      }
    } catch (Exception ex) {
      logger.log(Level.SEVERE,
          String.format("%s : Encountered error while upgrading product %s", "[Webapp-Upgrader]", product), ex);
      // Clearing the state before rethrowing lets a later status request see FAILED and the reason
      // even though this request itself errors.
      DeployState.clear(product, new DeployStatus(DeployStatus.Status.FAILED, ex.getMessage()));
      throw new ServletException(ex);
    }
  }

  public boolean initiate(Product product) {
    return DeployState.init(product);
  }

  /**
   * Always answers 200; whether the upgrade worked is carried in the JSON body, not in the HTTP
   * status.
   */
  public void getUpgradeStatus(Product product, HttpServletResponse response) {
    response.setContentType("application/json");
    HttpUtils.writeResponse(response, deployState.getDeployStatus(product).getAsJson(), HttpServletResponse.SC_OK,
        "application/json");
  }

  /**
   * The steps run in this order because each needs the previous one's output: the artifact file,
   * then the files unpacked into the working directory, then the deploy command run in that
   * directory.
   */
  protected void downloadAndInitiateDeploy(Product product, String baseUrl, String minAppVersionFromSAM,
      SAMTicketRequest samTicketRequest, String appDownloadURL, String md5ReceivedFromSAM) {
    Path targetFolder = Locations.workingDirectory(product);

    try {
      Path targetFilePath = Paths.get(targetFolder.toString(), product.getArtifactName());

      download(product, appDownloadURL, targetFilePath, md5ReceivedFromSAM);

      ArchiveUtils.unTar(targetFilePath, targetFolder, samTicketRequest);

      initiateDeploy(product, samTicketRequest);

      deployState.setDeployStatus(product, new DeployStatus(DeployStatus.Status.INITIATING,
          "Waiting for patch installation to complete"));

      // This only schedules the first check and returns at once, so the finally below runs right
      // after the deploy command, not after the upgrade completes.
      checkForSuccessfulUpgrade(product, baseUrl, minAppVersionFromSAM);
    } finally {
      // Runs on success and on any failure, so a failed download, unpack or deploy leaves no
      // working files; an exception still propagates to upgrade.
      FileUtils.deleteDir(targetFolder.toFile());
    }
  }

  private void download(Product product, String appDownloadURL, Path targetFilePath, String md5ReceivedFromSAM) {
    deployState.setDeployStatus(product,
        new DeployStatus(DeployStatus.Status.DOWNLOADING, "0%"));

    // The callback turns each progress value into status text, so 42 becomes "42%"; the %% in the
    // format prints a literal percent sign.
    FileUtils.downloadFile(appDownloadURL, targetFilePath, md5ReceivedFromSAM,
        progressPercent -> deployState.setDeployStatus(product, new DeployStatus(DeployStatus.Status.DOWNLOADING,
            String.format("%d%%", progressPercent))));
  }

  private void initiateDeploy(Product product, SAMTicketRequest samTicketRequest) {
    deployState.setDeployStatus(product,
        new DeployStatus(DeployStatus.Status.INSTALLING, "Cleaning up existing patch files"));

    logger.info(String.format("%s initiating application deployment", "[Webapp-Upgrader]"));

    // The script name depends on the platform; it runs with the product name as its argument and
    // the working directory holding the unpacked files as its directory.
    String command = (PlatformUtils.linuxPlatform()) ? "webapp_deploy.sh" : "webapp_deploy";
    CommandResult commandResult =
        CommandUtils.executeCommand(command, product.getName(),
        Locations.workingDirectory(product).toFile());

    // On failure SAM first gets the command's error and output, then the RuntimeException makes
    // upgrade mark the product FAILED.
    if (commandResult.failed()) {
      samService.reportToSAM(samTicketRequest, String
          .format("%s installation of %s failed with ERROR: %s and with OUTPUT: %s",
          "[Webapp-Upgrader]", product,
          commandResult.getError(), commandResult.getOutput()));
      throw new RuntimeException(
          String.format(
              "%s : Encountered error while initiating deploy for product %s\nERROR: %s\nOUTPUT: %s",
              "[Webapp-Upgrader]", product,
              commandResult.getError(), commandResult.getOutput()));
    }
    logger.log(Level.INFO, String.format("%s : product %s installation initiated without error! \nERROR: %s\nOUTPUT: %s",
        "[Webapp-Upgrader]", product, commandResult.getError(), commandResult.getOutput()));
  }

  /**
   * Each run waits 20 seconds, then asks the app for its version. Any answer ends polling: SUCCESS
   * when it meets the SAM minimum, FAILED otherwise. No answer queues another run only while
   * DeployState.shouldContinueChecking allows; otherwise polling stops here without writing a
   * state.
   */
  private void checkForSuccessfulUpgrade(Product product, String serverURL, String minAppVersionFromSAM) {
    executor.schedule(() -> {
      logger.info(String.format("%s checking deployment status", "[Webapp-Upgrader]"));
      UpgradingAppVersion upgradingAppVersion = upgradingAppGateway.getProductVersion(product, serverURL);

      if (upgradingAppVersion != null) {
        logger.info(String.format("%s received deployed app version %s", "[Webapp-Upgrader]", upgradingAppVersion));
        if (upgradingAppVersion.isLatest(minAppVersionFromSAM)) {
          logger.info(String.format("%s received deployed app version, matches minimum "
              + "version in SAM", "[Webapp-Upgrader]"));
          DeployState.clear(product, new DeployStatus(DeployStatus.Status.SUCCESS));
        } else {
          logger.info(String.format("%s received deployed app version, "
              + "does not matche the minimum version in SAM! Marking as failed", "[Webapp-Upgrader]"));
          DeployState.clear(product, new DeployStatus(DeployStatus.Status.FAILED));
        }
      } else if (DeployState.shouldContinueChecking(product)) {
        // This does not recurse on the stack; it only queues a new delayed task, so each check
        // starts 20 seconds after the previous one ends.
        checkForSuccessfulUpgrade(product, serverURL, minAppVersionFromSAM);
      }
    }, 20L, TimeUnit.SECONDS);
  }

  /**
   * Stops the executor used for the delayed checks, then calls Database.cleanup.
   */
  public void destroy() {
    executor.shutdown();
    Database.cleanup();
  }
}
