/*
 * Holds the SAM service paths for the latest-version lookup and for issue posting, plus a fallback
 * customer id.
 */
package com.rennero.upgrader.models;

public class SAMServiceConstants {

	public static String DEFAULT_CUSTOMER_ID = "9999";

	public static final String SAM_GETMINVERSION_PATH = "/license_module/get_latest_version_url.php";

	public static final String SAM_ISSUEPOST_PATH = "/sam_posting.php";

}
