package com.rennero.upgrader.models;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import lombok.Getter;

/**
 * What a ticket raised with SAM carries; the issue time is the moment the request is made.
 */
@Getter
public class SAMTicketRequest {
	private static final DateTimeFormatter ISSUE_DATE_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private BaseProduct baseProduct;
	private String customerId;
	private String productId;
	private String version;
	private String issueDateTime = LocalDateTime.now().format(ISSUE_DATE_TIME_FORMAT);
	private String supportStatus = "OPEN";
	private String complaintCode = "WEBAPP_UPGRADE";

	public SAMTicketRequest(BaseProduct baseProduct, String customerId, String productId, String version) {
		this.baseProduct = baseProduct;
		this.customerId = customerId;
		this.productId = productId;
		this.version = version;
	}
}
