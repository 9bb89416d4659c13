/*
 * Checks that a product's deploy-status checks, once started, run out after a fixed count, report
 * a timeout and then let the product be started again.
 */
package com.rennero.upgrader.repo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennero.upgrader.models.DeployStatus;
import com.rennero.upgrader.models.Product;

import org.junit.jupiter.api.Test;

class DeployStateTest {

    @Test
    void theCheckCountRunsOutIntoTimeoutAndFreesTheProduct() {
        assertTrue(DeployState.init(Product.SMARTREPORT));
        // A second init for a product that is still being checked gives false.
        assertFalse(DeployState.init(Product.SMARTREPORT));
        // Starting at 1 runs this loop TIMES_TO_CHECK_DEPLOY_STATUS - 1 times. With a count of 5,
        // for example, it gives four true answers, so the following call is the first to give
        // false.
        for (int check = 1; check < DeployState.TIMES_TO_CHECK_DEPLOY_STATUS; check++) {
            assertTrue(DeployState.shouldContinueChecking(Product.SMARTREPORT));
        }
        assertFalse(DeployState.shouldContinueChecking(Product.SMARTREPORT));
        assertEquals("{\"status\":\"TIMEOUT\"}", new DeployState().getDeployStatus(Product.SMARTREPORT).getAsJson());
        assertFalse(DeployState.shouldContinueChecking(Product.SMARTREPORT));
        assertTrue(DeployState.init(Product.SMARTREPORT));
        // The state is reached through static calls, so the test ends by clearing the product.
        DeployState.clear(Product.SMARTREPORT, new DeployStatus(DeployStatus.Status.SUCCESS));
    }
}
