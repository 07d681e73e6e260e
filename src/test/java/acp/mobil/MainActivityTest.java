package acp.mobil;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void launchShowsTheSettingsAndStoppedState() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		assertEquals("STOPPED", ((TextView) activity.findViewById(R.id.textView2)).getText().toString());
		assertEquals("LEAF", ((TextView) activity.findViewById(R.id.textView3)).getText().toString());
		assertEquals("src/main/assets/leaf.js", ((TextView) activity.findViewById(R.id.textView4)).getText().toString());
		assertEquals("SOCKET_STREAM - 127.0.0.1:7001", ((TextView) activity.findViewById(R.id.textView1)).getText().toString());
	}
}
