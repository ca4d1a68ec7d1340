// Stands in for the Corona engine's PermissionState: where a permission stands for this app.
package com.ansca.corona.permissions;

public enum PermissionState {
	GRANTED, DENIED, MISSING
}
