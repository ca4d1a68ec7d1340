// Stands in for the Corona engine's CoronaActivity: it runs the main.lua that it was launched with
// (the path in the intent's extra "main.lua"), tells the runtime listeners of its life cycle, and
// hands the answer to a permission request to the handler registered for its request code.
package com.ansca.corona;

import android.app.Activity;
import android.os.Bundle;

import com.ansca.corona.permissions.PermissionsSettings;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class CoronaActivity extends Activity {
	public interface OnRequestPermissionsResultHandler {
		void onHandleRequestPermissionsResult(CoronaActivity activity, int requestCode, String[] permissions, int[] grantResults);
	}

	private final Map<Integer, OnRequestPermissionsResultHandler> handlers = new HashMap<>();
	private final Map<OnRequestPermissionsResultHandler, PermissionsSettings> settings = new HashMap<>();
	private int nextRequestCode = 1;
	private CoronaRuntime runtime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CoronaEnvironment.activity = this;
		runtime = new CoronaRuntime();
		tell(listener -> listener.onLoaded(runtime));
		try {
			runtime.getLuaState().run(Files.readString(Path.of(getIntent().getStringExtra("main.lua"))), "main.lua");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		tell(listener -> listener.onStarted(runtime));
	}

	@Override
	protected void onPause() {
		super.onPause();
		tell(listener -> listener.onSuspended(runtime));
	}

	@Override
	protected void onResume() {
		super.onResume();
		tell(listener -> listener.onResumed(runtime));
	}

	@Override
	protected void onDestroy() {
		tell(listener -> listener.onExiting(runtime));
		if (CoronaEnvironment.activity == this) {
			CoronaEnvironment.activity = null;
		}
		super.onDestroy();
	}

	private void tell(Consumer<CoronaRuntimeListener> event) {
		CoronaEnvironment.listeners.forEach(event);
	}

	// Returns the request code that the answer will come with.
	public int registerRequestPermissionsResultHandler(OnRequestPermissionsResultHandler handler, PermissionsSettings permissionsSettings) {
		handlers.put(nextRequestCode, handler);
		settings.put(handler, permissionsSettings);
		return nextRequestCode++;
	}

	public PermissionsSettings unregisterRequestPermissionsResultHandler(OnRequestPermissionsResultHandler handler) {
		handlers.values().remove(handler);
		return settings.remove(handler);
	}

	// The settings of the handler registered under this request code, or null.
	public PermissionsSettings getRequestPermissionsSettings(int requestCode) {
		return settings.get(handlers.get(requestCode));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		OnRequestPermissionsResultHandler handler = handlers.get(requestCode);
		if (handler != null) {
			handler.onHandleRequestPermissionsResult(this, requestCode, permissions, grantResults);
		}
	}
}
