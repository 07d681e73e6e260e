/*
 * Life cycle of a Server: STOPPED, RUNNING while it serves, STOPPING during stop.
 */
package acp.control;

public enum ServerState {
	STOPPED, RUNNING, STOPPING
}
