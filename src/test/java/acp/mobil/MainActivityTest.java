/*
 * Drives MainActivity inside Robolectric as a user would, clicking buttons by their text and
 * reading labels by ID, both through the layout found from textView1. launch builds a fresh
 * activity before each test, and stopTheServer presses Stop after each test. The invoke test also
 * runs a ROOT node from the example settings as the app's parent and polls it with the Nodes
 * helpers.
 */
package acp.mobil;

import static acp.server.Nodes.logged;
import static acp.server.Nodes.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import acp.control.LogItemType;
import acp.server.Server;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.FileInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private MainActivity activity;
	private ViewGroup layout;

	@Before
	public void launch() {
		activity = Robolectric.setupActivity(MainActivity.class);
		// The layout is kept because Invoke replaces the content view; the buttons and labels stay
		// reachable through it afterwards.
		layout = (ViewGroup) activity.findViewById(R.id.textView1).getParent();
	}

	@After
	public void stopTheServer() {
		press("Stop");
	}

	private void press(String word) {
		for (int i = 0; i < layout.getChildCount(); i++) {
			View view = layout.getChildAt(i);
			// Every Button whose text equals word exactly is clicked; a word with no match clicks
			// nothing.
			if (view instanceof Button && ((Button) view).getText().toString().equals(word)) {
				view.performClick();
			}
		}
	}

	private String label(int id) {
		return ((TextView) layout.findViewById(id)).getText().toString();
	}

	@Test
	public void launchShowsTheSettingsAndTheStoppedState() {
		// The four labels show the parent connector, the state, the server type and the script
		// path.
		assertEquals("SOCKET_STREAM - 127.0.0.1:7001", label(R.id.textView1));
		assertEquals("STOPPED", label(R.id.textView2));
		assertEquals("LEAF", label(R.id.textView3));
		assertEquals("src/main/assets/leaf.js", label(R.id.textView4));
	}

	@Test
	public void startRunsTheServer() {
		press("Start");
		assertEquals("RUNNING", label(R.id.textView2));
		assertEquals("START", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void stopStopsTheServer() {
		press("Start");
		press("Stop");
		assertEquals("STOPPED", label(R.id.textView2));
		assertEquals("STOP", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void invokeRunsTheCommandInTheScriptThenTheSnippet() throws Exception {
		Server root = new Server(new FileInputStream("examples/root/settings.xml"));
		root.loadSettings();
		root.start();
		try {
			press("Start");
			// The root's single connection is the app's parent link; only then can the command's
			// START reach it.
			waitFor("the parent link", () -> root.getConnectionInfoCollectionProperty().getValue().size() == 1);
			((TextView) layout.findViewById(R.id.textView5)).setText("ask('from the app')");
			press("Invoke");
			assertEquals("Invoke", ShadowToast.getTextOfLatestToast());
			// After Invoke the first child of the content view is a TextView, no longer the
			// layout.
			TextView shown = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
			assertTrue(shown.getText().toString().startsWith("Toto je test!"));
			waitFor("the command's START at the root", () -> logged(root, LogItemType.MSG_RECEIVED, "type = START"));
		} finally {
			press("Stop");
			root.stop();
		}
	}

	@Test
	public void invokeDoesNothingWhileStopped() {
		((TextView) layout.findViewById(R.id.textView5)).setText("ask('x')");
		press("Invoke");
		assertNull(ShadowToast.getTextOfLatestToast());
		// While stopped, Invoke shows no toast and the layout stays the content view.
		assertEquals(layout, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
	}

	@Test
	public void theOptionsMenuIsInflated() {
		assertTrue(activity.onCreateOptionsMenu(new RoboMenu(activity)));
	}
}
