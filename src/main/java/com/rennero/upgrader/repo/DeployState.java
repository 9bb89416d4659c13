/*
 * Tracks upgrade progress per product in two static synchronized maps that all instances share.
 * One is a retry counter whose key exists only while an upgrade is being tracked; the other holds
 * the last status shown to clients. init starts tracking, shouldContinueChecking counts down the
 * remaining checks, and clear ends tracking with a final status. These compound steps lock
 * deployCheckCounter, so the counter and the status change together.
 */
package com.rennero.upgrader.repo;

import static com.rennero.upgrader.utils.TagUtils.LOG_TAG;

import com.rennero.upgrader.models.DeployStatus;
import com.rennero.upgrader.models.Product;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class DeployState {

    private static Logger logger = Logger.getLogger(DeployState.class.getName());

    /**
     * A key's presence marks an upgrade in progress; its value is the number of checks left.
     */
    private static Map<Product, Integer> deployCheckCounter = Collections
            .synchronizedMap(new HashMap<>());
    /**
     * TFA and SMARTREPORT start at SUCCESS, so their status can be read before any upgrade has
     * run.
     */
    private static Map<Product, DeployStatus> lastDeployStatus = Collections.synchronizedMap(new HashMap<Product, DeployStatus>() {{
        put(Product.TFA, new DeployStatus(DeployStatus.Status.SUCCESS));
        put(Product.SMARTREPORT, new DeployStatus(DeployStatus.Status.SUCCESS));
    }});

    public static final int TIMES_TO_CHECK_DEPLOY_STATUS = 30;

    public static boolean init(Product product) {
        synchronized (deployCheckCounter) {
            if (!deployCheckCounter.containsKey(product)) {
                deployCheckCounter.put(product, TIMES_TO_CHECK_DEPLOY_STATUS);
                lastDeployStatus.put(product, new DeployStatus(DeployStatus.Status.INITIATING));
                return true;
            }
            return false;
        }
    }

    public static boolean shouldContinueChecking(Product product) {
        synchronized (deployCheckCounter) {
            if (!deployCheckCounter.containsKey(product)) {
                return false;
            }
            // For example, a stored count of 1 gives 0, so the entry is removed and the status
            // becomes TIMEOUT; a count of 30 gives 29, which is stored, and checking continues.
            int pendingCheckCount = deployCheckCounter.get(product) - 1;
            logger.info(String.format("%s pending %d retries", LOG_TAG, pendingCheckCount));
            if (pendingCheckCount > 0) {
                deployCheckCounter.put(product, pendingCheckCount);
                return true;
            }
            deployCheckCounter.remove(product);
            lastDeployStatus.put(product, new DeployStatus(DeployStatus.Status.TIMEOUT));
            return false;
        }
    }

    public static void clear(Product product, DeployStatus status) {
        synchronized (deployCheckCounter) {
            deployCheckCounter.remove(product);
            lastDeployStatus.put(product, status);
        }
    }

    /**
     * Changes only the status and never the counter, so progress updates cannot start or end
     * tracking.
     */
    public void setDeployStatus(Product product, DeployStatus status) {
        synchronized (lastDeployStatus) {
            lastDeployStatus.put(product, status);
        }
    }

    public DeployStatus getDeployStatus(Product product) {
        return lastDeployStatus.get(product);
    }
}
