/*
 * Holds the output lines, error lines and exit code of a command; any nonzero exit code counts as
 * failed.
 */
package com.rennero.upgrader.models;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class CommandResult {
	private List<String> output;
	private List<String> error;
	private int exitValue;

	public boolean failed() {
		return exitValue != 0;
	}
}
