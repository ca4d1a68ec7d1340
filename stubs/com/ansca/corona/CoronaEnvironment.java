// Stands in for the Corona engine's CoronaEnvironment: the runtime listeners, the current activity
// and the application's context.
package com.ansca.corona;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CoronaEnvironment {
	static final List<CoronaRuntimeListener> listeners = new CopyOnWriteArrayList<>();
	static CoronaActivity activity = null;

	public static void addRuntimeListener(CoronaRuntimeListener listener) {
		listeners.add(listener);
	}

	public static CoronaActivity getCoronaActivity() {
		return activity;
	}

	public static Context getApplicationContext() {
		return activity.getApplicationContext();
	}
}
