/*
 * The app's start, not a test: runs the real MainActivity in Robolectric, its host, and plays the
 * user's part from standard input, one command a line: start, stop, invoke <command> (typed into
 * textView5, then Invoke pressed) and menu. After each line it prints the five labels and the
 * latest toast. JUnit runs it only to give it Robolectric's sandbox.
 */
package acp.mobil;

import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(AppLauncher.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// Invoke replaces the content view, so the labels and buttons are kept from the start.
		ViewGroup layout = (ViewGroup) activity.findViewById(R.id.textView1).getParent();
		Map<String, View> views = new HashMap<String, View>();
		for (int i = 0; i < layout.getChildCount(); i++) {
			View view = layout.getChildAt(i);
			String name = view instanceof Button ? ((Button) view).getText().toString().toLowerCase()
					: activity.getResources().getResourceEntryName(view.getId());
			views.put(name, view);
		}
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
		System.out.println("Commands: start, stop, invoke <command>, menu");
		for (String line = ""; line != null; line = input.readLine()) {
			String[] words = line.trim().split(" ", 2);
			if (words[0].equals("invoke")) {
				((TextView) views.get("textView5")).setText(words.length > 1 ? words[1] : "");
			}
			if (words[0].equals("menu")) {
				Menu menu = new RoboMenu(activity);
				activity.onCreateOptionsMenu(menu);
				System.out.println("menu: " + menu.size() + " items");
			} else if (views.get(words[0]) instanceof Button) {
				views.get(words[0]).performClick();
			}
			for (int i = 1; i <= 5; i++) {
				System.out.println("textView" + i + ": " + ((TextView) views.get("textView" + i)).getText());
			}
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
	}
}
