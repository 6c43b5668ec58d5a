/*
 * Records the running status of hub agents in the AGENTSTATUS table and backs up collector
 * checkpoint files into those rows. setHubStatusInfo and setHubStatusCode first resolve an agent's
 * row index through getStatusIdx, which serves it from static caches or queries the database, and
 * then insert or update the row. updateUploaderAgentsLastRunTime reads uploader run times from a
 * properties file and routes each one through setHubStatusInfo. For the three collectors,
 * backupMarkerFile finds the single checkpoint file under the hub home, renaming an old-style file
 * if needed, and writes its content into the row's CONTENT column. Row indexes, the hub version,
 * last run times and the processed event positions read by
 * getMaxUSNAndIndexForAlreadyProcessedEvents live in static fields shared by every instance.
 */
package com.lanretro.platform.hub.common;

import com.lanretro.platform.common.HubConstant;
import com.lanretro.platform.common.db.DatabaseHelper;
import com.lanretro.platform.common.db.SepmDbConnector;
import com.lanretro.platform.hub.util.GUIDGenerator;
import com.lanretro.platform.hub.util.SepmProperties;
import com.lanretro.platform.hub.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HubRunningStatusDAOImpl extends HubStatusDAOImpl {
	/**
	 * AGENT_TYPE_STATUS evaluates to SEPM-dHub-RunningStatus and tags the per-agent status rows,
	 * while AGENT_TYPE_INSTALL tags the install row that loadHubVersionFromDataBase reads.
	 * SQL_GET_USN_WHERE begins with a space because it is appended directly after a table name.
	 */
	private static final String
							AGENT_TYPE_INSTALL				= "SEPM-dHub",
							AGENT_TYPE_STATUS				= AGENT_TYPE_INSTALL + "-RunningStatus",
		                    SQL_BACKUP_MARKER               = "UPDATE AGENTSTATUS SET CONTENT=? WHERE IDX =?", 
		                    SQL_GET_USN_WHERE               = " with (NOLOCK) where TIME_STAMP = ?",
							SQL_QUERY_IDX					= "select IDX from AGENTSTATUS with (NOLOCK) where  AGENTTYPE=? and AGENTNAME=?",
							OLD_MARKER_FILENAME_PATTERN					= "jdbc_sql.*";
	/**
	 * 8859_1 is Java's name for ISO-8859-1, the charset java.util.Properties uses when loading
	 * from a stream; readStringFromIs decodes the checkpoint file with it.
	 */
	public static final String
			                MARKER_FILENAME						= "database-checkpoint.properties",
			                MARKER_FILE_ENCODE              = "8859_1"; 
	private static final Logger logger 							= LoggerFactory.getLogger(HubRunningStatusDAOImpl.class);
	/**
	 * Static caches shared by every instance: the per-agent row indexes filled by getStatusIdx and
	 * by inserts in setHubStatusInfo, the hub version, and the last processed USN, time stamp and
	 * index for each event table. A null index means no row is known yet; once set, an index is
	 * reused and the database is not asked again.
	 */
	static String 
							bridgeAgentIdx						= null,
							assetsAgentIdx						= null,
							eventsAgentIdx						= null,
							opstatesAgentIdx					= null,
							assetUploaderAgentIdx				= null,
							eventUploaderAgentIdx				= null,
							opstateUploaderAgentIdx				= null,
							assetSyncIdx						= null,
							hubVersion							= null,
							deceptionControlLogQueryProcessedMaxUsn 	= null,
							alertsQueryProcessedMaxUsn 			= null,
							agentTrafficLogQueryProcessedMaxUsn			= null,
							agentSecurityLogQueryProcessedMaxUsn	= null,
							casmaLogQueryProcessedMaxUsn		= null,
							deceptionControlLogQueryProcessedMaxTimeStamp	= null,
							alertsQueryProcessedMaxTimeStamp			= null,
							agentTrafficLogQueryProcessedMaxTimeStamp			= null,
							agentSecurityLogQueryProcessedMaxTimeStamp	= null,
							casmaLogQueryProcessedMaxTimeStamp			= null,
							deceptionControlLogQueryProcessedMaxAlertIdx	= null,
							alertsQueryProcessedMaxLogIdx	= null,
							agentTrafficLogQueryProcessedMaxLogIdx	= null,
							agentSecurityLogQueryProcessedMaxAgentSecurityLogIdx	= null;
	
	/**
	 * This hash is used to cache the last run time in UTC format, which is a copy
	 * of the value stored in DB.
	 */
	private static final Hashtable<AgentName, Long> lastRunTimes = new Hashtable<>(AgentName.values().length);
	
	/**
	 * Set when the last database lookup of a status index in getStatusIdx failed.
	 */
	private boolean statusIdxLookupFailed = false;
	
	/**
	 * Writes an agent's last run time and status code, inserting the row on first use. An unknown
	 * or null agent name makes valueOf throw, which is caught and logged; an agent outside
	 * isRunningStatusAgent is rejected as well. The status is stored as text, so a code of 2
	 * becomes StatusCode=2;. On success the run time is also placed in lastRunTimes, so
	 * getLastRunTime returns it without a query.
	 */
	@Override
	public synchronized void setHubStatusInfo(final long lastRunTime, int lastStatusCode, final String agentName) {
		AgentName agent = null;
		try {
			// The version is needed for VERSION_BUILD in the insert below, and it is looked up
			// only while the cached value is still null.
			loadHubVersionFromDataBase(); 
			agent = AgentName.valueOf(agentName);
		} catch (Exception ex) {
			logger.error("setHubStatusInfo>> Invalid agentName: {}", agentName);
			return;
		}
		
		final String serverId = SepmProperties.getServerId();
		logger.debug("setHubStatusInfo>> Update status for serverId: {}, agentName: {}, hubVersion: {}", serverId, agentName, hubVersion); 
		if (!isRunningStatusAgent(agent)) {
			logger.error("setHubStatusInfo>> Invalid agentName: {}", agentName);
			return;
		}
		
		final String
							lastRunData = String.format("StatusCode=%d;", lastStatusCode);
		
		try {
			String idx = getStatusIdx(agent);
			// An empty index after a failed lookup means the row may exist but could not be read,
			// so inserting here could add a second row for the same agent.
			if (StringUtils.isEmpty(idx) && statusIdxLookupFailed) {
				logger.error("setHubStatusInfo>> Status index lookup failed, status not updated for agentName: {}", agentName);
				return;
			}
			// No index from cache or database means no status row is known, so a new row is
			// inserted under a fresh GUID.
			if (StringUtils.isEmpty(idx)) {		
				if (hubVersion == null) {
					logger.warn("setHubStatusInfo>> HubVersion is null. During initial configuration, Hub version can be null. Ignoring Hub version value..."); 					
				}
				// Initial insert when running first time
				idx = GUIDGenerator.generateGUIDAsString();
				// LASTRUNGMT takes the raw long that was passed in, and a null version is stored
				// as an empty string.
				DatabaseHelper.executeUpdate(
						"insert into AGENTSTATUS (IDX, AGENTTYPE, AGENTNAME, LASTRUNGMT, LASTRUN_DATA, VERSION_BUILD, MACHINE_NAME) values (?, ?, ?, ?, ?, ?, ?)", 
						idx, AGENT_TYPE_STATUS, agentName, lastRunTime, lastRunData, (hubVersion == null ? "" : hubVersion), serverId);
				                    
				// cache the index; the collector agents also back up their marker file
				switch (agent) {
				case BRIDGE:
					bridgeAgentIdx = idx;
					break;
				case ASSET_COLLECTOR:
					assetsAgentIdx = idx;
					backupMarkerFile(idx, AgentName.ASSET_COLLECTOR);
					break;
				case EVENT_COLLECTOR:
					eventsAgentIdx = idx;
					backupMarkerFile(idx, AgentName.EVENT_COLLECTOR);
					break;
				case OPSTATE_COLLECTOR:
					opstatesAgentIdx = idx;
					backupMarkerFile(idx, AgentName.OPSTATE_COLLECTOR);
					break;
				case ASSET_UPLOADER:
					assetUploaderAgentIdx = idx;
					break;
				case EVENT_UPLOADER:
					eventUploaderAgentIdx = idx;
					break;
				case OPSTATE_UPLOADER:
					opstateUploaderAgentIdx = idx;
					break;
				case ASSET_SYNC:
					assetSyncIdx = idx;
					break;
				default:
					break;
				}
			} else {
				// Update last run time & status
				DatabaseHelper.executeUpdate(
					"update AGENTSTATUS set LASTRUNGMT=?, LASTRUN_DATA=?, MACHINE_NAME=? where IDX = CONVERT(CHAR(32),?) ", 
					lastRunTime, lastRunData, SepmProperties.getServerId(), idx);
				
				// Each successful status write of a collector also copies its checkpoint file into
				// the row. The boolean from backupMarkerFile is not checked, so a failed backup is
				// only logged and the status update still counts.
				if (agent == AgentName.EVENT_COLLECTOR) {
					backupMarkerFile(idx, AgentName.EVENT_COLLECTOR);
				} else if (agent == AgentName.ASSET_COLLECTOR) {	
					backupMarkerFile(idx, AgentName.ASSET_COLLECTOR);
				} else if (agent == AgentName.OPSTATE_COLLECTOR) {	
					backupMarkerFile(idx, AgentName.OPSTATE_COLLECTOR);
				}
			}
			
			// This line is reached only when the insert or update did not throw, so the cache
			// never holds a run time that failed to reach the database.
			lastRunTimes.put(agent, lastRunTime);
		} catch (SQLException ex) {
			logger.error("setHubStatusInfo>> Error while executing SQL statement. Exception: \n {}",
					StringUtil.getFullStackTrace(ex));
		}
	}

	/**
	 * Updates only the status code of an existing status record.
	 * loadHubVersion : whether the hub version is loaded from the database first
	 */
	@Override
	public synchronized void setHubStatusCode(int lastStatusCode, final String agentName, boolean loadHubVersion) {
		AgentName agent = null;
		try {
			// hubVersion is only logged in this method and VERSION_BUILD is never written, so
			// callers can pass false to skip the version query.
			if (loadHubVersion) {
				loadHubVersionFromDataBase();
			}
			agent = AgentName.valueOf(agentName);
		} catch (Exception ex) {
			logger.error("setHubStatusCode>> Invalid agentName: {}", agentName);
			return;
		}
		
		final String serverId = SepmProperties.getServerId();
		logger.debug("setHubStatusCode>> Update status for serverId: {}, agentName: {}, hubVersion: {}", serverId, agentName, hubVersion); 
		if (!isRunningStatusAgent(agent)) {
			logger.error("setHubStatusCode>> Invalid agentName: {}", agentName);
			return;
		}
		
		// Unlike setHubStatusInfo, no row is inserted when the index is empty, and LASTRUNGMT and
		// lastRunTimes stay unchanged. Only LASTRUN_DATA and MACHINE_NAME of an existing row
		// change.
		final String lastRunData = String.format("StatusCode=%d;", lastStatusCode);

		try {
			String idx = getStatusIdx(agent);
			if (!StringUtils.isEmpty(idx)) {
				DatabaseHelper.executeUpdate(
					"update AGENTSTATUS set LASTRUN_DATA=?, MACHINE_NAME=? where IDX = CONVERT(CHAR(32),?) ", 
					lastRunData, SepmProperties.getServerId(), idx);
			}
		} catch (SQLException ex) {
			logger.error("setHubStatusCode>> Error while executing SQL statement. Exception: \n {}",
					StringUtil.getFullStackTrace(ex));
		}
	}
	
	/**
	 * Reads the three uploader run times from the properties file and records each one as an
	 * ACTIVE status through updateUploaderLastRunTime. A missing key, file or readable content
	 * yields the default 0, which is skipped without a database write. For example, a file holding
	 * only lastRuntimeAssets=1700 updates the asset uploader alone.
	 */
	@Override
	public synchronized void updateUploaderAgentsLastRunTime(String uploaderStatusFilePath) {
		// load the uploader status properties from the file.
		Properties uploaderStatusResult = getUploaderStatusResultFile(uploaderStatusFilePath);
		// update assetUploaderLastRunTime in hub status db.
		String assetUploaderLastRunTime = uploaderStatusResult.getProperty("lastRuntimeAssets", "0");
		updateUploaderLastRunTime(assetUploaderLastRunTime, AgentName.ASSET_UPLOADER.name());
		if(assetUploaderLastRunTime != null && !assetUploaderLastRunTime.equalsIgnoreCase("0")) {
			logger.info("updateUploaderAgentsLastRunTime>> Asset uploader last run time updated.");
		}
		// update eventUploaderLastRunTime in hub status db.
		String eventUploaderLastRunTime = uploaderStatusResult.getProperty("lastRuntimeEvents", "0");
		updateUploaderLastRunTime(eventUploaderLastRunTime, AgentName.EVENT_UPLOADER.name());
		if(eventUploaderLastRunTime != null && !eventUploaderLastRunTime.equalsIgnoreCase("0")) {
			logger.info("updateUploaderAgentsLastRunTime>> Event uploader last run time updated.");
		}
		// update opstateUploaderLastRunTime in hub status db.
		String opstateUploaderLastRunTime = uploaderStatusResult.getProperty("lastRuntimeOpstates", "0");
		updateUploaderLastRunTime(opstateUploaderLastRunTime, AgentName.OPSTATE_UPLOADER.name());
		if(opstateUploaderLastRunTime != null && !opstateUploaderLastRunTime.equalsIgnoreCase("0")) {
			logger.info("updateUploaderAgentsLastRunTime>> Opstate uploader last run time updated.");
		}
	}
	
	/**
	 * Copies each collector's checkpoint file into its status row. All three are attempted even
	 * after a failure, and the result is true only when every backup succeeded. An agent with no
	 * known row gets a null index, which makes backupMarkerFile return false and turns the result
	 * false.
	 */
	public synchronized boolean backupMarkerFileToDbAtShutdown() {
		boolean result = true;
		AgentName agents[] = { AgentName.ASSET_COLLECTOR, AgentName.EVENT_COLLECTOR, AgentName.OPSTATE_COLLECTOR};
		for (AgentName agent : agents) {
			String idx = getStatusIdx(agent);
			if (backupMarkerFile(idx, agent)) {
				logger.warn("backupMarkerFileToDbAtShutdown> Backup done for Agent: {} idx: {}", agent, idx);
			} else {
				logger.error("backupMarkerFileToDbAtShutdown> Unable to backup marker file for Agent: {} idx: {}", agent, idx);
				result = false;
			}
		}
		
		return result;
	}

	/**
	 * Method to retrieve the last run time of upload-agents.
	 * 
	 * @param uploaderStatusFilePath
	 * @return UploaderStatusResult.
	 */
	private Properties getUploaderStatusResultFile(String uploaderStatusFilePath) {
		// Always returns a Properties object, which is empty when the path is blank or the file is
		// missing, too large or unreadable, so callers need no null check.
		Properties								uploadStatusResult		= new Properties();
		InputStream 							is						= null;
		// test if parameter is blank
		if(StringUtils.isBlank(uploaderStatusFilePath)) {
			logger.error("getUploaderStatusResultFile>> The Hub uploader result file is not found.");
		} else {
			File uploaderStatusFile = new File(uploaderStatusFilePath);
			// Test if file exists
			if(uploaderStatusFile.exists()) {
				// get file size
				long fileSize = uploaderStatusFile.length();
				String uploaderStatusFileStr = "";
				try {
					uploaderStatusFileStr = uploaderStatusFile.getCanonicalPath();
					// The limit is 1,024,000 bytes: a file of exactly that size is loaded, and one
					// byte more is rejected without reading it.
					if (fileSize > 1024 * 1000) { // a file larger than about 1 MB is treated as invalid
						logger.error("getUploaderStatusResultFile>> The Hub uploader result file '{}' appears to be tampered with, exceeding size limit. fileSize: {}", uploaderStatusFileStr, fileSize);
					} else { // read file
						is = new BufferedInputStream(new FileInputStream(uploaderStatusFilePath));
						// Properties.load decodes the stream as ISO-8859-1 and keeps the later
						// value when a key repeats.
						uploadStatusResult.load(is);
						logger.debug("getUploaderStatusResultFile>> Uploader result file loaded.");
					}
				} catch (FileNotFoundException fnfe) {
					logger.error("getUploaderStatusResultFile>> The Hub uploader result file '{}' does not exist. FileNotFoundException: {}", uploaderStatusFileStr, fnfe.getMessage());
					fnfe.printStackTrace();
				} catch (IOException ioe) {
					logger.error("getUploaderStatusResultFile>> Reading Hub uploader result file '{}'failed. IOException: {}", uploaderStatusFileStr, ioe.getMessage());
					ioe.printStackTrace();
				} finally {
					// close I/O streams.
					if(is != null) {
						// Closing is handled separately here, so a close failure is only logged
						// and the properties already loaded are still returned.
						try {
							is.close();
						} catch(IOException ieo) {
							logger.error("getUploaderStatusResultFile>> Error while closing the IO stream. IOException: {}", ieo.getMessage());
						}
					}
				}
			} else {
				logger.error("getUploaderStatusResultFile>> The Hub uploader result file does not exist. uploaderStatusFilePath: {}", uploaderStatusFilePath);
			}
		}
		return uploadStatusResult;
	}
	
	/**
	 * Method to save uploaderLastRunTime to status DB.
	 * 
	 * - a lastRunTime of 0 means the run time is not available, and nothing is updated.
	 * 
	 * @param uploaderLastRunTime
	 * @param uploaderAgentName
	 */
	private void updateUploaderLastRunTime(String uploaderLastRunTime, String uploaderAgentName) {
		try {
			// parse lastRunTime.
			long lastRunTime = Long.parseLong(uploaderLastRunTime);
			
			if(lastRunTime == 0) {
				logger.error("updateUploaderLastRunTime>> Couldn't retrieve uploader-agent '{}' last run time. skipping uploaderLastRunTime update.", uploaderAgentName);
			} else {
				// update status in DB
				HubRunningStatusDAOImpl agentStatus = new HubRunningStatusDAOImpl();		
				// A fresh instance is used here. The index caches are static and therefore shared
				// with it, while its own lookup-failure flag starts out false.
				agentStatus.setHubStatusInfo(lastRunTime, RunningStatusCode.ACTIVE.getValue(), uploaderAgentName);
			}
		} catch (NumberFormatException nxp) {
			// A value such as 12ab ends here. Each uploader is handled in its own call, so one bad
			// entry does not stop the others from being updated.
			logger.error("updateUploaderLastRunTime>> Uploader last run time for uploader-agent '{}' is inlvaid. NumberFormatException: {}", uploaderAgentName, nxp.getMessage());
			nxp.printStackTrace();
		}
	}
	
	/**
	 * Returns true only when exactly one checkpoint file exists under HUB_HOME/etc/<type> and its
	 * content was written into CONTENT of the row whose IDX is id. A blank id, a null or
	 * non-collector agent, an unlistable directory, zero or several files, or a read or SQL error
	 * each give false.
	 */
	private synchronized boolean backupMarkerFile(String id, AgentName agentName) {
		boolean result = false;

		if (StringUtils.isBlank(id)) {
			return result;
		}
		
		if (agentName == null) {
			logger.error("backupMarkerFile>> Invalid agent name");
			return result;
		}
		
		String type;
		
		if (agentName.equals(AgentName.ASSET_COLLECTOR)) {
			type = "assets";
		} else if (agentName.equals(AgentName.EVENT_COLLECTOR)) {
			type = "events";
		} else if (agentName.equals(AgentName.OPSTATE_COLLECTOR)) {
			type = "opstates";
		} else {
			logger.error("backupMarkerFile>> Invalid agent name");
			return result;
		}

		// get the new checkpoint file after rename
		File markerDir = Paths.get(HubConstant.HUB_HOME, "etc", type).toFile();
        // getMarkerFile returns null when the directory cannot be listed, and an empty array when
        // it holds neither a current nor an old-style file.
        File[] markerFiles = getMarkerFile(markerDir);
		if (markerFiles == null) {
			logger.warn("backupMarkerFile>> Error: Marker file is null.");
			return result;
		}
		if (markerFiles.length != 1) {
			logger.warn("backupMarkerFile>> Error: Marker file#: {}", markerFiles.length);
			return result;
		}
		// The stream stays open until the update has run, because the SQL Server branch binds the
		// stream itself rather than its decoded content.
		try (FileInputStream content = new FileInputStream(markerFiles[0])) {
			if (SepmDbConnector.isSepmInstalledWithSqlDb()) {
			    // for Sql Server, bind the content as the FileInputStream
				DatabaseHelper.executeUpdate(SQL_BACKUP_MARKER, content, id);
			} else { // otherwise bind the content as a string
			    // The content is decoded as ISO-8859-1 with CRLF line ends before it is bound as
			    // text.
			    DatabaseHelper.executeUpdate(SQL_BACKUP_MARKER, readStringFromIs(content), id);
			}
			logger.debug("backupMarkerFile>> Successfully update the marker file: id: {}", id);
			result = true;
		} catch (SQLException ex) {
			logger.error("backupMarkerFile>> SQLException: \n {}", StringUtil.getFullStackTrace(ex));
		} catch (IOException ex) {
			logger.error("backupMarkerFile>> Filename: {}, IOException: \n {}, ", markerFiles[0].getPath(), StringUtil.getFullStackTrace(ex));
		}
		
		return result;
	}

	/**
	 * this method will look for marker file with name: <code>database-checkpoint.properties</code>
	 * if not found, it falls back to the files matching the old marker file pattern.
	 * @param markerDir the directory to search
	 * @return the matched files
	 */
	private File[] getMarkerFile(File markerDir) {
		 // The current file name is tried first, and an old-style file is looked for and renamed
		 // only when nothing matches. After one successful rename, later calls find the current
		 // name directly.
		 File[] markerFiles = markerDir.listFiles(new FilenameFilter() {
             public boolean accept(File dir, String name) {
                return name.matches(MARKER_FILENAME);
             }
         });
		 
		 if (markerFiles == null || markerFiles.length == 0) { 
			 markerFiles = getOldMarkerFileAfterRename(markerDir);
		 }
		 logger.warn("getMarkerFile>> Marker File: {}", Arrays.toString(markerFiles));
		 return markerFiles;
	}

	/**
	 * Matches names that start with jdbc_sql, because .* accepts any rest of the name, for example
	 * jdbc_sql.properties. Returns null when the directory cannot be listed and an empty array
	 * when nothing matches.
	 */
	private File[] getOldMarkerFileAfterRename(File markerDir) {
		 File[] markerFiles = markerDir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
               return name.matches(OLD_MARKER_FILENAME_PATTERN);
            }
        });

		 if (markerFiles != null && markerFiles.length > 0) {
			 logger.warn("getOldMarkerFile>> Renaming old marker File: {}", Arrays.toString(markerFiles));
			 File newMarkerFile = new File(markerDir, MARKER_FILENAME);
			 logger.warn("getOldMarkerFile>> New Marker File: {}", newMarkerFile);
	         // The first old file is renamed to the current name in the same directory. With
	         // more than one old file the array keeps its length and backupMarkerFile rejects it.
	         if (markerFiles[0].renameTo(newMarkerFile)) {
	             markerFiles[0] = newMarkerFile; 
	         } else {
	             // After a failed rename the array still holds the old file, so backupMarkerFile
	             // reads it under its old name.
	             logger.error("getOldMarkerFile>> Unable to rename marker File: {}", markerFiles[0]);
	         }
		 }
		 logger.warn("getOldMarkerFile>> Marker File: {}", Arrays.toString(markerFiles));
		 return markerFiles;
	}

    /**
     * Rebuilds the text with CRLF after every line, including the last one, so a file with lines a
     * and b yields a CRLF b CRLF with or without a final newline, and an empty stream gives an
     * empty string. Closing the reader also closes the given stream. Returns null when reading
     * fails.
     */
    String readStringFromIs(InputStream input) {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(input, MARKER_FILE_ENCODE))) {
            String line = bufferedReader.readLine();
            while (line != null) {
                sb.append(line).append("\r\n");
                line = bufferedReader.readLine();
            }
            String result = sb.toString();
            logger.debug("readStringFromIs returns: {}", result);
            return result;
        } catch (IOException ex) {
            logger.warn("readStringFromIs, IOException, {}", StringUtil.getFullStackTrace(ex));
            ex.printStackTrace();
        }
        return null;
    }
    
	/**
	 * Resolves an agent's AGENTSTATUS row index, first from the static caches and otherwise by
	 * querying rows of type SEPM-dHub-RunningStatus with the agent's enum name. The result is
	 * cached, so only the first successful lookup per agent reaches the database.
	 * statusIdxLookupFailed is reset before each query and set only on SQLException, so callers
	 * must read it right after this call.
	 */
	private String getStatusIdx(final AgentName agent) {
		// Return the cached index if known
		if (AgentName.BRIDGE == agent && bridgeAgentIdx != null) {
			return bridgeAgentIdx;
		} 
		
		if (AgentName.ASSET_COLLECTOR == agent && assetsAgentIdx != null) {
			return assetsAgentIdx;
		} 
		
		if (AgentName.EVENT_COLLECTOR == agent && eventsAgentIdx != null) {
			return eventsAgentIdx;
		}
		
		if (AgentName.OPSTATE_COLLECTOR == agent && opstatesAgentIdx != null) {
			return opstatesAgentIdx;
		}
		
		if (AgentName.ASSET_UPLOADER == agent && assetUploaderAgentIdx != null) {
			return assetUploaderAgentIdx;
		}
		
		if (AgentName.EVENT_UPLOADER == agent && eventUploaderAgentIdx != null) {
			return eventUploaderAgentIdx;
		}
		
		if (AgentName.OPSTATE_UPLOADER == agent && opstateUploaderAgentIdx != null) {
			return opstateUploaderAgentIdx;
		}
		
		if (AgentName.ASSET_SYNC == agent && assetSyncIdx != null) {
			return assetSyncIdx;
		}
		// Retrieve the index from database
		statusIdxLookupFailed = false;
		try {
			DatabaseHelper.executeQuery(SQL_QUERY_IDX, new DatabaseHelper.SQLCallback() {
				@Override
				public void callback(Connection conn, ResultSet rset) throws SQLException {
					// Only one entry is expected here
					String statusIdx = rset.getString(1);
					// An empty value leaves the cache null, so the next call queries the database
					// again.
					if (StringUtils.isEmpty(statusIdx)) {
						logger.error("getStatusIdx>> No record for this Cloud Hub in AgentStatus.");
					} else {
						switch (agent) {
						case BRIDGE:
							bridgeAgentIdx = statusIdx;
							break;
						case ASSET_COLLECTOR:
							assetsAgentIdx = statusIdx;
							break;
						case EVENT_COLLECTOR:
							eventsAgentIdx = statusIdx;
							break;
						case ASSET_UPLOADER:
							assetUploaderAgentIdx = statusIdx;
							break;
						case EVENT_UPLOADER:
							eventUploaderAgentIdx = statusIdx;
							break;
						case ASSET_SYNC:
							assetSyncIdx = statusIdx;
							break;
						case OPSTATE_COLLECTOR:
							opstatesAgentIdx = statusIdx;
							break;
						case OPSTATE_UPLOADER:
							opstateUploaderAgentIdx = statusIdx;
							break;
						// Agents without a case here, such as INSTALL, are never cached, and the
						// switch below returns null for them.
						default:
							break;
						}
					}
				}
			}, AGENT_TYPE_STATUS, agent.name());
		} catch (SQLException ex) {
			logger.error("getStatusIdx>> Error while executing SQL query. Exception: \n {}",
					StringUtil.getFullStackTrace(ex));
			statusIdxLookupFailed = true;
		}
		
		// Null here means no known status row or a failed lookup. setHubStatusInfo then inserts
		// one only if the lookup did not fail, and setHubStatusCode does nothing.
		switch (agent) {
		case BRIDGE:
			return bridgeAgentIdx;	
		case ASSET_COLLECTOR:
			return assetsAgentIdx;
		case EVENT_COLLECTOR:
			return eventsAgentIdx;
		case ASSET_UPLOADER:
			return assetUploaderAgentIdx;
		case EVENT_UPLOADER:
			return eventUploaderAgentIdx;
		case ASSET_SYNC:
			return assetSyncIdx;
		case OPSTATE_COLLECTOR:
			return opstatesAgentIdx;
		case OPSTATE_UPLOADER:
			return opstateUploaderAgentIdx;
		default:
			return null;
		}
	}
	
	/**
	* This method gives USN and Index for already processed Deception/Alert/Agent/CASMA events as this is needed.
	* while processing the current batch of events
	* @param parameters the columns to select
	* @param tableName the table to query
	* @param timestamp the time stamp to match
	* @return the USN, index and time stamp
	*/
	public String [] getMaxUSNAndIndexForAlreadyProcessedEvents (final String parameters, String tableName, String timestamp) {
		// The slots hold USN, index and time stamp in that order, which differs from the column
		// order the callback reads. A table name other than the five compared below leaves all
		// three slots null.
		String[] result = new String[3];
		logger.debug("getMaxUSNAndIndexForAlreadyProcessedEvents>> Inside " + tableName + ", time stamp: " + timestamp);
			try {
				// The callback reads columns 1, 2 and 3 as USN, time stamp and index. COMMAND
				// selects only the first two, and there only the USN is kept.
				DatabaseHelper.executeQuery("Select " + parameters + " FROM " + tableName + SQL_GET_USN_WHERE, 
				new DatabaseHelper.SQLCallback() {
					@Override
					public void callback(Connection conn, ResultSet rset) throws SQLException {
						String usn = rset.getString(1);
						if (StringUtils.isEmpty(usn)) {
							logger.error("getMaxUSNAndIndexForAlreadyProcessedEvents>> No record for this Cloud Hub in table_Name: " + tableName);
						}
						String timeStamp = rset.getString(2);
						if (StringUtils.isEmpty(timeStamp)) {
							logger.error("getMaxUSNAndIndexForAlreadyProcessedEvents>> No record for this Cloud Hub in table_Name: " + tableName);
						}
						// The column count guards the third read, so a two-column select leaves
						// the index null instead of throwing for a missing column.
						String idx = rset.getMetaData().getColumnCount() > 2 ? rset.getString(3) : null;
						if (StringUtils.isEmpty(idx)) {
							logger.error("getMaxUSNAndIndexForAlreadyProcessedEvents>> No record for this Cloud Hub in table_Name: " + tableName);
						}
						logger.debug("getMaxUSNAndIndexForAlreadyProcessedEvents>> Max USN Cloud Hub in table_Name: " + tableName + "USN: " + usn + " and index: " + idx + " and timestamp: " + timeStamp);
						// Table names are matched case-insensitively, so v_alerts and V_ALERTS
						// fill the same set of fields.
						if (tableName.equalsIgnoreCase("V_AGENT_BEHAVIOR_LOG")) {
							deceptionControlLogQueryProcessedMaxUsn = usn; 
							deceptionControlLogQueryProcessedMaxTimeStamp = timeStamp;
							deceptionControlLogQueryProcessedMaxAlertIdx = idx;
						} else if (tableName.equalsIgnoreCase("V_ALERTS")) {
							alertsQueryProcessedMaxUsn = usn; 
							alertsQueryProcessedMaxTimeStamp = timeStamp; 
							alertsQueryProcessedMaxLogIdx = idx;
						} else if (tableName.equalsIgnoreCase("V_AGENT_TRAFFIC_LOG")) {
							agentTrafficLogQueryProcessedMaxUsn = usn; 
							agentTrafficLogQueryProcessedMaxTimeStamp = timeStamp; 
							agentTrafficLogQueryProcessedMaxLogIdx = idx;
						} else if (tableName.equalsIgnoreCase("V_AGENT_SECURITY_LOG")) {
							agentSecurityLogQueryProcessedMaxUsn = usn; 
							agentSecurityLogQueryProcessedMaxTimeStamp = timeStamp; 
							agentSecurityLogQueryProcessedMaxAgentSecurityLogIdx = idx;
						} else if (tableName.equalsIgnoreCase("COMMAND")) {
							casmaLogQueryProcessedMaxUsn = usn;
						}
					}
				}, timestamp);
			} catch (SQLException ex) {
				logger.error("getMaxUSNAndIndexForAlreadyProcessedEvents>> Error while executing SQL query. Exception: \n {}",
						StringUtil.getFullStackTrace(ex));
			}
			
			// The result is read from the static fields rather than from the query. When no row
			// matches or the query fails, the values from an earlier call for the same table are
			// returned, or null if there was none.
			if (tableName.equalsIgnoreCase("V_AGENT_BEHAVIOR_LOG")) {
				result[0] = deceptionControlLogQueryProcessedMaxUsn;
				result[1] = deceptionControlLogQueryProcessedMaxAlertIdx;
				result[2] = deceptionControlLogQueryProcessedMaxTimeStamp;
			} else if (tableName.equalsIgnoreCase("V_ALERTS")) {
				result[0] = alertsQueryProcessedMaxUsn;
				result[1] = alertsQueryProcessedMaxLogIdx;
				result[2] = alertsQueryProcessedMaxTimeStamp;
			} else if (tableName.equalsIgnoreCase("V_AGENT_TRAFFIC_LOG")) {
				result[0] = agentTrafficLogQueryProcessedMaxUsn;
				result[1] = agentTrafficLogQueryProcessedMaxLogIdx;
				result[2] = agentTrafficLogQueryProcessedMaxTimeStamp;
			} else if (tableName.equalsIgnoreCase("V_AGENT_SECURITY_LOG")) {
				result[0] = agentSecurityLogQueryProcessedMaxUsn;
				result[1] = agentSecurityLogQueryProcessedMaxAgentSecurityLogIdx;
				result[2] = agentSecurityLogQueryProcessedMaxTimeStamp;
			} else if (tableName.equalsIgnoreCase("COMMAND")) {
				result[0] = casmaLogQueryProcessedMaxUsn;
			}
			
			return result;
	}
	
	/**
	 * Synchronizes on the class, so version writes from query callbacks are serialized.
	 */
	private static synchronized void setHubVersion(String version) {
		hubVersion = version;
	}
	
	/**
	 * Queries VERSION_BUILD of this server's install row only while hubVersion is null. A row with
	 * a null version stores an empty string, which stops further queries. No row or an
	 * SQLException leaves hubVersion null, so the next call tries again.
	 */
	private static void loadHubVersionFromDataBase() {
		if (hubVersion == null) {
			try {
				DatabaseHelper.executeQuery(
						"select VERSION_BUILD from AGENTSTATUS with (NOLOCK) where  AGENTTYPE=? and AGENTNAME=? and MACHINE_NAME=? ",
						new DatabaseHelper.SQLCallback() {
							@Override
							public void callback(Connection con, ResultSet rset) throws SQLException {
								// only one version is expected here (single hub case)
								String version = rset.getString(1);
								if (version == null) {
									setHubVersion("");
									logger.error("loadHubVersionFromDataBase>> No install record for this Cloud Hub in AgentStatus.");
								} else {
									logger.debug("loadHubVersionFromDataBase>> Setting hubVersion: {}", version); 
									setHubVersion(version);
								}
							}
						}, AGENT_TYPE_INSTALL, AgentName.INSTALL.name(), SepmProperties.getServerId());
			} catch (SQLException ex) {
				logger.error("loadHubVersionFromDataBase>> Error while executing SQL query. Exception: \n {}",
						StringUtil.getFullStackTrace(ex));
			}
		}
	}
	
	/**
	 * True for exactly the eight agents that keep a running-status row, and callers reject any
	 * other value, such as INSTALL. A null agent makes the switch throw NullPointerException.
	 */
	private static boolean isRunningStatusAgent(AgentName agent) {
		switch (agent) {
		case BRIDGE:
		case ASSET_COLLECTOR:
		case EVENT_COLLECTOR:
		case OPSTATE_COLLECTOR:
		// Add uploader sub-agent for update
		case ASSET_UPLOADER:
		case EVENT_UPLOADER:
		case OPSTATE_UPLOADER:
		case ASSET_SYNC:
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * Returns the cached run time if present; otherwise it reads LASTRUNGMT of this server's
	 * status row and caches it. The value is cached only when LASTRUN_DATA is non-empty, and a SQL
	 * NULL LASTRUNGMT reads as 0 through getLong. Returns null when no usable row is found or the
	 * query fails.
	 */
	public static Long getLastRunTime(final AgentName agent) {

		if (!isRunningStatusAgent(agent)) {
			logger.error("getLastRunTime>> Invalid agentName: {}", agent.toString());
			return null;
		}

		Long lastRunTime = lastRunTimes.get(agent);  
		if (lastRunTime != null) { 
			// cached copy is written whenever setHubStatusInfo updates the db
			return lastRunTime;
		}

        try {
            DatabaseHelper.executeQuery(
                "select LASTRUN_DATA, LASTRUNGMT from AGENTSTATUS with (NOLOCK) where  AGENTTYPE=? and AGENTNAME=? and MACHINE_NAME=? ",
                new DatabaseHelper.SQLCallback() {
                    @Override
                    public void callback(Connection conn, ResultSet rset) throws SQLException {
                        String lastRunData = rset.getString(1);
						if (StringUtils.isEmpty(lastRunData)) {
							logger.error("getLastRunTime>> No record for this cloud hub in AgentStatus.");
						} else {
							// cache the last run time
							lastRunTimes.put(agent, rset.getLong(2));
						}
                    }
                }, AGENT_TYPE_STATUS, agent.name(), SepmProperties.getServerId());
        } catch (SQLException ex) {
            logger.error("getLastRunTime>> Error while executing SQL query. Exception: \n {}", StringUtil.getFullStackTrace(ex));
        }
		
		// Reading the map again picks up a value that the callback stored, or null when it stored
		// nothing.
		return lastRunTimes.get(agent);
	}
}
