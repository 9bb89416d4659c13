package com.rennero.upgrader.models;

import java.time.ZonedDateTime;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The outcome of one upgrade run, as it is posted to SAM.
 */
@Getter
@AllArgsConstructor
public class UpgradeInfo {

	public enum PatchStatus {
		S, F
	}

	private Product product;
	private String fromVersion;
	private String toVersion;
	private ZonedDateTime runDateTime;
	private PatchStatus patchStatus;
	private String remarks;
}
