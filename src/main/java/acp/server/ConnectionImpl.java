/*
 * Base for connections that read and write on two daemon threads started by startDispatching.
 * Subclasses supply inputMessageLoop, outputMessageLoop and stopLoops, and the output loop takes
 * queued messages through getOutputMessage. The state goes from STOPPED to DISPATCHING, then
 * STOPPING, and back to STOPPED. The handler must be set while STOPPED because either thread calls
 * it when it exits.
 */
package acp.server;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public abstract class ConnectionImpl implements IConnection {

	/**
	 * Queue entry; endOfQueue marks the sentinel that stopDispatching appends so that a waiting
	 * output loop wakes up.
	 */
	private class MessageRecord {

		public MessageRecord(Message message, boolean endOfQueue) {
			this.message = message;
			this.endOfQueue = endOfQueue;
		}

		public Message message;
		public boolean endOfQueue;
	}

	private int connectionId;
	private IConnectionHandler connectionHandler;
	private State state = State.STOPPED;
	private Thread inputThread;
	private Thread outputThread;
	private BlockingQueue<MessageRecord> outputMessageQueue;
	/**
	 * Guards onConnectionClosed so that, in each dispatching run, only the first of the two
	 * threads to finish reports the close.
	 */
	private boolean isClosed;
	/**
	 * Counts messages dropped because the bounded queue of outputQueueCapacity entries was full.
	 */
	private int discardedMessageCount;
	private int outputQueueCapacity = 100;

	@Override
	public synchronized int getConnectionId() {
		return connectionId;
	}

	@Override
	public synchronized void setConnectionId(int connectionId) {
		this.connectionId = connectionId;
	}

	protected abstract void inputMessageLoop();

	@Override
	public synchronized void startDispatching() {
		if (state != State.STOPPED)
			throw new RuntimeException("Connection is not in Stopped state");

		// Each start creates a fresh queue, so entries left over from a previous run are
		// discarded.
		outputMessageQueue = new ArrayBlockingQueue<MessageRecord>(
				outputQueueCapacity);
		discardedMessageCount = 0;
		isClosed = false;

		inputThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					inputMessageLoop();
				} finally {
					processThreadFinish();
				}
			}
		}, "ConnectionImpl input thread");
		inputThread.setDaemon(true);
		inputThread.start();

		outputThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					outputMessageLoop();
				} finally {
					processThreadFinish();
				}
			}
		}, "ConnectionImpl output thread");
		outputThread.setDaemon(true);
		outputThread.start();

		state = State.DISPATCHING;
	}

	/**
	 * Runs on whichever loop thread is ending and holds this object's lock while calling the
	 * handler, so the handler must not wait for anything that needs that lock.
	 */
	private synchronized void processThreadFinish() {
		if (!isClosed) {
			isClosed = true;
			connectionHandler.onConnectionClosed(this);
		}

	}

	protected abstract void outputMessageLoop();

	protected abstract void stopLoops();

	/**
	 * Stops message dispatching in the Connection. This method blocks until the
	 * connection and all messages in the output queue are closed. <br>
	 * Thread-safety: May be called in any thread only if state is
	 * Dispatching. <br>
	 */
	@Override
	public void stopDispatching() {
		// Only the state change is locked; joining the threads outside the lock lets their
		// synchronized processThreadFinish run instead of deadlocking.
		synchronized (this) {
			if (state != State.DISPATCHING)
				throw new RuntimeException(
						"Connection is not in Dispatching state");
			state = State.STOPPING;
		}
		// The sentinel is queued before stopLoops, so an output loop blocked in take is released.
		addEndOfOutputQueue();
		stopLoops();
		// A join that is interrupted is retried until the thread has ended, and the field is
		// cleared only after a successful join.
		while (inputThread != null) {
			try {
				inputThread.join();
				inputThread = null;
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
		while (outputThread != null) {
			try {
				outputThread.join();
				outputThread = null;
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}

		synchronized (this) {
			state = State.STOPPED;
		}
	}

	@Override
	public synchronized void addOutputMessage(Message message) {
		if (state != State.DISPATCHING)
			throw new RuntimeException(
					"Connection is not in Dispatching state");

		// offer never blocks; when the queue is full the message is dropped and only the counter
		// records it.
		if (!outputMessageQueue.offer(new MessageRecord(message, false))) {
			discardedMessageCount++;
		}
	}

	protected void addEndOfOutputQueue() {
		boolean added = false;
		do {
			try {
				// On a full queue this waits for the output loop to take an entry, but only while
				// that loop still runs; once it has ended no sentinel is needed.
				added = outputMessageQueue.offer(new MessageRecord(null, true), 100, TimeUnit.MILLISECONDS);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		} while (!added && outputThread.isAlive());
	}

	protected Message getOutputMessage() throws InterruptedException {
		MessageRecord record = outputMessageQueue.take();
		if (record.endOfQueue)
			throw new RuntimeException("Output queue is closed");
		return record.message;
	}

	@Override
	public synchronized State getState() {
		return state;
	}

	@Override
	public synchronized IConnectionHandler getConnectionHandler() {
		return connectionHandler;
	}

	@Override
	public synchronized void setConnectionHandler(
			IConnectionHandler connectionHandler) {
		if (getState() != State.STOPPED)
			throw new RuntimeException(
					"Handler may be changed only in Stopped state");
		this.connectionHandler = connectionHandler;
	}

	@Override
	public void ensureStopped() {
		State state = getState();
		switch (state) {
		case STOPPED:
			break;
		case DISPATCHING:
			stopDispatching();
			break;
		// A stop already under way makes this throw rather than wait for that stop to finish.
		case STOPPING:
			throw new RuntimeException("Connection is already in Stopping state");
		}
	}

}
