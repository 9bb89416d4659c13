/*
 * Pairs an HTTP status code with the response body as text.
 */
package com.rennero.upgrader.models;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class Response {
	private int statusCode;
	private String responseBody;
}
