/*
 * Holds one time window in which a profile is active: start and end instants, the profile id, a
 * repeat flag and an optional record id. All of these are fixed at construction and read through
 * getters.
 */
package app.billing.model;

import java.util.Date;

public class ActiveProfileTimes {
	private int recordId;
	private long timeOn;
	private long timeOff;
	private int profileId;
	private boolean repeated;

	/**
	 * Leaves recordId at 0, so toString reports id=0 for windows built this way.
	 */
	public ActiveProfileTimes(long timeStart, long timeEnd, int profileId, boolean repeated) {
		super();
		this.timeOn = timeStart;
		this.timeOff = timeEnd;
		this.profileId = profileId;
		this.repeated = repeated;
	}

	/**
	 * Prints each time twice, as the raw number and through Date, which reads it as milliseconds
	 * since the epoch in the default time zone; e.g. timeOn=0 prints 0 followed by the epoch start
	 * in local time.
	 */
	@Override
	public String toString() {
		StringBuilder str = new StringBuilder("ActiveProfileTimesData [ ");
		str.append("id=").append(recordId).append(", timeOn=").append(timeOn).append(" = ")
				.append(new Date(timeOn).toString()).append(", timeOff=").append(timeOff).append(" = ")
				.append(new Date(timeOff).toString()).append(", profileId=").append(profileId).append(", repeated=")
				.append(repeated);
		return str.toString();
	}

	public ActiveProfileTimes(int recordId, long timeStart, long timeEnd, int profileId, boolean repeated) {
		super();
		this.recordId = recordId;
		this.timeOn = timeStart;
		this.timeOff = timeEnd;
		this.profileId = profileId;
		this.repeated = repeated;
	}

	public int getProfileId() {
		return profileId;
	}

	public long getTimeOff() {
		return timeOff;
	}

	public long getTimeOn() {
		return timeOn;
	}

	public boolean isRepeated() {
		return repeated;
	}

}
