/*
 * Carries the answer of SAM's version lookup: status, version, download url, description, a
 * compatible version for each of the four base products, and a per-product detail list. The JSON
 * constructor passes the eight string fields to the bean constructor and then fills productDetails
 * from the optional product_details array. BaseProduct reads its own compatible value through the
 * getters.
 */
package com.rennero.upgrader.models;

import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import org.json.JSONArray;
import org.json.JSONObject;

public class SAMVersionInfo {

	@Getter
	private String	status					= null;
	@Getter
	private String	version					= null;
	@Getter
	private String	url						= null;
	@Getter
	private String	description				= null;
	@Getter
	private String	compatibleDE6			= null;
	@Getter
	private String	compatibleHQ3			= null;
	@Getter
	private String	compatibleRPOS6			= null;
	@Getter
	private String	compatibleRPOS7			= null;
	/**
	 * One per base product, from the "product_details" array of SAM's answer.
	 */
	@Getter
	private List<SAMProductDetail>	productDetails	= new ArrayList<>();

	/**
	 * getString throws JSONException when any of the eight keys is missing, so all of them are
	 * required. product_details may be absent, and the list then stays empty.
	 */
	public SAMVersionInfo(JSONObject json) {
		this(json.getString("status"), json.getString("version"), json.getString("url"), json.getString("description"),
				json.getString("compatible_de6"), json.getString("compatible_hq3"), json.getString("compatible_rpos6"), json.getString("compatible_rpos7"));
		// The field initialiser runs in the delegated constructor before this body, so
		// productDetails is already an empty list here.
		JSONArray details = json.optJSONArray("product_details");
		for (int i = 0; details != null && i < details.length(); i++) {
			JSONObject detail = details.getJSONObject(i);
			Map<String, String> item = new HashMap<>();
			// Every key of a detail object is copied with optString, which turns numbers, booleans
			// and nested objects into text and a JSON null into an empty string.
			detail.keySet().forEach(key -> item.put(key, detail.optString(key)));
			productDetails.add(new SAMProductDetail(item));
		}
	}

	@ConstructorProperties({"status", "version", "url", "description", "compatibleDE6", "compatibleHQ3", "compatibleRPOS6", "compatibleRPOS7"})
	public SAMVersionInfo(String status, String version, String url, String description, String compatibleDE6, String compatibleHQ3, String compatibleRPOS6,
			String compatibleRPOS7) {
		this.status = status;
		this.version = version;
		this.url = url;
		this.description = description;
		this.compatibleDE6 = compatibleDE6;
		this.compatibleHQ3 = compatibleHQ3;
		this.compatibleRPOS6 = compatibleRPOS6;
		this.compatibleRPOS7 = compatibleRPOS7;
	}

	@Override
	public String toString() {
		// productDetails is not part of this text.
		return "SAMVersionInfo(status=" + getStatus() + ", version=" + getVersion() + ", url=" + getUrl() + ", description=" + getDescription() + ", compatibleDE6="
				+ getCompatibleDE6() + ", compatibleHQ3=" + getCompatibleHQ3() + ", compatibleRPOS6=" + getCompatibleRPOS6() + ", compatibleRPOS7=" + getCompatibleRPOS7()
				+ ")";
	}

}
