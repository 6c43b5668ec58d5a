package com.lanretro.platform.hub.common;

public abstract class HubStatusDAOImpl {

	public static final String COLLECTOR_TYPE_EVENTS = "events";
	public static final String COLLECTOR_TYPE_ASSETS = "assets";
	public static final String COLLECTOR_TYPE_OPSTATES = "opstates";

	protected static final String SQL_INSERT = "insert into AGENTSTATUS (IDX, AGENTTYPE, AGENTNAME, LASTRUNGMT, LASTRUN_DATA, VERSION_BUILD, MACHINE_NAME) values (?, ?, ?, ?, ?, ?, ?)";
	/**
	 * Parameter order is LASTRUNGMT, LASTRUN_DATA, MACHINE_NAME, then IDX, which is converted to
	 * CHAR(32) before the comparison.
	 */
	protected static final String SQL_UPDATE = "update AGENTSTATUS set LASTRUNGMT=?, LASTRUN_DATA=?, MACHINE_NAME=? where IDX = CONVERT(CHAR(32),?) ";
	protected static final String SQL_UPDATE_LASTRUNDATA = "update AGENTSTATUS set LASTRUN_DATA=?, MACHINE_NAME=? where IDX = CONVERT(CHAR(32),?) ";

	/**
	 * NOLOCK reads can return uncommitted rows in SQL Server.
	 */
	protected static final String SQL_QUERY_VERSION = "select VERSION_BUILD from AGENTSTATUS with (NOLOCK) where  AGENTTYPE=? and AGENTNAME=? and MACHINE_NAME=? ";
	protected static final String SQL_QUERY_LASTRUNDATA = "select LASTRUN_DATA, LASTRUNGMT from AGENTSTATUS with (NOLOCK) where  AGENTTYPE=? and AGENTNAME=? and MACHINE_NAME=? ";

	// this is for status update
	public enum AgentName {
		NONE,
		INSTALL, INSTALL_BRIDGE, INSTALL_UPLOADER, UNINSTALL, BRIDGE, ASSET_COLLECTOR, EVENT_COLLECTOR, ASSET_UPLOADER, EVENT_UPLOADER, ASSET_SYNC, OPSTATE_COLLECTOR, OPSTATE_UPLOADER,
	}

	/**
	 * Codes are explicit and start at 1 here, while RunningStatusCode starts at 0. Use getValue(),
	 * not ordinal().
	 */
	public enum InstallStatusCode {
		INSTALLED(1), NOTINSTALLED(2), ERROR(3), PENDING(4), UNKNOWN(5);

		int value;

		private InstallStatusCode(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	public enum RunningStatusCode {
		ACTIVE(0), INACTIVE(1), SYNCHRONIZING(2), ERROR(3);

		int value;

		private RunningStatusCode(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	public enum EnrollmentStatusCode {
		ENROLLED(0), UNENROLLED(1), UNENROLLED_FAILED(2);

		int value;

		private EnrollmentStatusCode(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Records a status row for the agent. The base class records nothing; the running-status DAO
	 * overrides it.
	 */
	public void setHubStatusInfo(final long lastRunTime, int lastStatusCode, final String agentName) {
	}

	/**
	 * Records a status code for the agent. The base class records nothing; the running-status DAO
	 * overrides it.
	 */
	public void setHubStatusCode(int lastStatusCode, final String agentName, boolean loadHubVersion) {
	}

	/**
	 * Records the uploaders' last run times. The base class records nothing; the running-status
	 * DAO overrides it.
	 */
	public void updateUploaderAgentsLastRunTime(String uploaderStatusFilePath) {
	}

}
