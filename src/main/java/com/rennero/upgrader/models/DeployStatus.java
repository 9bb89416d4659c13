package com.rennero.upgrader.models;

import lombok.AllArgsConstructor;
import org.json.JSONObject;

/**
 * The last known state of a product's upgrade, as a GET of the upgrader reports it.
 */
@AllArgsConstructor
public class DeployStatus {

	public enum Status {
		SUCCESS, INITIATING, DOWNLOADING, INSTALLING, FAILED, TIMEOUT
	}

	private Status status;
	private String message;

	public DeployStatus(Status status) {
		this(status, null);
	}

	/**
	 * The message key is left out when there is no message.
	 */
	public String getAsJson() {
		return new JSONObject().put("status", status.name()).put("message", message).toString();
	}
}
