/*
 * Runs submitted Runnable tasks on a fixed set of daemon worker threads that share one FIFO queue,
 * with the queue and the pool state both guarded by the single monitor object. The pool moves
 * STOPPED to DISPATCHING on start() and DISPATCHING to STOPPING to STOPPED on stop(), so start()
 * and stop() must alternate and tasks can be submitted only in between. A submitter adds a task
 * and notifies the monitor; each worker waits on it, takes one task and runs it outside the lock.
 * execute() enforces maxQueueSize on pending tasks, while executeMajor() bypasses that limit.
 */
package acp.server;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * es un pool de threads de tamaño limitado que puede recibir tareas arbitrarias
 * y ejecutarlas en esos threads
 * 
 */
public class LimitedSizeThreadPool
{
	/**
	 * runnable con el que se crearán todos los threads del pool
	 */
	private Runnable threadRunnable = new Runnable()
	{
		// Shared by every worker; catching Throwable here means a worker that leaves
		// dispatchingLoop, including through an InterruptedException while waiting, just prints
		// the trace and ends.
		@Override
		public void run()
		{
			try
			{
				dispatchingLoop();
			}
			catch(Throwable ex)
			{
				ex.printStackTrace();
			}
		}
	};

	/**
	 * cantidad de threads que tendrá el pool
	 */
	private int threadCount;

	/**
	 * cantidad máxima de tareas que puede aceptar el pool para ser ejecutadas
	 * en un determinado momento (si se quiere agregar una tarea y ya hay esta
	 * cantidad, la tarea es rechazada)
	 */
	private int maxQueueSize;

	/**
	 * se usará una cola para que las threads saquen las tareas disponibles en
	 * cada momento, esto requiere que esté sincronizada (uso de monitor para la
	 * comunicación entre threads)
	 */
	private Queue<Runnable> queue;

	/**
	 * lista con todos los threads del pool
	 */
	private List<Thread> threadList;

	/**
	 * sincronizador de threads
	 */
	private Object monitor;

	/**
	 * estados del pool
	 */
	public enum State
	{
		STOPPED, DISPATCHING, STOPPING
	};

	/**
	 * estado del pool
	 */
	private State state;

	/**
	 * Crea uno nuevo pool de threads
	 * 
	 * @param threadCount
	 *            cantidad de threads que tendrá el pool
	 * @param maxQueueSize
	 *            cantidad máxima de tareas que puede aceptar el pool para ser
	 *            ejecutadas en un determinado momento
	 */
	public LimitedSizeThreadPool(int threadCount, int maxQueueSize)
	{
		this.threadCount = threadCount;
		this.maxQueueSize = maxQueueSize;
		this.queue = new LinkedList<>();
		this.threadList = new LinkedList<>();
		this.monitor = new Object();
		this.state = State.STOPPED;
	}

	/**
	 * crea los threads y comienza a despachar, si el pool no está detenido
	 * arroja excepción
	 */
	public void start()
	{
		synchronized(monitor)
		{
			if(state != State.STOPPED)
				throw new RuntimeException("Pool is not in STOPPED state");
			// Each start gets a fresh LinkedBlockingQueue, but every access still happens under
			// monitor, so the pool does not depend on the queue's own locking.
			queue = new LinkedBlockingQueue<Runnable>();
			for(int i = 0; i < threadCount; ++i)
			{
				// Workers start while this thread still holds monitor, so they block on entering
				// dispatchingLoop's synchronized block and can only read the state after it has
				// become DISPATCHING below.
				Thread thread = new Thread(threadRunnable, "LimitedSizeThreadPool worker thread");
				// Daemon threads do not keep the JVM alive if stop() is never called.
				thread.setDaemon(true);
				thread.start();
				threadList.add(thread);
			}
			state = State.DISPATCHING;
		}
	}

	/**
	 * detiene el despacho y llama a join para terminar con todos los threads
	 */
	public void stop()
	{
		synchronized(monitor)
		{
			if(state != State.DISPATCHING)
				throw new RuntimeException("Pool is not in DISPATCHING state");
			state = State.STOPPING;
			// Wakes every waiting worker so each rechecks the state, sees STOPPING and leaves its
			// loop; notify() would wake only one of them.
			monitor.notifyAll();
		}

		// JOIN
		for (Thread thread : threadList) 
		{
			// The join runs outside monitor because workers need the monitor to see the new state
			// and exit. A join that throws, for example on interruption, is retried until that
			// worker has really ended.
			for (;;) 
			{
				try
				{
					thread.join();
					break;
				}
				catch (Throwable e) 
				{
					// se reintenta el join
				}
			}
		}
		
		// Tasks still queued when the workers quit are dropped without running. The thread list is
		// emptied so the next start() builds a new set of workers.
		threadList.clear();
		queue.clear();
		synchronized(monitor)
		{
			// Only from this point may start() be called again.
			state = State.STOPPED;
		}
	}

	/**
	 * ejecuta una tarea en alguna thread del pool (puede ser rechazada con
	 * return false)
	 * 
	 * @param runnable
	 *            tarea a ejecutar
	 * @return false si la tarea fue rechazada
	 */
	public boolean execute(Runnable runnable)
	{
		synchronized(monitor)
		{
			if(state != State.DISPATCHING)
				throw new RuntimeException("Pool is not in DISPATCHING state");
			boolean offered = false;
			// Only pending tasks count, not running ones. With maxQueueSize 10 and 10 tasks
			// waiting, the new task is refused and false is returned; a maxQueueSize of 0 refuses
			// every task.
			if(queue.size() < maxQueueSize)
				offered = queue.offer(runnable);
			if(offered)
			{
				// One new task needs only one waiting worker.
				monitor.notify();
				return true;
			}
			else
				return false;
		}
	}

	/**
	 * ejecuta una tarea en alguna thread del pool (esta tarea no está sujeta
	 * al tamaño máximo de la cola, es para las tareas internas del pool)
	 * 
	 * @param runnable
	 *            tarea a ejecutar
	 */
	public void executeMajor(Runnable runnable)
	{
		synchronized(monitor)
		{
			if(state != State.DISPATCHING)
				throw new RuntimeException("Pool is not in DISPATCHING state");

			// There is no size check here. The LinkedBlockingQueue created by start() is bounded
			// only by Integer.MAX_VALUE, so the exception is reached only at that capacity.
			boolean offered = queue.offer(runnable);
			if(offered)
				monitor.notify();
			else
				throw new RuntimeException("Internal queue is full");
		}
	}

	/**
	 * el loop principal de los threads, una vez que está levantada, lo único
	 * que hace es sacar del queue las runnabales que hay en cada momento para
	 * ir ejecutándolas una por una
	 * 
	 * @throws InterruptedException
	 *             si el thread es interrumpido mientras espera en el monitor
	 */
	private void dispatchingLoop() throws InterruptedException
	{
		for(;;)
		{
			Runnable runnable = null;
			synchronized(monitor)
			{
				// The state is checked before the queue, so once stop() sets STOPPING a worker
				// exits even if tasks are still queued.
				if(state != State.DISPATCHING)
					// el despachador no está más en estado dispatcher, hay que
					// salir
					break;
				if(queue.isEmpty())
				{
					// la cola está vacía, habrá que dormirse hasta que llegue
					// un task que haga notify al monitor
					monitor.wait();
					// apenas terminé de dormir no necesariamente hay task para
					// procesar porque otra de las threads despertadas pudo ser
					// más rápida y robarme la entrada, por lo tanto hay que
					// volver a comenzar el loop chequeando todo de vuelta
					continue;
				}
				// la cola tiene algún task, sacarlo para procesarlo
				runnable = queue.poll();
			}
			// The task runs after the monitor is released, so other workers and submitters are not
			// blocked while it runs. A Throwable from the task is printed and the worker keeps
			// looping.
			if(runnable != null)
			{
				try
				{
					runnable.run();
				}
				catch(Throwable ex)
				{
					ex.printStackTrace();
				}
			}
		}
	}
}
