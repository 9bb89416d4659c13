/*
 * Lists the products this upgrader can install, each with its name, artifact archive, version
 * endpoint path and product code. fromName maps a request value to a constant, and versionUrl
 * builds that product's version endpoint on a given server.
 */
package com.rennero.upgrader.models;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public enum Product {
	TFA("tfa", "tfa.tar.gz", "tfa/api/gst/version", "715-01.0");
	@Getter
	private String name;
	@Getter
	private String artifactName;
	@Getter
	private String versionUrlPath;
	@Getter
	private String productCode;

	/**
	 * Matching ignores case, so "TFA" also resolves; a null name throws NullPointerException.
	 */
	public static Product fromName(String productName) {
		switch (productName.toLowerCase()) {
		case "tfa":
			return TFA;
		default:
			throw new RuntimeException(String.format("%s : Not supporting upgrade for this product %s", "[Webapp-Upgrader]", productName));
		}
	}

	public String versionUrl(String serverURL) {
		return String.format("%s/%s", serverURL, this.getVersionUrlPath());
	}
}
