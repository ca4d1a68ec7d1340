package plugin.hockey;

import android.Manifest;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.ansca.corona.permissions.PermissionState;
import com.ansca.corona.permissions.PermissionsServices;
import com.ansca.corona.permissions.PermissionsSettings;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

@SuppressWarnings("unused")
public class LuaLoader implements JavaFunction, CoronaRuntimeListener
{
	private CoronaRuntimeTaskDispatcher taskDispatcher = null;
	/**
	 * Kept on the instance so the permission handler can read it later. Each valid hockey.init()
	 * overwrites it.
	 */
	private String appTrackId = "";

	/**
	 * Creates a new Lua interface to this plugin.
	 * <p>
	 * Note that a new LuaLoader instance will not be created for every CoronaActivity instance. That is, only one
	 * instance of this class will be created for the lifetime of the application process. This gives a plugin the option to do operations
	 * in the background while the CoronaActivity is destroyed.
	 */
	@SuppressWarnings("unused")
	public LuaLoader()
	{
		// Set up this plugin to listen for Corona runtime events to be received by methods
		// onLoaded(), onStarted(), onSuspended(), onResumed(), and onExiting().
		CoronaEnvironment.addRuntimeListener(this);
	}

	/**
	 * Called when this plugin is being loaded via the Lua require() function.
	 * <p>
	 * Note that this method will be called every time a new CoronaActivity has been launched.
	 * This means that you'll need to re-initialize this plugin here.
	 * <p>
	 * Warning! This method is not called on the main UI thread.
	 * @param L Reference to the Lua state that the require() function was called from.
	 * @return Returns the number of values that the require() function will return.
	 *         <p>
	 *         Expected to return 1, the library that the require() function is loading.
	 */
	@Override
	public int invoke(LuaState L)
	{
		// Register this plugin into Lua with the following functions.
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
			new InitWrapper(),
			new CheckForUpdateWrapper(),
			new UnregisterForUpdateWrapper(),
			new DoJavaCrashWrapper(),
		};
		// require() passes the module name as argument 1, so the library is registered under the
		// name it was required with.
		String libName = L.toString(1);
		L.register(libName, luaFunctions);

		// Returning 1 indicates that the Lua require() function will return the above Lua library.
		return 1;
	}

	/**
	 * Called after the Corona runtime has been created and just before executing the "main.lua" file.
	 * <p>
	 * Warning! This method is not called on the main thread.
	 * @param runtime Reference to the CoronaRuntime object that has just been loaded/initialized.
	 *                Provides a pointer to the Lua state that can be used to retrieve/invoke Lua functions.
	 */
	@Override
	public void onLoaded(CoronaRuntime runtime)
	{
		// Note that this method will not be called the first time a Corona activity has been launched.
		// This is because this listener cannot be added to the CoronaEnvironment until after
		// this plugin has been required-in by Lua, which occurs after the onLoaded() event.
		// However, this method will be called when a 2nd Corona activity has been created.

		taskDispatcher = new CoronaRuntimeTaskDispatcher(runtime.getLuaState());
	}

	/**
	 * Called just after the Corona runtime has executed the "main.lua" file.
	 * <p>
	 * Warning! This method is not called on the main thread.
	 * @param runtime Reference to the CoronaRuntime object that has just been started.
	 */
	@Override
	public void onStarted(CoronaRuntime runtime)
	{
		// Runtime listeners are not called on the main thread, so the crash check is posted to the
		// UI thread. If no activity exists, nothing is scheduled.
		CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
		if (coronaActivity != null)
		{
			coronaActivity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					CoronaHockey.checkForCrashes();
				}
			});
		}
	}

	/**
	 * Called just after the Corona runtime has been suspended which pauses all rendering, audio, timers,
	 * and other Corona related operations. This can happen when another Android activity (ie: window) has
	 * been displayed, when the screen has been powered off, or when the screen lock is shown.
	 * <p>
	 * Warning! This method is not called on the main thread.
	 * @param runtime Reference to the CoronaRuntime object that has just been suspended.
	 */
	@Override
	public void onSuspended(CoronaRuntime runtime)
	{
	}

	/**
	 * Called just after the Corona runtime has been resumed after a suspend.
	 * <p>
	 * Warning! This method is not called on the main thread.
	 * @param runtime Reference to the CoronaRuntime object that has just been resumed.
	 */
	@Override
	public void onResumed(CoronaRuntime runtime)
	{
	}

	/**
	 * Called just before the Corona runtime terminates.
	 * <p>
	 * This happens when the Corona activity is being destroyed which happens when the user presses the Back button
	 * on the activity, when the native.requestExit() method is called in Lua, or when the activity's finish()
	 * method is called. This does not mean that the application is exiting.
	 * <p>
	 * Warning! This method is not called on the main thread.
	 * @param runtime Reference to the CoronaRuntime object that is being terminated.
	 */
	@Override
	public void onExiting(CoronaRuntime runtime)
	{
		// Cleared because this loader outlives the activity, and the dispatcher belongs to the
		// runtime that is ending.
		taskDispatcher = null;
		
	}
	
	////////////////////////////////////////////////////////////////////////////////////////
	/////////////////////////Corona Hockey Related Code Starts /////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////
	
	private class InitWrapper implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "init";
		}

		@Override
		public int invoke(LuaState L)
		{
			return invokeInit(L);
		}
	}

	private int invokeInit(LuaState L)
	{
		// Without an activity the call returns without checking its argument or initializing.
		CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
		if (coronaActivity != null)
		{	
			if (LuaType.STRING != L.type(1)) { 
				throw new IllegalArgumentException("ERROR: hockey.init(appTrackId): appTrackId(String) expected, got " + L.typeName(1));
			} else {
				final String lAppTrackId =  L.toString(1);
				
				// An empty id is rejected. Any non-empty string is accepted as given.
				if (lAppTrackId.length() > 0) { 
					appTrackId = lAppTrackId;
					
					// Initialization may finish later, after a permission dialog, so hockey.init()
					// returns before CoronaHockey is set up.
					new WriteStoragePermissionsResultHandler().handleRun();
					
				} else {
					throw new IllegalArgumentException("ERROR: hockey.init(appTrackId): appTrackId(String)  must not be empty");
				}
			}
		
		}
		// Returns no values to Lua.
		return 0;
	}
	
	private class WriteStoragePermissionsResultHandler implements CoronaActivity.OnRequestPermissionsResultHandler {
		public WriteStoragePermissionsResultHandler() {
		}
		
		public void handleRun() {
			PermissionsServices permissionsServices = new PermissionsServices(CoronaEnvironment.getApplicationContext());
			PermissionState writeStoragePermissionState = permissionsServices.getPermissionStateFor(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			
			// If the permission is missing from the manifest, init never runs. If it is denied
			// with "never ask again", init also never runs. Any other state runs init at once.
			switch (writeStoragePermissionState) 
			{
				case MISSING:
					permissionsServices.showPermissionMissingFromManifestAlert(Manifest.permission.WRITE_EXTERNAL_STORAGE, "Hockey Plugin requires access to the device's storage!");
					break;
		
				case DENIED:
					if (!permissionsServices.shouldNeverAskAgain(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						// Obtain Write Storage permissions
						PermissionsSettings settings = new PermissionsSettings(Manifest.permission.WRITE_EXTERNAL_STORAGE);
						// Passing this handler means onHandleRequestPermissionsResult() continues
						// the init once the user answers.
						permissionsServices.requestPermissions(settings, this);
					}
					break;
		
				default:
					run();
					break;
			}
		}
				
		@Override
		public void onHandleRequestPermissionsResult(CoronaActivity activity, int requestCode, String[] permissions, int[] grantResults) {
			// Unregistering first stops this handler from being called again for the same request.
			PermissionsSettings permissionsSettings = activity.unregisterRequestPermissionsResultHandler(this); 
			
			if (permissionsSettings != null) {
				permissionsSettings.markAsServiced(); 
			}
			
			// Initialization proceeds whatever the user chose, so crash and update handling start
			// even without storage access.
			PermissionsServices permissionsServices = new PermissionsServices(activity);
		
			PermissionState writeStoragePermissionState = permissionsServices.getPermissionStateFor(Manifest.permission.WRITE_EXTERNAL_STORAGE);
						
			if (writeStoragePermissionState == PermissionState.GRANTED) {
				run();
			} else {
				run();
			}
			// The crash check at start came before this init.
			CoronaHockey.checkForCrashes();
		}
		
		public void run() {
			final CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
			if (coronaActivity != null)	{
				// CoronaHockey calls are made on the UI thread, matching the other wrappers.
				coronaActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// appTrackId is read when this runs, not when the request was made, so
						// it holds the most recent value passed to hockey.init().
						CoronaHockey.init(coronaActivity, appTrackId);
					}
				});
			}
		}
	}

	private class CheckForUpdateWrapper implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "checkForUpdate";
		}

		@Override
		public int invoke(LuaState L)
		{
			return invokeCheckForUpdate(L);
		}
	}

	private int invokeCheckForUpdate(LuaState L)
	{
		CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
		if (coronaActivity != null)
		{	
			// Posted to the UI thread because Lua calls arrive on the runtime thread. This also
			// means the update check runs after this function has returned.
			coronaActivity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					CoronaHockey.checkForUpdate();
				}
			});
		}
		return 0;
	}
	
	private class UnregisterForUpdateWrapper implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "unRegisterForUpdate";
		}
		
		@Override
		public int invoke(LuaState L)
		{
			return invokeUnregisterForUpdate(L);
		}
	}
	
	private int invokeUnregisterForUpdate(LuaState L)
	{
		CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
		if (coronaActivity != null)
		{	
			coronaActivity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					CoronaHockey.unRegisterForUpdate();
				}
			});
		}
		return 0;
	}
	
	private class DoJavaCrashWrapper implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			// Exposed to Lua as doNativeCrash, although the crash it raises is a Java exception.
			return "doNativeCrash";
		}

		@Override
		public int invoke(LuaState L)
		{
			return invokeDoJavaCrash(L);
		}
	}
	
	private int invokeDoJavaCrash(LuaState L)
	{
		String s = null;
		// Dereferencing null throws NullPointerException, so this function never returns normally.
		s.concat("a");
		
		return 1;
	}
}
