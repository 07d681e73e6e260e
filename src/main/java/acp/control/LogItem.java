/*
 * One entry of the server's log: its type, severity and text.
 */
package acp.control;

public class LogItem {

	private final LogItemType type;
	private final Severity severity;
	private final String description;

	public LogItem(LogItemType type, Severity severity, String description) {
		this.type = type;
		this.severity = severity;
		this.description = description;
	}

	public LogItemType getType() {
		return type;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public String toString() {
		return type + " " + severity + ": " + description;
	}
}
