// The start (not a test): launches the manifest's launcher activity on Robolectric as a phone does,
// with every device stand-in running, lets the LAN scan finish, prints the device rows the list shows
// and writes target/start.png. Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package peers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Host.setUp();
		Peers.startAll();
		BleHost.setUp(true);
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
		launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
		Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
		TextView progress = activity.findViewById(activity.getResources().getIdentifier("search_device2", "id",
				activity.getPackageName()));
		Host.waitFor(() -> String.valueOf(progress.getText()).contains("100%"), 60000);
		Host.waitFor(() -> false, 2000);
		View root = activity.getWindow().getDecorView();
		printRows(root);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Prints each row of the device list: the texts it shows, in order. */
	private static void printRows(View root) {
		View list = root.findViewById(root.getResources().getIdentifier("local_recycler_view", "id",
				root.getContext().getPackageName()));
		if (!(list instanceof ViewGroup)) {
			return;
		}
		ViewGroup rows = (ViewGroup) list;
		System.out.println("Devices found: " + rows.getChildCount());
		for (int i = 0; i < rows.getChildCount(); i++) {
			StringBuilder line = new StringBuilder();
			collectTexts(rows.getChildAt(i), line);
			System.out.println("  " + line.toString().trim());
		}
	}

	private static void collectTexts(View view, StringBuilder line) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			line.append(((TextView) view).getText()).append("  ");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), line);
			}
		}
	}
}
