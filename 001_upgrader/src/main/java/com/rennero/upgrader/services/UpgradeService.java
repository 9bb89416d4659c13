/*
 * Runs one upgrade of a deployed web application from start to finish and schedules the checks
 * that confirm it. It reads the installed base product's version and customer id from that
 * product's database, asks SAM for the minimum app version, and asks the running app for its own
 * version. It then records SUCCESS, records FAILED, or downloads, unpacks and installs the
 * artifact before polling the app. Status is kept per product in DeployState's static maps, which
 * the status endpoint also reads. initiate must register the product first; otherwise polling
 * stops after the first check that gets no answer.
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
     * Runs each delayed version check; destroy shuts it down.
     */
    private AsyncScheduledExecutor executor = new AsyncScheduledExecutor();
    /**
     * The instance only forwards to static maps, so every UpgradeService sees the same per-product
     * state.
     */
    private DeployState deployState = new DeployState();
    private SamService samService = new SamService();
    private BaseProductRepo baseProductRepo = new BaseProductRepo();
    private UpgradingAppGateway upgradingAppGateway = new UpgradingAppGateway();

    /**
     * Runs synchronously up to the point where the first check is scheduled; the checks run later
     * on the executor. Any exception is logged, stored as a FAILED status carrying the exception's
     * message, and rethrown wrapped in a ServletException.
     */
    public void upgrade(Product product, String baseUrl) throws ServletException {
        try {
            BaseProductInfo baseProductInfo = baseProductRepo.getBaseProductInfo(BaseProduct.discover());
            logger.info(String.format("%s currently installed base product information %s", "[Webapp-Upgrader]", baseProductInfo));

            SAMVersionInfo samVersionInfo = samService.getVersionFromSAM(product);
            logger.info(String.format("%s version information from SAM %s", "[Webapp-Upgrader]", samVersionInfo));

            UpgradingAppVersion upgradingAppVersion = upgradingAppGateway.getProductVersion(product, baseUrl);
            logger.info(String.format("%s version of deployed application %s", "[Webapp-Upgrader]", upgradingAppVersion));

            // A null app version means the app gave no answer, and that is handled as "upgrade
            // needed".
            if (upgradingAppVersion != null && upgradingAppVersion.isLatest(samVersionInfo)) {
                DeployState.clear(product, new DeployStatus(DeployStatus.Status.SUCCESS,
                        "You're already on latest version"));
            } else {
                logger.info(String.format("%s minimum required version of application not deployed!", "[Webapp-Upgrader]"));
                // Compatibility is tested before any download, so nothing is fetched when the base
                // product is too old; the message names the base version that SAM expects.
                if (baseProductInfo.isNotCompatible(samVersionInfo)) {
                    logger.info(String.format("%s base product is not compatible for the minimum required app version. Force base product patch", "[Webapp-Upgrader]"));
                    DeployState.clear(product, new DeployStatus(DeployStatus.Status.FAILED,
                            String.format("Please update base product version to %s before proceeding.", baseProductInfo.getVersionInSAM(samVersionInfo))));
                } else {
                    // The ticket request is passed to unTar and is also used for the SAM report if
                    // the deploy script fails.
                    SAMTicketRequest samTicketRequest = new SAMTicketRequest(baseProductInfo.getBaseProduct(), baseProductInfo.getCustomerId(), product.getProductCode(),
                            samVersionInfo.getVersion());
                    downloadAndInitiateDeploy(product, baseUrl, samVersionInfo, samTicketRequest);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, String
                    .format("%s : Encountered error while upgrading product %s", "[Webapp-Upgrader]", product), ex);
            // clear also drops the retry counter, so a later initiate for this product is accepted
            // again.
            DeployState.clear(product, new DeployStatus(DeployStatus.Status.FAILED, ex.getMessage()));
            throw new ServletException(ex);
        }
    }

    /**
     * Returns true only when no upgrade is being tracked for the product, and in that case sets
     * INITIATING with 30 checks; otherwise it returns false and changes nothing.
     */
    public boolean initiate(Product product) {
        return DeployState.init(product);
    }

    /**
     * Reports the last stored status with HTTP 200 whatever that status is.
     */
    public void getUpgradeStatus(Product product, HttpServletResponse response) {
        response.setContentType("application/json");
        HttpUtils.writeResponse(response, deployState.getDeployStatus(product).getAsJson(), 200, "application/json");
    }

    /**
     * Steps run in order: download, unpack, deploy script, INITIATING status, then schedule the
     * first check. The finally block removes the working directory whether these steps succeed or
     * throw. Errors are not recorded here; they reach upgrade's catch block. The directory is gone
     * by the time the delayed checks run, and they do not read it.
     */
    protected void downloadAndInitiateDeploy(Product product, String baseUrl, SAMVersionInfo samVersionInfo, SAMTicketRequest samTicketRequest) {
        Path targetFolder = Locations.workingDirectory(product);
        try {
            Path targetFilePath = Paths.get(targetFolder.toString(), product.getArtifactName());
            download(product, samVersionInfo, targetFilePath);
            ArchiveUtils.unTar(targetFilePath, targetFolder, samTicketRequest);
            initiateDeploy(product, samTicketRequest);
            deployState.setDeployStatus(product, new DeployStatus(DeployStatus.Status.INITIATING,
                    "Waiting for patch installation to complete"));
            checkForSuccessfulUpgrade(product, baseUrl, samVersionInfo);
        } finally {
            FileUtils.deleteDir(targetFolder.toFile());
        }
    }

    /**
     * Each progress callback overwrites the status; for example, 42 is formatted as "42%", because
     * "%%" writes a literal percent sign.
     */
    private void download(Product product, SAMVersionInfo samVersionInfo, Path targetFilePath) {
        deployState.setDeployStatus(product, new DeployStatus(DeployStatus.Status.DOWNLOADING, "0%"));
        FileUtils.downloadFile(samVersionInfo.getUrl(), targetFilePath, (progressPercent) -> deployState
                .setDeployStatus(product, new DeployStatus(DeployStatus.Status.DOWNLOADING, String
                        .format("%d%%", progressPercent))));
    }

    private void initiateDeploy(Product product, SAMTicketRequest samTicketRequest) {
        deployState.setDeployStatus(product, new DeployStatus(DeployStatus.Status.INSTALLING,
                "Cleaning up existing patch files"));
        logger.info(String.format("%s initiating application deployment", "[Webapp-Upgrader]"));
        // The script name depends on the platform; it receives the product name as its argument
        // and runs in the working directory where the archive was unpacked.
        String command = PlatformUtils.linuxPlatform() ? "webapp_deploy.sh" : "webapp_deploy";
        CommandResult commandResult = CommandUtils.executeCommand(command, product
                .getName(), Locations.workingDirectory(product).toFile());
        // The ticket is sent before throwing; reportToSAM catches its own errors, so the
        // RuntimeException below is still raised and upgrade then marks the product FAILED.
        if (commandResult.failed()) {
            samService.reportToSAM(samTicketRequest, String.format("%s installation of %s failed with ERROR: %s and with OUTPUT: %s",
                    "[Webapp-Upgrader]", product, commandResult.getError(), commandResult.getOutput()));
            throw new RuntimeException(String
                    .format("%s : Encountered error while initiating deploy for product %s\nERROR: %s\nOUTPUT: %s", "[Webapp-Upgrader]", product,
                            commandResult.getError(), commandResult.getOutput()));
        }
        logger.log(Level.INFO, String.format("%s : product %s installation initiated without error! \nERROR: %s\nOUTPUT: %s",
                "[Webapp-Upgrader]", product, commandResult.getError(), commandResult.getOutput()));
    }

    /**
     * Each check runs 20 seconds after it is scheduled, and a check that gets no answer schedules
     * the next one rather than looping. The first answer decides the outcome once: SUCCESS if
     * isLatest holds, otherwise FAILED, with no retry. With 30 checks registered, the 30th empty
     * answer in a row sets TIMEOUT, which is about ten minutes of polling.
     */
    private void checkForSuccessfulUpgrade(Product product, String serverURL, SAMVersionInfo samVersionInfo) {
        executor.schedule(() -> {
            logger.info(String.format("%s checking deployment status", "[Webapp-Upgrader]"));
            UpgradingAppVersion upgradingAppVersion = upgradingAppGateway.getProductVersion(product, serverURL);
            if (upgradingAppVersion != null) {
                logger.info(String.format("%s received deployed app version %s", "[Webapp-Upgrader]", upgradingAppVersion));
                if (upgradingAppVersion.isLatest(samVersionInfo)) {
                    logger.info(String.format("%s received deployed app version, matches minimum version in SAM", "[Webapp-Upgrader]"));
                    DeployState.clear(product, new DeployStatus(DeployStatus.Status.SUCCESS));
                } else {
                    logger.info(String.format("%s received deployed app version, does not matche the minimum version in SAM! Marking as failed", "[Webapp-Upgrader]"));
                    DeployState.clear(product, new DeployStatus(DeployStatus.Status.FAILED));
                }
            } else {
                // Polling also stops, with the status left unchanged, if the counter was already
                // removed by clear or was never registered by initiate.
                if (DeployState.shouldContinueChecking(product)) {
                    checkForSuccessfulUpgrade(product, serverURL, samVersionInfo);
                }
            }

        }, 20L, TimeUnit.SECONDS);
    }

    /**
     * Checks still waiting on the executor may never run after shutdown.
     */
    public void destroy() {
        executor.shutdown();
        Database.cleanup();
    }
}
