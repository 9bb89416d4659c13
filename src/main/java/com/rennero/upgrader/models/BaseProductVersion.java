package com.rennero.upgrader.models;

/**
 * A dotted version compared part by part as numbers; a missing part counts as 0.
 */
public class BaseProductVersion {
	private String version;

	public BaseProductVersion(String version) {
		this.version = version;
	}

	public boolean isGreaterThan(BaseProductVersion other) {
		String[] parts = version.trim().split("\\.");
		String[] otherParts = other.version.trim().split("\\.");
		for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
			long part = i < parts.length ? Long.parseLong(parts[i]) : 0;
			long otherPart = i < otherParts.length ? Long.parseLong(otherParts[i]) : 0;
			if (part != otherPart) {
				return part > otherPart;
			}
		}
		return false;
	}
}
