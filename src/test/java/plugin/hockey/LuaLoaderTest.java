package plugin.hockey;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.ansca.corona.CoronaActivity;
import com.naef.jnlua.LuaState;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import net.hockeyapp.android.Constants;
import net.hockeyapp.android.ExceptionHandler;
import net.hockeyapp.android.UpdateManager;
import net.hockeyapp.android.tasks.CheckUpdateTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
	// The SDK takes only ids of 32 hexadecimal digits.
	private static final String ID = "0123456789abcdef0123456789abcdef";
	/**
	 * The Lua call that most tests use to set the plug-in up with the valid id.
	 */
	private static final String INIT = "hockey.init('" + ID + "')";
	private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
	private Application application;

	@Before
	public void setUp() {
		application = RuntimeEnvironment.getApplication();
		shadowOf(application).grantPermissions(STORAGE);
		// These fields are static and outlive a test; without the reset a test would see the id
		// and activity of an earlier one.
		CoronaHockey.sInstance = null;
		CoronaHockey.mActivity = null;
		CoronaHockey.mAppId = null;
		// The SDK's files folder from an earlier test.
		Constants.FILES_PATH = null;
		// A handler left by an earlier init would let the instanceof checks below pass without any
		// setup.
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	// Launches CoronaActivity with a main.lua that requires the plug-in, then runs lua.
	private ActivityController<CoronaActivity> launch(String lua) throws Exception {
		// Each launch gets its own file, so two launches in one test do not share a main.lua.
		Path mainLua = Files.createTempFile("main", ".lua");
		Files.writeString(mainLua, "local hockey = require 'plugin.hockey'\n" + lua);
		return Robolectric.buildActivity(CoronaActivity.class, new Intent(application, CoronaActivity.class).putExtra("main.lua", mainLua.toString())).setup();
	}

	private static String lua(String chunk) {
		return new LuaState().run("local hockey = require 'plugin.hockey'\n" + chunk, "test");
	}

	/**
	 * Reads a private field; with a null object it reads a static one.
	 */
	private static Object field(Class<?> type, String name, Object object) throws ReflectiveOperationException {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	@Test
	public void requireGivesTheFourFunctionsUnderTheNameRequired() {
		// require() hands the loader the name as argument 1; here it is another one.
		assertEquals("function function function function true", lua("local other = package.searchers[#package.searchers]('plugin.hockey')('other')"
				+ " return type(hockey.init) .. ' ' .. type(hockey.checkForUpdate) .. ' ' .. type(hockey.unRegisterForUpdate) .. ' ' .. type(hockey.doNativeCrash)"
				+ " .. ' ' .. tostring(package.loaded.other == other)"));
	}

	@Test
	public void initDoesNothingWithoutAnActivityAndRejectsAnIdThatIsNotAStringOrEmpty() throws Exception {
		// The activity's finish tells the loader onExiting, and there is no activity after it.
		launch("").pause().stop().destroy();
		// run() gives null because the chunk returns nothing, so none of these calls raised an
		// error, not even init(42).
		assertNull(lua("hockey.init(42) " + INIT + " hockey.checkForUpdate() hockey.unRegisterForUpdate()"));
		launch("");
		// The second result of a failed pcall is the error message; joining the four in order lets
		// one regex check each message in its place.
		String errors = lua("return select(2, pcall(hockey.init, 42)) .. select(2, pcall(hockey.init)) .. select(2, pcall(hockey.init, '')) .. select(2, pcall(hockey.checkForUpdate))");
		assertTrue(errors, errors.matches(".*expected, got number.*expected, got nil.*must not be empty.*IllegalStateException.*"));
	}

	@Test
	public void initWithTheStorageGrantedSetsUpAtOnceAndKeepsTheFirstId() throws Exception {
		CoronaActivity activity = launch(INIT).get();
		assertNotNull(CoronaHockey.getInstance());
		assertSame(activity, CoronaHockey.mActivity);
		// This is the flag that lets the SDK send a saved report without asking (see the start
		// test).
		assertTrue(PreferenceManager.getDefaultSharedPreferences(application).getBoolean("always_send_crash_reports", false));
		// A second launch moves mActivity to the new activity, but the id stays the first one.
		assertSame(launch("hockey.init('another')").get(), CoronaHockey.mActivity);
		assertEquals(ID, CoronaHockey.mAppId);
	}

	@Test
	public void initWithTheStorageDeniedAsksOnceAndSetsUpAfterARefusal() throws Exception {
		shadowOf(application).denyPermissions(STORAGE);
		CoronaActivity activity = launch(INIT).get();
		var request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(STORAGE, request.requestedPermissions[0]);
		// Nothing is set up until the answer arrives.
		assertNull(CoronaHockey.sInstance);
		// Taken before the answer, because handling it unregisters the handler and the lookup then
		// gives null.
		var settings = activity.getRequestPermissionsSettings(request.requestCode);
		// -1 is PackageManager.PERMISSION_DENIED: the plug-in sets up even after a refusal.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { -1 });
		assertEquals(ID, CoronaHockey.mAppId);
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);
		assertTrue(settings.isServiced());
		assertNull(activity.getRequestPermissionsSettings(request.requestCode));
		// Asked before, and no rationale to show: "never ask again".
		CoronaHockey.sInstance = null;
		lua(INIT);
		assertSame(request, shadowOf(activity).getLastRequestedPermission());
		assertNull(CoronaHockey.sInstance);
	}

	@Test
	public void initWithTheStorageMissingFromTheManifestShowsTheAlert() throws Exception {
		// With an empty manifest list, getPermissionStateFor returns MISSING, which leads to the
		// alert instead of a request.
		shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName()).requestedPermissions = new String[0];
		CoronaActivity activity = launch(INIT).get();
		assertEquals("Hockey Plugin requires access to the device's storage!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(shadowOf(activity).getLastRequestedPermission());
		assertNull(CoronaHockey.sInstance);
	}

	@Test
	public void theStartInstallsTheCrashHandlerAndSendsASavedReportWithoutAsking() throws Exception {
		Files.writeString(new File(application.getFilesDir(), "saved.stacktrace").toPath(), "java.lang.RuntimeException: saved");
		// Without the flag that init stores, the SDK asks first.
		CoronaHockey.mActivity = launch("").get();
		CoronaHockey.mAppId = ID;
		CoronaHockey.checkForCrashes();
		assertEquals("Crash Data", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// Clears the dialog and the static state so that the second start runs init from scratch.
		ShadowAlertDialog.reset();
		setUp();
		launch(INIT);
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// The report is sent off the test thread, so the log is polled up to 100 times at 50 ms
		// intervals, about 5 s.
		for (int wait = 0; ShadowLog.getLogsForTag("HockeyApp").stream().noneMatch(log -> log.msg.startsWith("Transmitting crash data")); wait++) {
			assertTrue(wait < 100);
			Thread.sleep(50);
		}
	}

	@Test
	public void doNativeCrashIsALuaErrorWithTheNullPointerException() {
		// LuaState turns the Java exception into a Lua error whose message is the exception's
		// toString().
		assertTrue(lua("local ok, error = pcall(hockey.doNativeCrash) return tostring(ok) .. ' ' .. error").matches("false .*java.lang.NullPointerException.*"));
	}

	@Test
	public void checkForUpdateStartsTheSdksCheckAndUnRegisterForUpdateStopsIt() throws Exception {
		launch(INIT + " hockey.checkForUpdate()");
		// UpdateManager keeps the running check in a static field.
		CheckUpdateTask task = (CheckUpdateTask) field(UpdateManager.class, "updateTask", null);
		assertEquals(ID, field(CheckUpdateTask.class, "appIdentifier", task));
		lua("hockey.unRegisterForUpdate()");
		// unRegisterForUpdate both clears the field and cancels the task.
		assertNull(field(UpdateManager.class, "updateTask", null));
		assertTrue(task.isCancelled());
	}
}
