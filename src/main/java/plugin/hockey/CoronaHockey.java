package plugin.hockey;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.UpdateManager;

/**
 * Holds one process-wide activity and app id in statics; the first init() call sets the id, and each
 * call the activity.
 */
public class CoronaHockey{
	static CoronaHockey sInstance = null;
	static Activity mActivity = null;
	static String mAppId = null;
	
	private CoronaHockey(Activity activity, String appId) {
		mActivity = activity;
		mAppId = appId;
	}

	public static synchronized void init(Activity activity, String appId) {
		// A second init() keeps the first app id.
		if (sInstance == null) {
			sInstance = new CoronaHockey(activity, appId);
			// Crash reports are always sent automatically.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean("always_send_crash_reports", true);
			// commit() writes synchronously, so the flag is stored before init() returns.
			edit.commit();
		}
		mActivity = activity;
	}
	
	public static synchronized CoronaHockey getInstance() {
        if (sInstance == null) {
            // Fails fast if init() has not run yet.
            throw new IllegalStateException("ERROR: hockey Call init() before making any other hockey.* api calls");
        }
        return sInstance;
    }
	
	public static void checkForCrashes() {
		// Uses the statics set by init(); before init() they are still null and are passed on
		// unchanged.
		CrashManager.register(mActivity, mAppId);		
	}
	
	public synchronized static void checkForUpdate() {
		getInstance();
        UpdateManager.register(mActivity, mAppId);
	}
	
	public synchronized static void unRegisterForUpdate() {
		UpdateManager.unregister();		
	}

}
