/*
 * Loads and runs application scripts with the Rhino JavaScript engine. createEngine() first
 * prepares a context by exposing this runner to scripts as TheActivity and storing the server
 * handle and the message and AVP type constants as properties of its scope. It then preprocesses the
 * script file, reads the expanded text in full and evaluates it through doit(). Each doit() call,
 * including those made by eval(), and each callFunction() enters its own context but runs in the
 * one scope that createEngine() made, so they see the functions and state the script defines.
 */
package acp.server;

import java.io.File;
import java.io.Reader;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextAction;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * ejecutor de scripts de la app
 * 
 */
public class ScriptRunner implements ContextAction
{
	/**
	 * prefijo de todas las constantes de tipo AVP
	 */
	private static final String PREFIX_AVP_TYPE = "AVP_";

	/**
	 * prefijo de todas las constantes de tipo de mensaje
	 */
	private static final String PREFIX_MESSAGE_TYPE = "MESSAGE_TYPE_";

	/**
	 * nombre de la variable que identifica al servidor
	 */
	private static final String VARIABLE_SERVER = "server";

	/**
	 * handle al servidor que utilizan los scripts
	 */
	private ServerHandleImpl serverHandle;

	/**
	 * servidor
	 */
	private Server server;

	/**
	 * scope del script cargado, creado una sola vez por createEngine
	 */
	private Scriptable scope;

	/**
	 * crea una nueva instancia del ejecutor
	 * 
	 * @param server
	 *            servidor
	 */
	public ScriptRunner(Server server)
	{
		this.server = server;
	}

	/**
	 * prepara el contexto de ejecución, preprocesa el archivo de script y lo
	 * ejecuta
	 * 
	 * @param scriptPath
	 *            Path al archivo de script (debe tener extensión)
	 */
	public void createEngine(String scriptPath)
	{
		try
		{
			// The path must contain a dot, or it is refused before the engine is touched.
			int ext = scriptPath.lastIndexOf('.');
			if(ext < 0) 
			{
				throw new RuntimeException("Please select script file with extension");
			}

			Context cx = Context.enter();
			// Optimization level -1 makes Rhino interpret scripts instead of compiling them to
			// bytecode.
			cx.setOptimizationLevel(-1);
			try
			{
				// coloco el objeto de la activity en el engine
				scope = cx.initStandardObjects();
				ScriptableObject.putProperty(scope, "TheActivity", Context.javaToJS(this, scope));

				// asigno el handle del servidor accesible para los scripts
				serverHandle = new ServerHandleImpl(server, this);
				// Stored under the name server. Message types are stored as MESSAGE_TYPE_ plus the
				// constant name, for example MESSAGE_TYPE_START, and AVP types as AVP_ plus the
				// name.
				ScriptableObject.putProperty(scope, VARIABLE_SERVER, Context.javaToJS(serverHandle, scope));

				// agrego las constantes de tipo de mensaje
				for(MessageType type : MessageType.values())
				{
					String name = PREFIX_MESSAGE_TYPE + type.name();
					ScriptableObject.putProperty(scope, name, Context.javaToJS(type, scope));
				}

				// agrego las constantes base de AVP
				for(AvpType type : AvpType.values())
				{
					String name = PREFIX_AVP_TYPE + type.name();
					ScriptableObject.putProperty(scope, name, Context.javaToJS(type, scope));
				}

			}
			finally
			{
				// Every Context.enter() must be paired with Context.exit(), hence the finally
				// block.
				Context.exit();
			}

			Preprocessor preprocessor = new Preprocessor();
			Reader reader = preprocessor.readFile(new File(scriptPath));
			// leo todo el texto preprocesado
			StringBuilder scriptBuilder = new StringBuilder();
			char[] buffer = new char[4096];
			int count;
			// Reads 4096 characters at a time until read returns -1.
			while((count = reader.read(buffer)) >= 0)
				scriptBuilder.append(buffer, 0, count);
			String scriptText = scriptBuilder.toString();
			doit(scriptText);
		}
		catch(Throwable ex)
		{
			// Every failure, from a missing extension to a script error, is wrapped in one
			// RuntimeException that keeps the cause.
			throw new RuntimeException("Cannot create script engine", ex);
		}
	}

	/**
	 * devuelve el handle al servidor que utilizan los scripts
	 * 
	 * @return handle al server
	 */
	public ServerHandleImpl getServerHandle()
	{
		return serverHandle;
	}

	public void eval(String command) throws Exception
	{
		doit(command);
	}

	void doit(String code)
	{
		Context cx = Context.enter();
		cx.setOptimizationLevel(-1);

		try
		{
			// The runner's one scope, so top-level variables set by one call are visible in the
			// next.
			cx.evaluateString(scope, code, "doit:", 1, null);
		}
		finally
		{
			Context.exit();
		}
	}

	/**
	 * llama una función del script cargado, con los parámetros pasados a JavaScript
	 * 
	 * @param name
	 *            función a llamar
	 * @param args
	 *            parámetros a pasarle
	 */
	public void callFunction(String name, Object... args) throws Exception
	{
		Context cx = Context.enter();
		cx.setOptimizationLevel(-1);

		try
		{
			Object[] jsArgs = new Object[args.length];
			for(int i = 0; i < args.length; i++)
				jsArgs[i] = Context.javaToJS(args[i], scope);
			ScriptableObject.callMethod(cx, scope, name, jsArgs);
		}
		finally
		{
			Context.exit();
		}
	}

	@Override
	public Object run(Context cx)
	{
		return null;
	}
}
