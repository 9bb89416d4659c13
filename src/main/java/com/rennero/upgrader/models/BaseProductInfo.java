/*
 * Holds the installed base product's version and customer id, and hands questions about SAM's
 * answer to the base product. The two-argument constructor leaves the base product unset, so the
 * compatibility and SAM-version methods need an instance built with the copying constructor.
 */
package com.rennero.upgrader.models;

import lombok.Getter;
import lombok.ToString;

/**
 * The installed base product with the version and customer id read from its database.
 */
@Getter
@ToString
public class BaseProductInfo {
	private BaseProduct baseProduct;
	private String baseProductVersion;
	private String customerId;

	public BaseProductInfo(String baseProductVersion, String customerId) {
		this.baseProductVersion = baseProductVersion;
		this.customerId = customerId;
	}

	public BaseProductInfo(BaseProduct baseProduct, BaseProductInfo baseProductInfo) {
		this(baseProductInfo.getBaseProductVersion(), baseProductInfo.getCustomerId());
		this.baseProduct = baseProduct;
	}

	public boolean isNotCompatible(SAMVersionInfo samVersionInfo) {
		return baseProduct.shouldUpdateBaseProduct(samVersionInfo, this);
	}

	public String getVersionInSAM(SAMVersionInfo samVersionInfo) {
		return baseProduct.getVersionFromSAM(samVersionInfo);
	}
}
