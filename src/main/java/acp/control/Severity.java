/*
 * Weight of a log item.
 */
package acp.control;

public enum Severity {
	INFO, ERROR
}
