/*
 * Wraps the installed application version and tells whether it is already at or above a target,
 * either SAM's announced version or a given minimum, comparing both through
 * CommonUtils.parseVersion.
 */
package com.rennero.upgrader.models;

import com.rennero.upgrader.utils.CommonUtils;

import lombok.Getter;
import lombok.ToString;

@ToString
public class UpgradingAppVersion {
    @Getter
    private String appVersion;

    public UpgradingAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    /**
     * Equal versions count as latest, so this returns false only when SAM's version parses
     * strictly higher.
     */
    public boolean isLatest(SAMVersionInfo samVersionInfo) {
        return CommonUtils.parseVersion(samVersionInfo.getVersion()) <= CommonUtils.parseVersion(appVersion);
    }

    public boolean isLatest(String minAppVersion) {
        return CommonUtils.parseVersion(minAppVersion) <= CommonUtils.parseVersion(appVersion);
    }
}
