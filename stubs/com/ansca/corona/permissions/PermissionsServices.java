// Stands in for the Corona engine's PermissionsServices: a permission's state from the manifest and
// Android, the alert for one missing from the manifest, and requests to the user.
package com.ansca.corona.permissions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;

import java.util.Arrays;

public class PermissionsServices {
	private final Context context;
	// The permissions that this app has asked for.
	private final SharedPreferences asked;

	public PermissionsServices(Context context) {
		this.context = context;
		asked = context.getSharedPreferences("corona.permissions.asked", Context.MODE_PRIVATE);
	}

	public PermissionState getPermissionStateFor(String permission) {
		String[] requested;
		try {
			requested = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		if (requested == null || !Arrays.asList(requested).contains(permission)) {
			return PermissionState.MISSING;
		}
		return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED ? PermissionState.GRANTED : PermissionState.DENIED;
	}

	public void showPermissionMissingFromManifestAlert(String permission, String message) {
		new AlertDialog.Builder(CoronaEnvironment.getCoronaActivity()).setTitle(permission).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
	}

	// "Never ask again": asked for before, and Android shows no rationale for asking again.
	public boolean shouldNeverAskAgain(String permission) {
		return asked.getBoolean(permission, false) && !CoronaEnvironment.getCoronaActivity().shouldShowRequestPermissionRationale(permission);
	}

	public void requestPermissions(PermissionsSettings settings, CoronaActivity.OnRequestPermissionsResultHandler handler) {
		SharedPreferences.Editor editor = asked.edit();
		for (String permission : settings.getPermissions()) {
			editor.putBoolean(permission, true);
		}
		editor.commit();
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		activity.requestPermissions(settings.getPermissions(), activity.registerRequestPermissionsResultHandler(handler, settings));
	}
}
