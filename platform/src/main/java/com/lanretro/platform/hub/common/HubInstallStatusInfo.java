/*
 * Reads a hub install result file, extracts the part between the WPRRSTART: and :WPRREND markers,
 * and records it through HubInstallStatusDAOImpl for the INSTALL_BRIDGE and INSTALL_UPLOADER
 * agents. updateHubInstallStatusInfo builds the file path from its arguments, system properties
 * and defaults. It then passes the section straight to updateHubInstallStatuses, or first runs it
 * through updateMissingAccountInfo when the section names missing accounts. With no missing
 * accounts, both agents get the same section; otherwise each known service account gets its own
 * rebuilt section for its agent. Separately, load fills a static map of HubInstallStatusTO records
 * keyed by id, which every instance shares.
 */
package com.lanretro.platform.hub.common;

import com.lanretro.platform.hub.util.FileUtils;
import com.lanretro.platform.hub.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HubInstallStatusInfo {

	private static final Logger logger = LoggerFactory.getLogger(HubInstallStatusInfo.class);

	/**
	 * Static, so each constructor call reloads it for all instances; it is null until a load
	 * succeeds, and a failed load leaves the previous contents in place.
	 */
	private static Map<String, HubInstallStatusTO> map;

	public HubInstallStatusInfo() {
		load();
	}

	/**
	 * Any Throwable is logged and swallowed, including the IllegalStateException Collectors.toMap
	 * throws for a duplicate id, so callers get no sign that the load failed.
	 */
	public static void load() {
		try {

			HubInstallStatusDAOImpl dao = new HubInstallStatusDAOImpl();
			List<HubInstallStatusTO> hubInstallStatuses = dao.getHubInstallStatuses();
			map = hubInstallStatuses.stream()
					.collect(Collectors.toMap(x -> x.getId(), x -> x));
		} catch (Throwable th) {
			logger.error(
					"HubInstallStatusInfo> load>> Loading Hub install status information to memory failed. Error: {}",
					th.getMessage());
			th.printStackTrace();
		}
	}

	/**
	 * Returns true only when updateHubInstallStatuses wrote at least one row; a missing or blank
	 * file, a file without both markers, or an IOException gives false. Exceptions other than
	 * IOException are not caught here.
	 */
	public boolean updateHubInstallStatusInfo(String systemTempDir, String sepmServerHomeDir) {

		boolean hubInstallStatusUpdated = false;

		String installResultFileDir = "";

		// A blank home dir means the directory comes from system properties with systemTempDir as
		// the last fallback; otherwise the file is looked for in its logs subfolder.
		if (StringUtils.isBlank(sepmServerHomeDir)) {
			installResultFileDir = getHubInstallResultFileDir(systemTempDir);
		} else {
			// Read the hub result file from the logs directory under the SEPM
			// Server home directory
			installResultFileDir = sepmServerHomeDir + "" + File.separator + "logs";
			logger.warn(
					"HubInstallStatusInfo> updateHubInstallStatusInfo>> sepmServerHomeDir is provided. installResultFileDir: '"
							+ installResultFileDir);
		}

		String installResultFileName = getHubInstallResultFileName();

		// With home dir "/srv", no name property and "/" as separator, this is
		// "/srv/logs/WindowsPolicyReview.hub.result".
		String hubInstallResultFilePath = installResultFileDir + File.separator + installResultFileName + ".hub.result";

		logger.warn("HubInstallStatusInfo> updateHubInstallStatusInfo>> Reading hub install result file: "
				+ hubInstallResultFilePath);

		try {
			File hubInstallResultFile = new File(hubInstallResultFilePath);

			boolean fileExists = hubInstallResultFile.exists();

			logger.debug(
					"HubInstallStatusInfo> updateHubInstallStatusInfo>> Hub install result file exists?: " + fileExists);

			if (!fileExists) {
				// Fall back to the result file in the temp folder

				logger.debug(
						"HubInstallStatusInfo> updateHubInstallStatusInfo>> Hub install result file does not exist, defaulting to temp folder location.");

				// Same base name, but the directory is always systemTempDir, whichever directory
				// the first attempt used.
				hubInstallResultFile = new File(systemTempDir + File.separator + installResultFileName + ".hub.result");

			}

			StringBuilder buffer = new StringBuilder();

			// Checked again because hubInstallResultFile may now point at the temp-folder copy.
			fileExists = hubInstallResultFile.exists();
			logger.debug(
					"HubInstallStatusInfo> updateHubInstallStatusInfo>> Does Hub install result file exist? : "
							+ fileExists);
			if (fileExists) {

				String filePath = hubInstallResultFile.getCanonicalPath();

				String resultString = FileUtils.readFileToString(filePath);

				if (StringUtils.isBlank(resultString)) {
					logger.error(
							"HubInstallStatusInfo> updateHubInstallStatusInfo>> Hub install result file does not contain result. hubInstallResultFile: "
									+ filePath);
				} else {

					// Extract the WPRRSTART:...:WPRREND section
					String hubInstallResultString = getHubInstallResultString(resultString, filePath);

					// Blank means getHubInstallResultString found no marker pair; the early return
					// skips the database entirely.
					if (StringUtils.isBlank(hubInstallResultString)) {
						hubInstallStatusUpdated = false;
						logger.error(
								"HubInstallStatusInfo> updateHubInstallStatusInfo>> Hub install result file does not contain result. resultString: "
										+ resultString);
						return hubInstallStatusUpdated;
					}

					Map<String, String> missingAccountsMap = new HashMap<>();

					// The section always begins with "WPRRSTART:", so a match can never be at 0,
					// and the > 0 test fails only when the word is absent. Example:
					// "WPRRSTART:s=1;missingAccount=A;userRightsTobeUpdated=R:WPRREND" gives 14.
					int missingAccountIndex = hubInstallResultString.indexOf("missingAccount");

					if (missingAccountIndex > 0) {// read and update missing
													// account and user rights
													// info

						logger.warn(
								"HubInstallStatusInfo> updateHubInstallStatusInfo>> Hub install result file content contains missing account information. Hub install result string: "
										+ hubInstallResultString);

						missingAccountsMap = updateMissingAccountInfo(hubInstallResultString, missingAccountsMap);

						// Keeps only the text before the first missingAccount entry,
						// "WPRRSTART:s=1;" in that example, trailing semicolon included; the
						// account data travels in the map instead.
						buffer.append(hubInstallResultString.substring(0, missingAccountIndex));
					} else {
						logger.warn(
								"HubInstallStatusInfo> updateHubInstallStatusInfo>> Hub install result  content does not contain missing account. Hub install result string: "
										+ hubInstallResultString);
						buffer.append(hubInstallResultString);
					}

					// Without missing accounts the buffer holds the whole section with its end
					// marker and the map is empty, which updateHubInstallStatuses treats as
					// success.
					hubInstallStatusUpdated = updateHubInstallStatuses(buffer.toString(), missingAccountsMap);

				}

			} else {
				logger.error(
						"HubInstallStatusInfo> updateHubInstallStatusInfo>> Hub install result file does not exist. Hub install result file: "
								+ hubInstallResultFile.getCanonicalPath());
				hubInstallStatusUpdated = false;
			}

		} catch (IOException iex) {

			hubInstallStatusUpdated = false;
			logger.error("HubInstallStatusInfo> updateHubInstallStatusInfo>> IOException: \n {}",
					StringUtil.getFullStackTrace(iex));

		}

		return hubInstallStatusUpdated;
	}

	/**
	 * Returns the text from the first "WPRRSTART:" through the end of the first ":WPRREND", both
	 * markers included, or "" if either marker is absent. Example: "x WPRRSTART:s=1:WPRREND y"
	 * gives "WPRRSTART:s=1:WPRREND".
	 */
	private String getHubInstallResultString(String hubInstallResultInfo, String hubInstallResultFilePath) {
		int startIndex;
		int endIndex;

		String hubInstallResultString = "";
		startIndex = hubInstallResultInfo.indexOf("WPRRSTART:");

		if (startIndex >= 0) {

			endIndex = hubInstallResultInfo.indexOf(":WPRREND");

			if (endIndex > 0) {
				hubInstallResultString = hubInstallResultInfo.substring(startIndex,
						(endIndex + ":WPRREND".length()));
				logger.warn("HubInstallStatusInfo> getHubInstallResultString>> Hub install result: {}",
						hubInstallResultString);
			} else {
				logger.error(
						"HubInstallStatusInfo> getHubInstallResultString>> Hub install result file doesn't contain any result. End index is 0 or less. filePath: {}",
						hubInstallResultFilePath);
			}

		} else {
			logger.error(
					"HubInstallStatusInfo> getHubInstallResultString>> Hub install result file doesn't contain any result. Start index is 0 or less. filePath: {}",
					hubInstallResultFilePath);
		}

		return hubInstallResultString;
	}

	/**
	 * Lookup order is the HubInstallStatusResultDir property, then WinPolicyReviewResultDir, then
	 * systemTempDir; a property holding only spaces counts as unset because isBlank is used.
	 */
	private String getHubInstallResultFileDir(String systemTempDir) {

		logger.warn("HubInstallStatusInfo> getHubInstallResultFileDir>> sepmServerHomeDir is empty or null.");

		String installResultFileDir = System.getProperty("HubInstallStatusResultDir");

		logger.warn(
				"HubInstallStatusInfo> getHubInstallResultFileDir>> installResultFileDir retrieved using '"
						+ "HubInstallStatusResultDir" + "': " + installResultFileDir);

		if (StringUtils.isBlank(installResultFileDir)) {
			// Fall back to the legacy property name
			installResultFileDir = System
					.getProperty("WinPolicyReviewResultDir");

			logger.warn(
					"HubInstallStatusInfo> getHubInstallResultFileDir>> installResultFileDir retrieved using '"
							+ "WinPolicyReviewResultDir" + "': "
							+ installResultFileDir);

			if (StringUtils.isBlank(installResultFileDir)) {
				// Default to the system temp directory
				logger.warn(
						"HubInstallStatusInfo> getHubInstallResultFileDir>> installResultFileDir is defaulting to systemTempDir: "
								+ systemTempDir);

				installResultFileDir = systemTempDir;

			}
		}

		return installResultFileDir;
	}

	/**
	 * Same lookup order for the base name: HubInstallStatusResult, then WinPolicyReviewResult,
	 * then the fixed "WindowsPolicyReview"; the caller appends ".hub.result".
	 */
	private String getHubInstallResultFileName() {
		String installResultFileName = System.getProperty("HubInstallStatusResult");

		logger.warn(
				"HubInstallStatusInfo> getHubInstallResultFileName>> installResultFileName retrieved using '"
						+ "HubInstallStatusResult" + "': " + installResultFileName);

		if (StringUtils.isBlank(installResultFileName)) {
			// Fall back to the legacy property name
			installResultFileName = System
					.getProperty("WinPolicyReviewResult");

			logger.warn(
					"HubInstallStatusInfo> getHubInstallResultFileName>> installResultFileName retrieved using '"
							+ "WinPolicyReviewResult" + "': "
							+ installResultFileName);

			if (StringUtils.isBlank(installResultFileName)) {
				installResultFileName = "WindowsPolicyReview";// Default file
																// name
				logger.warn(
						"HubInstallStatusInfo> getHubInstallResultFileName>> installResultFileName is defaulting to: "
								+ installResultFileName);

			}
		}

		return installResultFileName;
	}

	/**
	 * Writes rows stamped with the current time for each target agent; returns false for a blank
	 * dataString or when every missing account is unknown.
	 */
	private boolean updateHubInstallStatuses(String dataString, Map<String, String> missingAccountsMap) {

		boolean hubInstallStatusUpdated = false;
		int index;

		if (StringUtils.isBlank(dataString)) {
			return hubInstallStatusUpdated;
		}

		HubInstallStatusDAOImpl dao = new HubInstallStatusDAOImpl();

		// An empty map is the success case: the full section is written unchanged for both agents,
		// and each call reads its own timestamp.
		if (missingAccountsMap.size() == 0) {

			logger.warn(
					"HubInstallStatusInfo> updateHubInstallStatuses>> Hub install was success. No missing account info was found, updating DB with success information. dataString: "
							+ dataString);
			// Update Hub install details with lastRunData and
			// INSTALL_BRIDGE
			dao.setHubInstallStatusInfo(System.currentTimeMillis(), dataString,
					HubStatusDAOImpl.AgentName.INSTALL_BRIDGE.name());
			// Update Hub install details with lastRunData and
			// INSTALL_UPLOADER
			dao.setHubInstallStatusInfo(System.currentTimeMillis(), dataString,
					HubStatusDAOImpl.AgentName.INSTALL_UPLOADER.name());
			hubInstallStatusUpdated = true;

		} else {
			logger.warn(
					"HubInstallStatusInfo> updateHubInstallStatuses>> Hub install **failed**. Missing account info was found, updating DB with install information. dataString: "
							+ dataString);
			// dataString here is the prefix before the first missingAccount entry; one trailing
			// semicolon is dropped because each rebuilt section adds its own separators.
			String lastRunDataString = dataString;

			// Let's remove tailing ;
			if (lastRunDataString.endsWith(";")) {
				index = lastRunDataString.lastIndexOf(";");
				lastRunDataString = lastRunDataString.substring(0, index);
			}

			Set<Map.Entry<String, String>> entrySet = missingAccountsMap.entrySet();
			StringBuilder lastRunData = null;
			// Each entry starts from a fresh copy of the prefix, so no section carries another
			// account. Example: prefix "WPRRSTART:s=1", key "missingAccount=NT
			// SERVICE\SepBridgeSrv" and value "userRightsTobeUpdated=R" give
			// "WPRRSTART:s=1;missingAccount=NT
			// SERVICE\SepBridgeSrv;userRightsTobeUpdated=R:WPRREND".
			for (Map.Entry<String, String> entry : entrySet) {
				lastRunData = new StringBuilder(lastRunDataString);

				String missingAccount = entry.getKey();
				lastRunData.append(";" + missingAccount);

				String userRightsTobeUpdated = entry.getValue();
				lastRunData.append(";" + userRightsTobeUpdated);

				lastRunData.append(":WPRREND");

				// The match is a case-insensitive substring test on the whole key, so the
				// "missingAccount=" prefix does not affect it. The bridge name is not contained in
				// the uploader name, so the two branches never overlap. HashMap order decides
				// which entry is written first when several match one agent.
				if (missingAccount.toLowerCase()
						.contains("NT SERVICE\\SepBridgeSrv".toLowerCase())) {

					// Update Hub install details with lastRunData and
					// INSTALL_BRIDGE
					logger.info(
							"HubInstallStatusInfo> updateHubInstallStatuses>> Updating Hub install result for bridge service. dataString: "
									+ lastRunData.toString());
					dao.setHubInstallStatusInfo(System.currentTimeMillis(), lastRunData.toString(),
							HubStatusDAOImpl.AgentName.INSTALL_BRIDGE.name());
					logger.warn(
							"HubInstallStatusInfo> updateHubInstallStatuses>> Updated Hub install result for bridge service.");
					hubInstallStatusUpdated = true;

				} else if (missingAccount.toLowerCase()
						.contains("NT SERVICE\\SepBridgeUploaderSrv".toLowerCase())) {

					// Update Hub install details with lastRunData and
					// INSTALL_UPLOADER
					logger.info(
							"HubInstallStatusInfo> updateHubInstallStatuses>> Updating Hub install result for uploader service. dataString: "
									+ lastRunData.toString());
					dao.setHubInstallStatusInfo(System.currentTimeMillis(), lastRunData.toString(),
							HubStatusDAOImpl.AgentName.INSTALL_UPLOADER.name());
					logger.warn(
							"HubInstallStatusInfo> updateHubInstallStatuses>> Updated Hub install result for uploader service.");
					hubInstallStatusUpdated = true;

				} else {
					logger.error(
							"HubInstallStatusInfo> updateHubInstallStatuses>> Hub install result file contains unknown account. ***Skipping this account: {}",
							missingAccount);
				}

			} // for
		} // else

		return hubInstallStatusUpdated;
	}

	/**
	 * Fills and returns the caller's map, keyed "missingAccount=<account>" with value
	 * "userRightsTobeUpdated=<rights>". A rights entry attaches to the nearest missingAccount
	 * before it. An account with no rights entry stays mapped to "userRightsTobeUpdated=", and a
	 * repeated account's later pairing replaces the earlier one.
	 */
	private Map<String, String> updateMissingAccountInfo(String hubInstallResultString,
			Map<String, String> missingAccountsMap) {

		logger.warn(
				"HubInstallStatusInfo> updateMissingAccountInfo>> Updating missing account information (Map)... hubInstallResultString: {}",
				hubInstallResultString);
		// Removing the end marker first keeps it out of the last value; the start marker stays
		// attached to the first name, as in "WPRRSTART:s", which matches neither keyword.
		String[] results = StringUtils.removeEnd(hubInstallResultString, ":WPRREND").split(";");

		String name;
		String value;
		String missingAccount = "";
		String userRights = "";
		boolean foundMissingAccountToAdd = false;
		boolean foundMissingAccountsUserRightsToAdd = false;
		for (int x = 0; x < results.length; x++) {
			String nameValuePair = results[x];

			// Each entry is a name=value pair; a missingAccount entry is paired
			// with the userRightsTobeUpdated entry that follows it
			String[] nameValuePairResult = nameValuePair.split("=");

			name = "";
			value = "";
			// A piece without exactly one "=" keeps only its name and gets value "", so an account
			// or rights value that contains "=" is lost.
			if (nameValuePairResult.length == 2) {
				name = nameValuePairResult[0];
				value = nameValuePairResult[1];
			} else {
				name = nameValuePairResult[0];
			}

			if (name.equalsIgnoreCase("missingAccount")) {
				foundMissingAccountToAdd = true;
				logger.info("HubInstallStatusInfo> updateMissingAccountInfo>> Missing account info found: {}", value);
				if (!StringUtils.isBlank(value)) {
					missingAccount = value;
				}
			}

			if (name.equalsIgnoreCase("userRightsTobeUpdated")) {
				foundMissingAccountsUserRightsToAdd = true;
				logger.info("HubInstallStatusInfo> updateMissingAccountInfo>> Missing account user rights found: {}",
						value);
				if (!StringUtils.isBlank(value)) {
					userRights = value;
				}
			}

			// The account is put as soon as it is seen, with whatever rights are known so far
			// (usually ""), so it is recorded even when no rights entry follows.
			if (foundMissingAccountToAdd && !StringUtils.isBlank(missingAccount)) {
				missingAccountsMap.put("missingAccount" + "=" + missingAccount,
						"userRightsTobeUpdated" + "=" + userRights);

			}

			// A rights entry closes the pair: it rewrites the entry with the rights, then clears
			// all state so the next account starts fresh; a rights entry with no account before it
			// is dropped.
			if (foundMissingAccountsUserRightsToAdd) {

				if (!StringUtils.isBlank(missingAccount)) {
					missingAccountsMap.put("missingAccount" + "=" + missingAccount,
							"userRightsTobeUpdated" + "=" + userRights);
				}

				// reset to defaults
				missingAccount = "";
				userRights = "";
				foundMissingAccountToAdd = false;
				foundMissingAccountsUserRightsToAdd = false;

			} // if

		} // for

		logger.warn(
				"HubInstallStatusInfo> updateMissingAccountInfo>> Updating missing account information (Map) done!");

		return missingAccountsMap;
	}
}
