package com.rennero.upgrader.services;

import static com.rennero.upgrader.utils.TagUtils.LOG_TAG;

import com.rennero.upgrader.models.Product;
import com.rennero.upgrader.models.Response;
import com.rennero.upgrader.models.UpgradingAppVersion;
import com.rennero.upgrader.utils.HttpUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

/**
 * Asks the upgraded app, deployed in the same Tomcat, which version it runs.
 */
public class UpgradingAppGateway {

    private static Logger logger = Logger.getLogger(UpgradingAppGateway.class.getName());

    /**
     * The version the app answers with, or null while it answers none (not deployed, not started,
     * or not reachable).
     */
    public UpgradingAppVersion getProductVersion(Product product, String baseUrl) {
        String url = product.versionUrl(baseUrl);
        try {
            Response response = HttpUtils.httpGet(url);
            String version = response.getResponseBody().trim();
            if (response.getStatusCode() == HttpServletResponse.SC_OK && !version.isEmpty()) {
                return new UpgradingAppVersion(version);
            }
            logger.info(String.format("%s no version from %s, response code %d", LOG_TAG, url, response.getStatusCode()));
        } catch (RuntimeException e) {
            logger.log(Level.INFO, String.format("%s no version from %s", LOG_TAG, url), e);
        }
        return null;
    }
}
