package org.ifmc.qms.util;

import org.eclipse.core.runtime.jobs.Job;

public class JobUtils {

	/** Waits until no job of the family is waiting or running. */
	public static void waitForFamilyMembers(Object family) throws InterruptedException {
		Job.getJobManager().join(family, null);
	}
}
