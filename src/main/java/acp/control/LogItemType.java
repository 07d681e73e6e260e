/*
 * What a log item tells of: the server's state, a transaction, a message received or sent, or a
 * script.
 */
package acp.control;

public enum LogItemType {
	SERVER_STATE, TRANSACTION, MSG_RECEIVED, MSG_SENT, SCRIPT
}
