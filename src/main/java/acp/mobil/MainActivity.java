/*
 * Android screen that builds a Server from the bundled settings.xml asset, shows the server's
 * state, type, parent connector settings and script path in five text views, and has buttons that
 * start, stop and send commands to it. onCreate must run first, because it binds the views and
 * stores the server that every handler reads. It registers the property listeners before
 * loadSettings, so the labels follow the changes that loading makes. The listeners only redraw
 * labels by re-reading properties through serverControl. The invoke button also runs an embedded
 * Rhino JavaScript snippet through doit, with this activity exposed to the script.
 */
package acp.mobil;

import acp.control.ConnectorInfo;
import acp.control.ConnectorSettings;
import acp.control.IProperty;
import acp.control.IPropertyListener;
import acp.control.IServerControl;
import acp.control.ServerState;
import acp.control.ServerType;
import acp.server.Server;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class MainActivity extends Activity {
	TextView Info, status, serverType, ScriptPath, InvokeView;
	/**
	 * Set only in addListeners; every button handler and update method reads it, so none of them
	 * may run before onCreate has finished.
	 */
	private IServerControl serverControl;
	
	InputStream inputStream = null;
	InputStream skript = null;

	
	/**
	 * Copies the new value straight into its label, while the other three listeners re-read their
	 * property through serverControl.
	 */
	private IPropertyListener<String> scriptPathPropertyListener = new IPropertyListener<String>() {
		@Override
		public void onPropertyChange(IProperty<String> property) {
			ScriptPath.setText(property.getValue());
		}
	};
	
	private IPropertyListener<ServerState> serverStateListener = new IPropertyListener<ServerState>() {
		@Override
		public void onPropertyChange(IProperty<ServerState> property) {
			updateState();
		}
	};
	private IPropertyListener<ServerType> serverTypeListener = new IPropertyListener<ServerType>() {
		@Override
		public void onPropertyChange(IProperty<ServerType> property) {
			updateType();
		}
	};
	private IPropertyListener<ConnectorInfo> propertyListener = new IPropertyListener<ConnectorInfo>() {
		@Override
		public void onPropertyChange(IProperty<ConnectorInfo> property) {
			updateInfo();
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Info = findViewById(R.id.textView1);
		status = findViewById(R.id.textView2);
		serverType = findViewById(R.id.textView3);
		ScriptPath = findViewById(R.id.textView4);
		InvokeView = findViewById(R.id.textView5);


		// If the asset cannot be opened, the trace is printed and inputStream stays null, and that
		// null is what the Server constructor receives.
		try {
			inputStream = this.getResources().getAssets().open("settings.xml");
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		Server server = new Server(inputStream);
		// Listeners are registered before loadSettings so that the labels are refreshed by each
		// property change the load makes.
		addListeners(server);
		try {
			server.loadSettings();
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
		
	}
	
	void doit(String code) {
		// Context.enter binds a Rhino context to this thread; the Context.exit in the finally
		// block must pair with it even when evaluation throws.
		Context cx = Context.enter();
		// Level -1 makes Rhino interpret scripts instead of compiling them to JVM bytecode, which
		// the Android runtime cannot load.
		cx.setOptimizationLevel(-1);
		try {
			Scriptable scope = cx.initStandardObjects();
			// Scripts reach this activity through the global TheActivity, wrapped as a Java
			// object.
			ScriptableObject.putProperty(scope, "TheActivity", Context.javaToJS(this, scope));
			cx.evaluateString(scope, code, "doit:", 1, null);
		}
		finally {
			Context.exit();
		}
	}
	
	
	
	/**
	 * Acts only when the server is STOPPED; a failed start is only printed, and the START toast is
	 * shown either way.
	 */
	public void start(View v) throws Exception{
		ServerState state = serverControl.getServerStateProperty().getValue();
		if (state == ServerState.STOPPED) {
			try {
				serverControl.start();
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
			Toast.makeText(getBaseContext(),"START", Toast.LENGTH_SHORT).show();
		}
	}
	public void stop(View v) {
		ServerState state = serverControl.getServerStateProperty().getValue();
		if (state == ServerState.RUNNING) {
			
			try {
				serverControl.stop();
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
			Toast.makeText(getBaseContext(),"STOP", Toast.LENGTH_SHORT).show();
		}
	}
	
	
	public void invoke(View v) {
		ServerState state = serverControl.getServerStateProperty().getValue();
		if (state == ServerState.RUNNING) {
			try {
				String command = InvokeView.getText().toString();
				serverControl.invokeScriptCommand(command);
				
				
				// This script replaces the whole content view with a new TextView holding a fixed
				// message, so afterwards the five label fields refer to views that are no longer
				// on screen.
				doit(
						"var widgets = Packages.android.widget;\n" +
						"var view = new widgets.TextView(TheActivity);\n" +
						"TheActivity.setContentView(view);\n" +
						"var text = 'Toto je test!\\nSkúška JavaScriptu na Androide!';\n" +
						"view.append(text);");
				
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
			// Shown whenever the server was RUNNING, even if sending the command or running the
			// script threw.
			Toast.makeText(getBaseContext(),"Invoke", Toast.LENGTH_SHORT).show();
		}
	}
	
	
	
	
	private void addListeners(IServerControl serverControl) {
		
		this.serverControl = serverControl;
				
		this.serverControl.getServerStateProperty().addListener(
				serverStateListener);
		// Each update call right after registration draws the current value at once instead of
		// waiting for a change.
		updateState();

		this.serverControl.getServerTypeProperty().addListener(
				serverTypeListener);
		updateType();
		
		this.serverControl.getParentConnectorInfoProperty().addListener(
				propertyListener);
		updateInfo();
		
		// No update call follows, so the script path label keeps its layout text until this
		// listener first fires.
		serverControl.getScriptPathProperty().addListener(scriptPathPropertyListener);
		
	}
	
	/**
	 * Removes the same four listener instances that addListeners registered, which is why they are
	 * kept in fields rather than created inline.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		serverControl.getServerStateProperty().removeListener(
				serverStateListener);
		
		serverControl.getServerTypeProperty().removeListener(
				serverTypeListener);
		
		serverControl.getParentConnectorInfoProperty()
				.removeListener(propertyListener);
		
		serverControl.getScriptPathProperty().removeListener(scriptPathPropertyListener);
	}
	
	private void updateState() {
		ServerState state = serverControl.getServerStateProperty().getValue();
		status.setText(state.toString());
		
		
	}
	private void updateType() {
		ServerType type = serverControl.getServerTypeProperty().getValue();
		serverType.setText(type.toString());

	
	}
	private void updateInfo() {
	
		// Falls back to an empty label when the property, its ConnectorInfo or that info's
		// settings is null.
		String infoStr = "";
		IProperty<ConnectorInfo> property = serverControl
				.getParentConnectorInfoProperty();
		if (property != null) {
			ConnectorInfo info = property.getValue();
			if (info != null) {
				ConnectorSettings settings = info.getSettings();
				if (settings != null) {
					infoStr = settings.toString();
				}
			}
		}
		Info.setText(infoStr);
	}
	
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

}
