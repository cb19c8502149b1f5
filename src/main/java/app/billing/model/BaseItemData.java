/*
 * Holds state shared by list items, a timestamp and pending, locked and visible flags, which start
 * at 0 or false and change only through the setters; ContactGroupData extends it.
 */
package app.billing.model;

public class BaseItemData {
	protected long timestamp = 0;
	protected boolean pending = false;
	protected boolean locked = false;
	protected boolean visible = false;

	public long getTimestamp() {
		return timestamp;
	}

	public boolean isPending() {
		return pending;
	}

	public boolean isLocked() {
		return locked;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	/**
	 * The int argument is widened into the long field.
	 */
	public void setTimestamp(int timestamp) {
		this.timestamp = timestamp;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setPending(boolean pending) {
		this.pending = pending;
	}

}
