/*
 * Upgrades and restores the per-collector database checkpoint ("marker") files under
 * HUB_HOME/etc/<subDir>, then pushes them back to the database. updateMarkersInDb runs the same
 * sequence for the assets, events and opstates collectors: it deletes the local marker, fetches
 * the marker from the database to disk, and checks whether a "Queries schema version" comment is
 * present. If it is missing, the marker is backed up, the version is taken from the collector's
 * JSON sensor config, and each line is rewritten through a temporary file. rollbackMarkersInDb
 * copies the backups back. Both then call backupMarkerFileToDbAtShutdown and delete the local
 * marker files.
 */
package com.lanretro.platform.bridge.common;

import com.lanretro.lib.parser.JsonParser;
import com.lanretro.platform.common.db.SepmDbConnector;
import com.lanretro.platform.hub.ConfigureCollector;
import com.lanretro.platform.hub.common.HubRunningStatusDAOImpl;
import com.lanretro.platform.hub.common.HubStatusDAOImpl;
import com.lanretro.platform.hub.common.HubStatusDAOImpl.AgentName;
import com.lanretro.platform.hub.common.SensorConfig;
import com.lanretro.platform.hub.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class MarkerSnapshotHelper {
    private static final Logger logger = LoggerFactory.getLogger(MarkerSnapshotHelper.class);

    /**
     * Fixed marker file name. getMarkerFileName returns it only when a file with this name already
     * exists in the assets directory.
     */
    public static final String MARKER_FILENAME = "database-checkpoint.properties";

    /**
     * JSON key read from the sensor config file to get the target queries schema version.
     */
    private static final String KEY_QUERIES_SCHEMA_VERSION  = "QueriesSchemaVersion";

    /**
     * Comment-line prefixes for the marker file. Each ends with an opening quote, so an index just
     * past the prefix points at the first character of the quoted value.
     */
    private static final String MARKER_QUERIES_SCHEMA_VERSION = "Queries schema version: \"";
    private static final String MARKER_URL = "URL: \"";
    /**
     * On a "[query]" line, the key=value pair follows the last occurrence of this token.
     */
    private static final String MARKER_TIMESTAMP_MARK = "-->";

    /**
     * Reads the whole sensor config as UTF-8, parses it as JSON into a map and returns the
     * QueriesSchemaVersion entry. It returns null when the key is absent or when an IOException is
     * caught and logged.
     */
    private static String getSensorQueriesSchemaVersion(String sensorFilePath) {
        String newQueriesSchemaVersion = null;

        try {

            //open sensor db file
            File file = new File(sensorFilePath);

            //read the whole file
            byte[] bytes = Files.readAllBytes(file.toPath());

            //convert the bytes to string
            String sensorConfig = new String(bytes, StandardCharsets.UTF_8.toString());

            Map <String, Object> json = (Map<String, Object>) JsonParser.parse(sensorConfig);
            newQueriesSchemaVersion = (String) json.get(KEY_QUERIES_SCHEMA_VERSION);

        } catch (IOException ex) {
            logger.error("getSensorQueriesSchemaVersion>> {}, IOException: \n {}", sensorFilePath, StringUtil.getFullStackTrace(ex));
        }

        return newQueriesSchemaVersion;
    }

    /**
     * Scans only the leading block of "#" lines (each longer than one character) and stops at the
     * first line that is not such a comment. For example, from the line # Queries schema version:
     * "7". URL: "x" it returns "7", the trimmed text between the opening quote and the next quote.
     * It returns null if the file is missing, no line matches, or an IOException occurs.
     */
    private static String getDbMarkerQueriesSchemaVersion(String markerFilePath) {
        String queriesSchemaVersion = null;

        try {
            File markerFile = new File(markerFilePath);

            if (markerFile.exists()) {
                try(FileInputStream marker = new FileInputStream(markerFilePath)) {
                    try(BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(marker, "8859_1"))) {
                        String line = bufferedReader.readLine();
                        while (line != null && line.length() > 1 && line.startsWith("#")) {

                            int offset = line.indexOf(MARKER_QUERIES_SCHEMA_VERSION);

                            // The check requires the marker to start past index 1, so it must come
                            // after the "#" and at least one more character.
                            if (offset > 1) {
                                offset += MARKER_QUERIES_SCHEMA_VERSION.length();
                                int offsetEnd = line.indexOf("\"", offset);

                                if (offsetEnd >= 0) {
                                    queriesSchemaVersion = line.substring(offset, offsetEnd).trim();
                                    break;
                                }
                            }
                            line = bufferedReader.readLine();
                        }

                        bufferedReader.close();
                    }

                    marker.close();
                }
            }
        } catch (IOException ex) {
            logger.error("getDbMarkerQueriesSchemaVersion>> {}, IOException: \n {}", markerFilePath, StringUtil.getFullStackTrace(ex));
        }

        return  queriesSchemaVersion;
    }

    /**
     * Rewrites the marker through a temporary copy "upgraded_<name>.backup" in the same directory,
     * appends CRLF to every line, and then copies the temporary file over the original. Any
     * exception returns FAILURE. If the failure happens before the final copy, the original marker
     * is left as it was.
     */
    private static UpdateMarkerResult updateMarkerFileFromHubOneDotZero(String markerFilePath, String newQueriesSchemaVersion) {
        logger.debug("updateMarkerFileFromHubOneDotZero() >> inside()");
        UpdateMarkerResult result = UpdateMarkerResult.SUCCESS;
        int offsetWithoutTimestamp = -1;

        //attempt to open marker file
        // check every line in the marker file and make the necessary change,
        // 'URL' if found will have the new 'Query schema version' added
        // key based on query name will have the values recomputed from the database
        int lastBackslash = markerFilePath.lastIndexOf(File.separator);

        try {
            String upgradedMarkerFilePath;
            // The temporary file is kept only when this system property equals "true" in any
            // letter case.
            String keepTempFiles = System.getProperty("keep.temp.upgrade.files", "false");
            logger.debug("keep temp upgrade files: {}", keepTempFiles);
            // The split uses File.separator, so a path with no separator gets a prefix on the
            // whole string instead of on the file name.
            if (lastBackslash != -1) {
                upgradedMarkerFilePath = markerFilePath.substring(0, lastBackslash) + File.separator + "upgraded_" + markerFilePath.substring(lastBackslash + 1);
            } else {
                //no back slash
                upgradedMarkerFilePath = "upgraded_" + markerFilePath;
            }

            upgradedMarkerFilePath = upgradedMarkerFilePath + ".backup";
            File upgradedFile = new File(upgradedMarkerFilePath);

            //delete previous upgrade marker file if existent
            if (upgradedFile.exists() && !upgradedFile.delete()) {
                throw new Exception("Cannot delete existing upgraded marker file:" + upgradedFile.getAbsolutePath());

            }

            //create the upgraded marker file
            if (!upgradedFile.createNewFile()) {
                throw new Exception("Cannot create marker upgrade temp file:" + upgradedFile.getAbsolutePath());
            }

            try(FileOutputStream fos = new FileOutputStream(upgradedMarkerFilePath)) {
                try (FileInputStream marker = new FileInputStream(markerFilePath)) {
                    try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(marker, "8859_1"))) {
                        String line = bufferedReader.readLine();

                        while (line != null) {
                            boolean lineModified = false;

                            if (line.startsWith("#")) {
                                //lines starting with '#' we might find 'URL' & new 'Queries schema version' to add
                                String commentStart = null;
                                String commentEnd = null;

                                // Only comment lines that contain the URL marker at an index
                                // greater than 1 are modified.
                                offsetWithoutTimestamp = line.indexOf(MARKER_URL);

                                if (offsetWithoutTimestamp > 1) {
                                    commentEnd = line.substring(offsetWithoutTimestamp);

                                    //check if 'Queries schema version' appears in the marker file
                                    int offsetVersion = line.indexOf(MARKER_QUERIES_SCHEMA_VERSION);
                                    // For example, # src URL: "a" becomes # src Queries schema
                                    // version: "7". URL: "a". When a version is already present,
                                    // the text from the old version marker up to the URL marker is
                                    // replaced.
                                    if (offsetVersion == -1) {
                                        //'Queries schema version' not present, need to add it
                                        commentStart = line.substring(0, offsetWithoutTimestamp);
                                    } else {
                                        // 'Query schema version' is present in the marker line so we need to update it
                                        commentStart = line.substring(0, offsetVersion);
                                    }

                                    line = commentStart + MARKER_QUERIES_SCHEMA_VERSION + newQueriesSchemaVersion + "\". " + commentEnd + "\r\n";
                                    lineModified = true;
                                }

                            } else if (line.startsWith("[")) {
                                //line starting with '[' we might find marker timestamp
                                int offset = line.indexOf("]");
                                if (offset > 1) {
                                    String queryName = line.substring(0, offset + 1);
                                    offset = line.lastIndexOf(MARKER_TIMESTAMP_MARK);
                                    if (offset > 1) {
                                        // Exactly one "=" after the last "-->" is required. For
                                        // example, [AlertsQuery] x -->3=ts becomes
                                        // [AlertsQuery]3=ts, and ts is then used as the timestamp
                                        // for the database lookup.
                                        String[] kvPairs = line.substring(offset + MARKER_TIMESTAMP_MARK.length()).split("=");

                                        if (kvPairs.length == 2) {

                                            line = queryName + kvPairs[0] + "=" + kvPairs[1] + "\r\n";
                                            lineModified = true;
                                            logger.debug("before updating the line: " + line);
                                            String updatedlines = getMaxUSNAndIndexForAlreadyProcessedEvents(queryName, kvPairs[1]);
                                            logger.debug("after changing the line: " + updatedlines);
                                            // If the database yields replacement lines, they
                                            // replace the simplified line. Otherwise the
                                            // simplified key=value line is written.
                                            if (updatedlines != null)
                                                line = updatedlines;
                                        }
                                    }
                                }
                            }

                            if (!lineModified) {
                                line = line + "\r\n";
                            }

                            // The encoding is ISO-8859-1, matching how the file was read, so each
                            // byte round-trips unchanged.
                            fos.write(line.getBytes("8859_1"));

                            line = bufferedReader.readLine();
                        }

                        bufferedReader.close();
                    }

                    marker.close();
                }
                fos.flush();
                fos.close();

                //overwrite the old file
                Path target = Files.copy(Paths.get(upgradedFile.getAbsolutePath()), Paths.get(markerFilePath), StandardCopyOption.REPLACE_EXISTING);
                if (keepTempFiles.compareToIgnoreCase("true") != 0) {
                    if (!upgradedFile.delete()) {
                        logger.debug("Cannot delete file: {}", upgradedFile.getAbsolutePath());
                    }
                }
                logger.warn("Updated marker file: {}, size: {}", target, target.toFile().length());
            }

        } catch (Exception ex) {
            logger.error("updateMarkerFileFromHubOneDotZero>> markerFilePath: {}, Exception: {} \n {}", markerFilePath, ex.getMessage(), StringUtil.getFullStackTrace(ex));
            result = UpdateMarkerResult.FAILURE;
        }
        return result;
    }

    /**
     * Maps a query name, by substring match in the order shown, to a view or table plus the
     * columns to aggregate. It then asks the DAO for the maxima of the rows up to the given
     * timestamp and expands them into numbered "<queryName>N=value" lines. It returns null when no
     * name matches, and the caller then keeps its own line.
     */
    private static String getMaxUSNAndIndexForAlreadyProcessedEvents(String queryName, String timestamp)
    {
        String line = null;
        String parameters = " Max(USN), Max(TIME_STAMP) ";
        String tableName=null;
        logger.debug("getMaxUSNForAlreadyProcessedEvents: : queryName & timestamp: " + queryName + ":" + timestamp);

        HubRunningStatusDAOImpl hubRunningStatusDao = new HubRunningStatusDAOImpl();

        // Because matching uses contains, the first branch whose text appears anywhere in the name
        // wins.
        if (queryName.contains("DeceptionControlLogQuery"))
        {
            tableName = "V_AGENT_BEHAVIOR_LOG";
            parameters += " , Max(LOG_IDX) ";
        }
        else if (queryName.contains("AlertsQuery"))
        {
            tableName = "V_ALERTS";
            parameters += " , Max(IDX) ";
        }
        else if (queryName.contains("AgentTrafficLogQuery"))
        {
            parameters += " , Max(LOG_IDX) ";
            tableName = "V_AGENT_TRAFFIC_LOG";
        }
        else if (queryName.contains("AgentSecurityLogQuery"))
        {
            parameters += " , Max(AGENT_SECURITY_LOG_IDX) ";
            tableName = "V_AGENT_SECURITY_LOG";
        }
        else if (queryName.contains("CASMALogQuery"))
        {
            // COMMAND queries only USN and TIME_STAMP, with no index column.
            tableName = "COMMAND";
        }
        if (tableName != null)
        {
            //Input parameters: selected columns, table name and timestamp
            String[] result = hubRunningStatusDao.getMaxUSNAndIndexForAlreadyProcessedEvents(parameters, tableName, timestamp);
            logger.debug("getMaxUSNForAlreadyProcessedEvents: for tableName: " + tableName + " and its USN is: " + result[0] + ":" + result[1]);

            // For alerts, the key numbering depends on the database. With the SQL database the
            // keys are 1=USN, 2=timestamp and 3=index. Otherwise they are 1, 2 and 5=USN,
            // 3=timestamp, and 4 and 6=index.
            if (queryName.contains("AlertsQuery"))
            {
                if (result[0] != null)
                {
                    line = queryName + "1=" + result[0] + "\r\n";
                    if (!SepmDbConnector.isSepmInstalledWithSqlDb()){
                        line += queryName + "2=" + result[0] + "\r\n";
                        line += queryName + "5=" + result[0] + "\r\n";
                    }

                }
                if (result[1] != null)
                {
                    if (SepmDbConnector.isSepmInstalledWithSqlDb()) {
                        line += queryName + "2=" + result[1] + "\r\n";
                    }
                    else
                    {
                        line += queryName + "3=" + result[1] + "\r\n";
                    }
                }
                if (result[2] != null)
                {
                    if (SepmDbConnector.isSepmInstalledWithSqlDb()) {
                        line += queryName + "3=" + result[2] + "\r\n";
                    }
                    else
                    {
                        line += queryName + "4=" + result[2] + "\r\n";
                        line += queryName + "6=" + result[2] + "\r\n";
                    }
                }
            }
            else
            {
                // For example, [AgentTrafficLogQuery] with maxima 100, T and 7 produces keys 1, 2
                // and 5=100, 3=T, and 4 and 6=7, each followed by CRLF.
                if (result[0] != null)
                {
                    line = queryName + "1=" + result[0] + "\r\n";
                    line += queryName + "2=" + result[0] + "\r\n";
                    line += queryName + "5=" + result[0] + "\r\n";
                }
                if (result[1] != null)
                {
                    line += queryName + "3=" + result[1] + "\r\n";
                }
                if (result[2] != null)
                {
                    line += queryName + "4=" + result[2] + "\r\n";
                    line += queryName + "6=" + result[2] + "\r\n";
                }
            }
            return line;
        }
        return null;
    }

    /**
     * The local marker is deleted before the database copy is written. As a result, the version
     * check reads only what came from the database. If nothing was written, the backup copy finds
     * no source and the method returns FAILURE.
     */
    private static UpdateMarkerResult updateMarkerFile(String subDir, HubStatusDAOImpl.AgentName agentName, String markerBackupFilePath) throws IOException, ParserConfigurationException, SAXException {
        deleteMarkerFile(subDir);
        ConfigureCollector.getMarkerFileFromDbAndWriteToDisk(agentName);
        String queriesSchemaVersionInDb = null;
        String markerFile = getMarkerFileName();
        if (StringUtils.isBlank(markerFile)) {
            return UpdateMarkerResult.FAILURE;
        }
        String markerFilePath = ConfigureCollector.HUB_HOME + File.separator + "etc" + File.separator + subDir + File.separator + markerFile;
        queriesSchemaVersionInDb = getDbMarkerQueriesSchemaVersion(markerFilePath);
        logger.error("updateMarkerFile>> QueriesSchemaVersion in marker: {}", queriesSchemaVersionInDb);

        // A version already present means the marker is in the upgraded format, so NO_NEED is
        // returned and no backup is made.
        if (!StringUtils.isEmpty(queriesSchemaVersionInDb))
        {
            //We already have the right info in the marker file, so no need to take any action.
            return UpdateMarkerResult.NO_NEED;
        }
        //create a backup of current marker file
        if (!copyMarkerFile(subDir, markerBackupFilePath, CopyDirection.BACKUP)) {
            return UpdateMarkerResult.FAILURE;
        }
        String dbSensorFilePath = getDbSensorFilePath(agentName);
        UpdateMarkerResult result = UpdateMarkerResult.FAILURE;

        // extract query schema version
        String newQueriesSchemaVersion = getSensorQueriesSchemaVersion(dbSensorFilePath);

        // Without a version in the sensor config, the method returns FAILURE and the marker is
        // left unmodified.
        if (!StringUtils.isEmpty(newQueriesSchemaVersion)) {
            result = updateMarkerFileFromHubOneDotZero(markerFilePath, newQueriesSchemaVersion);
        }
        return result;
    }

    /**
     * BACKUP copies the marker at etc/<subDir>/<name> to the backup path, and RESTORE copies the
     * backup back. The method returns false for a blank marker name, a missing source file or any
     * exception, and returns true only after the copy succeeds.
     */
    private static boolean copyMarkerFile(String subDir, String markerBackupFilePath, CopyDirection copyDirection) {
        try {
            String markerFile = getMarkerFileName();
            if (StringUtils.isNotBlank(markerFile)) {
                String markerFilePath = ConfigureCollector.HUB_HOME + File.separator + "etc" + File.separator
                                        + subDir + File.separator + markerFile;
                File srcFile = new File(copyDirection == CopyDirection.BACKUP ? markerFilePath : markerBackupFilePath);
                String destFilePath = copyDirection == CopyDirection.BACKUP ? markerBackupFilePath : markerFilePath;
                if( ! srcFile.exists() ){
                    logger.error("copyMarkerFile>> marker file not found: {}", srcFile.getAbsolutePath());
                    return false;
                }
                Path target = Files.copy(Paths.get(srcFile.getAbsolutePath()), Paths.get(destFilePath), StandardCopyOption.REPLACE_EXISTING);
                logger.info("Copied marker file from {} to {}", srcFile.getAbsolutePath(), target);
                return true;
            }
        } catch (Exception ex) {
            logger.error("copyMarkerFile>> Copy marker file for collector: {}, Exception: \n {}", subDir, StringUtil.getFullStackTrace(ex));
        return false;
        }
        return false;
    }

    public static String getMarkerFileName() throws IOException, ParserConfigurationException, SAXException {
        String markerFile = ConfigureCollector.HUB_HOME + File.separator + "etc" + File.separator + "assets" + File.separator + MARKER_FILENAME;
        if (new File(markerFile).exists()) {
            return MARKER_FILENAME;
        }
        SensorConfig dbConfig = new SensorConfig(ConfigureCollector.SENSOR_FILE);

        markerFile = null;
        String jdbcUrl = dbConfig.getJdbcUrl();
        if (StringUtils.isNotBlank(jdbcUrl)) {
            markerFile = jdbcUrl.replaceAll("[://;]", "_");
        }

        logger.warn("getMarkerFileName>> Marker File: {}", markerFile);
        return markerFile;
    }
    /**
     * Checks a marker that is already on disk and does not back it up. A blank name returns
     * FAILURE, and a missing file returns NO_NEED. A marker without a version is rewritten using
     * the sensor config version.
     */
    public static UpdateMarkerResult validateMarkerFile(String subDir, HubStatusDAOImpl.AgentName agentName) throws IOException, ParserConfigurationException, SAXException {
        String queriesSchemaVersionInDb = null;
        String markerFileName = getMarkerFileName();
        if (StringUtils.isBlank(markerFileName)) {
            return UpdateMarkerResult.FAILURE;
        }
        String markerFilePath = ConfigureCollector.HUB_HOME + File.separator + "etc" + File.separator + subDir + File.separator + markerFileName;

        File markerFile = new File(markerFilePath);
        if ( ! markerFile.exists() ) {
            logger.debug("validateMarkerFile>> Do not validate marker file because it does not exist");
            return UpdateMarkerResult.NO_NEED;
        }

        UpdateMarkerResult result = UpdateMarkerResult.FAILURE;

        queriesSchemaVersionInDb = getDbMarkerQueriesSchemaVersion(markerFilePath);
        logger.error("validateMarkerFile>> QueriesSchemaVersion in marker file: {}", queriesSchemaVersionInDb);

        if(StringUtils.isEmpty(queriesSchemaVersionInDb))
        {
            String dbSensorFilePath = getDbSensorFilePath(agentName);
            String newQueriesSchemaVersion = getSensorQueriesSchemaVersion(dbSensorFilePath);
            if(!StringUtils.isEmpty(newQueriesSchemaVersion)) {
                result = updateMarkerFileFromHubOneDotZero(markerFilePath, newQueriesSchemaVersion);
            }
        }

        // For "events", the migration result replaces the rewrite result. For any other subDir the
        // method returns NO_NEED whatever the rewrite did.
        if(subDir.contentEquals("events"))
        {
            result = migrateSybaseFileMarkerContents(markerFilePath);
            return result;
        }

        return UpdateMarkerResult.NO_NEED;
    }

    /**
     * Reads the whole marker and passes it to updateAlertsQueryMarkers. It writes back only
     * non-blank output and then returns SUCCESS. It returns NO_NEED for non-event paths, missing
     * files or blank output, and FAILURE for any Throwable.
     */
    private static UpdateMarkerResult migrateSybaseFileMarkerContents( final String markerFilePath)
    {
        UpdateMarkerResult ret = UpdateMarkerResult.NO_NEED;
        try {
            // Only applicable for events marker
            if ( ! (StringUtils.isNotBlank(markerFilePath) && markerFilePath.contains("event")) )
                return ret;

            //read the marker file & update the alerts query markers
            File eventsMarkerFile = new File(markerFilePath);
            if(eventsMarkerFile.exists()) {
                String contents = Files.readString(eventsMarkerFile.toPath());
                 String out = ConfigureCollector.updateAlertsQueryMarkers(contents);
                 if(StringUtils.isNotBlank(out)) {
                     // TRUNCATE_EXISTING discards the old bytes, so shorter output leaves no
                     // trailing remnants.
                     Files.writeString(eventsMarkerFile.toPath(), out, StandardOpenOption.TRUNCATE_EXISTING);
                     ret = UpdateMarkerResult.SUCCESS;
                 }
            }
            else
                logger.error("migrateSybaseFileMarkerContents>> File not found: {}", eventsMarkerFile);

        }
        catch( final Throwable ex)
        {
            logger.error("migrateSybaseFileMarkerContents>> Failed : {}", ex);
            ret = UpdateMarkerResult.FAILURE;
        }

        logger.warn("migrateSybaseFileMarkerContents>> Status : {}", ret);
        return ret;
    }

    /**
     * All three collectors are processed before the results are combined. Any FAILURE makes the
     * overall result FAILURE, all NO_NEED means nothing is sent to the database, and otherwise the
     * result depends on backupMarkerFileToDbAtShutdown. Local markers are deleted on every path
     * that does not throw.
     */
    public static UpdateMarkerResult updateMarkersInDb(String assetsMarkerBackupFilePath, String eventsMarkerBackupFilePath, String opstatesMarkerBackupFilePath) throws IOException, ParserConfigurationException, SAXException {
        UpdateMarkerResult assetsResult = updateMarkerFile("assets", AgentName.ASSET_COLLECTOR, assetsMarkerBackupFilePath);
        UpdateMarkerResult eventsResult = updateMarkerFile("events", AgentName.EVENT_COLLECTOR, eventsMarkerBackupFilePath);
        UpdateMarkerResult opstatesResult = updateMarkerFile("opstates", AgentName.OPSTATE_COLLECTOR, opstatesMarkerBackupFilePath);
        UpdateMarkerResult result = UpdateMarkerResult.FAILURE;

        if ( UpdateMarkerResult.FAILURE != assetsResult &&
                UpdateMarkerResult.FAILURE != eventsResult &&
                UpdateMarkerResult.FAILURE != opstatesResult ) {
            if ( UpdateMarkerResult.NO_NEED == assetsResult &&
                    UpdateMarkerResult.NO_NEED == eventsResult &&
                    UpdateMarkerResult.NO_NEED == opstatesResult ) {
                result = UpdateMarkerResult.NO_NEED;
                logger.info("updateMarkerFile>> No need to update markers in DB");
            } else {
                HubRunningStatusDAOImpl hubRunningStatusDao = new HubRunningStatusDAOImpl();
                if(hubRunningStatusDao.backupMarkerFileToDbAtShutdown()) {
                    result = UpdateMarkerResult.SUCCESS;
                }
            }
        }

        if(result == UpdateMarkerResult.FAILURE) {
            logger.error("updateMarkerFile>> Fail to update markers in DB");
        }

        deleteMarkerFiles();

        return result;
    }

    /**
     * The restores run in order and stop at the first failure. In that case no database write
     * occurs and the result stays NO_NEED, not FAILURE.
     */
    public static UpdateMarkerResult rollbackMarkersInDb(String assetsMarkerBackupFilePath, String eventsMarkerBackupFilePath, String opstatesMarkerBackupFilePath) throws IOException, ParserConfigurationException, SAXException {
        UpdateMarkerResult result = UpdateMarkerResult.NO_NEED;
        if(copyMarkerFile("assets", assetsMarkerBackupFilePath, CopyDirection.RESTORE)
            && copyMarkerFile("events", eventsMarkerBackupFilePath, CopyDirection.RESTORE)
            && copyMarkerFile("opstates", opstatesMarkerBackupFilePath, CopyDirection.RESTORE)) {
            HubRunningStatusDAOImpl hubRunningStatusDao = new HubRunningStatusDAOImpl();
            result = hubRunningStatusDao.backupMarkerFileToDbAtShutdown() ? UpdateMarkerResult.SUCCESS : UpdateMarkerResult.FAILURE;
        }

        deleteMarkerFiles();

        return result;
    }

    /**
     * Removes etc/<subDir>/<marker name> if it exists. Exceptions, including failures to resolve
     * the name, are logged and not rethrown.
     */
    public static void deleteMarkerFile(String subDir) {
        try{
            String markerFile = getMarkerFileName();
            if (StringUtils.isNotBlank(markerFile)) {
                String markerFilePath = ConfigureCollector.HUB_HOME + File.separator + "etc" + File.separator + subDir + File.separator + markerFile;
                File file = new File(markerFilePath);
                logger.debug("about to delete marker file: {}",markerFile);
                if (file.exists()){
                    boolean result = file.delete();
                    logger.info("deleted marker file {} : result : {}", markerFile, result);
                }
            }
        }catch(Exception ex){
            logger.error("Exception deleting marker file for collector", ex);
        }
    }

    public static void deleteMarkerFiles(){
        // getMarkerFileName looks for the assets marker, so the assets marker goes last.
        deleteMarkerFile("events");
        deleteMarkerFile("opstates");
        deleteMarkerFile("assets");
    }

    /**
     * Chooses the source and destination roles in copyMarkerFile.
     */
    private  enum CopyDirection {
        BACKUP,
        RESTORE
    }

    /**
     * Picks the Sybase or SQL sensor config for the collector. Any agent other than the asset or
     * opstate collector gets the events file.
     */
    private static String getDbSensorFilePath(AgentName agentName)
    {
        boolean isSepmInstalledWithSqlDb = SepmDbConnector.isSepmInstalledWithSqlDb();
        if (!isSepmInstalledWithSqlDb)
        {
            if (AgentName.ASSET_COLLECTOR == agentName)
                return ConfigureCollector.SYBASE_ASSETS_DB_SENSOR_CONFIG_FILE;
            if (AgentName.OPSTATE_COLLECTOR == agentName)
                return ConfigureCollector.SYBASE_OPSTATES_DB_SENSOR_CONFIG_FILE;
            return ConfigureCollector.SYBASE_EVENTS_DB_SENSOR_CONFIG_FILE;
        }
        else
        {
            if (AgentName.ASSET_COLLECTOR == agentName)
                return ConfigureCollector.ASSETS_DB_SENSOR_CONFIG_FILE;
            if (AgentName.OPSTATE_COLLECTOR == agentName)
                return ConfigureCollector.OPSTATES_DB_SENSOR_CONFIG_FILE;
            return ConfigureCollector.EVENTS_DB_SENSOR_CONFIG_FILE;
        }
    }

    /**
     * Outcome of the marker operations. NO_NEED means nothing was changed, and the callers treat
     * it as distinct from SUCCESS when deciding whether to write to the database.
     */
    public enum UpdateMarkerResult
    {
        SUCCESS,
        FAILURE,
        NO_NEED
    }
}
