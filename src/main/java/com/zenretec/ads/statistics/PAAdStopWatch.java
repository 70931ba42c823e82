/*
 * Times an interval in seconds between start and stop using wall-clock readings; duration stays -1
 * until stop follows a start.
 */
package com.zenretec.ads.statistics;

import java.util.Calendar;

public class PAAdStopWatch {

	private Calendar startDate = null;
	private double duration = -1;
	
	protected String getStartDate() {
		return this.startDate.toString();
	}
	
	protected double getDuration() {
		return this.duration;
	}
	
	protected void start() {
		this.startDate = Calendar.getInstance();
	}
	
	protected void stop() {
		Calendar stopDate = Calendar.getInstance();
		if (this.startDate != null) {
			try {
				long msStart = startDate.getTimeInMillis();
				long msStop = stopDate.getTimeInMillis();
				// Milliseconds become seconds, so a 1500 ms gap gives 1.5.
				duration = (msStop - msStart)/1000.0;
			}
			catch(IllegalArgumentException e) {}
		}
	}	
}
