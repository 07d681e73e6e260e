/*
 * Contract for one connection: a message pump with an ID, a handler and a three-state lifecycle.
 */
package acp.server;

import acp.control.ConnectionInfo;
import acp.control.ConnectionType;

import java.io.IOException;

public interface IConnection {

	/**
	 * ConnectionImpl moves through these in order, from STOPPED to DISPATCHING to STOPPING and
	 * back to STOPPED.
	 */
	public enum State {
		STOPPED, DISPATCHING, STOPPING
	}

	public abstract ConnectionInfo getConnectionInfo();

	/**
	 * @return ID of Connection.
	 * Thread-Safety: It may be called in any Thread.
	 */
	public abstract int getConnectionId();

	/**
	 * Sets connection ID.
	 * @param connectionId ID of Connection.
	 * Thread-Safety: It may be called in any Thread in Stopped state.
	 */
	public abstract void setConnectionId(int connectionId);

	/**
	 * @return Type of Connection
	 */
	public abstract ConnectionType getConnectionType();

	/**
	 * Starts message dispatching in the Connection. When a message is received,
	 * it is processed by a ConnectionHandler. When output messages are added,
	 * they get processed by the Connection descendant. <br>
	 * Thread-safety: May be called in any thread only if state is Stopped. <br>
	 */
	public abstract void startDispatching();

	/**
	 * Stops message dispatching in the Connection. This method blocks until the
	 * connection and all messages in the output queue are closed. <br>
	 * Thread-safety: May be called in any thread only if state is Dispatching. <br>
	 */
	public abstract void stopDispatching();

	/**
	 * In ConnectionImpl this is allowed only while DISPATCHING and never blocks; when the output
	 * queue is full, the message is dropped.
	 */
	public abstract void addOutputMessage(Message message);

	public abstract State getState();

	public abstract IConnectionHandler getConnectionHandler();

	/**
	 * Sets the connection handler.
	 * @param connectionHandler Handler for the Connection.
	 * Thread-Safety: It may be called in any Thread in Stopped state.
	 */
	public abstract void setConnectionHandler(
			IConnectionHandler connectionHandler);

	/**
	 * Brings the connection to STOPPED from any state; ConnectionImpl stops a dispatching
	 * connection and throws if another stop is already under way.
	 */
	public abstract void ensureStopped();
	
	public abstract void close() throws IOException;
}
