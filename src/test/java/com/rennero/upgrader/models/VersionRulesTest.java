/*
 * Checks the version rules the upgrader relies on: BaseProductVersion compares dotted parts as
 * numbers with missing parts as zero, CommonUtils.parseVersion packs a version into a number that
 * grows with it, and each base product takes its comparable version from SAM's answer. samAnswer
 * builds that answer with one product_details entry per base product code, each with minimum
 * version 1.0.5.
 */
package com.rennero.upgrader.models;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennero.upgrader.utils.CommonUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class VersionRulesTest {

    @Test
    void baseProductVersionComparesPartByPartAsNumbers() {
        assertTrue(new BaseProductVersion("7.0.10").isGreaterThan(new BaseProductVersion("7.0.9.5")));
        assertFalse(new BaseProductVersion("7.0.9").isGreaterThan(new BaseProductVersion("7.0.9.0")));
        assertFalse(new BaseProductVersion("7.0.9").isGreaterThan(new BaseProductVersion("7.0.9.1")));
        assertFalse(new BaseProductVersion("6.9").isGreaterThan(new BaseProductVersion("7.0")));
    }

    @Test
    void parseVersionGrowsWithTheVersion() {
        assertTrue(CommonUtils.parseVersion("1.0.10") > CommonUtils.parseVersion("1.0.9"));
        assertTrue(CommonUtils.parseVersion("2.0") > CommonUtils.parseVersion("1.999.999.999"));
        // The leading non-digit prefix is stripped and missing parts are zero, so v1.2.0 and 1.2
        // both give 1002000000.
        assertEquals(CommonUtils.parseVersion("1.2"), CommonUtils.parseVersion("v1.2.0"));
        assertTrue(new UpgradingAppVersion("1.0.5").isLatest("1.0.5"));
        assertFalse(new UpgradingAppVersion("1.0.4").isLatest("1.0.5"));
    }

    @Test
    void eachBaseProductReadsItsComparableVersionFromSamsAnswer() {
        SAMVersionInfo info = samAnswer("RPOS7.0_7.0.9.2", "07_5.1_02", "6.0.1", "HQ3.0.0_3.0.4.1");
        assertEquals("7.0.9.2", BaseProduct.RPOS7.getComparableVersionFromSAM(info));
        assertEquals("7.51.2", BaseProduct.RPOS6.getComparableVersionFromSAM(info));
        // DE compares packed numbers: 6.0.1 gives 6000001000, which is why the DE case below
        // stores its installed version in that form.
        assertEquals(String.valueOf(CommonUtils.parseVersion("6.0.1")), BaseProduct.DE.getComparableVersionFromSAM(info));
        assertEquals("3.0.4.1", BaseProduct.HQ.getComparableVersionFromSAM(info));
        assertEquals("1.0.5", BaseProduct.HQ.getAppVersionFromSAM(info));

        assertTrue(new BaseProductInfo(BaseProduct.RPOS7, new BaseProductInfo("7.0.9.1", "1")).isNotCompatible(info));
        assertFalse(new BaseProductInfo(BaseProduct.RPOS7, new BaseProductInfo("7.0.9.2", "1")).isNotCompatible(info));
        assertFalse(new BaseProductInfo(BaseProduct.DE, new BaseProductInfo("6000001000", "1")).isNotCompatible(info));
    }

    /**
     * The compatible_* keys carry the same values as product_details, so either lookup finds the
     * same version.
     */
    private static SAMVersionInfo samAnswer(String rpos7, String rpos6, String de, String hq) {
        JSONArray details = new JSONArray();
        String[][] products = { { "500-07.0", rpos7 }, { "500-06.5", rpos6 }, { "200-06.0", de }, { "300-03.0", hq } };
        for (String[] product : products) {
            details.put(new JSONObject().put("pcode", product[0]).put("compatible_version", product[1]).put("minimum_version", "1.0.5"));
        }
        return new SAMVersionInfo(new JSONObject().put("status", "success").put("version", "1.0.5").put("url", "").put("description", "")
                .put("compatible_de6", de).put("compatible_hq3", hq).put("compatible_rpos6", rpos6).put("compatible_rpos7", rpos7)
                .put("product_details", details));
    }
}
