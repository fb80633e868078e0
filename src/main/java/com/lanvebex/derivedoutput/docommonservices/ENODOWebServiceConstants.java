package com.lanvebex.derivedoutput.docommonservices;

/**
 * Constants of the derived output web services
 */
public class ENODOWebServiceConstants {

	/**
	 * Status texts that derived output jobs hold
	 */
	public enum ENOJobStatus {
		VAL_COMPLETED("Completed"),
		VAL_SUCCEEDED("Succeeded");

		private final String _status;

		ENOJobStatus(String status) {
			_status = status;
		}

		@Override
		public String toString() {
			return _status;
		}
	}
}
