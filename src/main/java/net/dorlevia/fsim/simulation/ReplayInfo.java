/*
 * Describes a recorded replay: its date and time, area, runway, approach, time of day, clouds,
 * landing type, score and file path. set() fills the fields, and clone() copies them through set()
 * and then copies path. equals and hashCode work from the settings and never read path.
 */
package net.dorlevia.fsim.simulation;

import java.util.Objects;

import net.dorlevia.fsim.Def;

public class ReplayInfo implements Cloneable {
	public String date;
	public String time;
	public Def.Area area;
	public Def.KscRunway kscRunway;
	public Def.EdwRunway edwRunway;
	public Def.Approach approach;
	public Def.TimeOfDay timeOfDay;
	public Def.Clouds clouds;
	public Def.LANDING_TYPE landingType;
	public String path;
	public int score;

	/**
	 * The runway goes into kscRunway when it is a Def.KscRunway and into edwRunway otherwise, null
	 * included, and the other runway field keeps its old value. Returning this lets the call chain
	 * straight after the constructor.
	 */
	public ReplayInfo set(
			String date, String time, Def.Area area, Object runway, 
			Def.Approach approach, Def.TimeOfDay timeOfDay, Def.Clouds clouds,
			Def.LANDING_TYPE landingType,
			int score) {
		this.date = date;
		this.time = time;
		this.area = area;
		this.approach = approach;
		this.timeOfDay = timeOfDay;
		this.clouds = clouds;
		this.landingType = landingType;
		this.score = score;
		if (runway instanceof Def.KscRunway) {
			this.kscRunway = (Def.KscRunway)runway;
		} else {
			this.edwRunway = (Def.EdwRunway)runway;
		}
		return this;
	}

	@Override
	public String toString() {
		final StringBuilder buffer = new StringBuilder();
		buffer.append("@ReplayInfo[");
		buffer.append("Date: ");
		buffer.append(date);
		buffer.append(", Time: ");
		buffer.append(time);
		buffer.append(", Area: ");
		buffer.append(area);
		buffer.append(", Runway ");
		// Prints only the runway that matches the area, the same choice that equals and clone
		// make.
		buffer.append(area == Def.Area.KSC ? kscRunway : edwRunway);
		buffer.append(", Approach: ");
		buffer.append(approach);
		buffer.append(", Time of Day: ");
		buffer.append(timeOfDay);
		buffer.append(", Clouds: ");
		buffer.append(clouds);
		buffer.append(", Score: ");
		buffer.append(score);
		buffer.append(", Hash: ");
		buffer.append(hashCode());
		buffer.append(", Filename: ");
		buffer.append(path);
		return buffer.toString();
	}
	
	@Override
	public boolean equals(Object o) {
		// Equality compares the fields directly; the runway is picked by area as in clone(), and
		// path does not affect it.
		if (this == o) return true;
		if (!(o instanceof ReplayInfo)) return false;
		ReplayInfo other = (ReplayInfo) o;
		return	Objects.equals(date, other.date)
			&&	Objects.equals(time, other.time)
			&&	area == other.area
			&&	Objects.equals(area == Def.Area.KSC ? kscRunway : edwRunway,
					other.area == Def.Area.KSC ? other.kscRunway : other.edwRunway)
			&&	approach == other.approach
			&&	timeOfDay == other.timeOfDay
			&&	clouds == other.clouds
			&&	landingType == other.landingType
			&&	score == other.score;
	}
	
	@Override
	public int hashCode() {
		int result = 0;
		// A null date, time, area, approach, timeOfDay or clouds throws here; the exception is
		// printed and 0 is returned. Runway, landingType and path never enter the hash.
		try {
			result =	date.hashCode()
					+	time.hashCode() * 2
					+	area.name().hashCode() * 4
					+	approach.name().hashCode() * 8
					+	timeOfDay.name().hashCode() * 16
					+	clouds.name().hashCode() * 32
					+	score * 64;
			result &= ~0; 
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	@Override
	public ReplayInfo clone() {
		ReplayInfo clone = new ReplayInfo().set(
			date, time, area,
			area == Def.Area.KSC ? kscRunway : edwRunway,
			approach, timeOfDay, clouds, landingType, score
		);
		// set() takes no path, so the path is copied on its own.
		clone.path = path;
		return clone;
	}
}
