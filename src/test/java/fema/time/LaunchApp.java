/*
 * Finds the app's launcher activity through the package manager, starts it through Host, and
 * reports its screen: the action bar's title and tabs, an indented tree of the visible views, and
 * a PNG of the decor view. launch drives the run and may click one menu item by resource name and
 * follow the activity that click starts. show does the reporting for each activity, and print
 * walks the views for it. Everything goes to standard output and to files under target/.
 */
package fema.time;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: `mvn -q test -Dtest=LaunchApp` opens the launcher activity through the host, prints
 * its screen as text and writes it as a PNG under target/. Options: -Dtab=N (MainActivity's
 * tabToOpen extra), -Dmenu=ID (a menu item to click; the activity it starts is followed and
 * printed too).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class LaunchApp {
	@Test
	public void launch() throws Exception {
		Host host = new Host();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
		// get(0) throws when no launcher activity resolves for the package; when several do, the
		// first one is taken.
		ResolveInfo launcher = host.app.getPackageManager().queryIntentActivities(main, 0).get(0);
		// Naming the class makes the intent explicit, so the activity host.launch starts is the
		// one that resolved.
		main.setClassName(host.app, launcher.activityInfo.name);
		// A tab value that is not a number makes parseInt throw before anything launches.
		if (System.getProperty("tab") != null)
			main.putExtra("tabToOpen", Integer.parseInt(System.getProperty("tab")));
		Activity activity = host.launch(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main);
		show(activity, "start");
		String menu = System.getProperty("menu");
		if (menu != null) {
			// getIdentifier returns 0 when the package has no id of that name, so a misspelt
			// -Dmenu clicks id 0.
			int id = activity.getResources().getIdentifier(menu, "id", activity.getPackageName());
			shadowOf(activity).clickMenuItem(id);
			// The null check means a click that starts no activity prints nothing more.
			Activity next = host.follow();
			if (next != null)
				show(next, "menu-" + menu);
		}
	}

	static void show(Activity activity, String name) throws Exception {
		System.out.println("== " + activity.getClass().getName() + " ==");
		ActionBar bar = activity.getActionBar();
		if (bar != null) {
			System.out.println("title: " + activity.getTitle());
			for (int i = 0; i < bar.getTabCount(); i++)
				System.out.println("tab " + i + ": " + bar.getTabAt(i).getText() + (bar.getSelectedNavigationIndex() == i ? " (selected)" : ""));
		}
		print(activity.getWindow().getDecorView(), "");
		View root = activity.getWindow().getDecorView();
		// createBitmap throws on a zero size, so a decor view with no layout yet (0x0) still gets
		// a 1x1 bitmap.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		// Under the native graphics mode this draw produces real pixels, so the PNG shows the
		// screen as rendered.
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and FileOutputStream throws if target/
		// does not exist there.
		File file = new File("target/" + name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture: " + file.getAbsolutePath());
	}

	static void print(View view, String indent) {
		// Views that are INVISIBLE or GONE are skipped together with their whole subtree.
		if (view.getVisibility() != View.VISIBLE)
			return;
		Class<?> cls = view.getClass();
		// Anonymous classes have an empty simple name, so the walk climbs to the first named
		// superclass, e.g. an anonymous subclass of LinearLayout prints as LinearLayout.
		while (cls.getSimpleName().isEmpty())
			cls = cls.getSuperclass();
		StringBuilder line = new StringBuilder(indent).append(cls.getSimpleName());
		// Resource ids carry a package in their top byte, so this skips ids with a zero top byte,
		// such as those from View.generateViewId, because they have no resource name.
		if (view.getId() != View.NO_ID && (view.getId() >>> 24) != 0) {
			try {
				line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
			} catch (Exception e) {
				line.append(" #").append(Integer.toHexString(view.getId()));
			}
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			line.append(" \"").append(((TextView) view).getText()).append('"');
		System.out.println(line);
		// Children are indented two more spaces than their parent, so the depth in the tree reads
		// off the indent.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
