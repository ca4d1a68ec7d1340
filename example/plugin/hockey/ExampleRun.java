// The start: plays the device for a Corona app. It launches CoronaActivity with example/main.lua
// (or -Dmain.lua=FILE), allows the storage permission when asked, lets the UI thread run, prints
// what the plug-in did, and finishes the activity; then once more, as the app opened again.
package plugin.hockey;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.ansca.corona.CoronaActivity;

import java.lang.reflect.Field;
import java.time.Duration;

import net.hockeyapp.android.UpdateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CoronaActivity.class).putExtra("main.lua", System.getProperty("main.lua", "example/main.lua"));
		for (int launch = 1; launch <= 2; launch++) {
			System.out.println("device: launch " + launch);
			var controller = Robolectric.buildActivity(CoronaActivity.class, intent).setup();
			CoronaActivity activity = controller.get();
			print("after the start");
			var request = shadowOf(activity).getLastRequestedPermission();
			if (request != null) {
				System.out.println("device: the user allows " + String.join(", ", request.requestedPermissions));
				shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
				activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { 0 });
				print("after the answer");
			}
			for (int second = 1; second <= 2; second++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
				// Real time for the SDK's background work.
				Thread.sleep(500);
				print("after " + second + " s");
			}
			controller.pause().stop().destroy();
			System.out.println("device: activity finished");
		}
	}

	private static void print(String when) throws ReflectiveOperationException {
		Field updateTask = UpdateManager.class.getDeclaredField("updateTask");
		updateTask.setAccessible(true);
		System.out.println("device, " + when + ": CoronaHockey has app id " + CoronaHockey.mAppId + ", activity " + CoronaHockey.mActivity
				+ "; crash handler " + Thread.getDefaultUncaughtExceptionHandler() + "; update check " + updateTask.get(null));
	}
}
