// Stands in for the Corona engine's PermissionsSettings: the permissions that one request asks for,
// and whether its answer has been serviced.
package com.ansca.corona.permissions;

public class PermissionsSettings {
	private final String[] permissions;
	private boolean serviced = false;

	public PermissionsSettings(String... permissions) {
		this.permissions = permissions;
	}

	public String[] getPermissions() {
		return permissions;
	}

	public void markAsServiced() {
		serviced = true;
	}

	public boolean isServiced() {
		return serviced;
	}
}
