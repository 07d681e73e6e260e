/*
 * Contract for a component configured by ListenerSettings that reports to an IConnectionList. Its
 * STOPPED, LISTENING and STOPPING lifecycle is driven by startListening, stopListening and
 * ensureStopped.
 */
package acp.server;

import acp.control.ListenerSettings;

public interface IListener {

	public enum State {
		STOPPED, LISTENING, STOPPING
	}

	public abstract ListenerSettings getSettings();

	public abstract void setSettings(ListenerSettings settings);

	public abstract IConnectionList getConnectionList();

	public abstract void setConnectionList(IConnectionList connectionList);

	public abstract void startListening();

	public abstract void stopListening();

	public abstract State getState();

	public abstract void ensureStopped();
}
