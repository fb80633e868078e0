package com.lanvebex.dojobservices;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import matrix.db.BusinessObject;
import matrix.db.Context;

/**
 * Reads the derived output jobs of objects from the database
 */
public class PLMDerivedFormatJobServices {
	public static final String REL_DERIVED_OUTPUT_JOB = "DerivedOutputJob";

	/**
	 * @param context the session; getDOJobStatus is given it again
	 */
	public PLMDerivedFormatJobServices(Context context) {
		super();
	}

	/**
	 * @return for each id, in order, the jobs connected from that object
	 */
	public Map<String, List<DOJobInfo>> getDOJobStatus(Context context, List<String> ids) {
		Map<String, List<DOJobInfo>> jobsById = new LinkedHashMap<String, List<DOJobInfo>>();
		for (String id : ids) {
			List<DOJobInfo> jobs = new ArrayList<DOJobInfo>();
			for (BusinessObject job : new BusinessObject(id).getRelatedObjects(context, REL_DERIVED_OUTPUT_JOB)) {
				jobs.add(new DOJobInfo(job.getObjectId(), id, job.getAttributeValues(context)));
			}
			jobsById.put(id, jobs);
		}
		return jobsById;
	}
}
