/*
 * Label contribution showing an elapsed-seconds counter. start schedules a task on a
 * java.util.Timer that, each second, increments the count under the object's lock, posts a label
 * refresh to the UI thread and schedules a fresh task. stop cancels the current task.
 */
package com.eldano.hospice.topic.ui.editors;

import com.eldano.hospice.commons.util.TimeUtil;

import java.text.ParseException;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public class TimerContribution extends LabelContribution {
	/**
	 * volatile so readers without the lock see the count written by the timer thread.
	 */
	private volatile int totalSeconds = 0;

	private Timer timer;

	private static final long interval = 1000;

	private TimerTask task;

	public TimerContribution() {
		super(100);
	}

	public void dispose() {
		stop();
		task = null;
		if (timer != null) {
			timer.cancel();
		}
		timer = null;
		super.dispose();
	}

	public void reset() {
		stop();
		setTime(0);
	}

	public int getTime() {
		return (totalSeconds);
	}

	public String getStringTime() {
		return (TimeUtil.formatTime(totalSeconds));
	}

	public synchronized void setTime(String time) throws ParseException {
		totalSeconds = TimeUtil.parseTime(time);
	}

	public synchronized void setTime(int time) {
		totalSeconds = time;
	}
	public synchronized void stop() {
		if (task != null) {
			task.cancel();
			task = null;
		}
	}

	public synchronized void start() {
		// No task may be scheduled already, since getTask would return that same task and Timer
		// rejects scheduling a task twice.
		getTimer().scheduleAtFixedRate(getTask(), interval, interval);
	}

	public void update() {
		setText(getStringTime());
		super.update();
	}

	private TimerTask getTask() {
		if (task == null) {
			task = new TimerTask() {
				public void run() {
					synchronized (TimerContribution.this) {
						// A task cancelled by stop may still be running, and this check turns such
						// a stale tick into a no-op.
						if (task != this) {
							return;
						}
						// Each tick replaces this task with a fresh one
						stop();
						totalSeconds++;
						// The tick runs on the timer thread, so the label refresh is handed to the
						// UI thread.
						Display display = Display.getDefault();
						display.asyncExec(new Runnable() {
							public void run() {
								update();
							}
						});
						start();
					}
				}
			};
		}
		return (task);
	}

	protected Control createControl(Composite parent) {
		Control control = super.createControl(parent);
		update();
		return control;
	}

	public Timer getTimer() {
		if (timer == null) {
			timer = new Timer();
		}
		return timer;
	}
}
