/*
 * Exchanges data with SAM. It fetches the minimum app version over HTTP as JSON, and it builds XML
 * messages for issue tickets and for upgrade status. Each message goes into the base product's
 * database through postToCRM when isSupportAntennaAvailable holds; otherwise it is posted over
 * HTTP to SAM. The two reporting methods log their errors instead of throwing, so a failed report
 * never interrupts the upgrade that called them.
 */
package com.rennero.upgrader.services;

import static com.rennero.upgrader.utils.TagUtils.LOG_TAG;

import com.rennero.upgrader.models.BaseProduct;
import com.rennero.upgrader.models.Product;
import com.rennero.upgrader.models.Response;
import com.rennero.upgrader.models.SAMServiceConstants;
import com.rennero.upgrader.models.SAMTicketRequest;
import com.rennero.upgrader.models.SAMVersionInfo;
import com.rennero.upgrader.models.UpgradeInfo;
import com.rennero.upgrader.repo.BaseProductRepo;
import com.rennero.upgrader.utils.HttpUtils;
import com.rennero.upgrader.utils.PropertyReader;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class SamService {

    private static Logger logger = Logger.getLogger(SamService.class.getName());
    private BaseProductRepo baseProductRepo = new BaseProductRepo();

    public void reportToSAM(SAMTicketRequest samTicketRequest, String description) {
        try {
            String xmlString = constructRequestXMLString(samTicketRequest, description);
            raiseTicketViaSupportedMedium(samTicketRequest, xmlString);
        } catch (Exception e) {
            logger.log(Level.WARNING, String
                    .format("%s error while reporting issue to SAM", LOG_TAG), e);
        }
    }

    /**
     * Sends an upgrade's outcome to SAM by the medium that tickets take for this base product.
     */
    public void postUpgradeStatusToSAM(BaseProduct baseProduct, UpgradeInfo upgradeInfo) {
        // Remarks go through escapeXmlText because they are free text; the other fields are
        // inserted in their string form.
        try {
            String xmlString = "<POST_UPGRADE_STATUS><product_id>" + upgradeInfo.getProduct().getProductCode()
                    + "</product_id><from_version>" + upgradeInfo.getFromVersion() + "</from_version><to_version>"
                    + upgradeInfo.getToVersion() + "</to_version><run_datetime>" + upgradeInfo.getRunDateTime()
                    + "</run_datetime><patch_status>" + upgradeInfo.getPatchStatus() + "</patch_status><remarks>"
                    + escapeXmlText(upgradeInfo.getRemarks()) + "</remarks></POST_UPGRADE_STATUS>";
            if (baseProduct.isSupportAntennaAvailable()) {
                baseProductRepo.postToCRM(baseProduct, xmlString);
            } else {
                postIssueDirectlyToSAM(xmlString);
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, String
                    .format("%s error while posting upgrade status to SAM", LOG_TAG), e);
        }
    }

    /**
     * The same choice of medium applies to both tickets and upgrade status.
     */
    private void raiseTicketViaSupportedMedium(SAMTicketRequest samTicketRequest, String xmlString) {
        if (samTicketRequest.getBaseProduct().isSupportAntennaAvailable()) {
            baseProductRepo.postToCRM(samTicketRequest.getBaseProduct(), xmlString);
        } else {
            postIssueDirectlyToSAM(xmlString);
        }
    }

    private void postIssueDirectlyToSAM(String xmlString) {
        // The client is closed by try-with-resources. IOExceptions are logged here and not
        // rethrown, so callers cannot tell whether the post succeeded.
        try (DefaultHttpClient client = new DefaultHttpClient()) {
            HttpPost postRequest = new HttpPost(PropertyReader.INSTANCE.getProperty("sam_url") + SAMServiceConstants.SAM_ISSUEPOST_PATH);
            // The XML is sent as UTF-8 bytes.
            HttpEntity entity = new ByteArrayEntity(xmlString.getBytes("UTF-8"));
            postRequest.setEntity(entity);
            HttpResponse response = client.execute(postRequest);
            logger.log(Level.INFO, String.format("%s Response from SAM post issue : %s", Product.TFA,
                    EntityUtils.toString(response.getEntity())));
        } catch (IOException e) {
            logger.log(Level.SEVERE, String
                    .format("%s : Encountered an error while raising ticket to SAM ", LOG_TAG), e);
        }
    }

    /**
     * The description goes through escapeXmlText; the other fields are inserted as returned by the
     * request.
     */
    public static String constructRequestXMLString(SAMTicketRequest request, String description) {
        return "<POST_POS_ISSUE><customer_id>" + request.getCustomerId() + "</customer_id><product_id>"
                + request.getProductId() + "</product_id><issue_datetime>" + request.getIssueDateTime()
                + "</issue_datetime><description>" + escapeXmlText(description) + "</description><support_status>"
                + request.getSupportStatus() + "</support_status><complaint_code>" + request.getComplaintCode()
                + "</complaint_code><version>" + request.getVersion() + "</version></POST_POS_ISSUE>";
    }

    // free text such as a script's output may hold markup characters
    private static String escapeXmlText(String text) {
        // The ampersand has to be replaced first; if it were replaced later, the "&" in "&lt;"
        // would become "&amp;lt;". For example, "a<b & c" becomes "a&lt;b &amp; c".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Builds a URL such as sam_url + path + "?product_code=X&customer_id=D&type=minimum", using
     * the constant default customer id rather than the installed one. A body that is not a JSON
     * object throws, and upgrade catches that and marks the product FAILED.
     */
    public SAMVersionInfo getVersionFromSAM(Product product) {
        String samUrl = PropertyReader.INSTANCE.getProperty("sam_url");
        String url = String.format("%s%s?product_code=%s&customer_id=%s&type=minimum", samUrl,
                SAMServiceConstants.SAM_GETMINVERSION_PATH, product.getProductCode(),
                SAMServiceConstants.DEFAULT_CUSTOMER_ID);
        Response response = HttpUtils.httpGet(url);
        return new SAMVersionInfo(new JSONObject(response.getResponseBody()));
    }
}
