/*
 * Shared base for listeners. It runs the subclass's blocking listeningLoop() on its own daemon
 * thread and tracks a STOPPED, LISTENING, STOPPING, STOPPED cycle under the object's own lock.
 * Stopping depends on the subclass's stopListeningLoop() to unblock the loop so that the thread
 * can end and be joined.
 */
package acp.server;

/**
 * tiene lógica común para todas las implementaciones de IListener
 * 
 */
public abstract class ListenerImpl implements IListener
{
	/**
	 * referencia a la lista de conexiones administradas, va a ser necesario
	 * para notificar cuando se arman y se destruyen conexiones, pero también
	 * para crear conexiones que necesite para arrancar a atender
	 */
	private IConnectionList connectionList;

	/**
	 * acá se mantendrá lo que corre adentro del thread donde se ejecuta
	 * listeningLoop
	 */
	private Thread thread;

	/**
	 * estado actual de la implementación
	 */
	private State state;

	/**
	 * creo una implementación de IListener en su estado STOPPED
	 */
	public ListenerImpl()
	{
		this.state = State.STOPPED;
	}

	/**
	 * lanza un thread que ejecuta listeningLoop y salva la referencia a él
	 */
	@Override
	public synchronized void startListening()
	{
		if(state != State.STOPPED)
			throw new RuntimeException("Listener is not in STOPPED state");

		// A new thread is created on every start; the field holds it only until the join in
		// stopListening() clears it.
		thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				listeningLoop();
			}
		}, "ListenerImpl listening thread");
		thread.setDaemon(true);
		thread.start();
		state = State.LISTENING;
	}

	/**
	 * detiene el thread y espera su terminación con join
	 */
	@Override
	public void stopListening()
	{
		synchronized(this)
		{
			if(state != State.LISTENING)
				throw new RuntimeException("Listener is not in LISTENING state");
			state = State.STOPPING;
		}

		// Unblocking and joining happen outside the lock, so a listening loop that calls
		// synchronized methods such as getConnectionList() can still finish instead of waiting on
		// the thread that is stopping it.
		stopListeningLoop();

		// JOIN
		while(this.thread != null)
			try
			{
				// Interruptions are ignored and the join is retried. Clearing the field ends the
				// retry loop only after the thread has really ended.
				this.thread.join();
				this.thread = null;
			}
			catch(InterruptedException ex)
			{
			}

		synchronized(this)
		{
			state = State.STOPPED;
		}
	}

	/**
	 * 
	 * @return el estado actual del listener
	 */
	@Override
	public synchronized State getState()
	{
		return state;
	}

	@Override
	public synchronized IConnectionList getConnectionList()
	{
		return connectionList;
	}

	@Override
	public synchronized void setConnectionList(IConnectionList connectionList)
	{
		// The connection list can be swapped only while stopped, so a running loop never sees it
		// change.
		if(state != State.STOPPED)
			throw new RuntimeException("Listener is not in STOPPED state");
		this.connectionList = connectionList;
	}

	/**
	 * Si ya está detenido no hace nada, si está atendiendo para el listening
	 * con el método stopListening() y si se está deteniendo arroja excepción
	 */
	@Override
	public void ensureStopped()
	{
		State state = getState();
		switch(state)
		{
			case LISTENING:
				stopListening();
				break;
			// A stop already under way in another thread is reported as an error rather than
			// waited for.
			case STOPPING:
				throw new RuntimeException("Listener is already in STOPPING state");
			case STOPPED:
				// no hacer nada
				break;
		}
	}

	/**
	 * este será el loop que va a correr dentro del thread y no devuelve el
	 * control hasta que se llame a stopListening
	 */
	protected abstract void listeningLoop();

	/**
	 * cualquier operación necesaria entre que se llama a stopListening y se
	 * hace join. Debe SOLO cancelar la acción bloqueante que se está teniendo
	 * en listeningLoop y NO SE DEBE BLOQUEAR
	 */
	protected abstract void stopListeningLoop();
}
