/*
 * Command-line tool, dispatched on args[0] in main, that configures a hub install and answers
 * one-shot requests from a parent process. install_configuration moves the database credentials
 * from ROOT.xml into sensor.xml, with the password re-encrypted under a new key. It then fills
 * placeholders in the JSON writer, uploader, bridge and logback files and records install status
 * in the database. The other commands read key=value lines from standard input up to a "$$=" line,
 * set the dbkey system property and open the database from SENSOR_FILE. They then update markers
 * or status rows, or write key=value replies ended by "$$=" to a named pipe.
 */
package com.lanretro.platform.hub;

import com.mashape.unirest.http.exceptions.UnirestException;
import com.lanretro.epmpclient.token.BearerToken;
import com.lanretro.lib.app.SimpleApplication;
import com.lanretro.lib.msg.Settings;
import com.lanretro.platform.bridge.common.MarkerSnapshotHelper;
import com.lanretro.platform.bridge.epmpclient.EpmpClientManager;
import com.lanretro.platform.bridge.sepmclient.SepmClientManager;
import com.lanretro.platform.bridge.tasks.BridgeConfigModule;
import com.lanretro.platform.common.db.DatabaseHelper;
import com.lanretro.platform.common.db.SepmDbConnector;
import com.lanretro.platform.hub.common.CloudEnrollmentInfo;
import com.lanretro.platform.hub.common.EpmpClientRegistrationTO;
import com.lanretro.platform.hub.common.EpmpCloudEnrollmentTO;
import com.lanretro.platform.hub.common.HubInstallStatusDAOImpl;
import com.lanretro.platform.hub.common.HubInstallStatusInfo;
import com.lanretro.platform.hub.common.HubRunningStatusDAOImpl;
import com.lanretro.platform.hub.common.HubStatusDAOImpl;
import com.lanretro.platform.hub.common.SensorConfig;
import com.lanretro.platform.hub.common.SepmProxy;
import com.lanretro.platform.hub.common.SepmServerDaoImpl;
import com.lanretro.platform.hub.common.UploaderConfigProperties;
import com.lanretro.platform.hub.util.FileUtils;
import com.lanretro.platform.hub.util.SepmProperties;
import com.lanretro.platform.hub.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.codec.Charsets;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ConfigureCollector {
    private static final Logger logger = LoggerFactory.getLogger(ConfigureCollector.class);
    /**
     * Every path below is built from this once, at class load. If the ProgramFiles environment
     * variable is unset, getenv returns null and each path begins with the text null.
     */
    public static final String HUB_HOME = System.getenv("ProgramFiles") + File.separator + "Symantec Endpoint Protection Cloud Hub";
    /**
     * Holds the database user, URL and password. configureSensorXmlFile fills them, and every
     * later command reads them back through SensorConfig to open the database.
     */
    public static final String SENSOR_FILE = HUB_HOME + File.separator + "etc" + File.separator + "sensor.xml";
    /**
     * The embedded-database variant. setupFilesForEmbeddedDb moves it over SENSOR_FILE, and
     * setupFilesForSqlDb deletes it, so after install only SENSOR_FILE remains.
     */
    public static final String SYBASE_SENSOR_FILE = HUB_HOME + File.separator + "etc" + File.separator + "sybase-sensor.xml";
    // Startup files (used to switch sql/sybase)
    private static final String STARTUP_FILE = HUB_HOME + File.separator + "etc" + File.separator + "startup.json";
    /**
     * Gets the same swap as SYBASE_SENSOR_FILE: it is moved over STARTUP_FILE for the embedded
     * database and deleted for SQL.
     */
    private static final String SYBASE_STARTUP_FILE = HUB_HOME + File.separator + "etc" + File.separator + "sybase-startup.json";

    // File to configure
    private static final String ASSET_JSON_WRITER_FILE = HUB_HOME + File.separator + "etc" + File.separator + "assets" + File.separator + "json-writer-config.json";
    /**
     * Like the assets file, these hold a quoted output file name that
     * configureJsonWriterConfigFile rewrites to carry the customer, domain and server IDs.
     */
    private static final String EVENT_JSON_WRITER_FILE = HUB_HOME + File.separator + "etc" + File.separator + "events" + File.separator + "json-writer-config.json";
    private static final String OPSTATE_JSON_WRITER_FILE = HUB_HOME + File.separator + "etc" + File.separator + "opstates" + File.separator + "json-writer-config.json";
    /**
     * Holds the hub-uploader-key, hub-jre-path and hub-shared-secret placeholders. storePassword
     * replaces the key first. configureJsonWriterConfigFile then fills the JRE path, reads the key
     * back and writes the secret made from it. validateInputKeys later compares callers' keys with
     * the stored values.
     */
    private static final String UPLOADER_CONFIG_FILE = HUB_HOME + File.separator + "etc" + File.separator + "uploader-config.conf";
    /**
     * Passed as -c to SimpleApplication.main by the marker and access-token commands.
     * configureBridgeConfigFile writes the port into it during install.
     */
    private static final String CONFIGURE_COLLECTOR_CONFIG_FILE = HUB_HOME + File.separator + "etc" + File.separator + "configure_collector.json";
    private static final String BRIDGE_CONFIG_FILE = HUB_HOME + File.separator + "etc" + File.separator + "bridge-config.json";
    private static final String LOGBACK_XML_FILE = HUB_HOME + File.separator + "etc" + File.separator + "logback_hub.xml";
    private static final String LOGBACK_CONFIGURER_XML_FILE = HUB_HOME + File.separator + "etc" + File.separator + "logback_collector_config.xml";

    // Definition of MSSQL database sensors
    public static final String EVENTS_DB_SENSOR_CONFIG_FILE = HUB_HOME + File.separator + "etc" + File.separator +
                                                              "events" + File.separator + "sensor-config.json";
    /**
     * setupFilesForEmbeddedDb deletes each of these SQL-variant files. Whichever variant survives
     * gets its TempSiteId placeholder rewritten during install.
     */
    public static final String ASSETS_DB_SENSOR_CONFIG_FILE = HUB_HOME + File.separator + "etc" + File.separator +
                                                              "assets" + File.separator + "sensor-config.json";
    public static final String OPSTATES_DB_SENSOR_CONFIG_FILE = HUB_HOME + File.separator + "etc" + File.separator +
                                                              "opstates" + File.separator + "sensor-config.json";

    // Definition of Sybase (embedded) database sensors
    public static final String SYBASE_EVENTS_DB_SENSOR_CONFIG_FILE = HUB_HOME + File.separator + "etc" + File.separator +
            "events" + File.separator + "sybase-sensor-config.json";
    public static final String SYBASE_ASSETS_DB_SENSOR_CONFIG_FILE = HUB_HOME + File.separator + "etc" + File.separator +
            "assets" + File.separator + "sybase-sensor-config.json";
    public static final String SYBASE_OPSTATES_DB_SENSOR_CONFIG_FILE = HUB_HOME + File.separator + "etc" + File.separator +
            "opstates" + File.separator + "sybase-sensor-config.json";

    // HUB DATA FOLDERS
    private static final String HUB_DATA_WORK_FOLDER = HUB_HOME + File.separator + "data" + File.separator + "work";
    private static final String HUB_DATA_UPLOAD_FOLDER = HUB_HOME + File.separator + "data" + File.separator + "upload";

    // Strings used for modifications of files
    private static final String TEMPORARY_SITE_ID_VALUE = "TempSiteId";
    /**
     * Condition text holding the placeholder. With no site ID it becomes
     * TEMPORARY_SITE_ID_ERROR_STRING in the events file and ASSETS_TEMPORARY_SITE_ID_ERROR_STRING
     * in the assets and opstates files.
     */
    private static final String TEMPORARY_SITE_ID_STRING = "SITE_ID = 'TempSiteId'";
    private static final String TEMPORARY_SITE_ID_ERROR_STRING = "SITE_ID != 'TempSiteId'";
    private static final String ASSETS_TEMPORARY_SITE_ID_ERROR_STRING = "'TempSiteId' !";
    /**
     * The same placeholder in doubled single quotes. Only configureDbSensorConfigFile swaps this
     * form, to TEMPORARY_SITE_IDX_ERROR_STRING, alongside the plain SITE_ID form.
     */
    private static final String TEMPORARY_SITE_IDX = "SITE_IDX = ''TempSiteId''";
    private static final String TEMPORARY_SITE_IDX_ERROR_STRING = "SITE_IDX != ''TempSiteId''";
    /**
     * The pattern spans from the port key to the last digit on its line, and
     * configureBridgeConfigFile replaces that whole span.
     */
    private static final String BRIDGE_SEPM_RMM_CONFIG = "sepm.rmmwebservices.port.*\\d+";
    /**
     * The patterns here are searched for in the logback files. ROOT_LEVEL and the logger prefix
     * below are fixed starts that configureLogbackXmlFile completes with the level and the closing
     * quote.
     */
    private static final String ROOT_LEVEL_CONFIG = "<root level=\".*\">";
    private static final String ROOT_LEVEL = "<root level=\"";
    private static final String SYMANTEC_LOGGER_CONFIG = "<logger name=\"com\\.lanretro\\.platform\\.*\" level=\".*\"/>";
    private static final String SYMANTEC_LOGGER = "<logger name=\"com.lanretro.platform\" level=\"";
    /**
     * Arguments for the prunsrv executable in storePassword. The second is completed with the
     * Base64 key and an escaped closing quote, which gives a dbkey JVM option.
     */
    private static final String PRUNSRV_PARAMETER_1 = "//US//sepbridgesrv";
    private static final String PRUNSRV_PARAMETER_2 = "++JvmOptions=-Ddbkey=\\\"";

    /**
     * Rows come newest first by LASTRUNGMT. getMarkerFileFromDbAndWriteToDisk binds the agent's
     * enum name to the placeholder and writes only the first row.
     */
    private static final String MARKER_FILE_QUERY = "select CONTENT from AGENTSTATUS with (NOLOCK) where AGENTNAME=? ORDER BY LASTRUNGMT DESC ";

    /**
     * Byte length of both the AES key slice and the IV in aesEncrypt and aesDecrypt. 16 bytes is
     * one AES block and a 128-bit key.
     */
    private static final int SECRET_KEY_IV_BYTE_LENGTH = 16;

    /**
     * These names are compared with args[0] ignoring case, so INSTALL_CONFIGURATION selects the
     * same branch as install_configuration.
     */
    private static final String COMMAND_INSTALL_CONFIGURATION = "install_configuration";
    private static final String COMMAND_GET_PROXY_AUTH = "get_proxy_auth";
    private static final String COMMAND_GET_ACCESS_TOKEN = "get_access_token";
    private static final String COMMAND_UPDATE_AGENT_STATUS = "update_agent_status";
    private static final String COMMAND_UPDATE_DB_MARKERS = "update_db_markers";
    private static final String COMMAND_ROLLBACK_DB_MARKERS = "rollback_db_markers";
    private static final String COMMAND_VERIFY_DBKEY = "verify_dbkey";
    /**
     * Keys read from standard input by parseInput, or written as key=value lines in the pipe
     * replies. HUB_LOG_LEVEL and the marker backup keys are read from system properties instead.
     */
    private static final String HUB_MICROSERVICE_BOOTSTRAP_URL_KEY = "hub.microservice.bootstrap.url";
    private static final String HUB_MICROSERVICE_SERVER_HOST_KEY = "hub.microservice.server.host";
    private static final String HUB_PIPE_NAME = "hub.pipe.name";
    private static final String HUB_USE_NAMED_PIPE = "hub.use.named.pipe";
    private static final String HUB_ACCESS_TOKEN_KEY = "hub.access.token";
    private static final String HUB_ACCESS_TOKEN_VALID_SECONDS_KEY = "hub.access.token.valid.seconds";
    private static final String HUB_EPMP_CUSTOMER_ID_KEY = "hub.epmp.customerId";
    private static final String HUB_EPMP_DOMAIN_ID_KEY = "hub.epmp.domainId";
    private static final String HUB_PROXY_AUTH_KEY = "hub.proxy.auth";
    private static final String HUB_PROXY_USERNAME_KEY = "hub.proxy.user";
    private static final String HUB_PROXY_PASSWORD_KEY = "hub.proxy.password";
    private static final String HUB_PROXY_HOST_KEY = "hub.proxy.host";
    private static final String HUB_PROXY_PORT_KEY = "hub.proxy.port";
    private static final String HUB_LOG_LEVEL = "hub.log.loglevel";
    private static final String HUB_MARKER_BACKUP_FOLDER = "hub.marker.backup.folder";
    private static final String HUB_ASSETS_MARKER_BACKUP_FILE = "hub.assets.marker.backup.file";
    private static final String HUB_EVENTS_MARKER_BACKUP_FILE = "hub.events.marker.backup.file";
    private static final String HUB_OPSTATES_MARKER_BACKUP_FILE = "hub.opstates.marker.backup.file";
    
    /**
     * Key of the single data line in the verifyDbKey reply.
     */
    private static final String HUB_DBKEY_RESULT_KEY = "hub.dbkey.result";

    /**
     * Used when the hub.log.loglevel system property is unset.
     */
    private static final String DEFAULT_HUB_LOG_LEVEL = "WARN";
    /**
     * Each file name is joined to the backup folder in handleMarkerFilesUpdate when the matching
     * hub.*.marker.backup.file property is unset.
     */
    private static final String DEFAULT_HUB_ASSETS_MARKER_BACKUP_FILE = "assets_marker_upgrade_backup.json";
    private static final String DEFAULT_HUB_EVENTS_MARKER_BACKUP_FILE = "events_marker_upgrade_backup.json";
    private static final String DEFAULT_HUB_OPSTATES_MARKER_BACKUP_FILE = "opstates_marker_upgrade_backup.json";

    /**
     * main
     *
     *
     * @param args
     *   /install_configuration : sepm root xml file: sensor.xml.file: prunsrv.exe path: {jre_folder}
     *
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws IOException
     * @throws TransformerException
     * @throws DOMException
     * @throws GeneralSecurityException 
     */
    public static void main(String[] args)
            throws ParserConfigurationException, SAXException, IOException, TransformerException, DOMException,
                    GeneralSecurityException, SQLException, ClassNotFoundException, UnirestException
    {
        // A missing command only logs and returns, and nothing is configured.
        if (null == args || args.length < 1) {
            logger.info("errorMsg=Invalid input");
            return;
        }
        logger.error("command: " + args[0]);

        try {
            // Set system property to indicate this is Instance tool
            System.setProperty("hub.instance.tool", "1");
            // TLS connections made in this process check server certificates against the Windows
            // root certificate store instead of the JRE's own trust store.
            System.setProperty("javax.net.ssl.trustStoreType", "Windows-ROOT");

            // install SEPM Cloud HUB
            String stage = args[0];
            // install_configuration takes arg1 ROOT.xml, arg2 the sensor.xml to rewrite, arg3 the
            // prunsrv executable, arg4 the JRE folder and an optional arg5 temp folder. Unlike the
            // other commands it returns normally instead of calling System.exit.
            if (stage.equalsIgnoreCase(COMMAND_INSTALL_CONFIGURATION)) {
                BridgeConfigModule.writeLogHeader();
                // Fewer than five arguments returns before any file is touched.
                if (args.length < 5) {
                    logger.error("ConfigureCollector> main>> Invalid input, expects 5 or more input(s).");
                    logger.error("ConfigureCollector> main>> Expected inputs are, arg0: install_configuration; args1: ROOT.xml; args2: sensor.xml; args3: prunsrv.exe; arg4: {jre_folder}");
                    return;
                }

                String systemTempDir = System.getProperty("java.io.tmpdir");
                // A sixth argument replaces java.io.tmpdir as the temp folder handed to
                // HubInstallStatusInfo.
                if (args.length >= 6) {
                    systemTempDir = args[5];
                }

                logger.info("ConfigureCollector> main>> Valid input. Configuring hub started...");
                // The same flag picks the file set to keep here, and later the SQL or embedded
                // sensor-config files to edit.
                boolean isSepmInstalledWithSqlDb = SepmDbConnector.isSepmInstalledWithSqlDb();
                if (isSepmInstalledWithSqlDb) {
                    logger.info("Sepm is installed with SQL DB, so setting up the environment accordingly;");
                    setupFilesForSqlDb();
                } else {
                    logger.info("Sepm is installed with Embedded DB, so setting up the environment accordingly.");
                    setupFilesForEmbeddedDb();
                }

                // Input xml files.
                File sepmRootXmlFile = new File(args[1]);   // Path to ROOT.xml
                File outputxmlFile = new File(args[2]);     // Sensor.xml
                // Must run first. It writes the credentials into sensor.xml, sets the dbkey
                // property and replaces hub-uploader-key. configureJsonWriterConfigFile needs all
                // three to open the database and build the shared secret. Each step rethrows its
                // errors, so a failure here stops the later steps.
                configureSensorXmlFile(sepmRootXmlFile, outputxmlFile, args[3]);
                // Update the hub install status info into the SEPM database
                configureJsonWriterConfigFile(systemTempDir, getSepmServerHomeDir(sepmRootXmlFile), args[4]);
                // Update the db sensor to use the Monitor Site ID
                configureDbSensorConfigFile(isSepmInstalledWithSqlDb);
                configureAssetsDbSensorConfigFile(isSepmInstalledWithSqlDb);
                configureOpstatesDbSensorConfigFile(isSepmInstalledWithSqlDb);
                // Update the SEPM port number in the bridge-config.json file
                configureBridgeConfigFile();
                configureLogbackXmlFile();
                logger.info("ConfigureCollector> main>> Valid input. Configuring hub done!");
            } else if (stage.equalsIgnoreCase(COMMAND_UPDATE_DB_MARKERS)
                || stage.equalsIgnoreCase(COMMAND_ROLLBACK_DB_MARKERS)) {
                // update/rollback DB markers to DB and back up the markers to local file
                handleMarkerFilesUpdate(stage);
            } else if (stage.equalsIgnoreCase(COMMAND_GET_ACCESS_TOKEN)
                || stage.equalsIgnoreCase(COMMAND_GET_PROXY_AUTH)
                || stage.equalsIgnoreCase(COMMAND_UPDATE_AGENT_STATUS)
                || stage.equalsIgnoreCase(COMMAND_VERIFY_DBKEY)) {
                // Every command in this branch except get_access_token writes the log header.
                if (!stage.equalsIgnoreCase(COMMAND_GET_ACCESS_TOKEN)) {
                    // No log header is written for get_access_token
                    BridgeConfigModule.writeLogHeader();
                }

                // update_agent_status needs args[1]. Without it the process exits with status 1.
                if (stage.equalsIgnoreCase(COMMAND_UPDATE_AGENT_STATUS) && args.length < 2) {
                    logger.error("main>> Invalid input, expects 2 or more input(s).");
                    logger.error("main>> Expected inputs are, arg0: " + stage + "; args1: {agent_status}");
                    System.exit(1);
                }

                // The handler returns here after success, after its early returns on bad input and
                // after the exceptions it catches. In each of those cases the uploader status
                // update and exit 0 follow.
                if (stage.equalsIgnoreCase(COMMAND_GET_PROXY_AUTH)) {
                    // Get proxy configuration info from SEPM and send it back
                    getProxyAuthInfoHandler();
                    updateAuEuStatusToActive();
                    System.exit(0);
                } else if (stage.equalsIgnoreCase(COMMAND_VERIFY_DBKEY)) {
                    // verify_dbkey, get_access_token and update_agent_status end the process
                    // inside their handlers with exit 0. The exception is their early returns on
                    // bad input, which come back here and let main finish.
                    verifyDbKey();
                } else if (stage.equalsIgnoreCase(COMMAND_GET_ACCESS_TOKEN)) {
                    getAccessTokenCmdHandler();
                } else if (stage.equalsIgnoreCase(COMMAND_UPDATE_AGENT_STATUS)) {
                    // Update agent status
                    if (!args[1].equals(HubStatusDAOImpl.InstallStatusCode.NOTINSTALLED.name())
                        && !args[1].equals(HubStatusDAOImpl.InstallStatusCode.INSTALLED.name())) {
                        // Only the exact upper-case names NOTINSTALLED and INSTALLED pass, since
                        // equals is case-sensitive. Anything else logs and returns without reading
                        // input.
                        logger.error("main>> unsupported statusCode: " + args[1]);
                        return;
                    }

                    HubStatusDAOImpl.InstallStatusCode statusCode = null;
                    try {
                        statusCode = HubStatusDAOImpl.InstallStatusCode.valueOf(args[1]);
                        updateAgentInstallStatus(statusCode);
                    }
                    catch (Exception ex) {
                        logger.error("main>> Invalid statusCode: {}", args[1]);
                    }
                }
            }
        } finally {
            // Logged when main returns or throws. It is not logged when a handler ends the process
            // with System.exit, since exit does not return and finally blocks do not run.
            logger.info("ConfigureCollector> main>> exit.");
        }
    }

    /**
     * Restores one collector's checkpoint file from the newest AGENTSTATUS row for that agent. The
     * callback counts its calls, writes only the first content and logs any later ones. The file
     * lands at HUB_HOME\etc\<assets|events|opstates>\database-checkpoint.properties and is written
     * only if absent, so an existing checkpoint is never overwritten. SQL errors are logged, not
     * thrown.
     */
    public static void getMarkerFileFromDbAndWriteToDisk(final HubStatusDAOImpl.AgentName agentName) {

        if(null == agentName){
            logger.warn("getMarkerFileFromDbAndWriteToDisk>> Invalid agent name.");
            return;
        }
        try {
            DatabaseHelper.executeQuery(MARKER_FILE_QUERY, new DatabaseHelper.SQLCallback() {
                // As a field of the anonymous class, the counter keeps its value across callback
                // calls. That is what limits writing to the first, newest row.
                int count = 0;

                @Override
                public void callback(Connection conn, ResultSet rset) throws SQLException {
                    byte[] content = rset.getBytes("content");
                    if (++count == 1) { // Only accept first result
                        writeContentToMarkerFile(content);
                    } else {
                        logger.warn("getMarkerFileFromDbAndWriteToDisk>> Multiple records detected for {}",agentName.name());
                    }
                }
                
                
                private void writeContentToMarkerFile(byte[] content) {
                    try {
                        // Null or zero-length content writes nothing and only logs.
                        if(null != content && content.length > 0){
                            SensorConfig config = new SensorConfig(SENSOR_FILE);
                            String markerFile = "database-checkpoint.properties";
                            String collectorType = "";
                            // Only the three collector agents map to a folder; uploaders are
                            // logged and skipped. Example: EVENT_COLLECTOR gives
                            // HUB_HOME\etc\events\database-checkpoint.properties.
                            if(agentName.equals(HubStatusDAOImpl.AgentName.ASSET_COLLECTOR)){
                                collectorType = "assets";
                            }
                            else if(agentName.equals(HubStatusDAOImpl.AgentName.EVENT_COLLECTOR)){
                                collectorType = "events";
                            }
                            else if(agentName.equals(HubStatusDAOImpl.AgentName.OPSTATE_COLLECTOR)){
                                collectorType = "opstates";
                            }
                            else{
                                logger.warn("getMarkerFileFromDbAndWriteToDisk>> Invalid agent name: {}", agentName.name());
                                return;
                            }
                            String markerFilePath = HUB_HOME + File.separator + "etc" + File.separator + collectorType + File.separator + markerFile;
                            File file = new File(markerFilePath);
                            // createNewFile returns true only if this call created the file, so
                            // bytes are written only into a file made here.
                            if(!file.exists()){
                                if(file.createNewFile()){
                                    FileUtils.writeByteArrayToFile(markerFilePath, content);
                                }
                            }
                            else{
                                logger.warn("getMarkerFileFromDbAndWriteToDisk>> File path:"+ markerFilePath +"  already  exists  so skip writing it to the disk ");
                            }
                        }
                        else{
                            logger.warn("getMarkerFileFromDbAndWriteToDisk>> Content present in the db is null, so skipping writing to disk.");
                        }
                    }catch(ParserConfigurationException | SAXException | IOException ex){
                        logger.error("getMarkerFileFromDbAndWriteToDisk>> Error occured while writing the file contents to disk:"+ex.getMessage());
                    }
                }
            }, new Object[] { agentName.name() });
        } catch (SQLException ex){
            logger.error("getMarkerFileFromDbAndWriteToDisk>> Error occured while trying to get  the file contents from db."+ex.getMessage());
        }
    }

    /**
     * Converts the Sybase alerts query markers to the MSSQL format
     *
     *
     * @param input
     * @return updated contents
     */
    public static String updateAlertsQueryMarkers(String input) {
        // Returns "" when nothing should change, and the converted text otherwise. Callers must
        // read "" as "leave the file alone", not as an empty marker file.
        logger.warn("updateAlertsQueryMarkers> Checking.");
        // Key 6 marks the old format, so text without it is taken as already converted.
        if (input == null || input.contains("[0010_AlertsQuery]6") == false) {
            logger.warn("updateAlertsQueryMarkers> Already updated.");
            return "";
        }

        // Key 3 with 32 hex digits holds the alert index, and key 4 with digits holds the
        // timestamp. The converted text carries them as keys 2 and 3.
        String sybaseAlertsQueryParam3 = "\\[0010_AlertsQuery\\]3=([0-9A-Fa-f]{32})";   // Reg exp corresponds to alert IDx
        String sybaseAlertsQueryParam4 = "\\[0010_AlertsQuery\\]4=(\\d+)";              // Reg exp corresponds to alert timestamp
        String sybaseAlertsQueryParam256 = "\\[0010_AlertsQuery\\][2|5|6]=\\d+";        // Reg exp corresponds to alert params 2, 5 and 6

        // Text naming jdbc:sqlanywhere, in any case, goes straight to conversion. Otherwise all
        // three patterns must each occur somewhere; find() searches the whole text, not single
        // lines.
        if (!input.toLowerCase().contains("jdbc:sqlanywhere")) {
            logger.warn("updateAlertsQueryMarkers> Sybase JDBC tag not found");
            if (!Pattern.compile(sybaseAlertsQueryParam3).matcher(input).find()
                || !Pattern.compile(sybaseAlertsQueryParam4).matcher(input).find()
                || !Pattern.compile(sybaseAlertsQueryParam256).matcher(input).find()) {
                logger.warn("updateAlertsQueryMarkers> Sybase alert query markers not found");
                return "";
            }
        }

        logger.warn("updateAlertsQueryMarkers> Sybase Alert query marker contents found");
        StringBuilder output = new StringBuilder();
        try {
            // lines() splits on \n, \r or \r\n. Each output line ends with System.lineSeparator(),
            // which is \r\n on Windows.
            Stream<String> lines = input.lines();
            lines.forEach((line) -> {
                // Check for matching strings
                if(line.matches(sybaseAlertsQueryParam3)) {
                    String alertsIdx = line.replaceAll(sybaseAlertsQueryParam3, "$1");
                    // MSSQL format of parameter 2
                    String msSqlAlertsQueryParam2 = "[0010_AlertsQuery]2=";
                    output.append(msSqlAlertsQueryParam2 + alertsIdx + System.lineSeparator());
                }
                else if (line.matches(sybaseAlertsQueryParam4)) {
                    String timestamp = line.replaceAll(sybaseAlertsQueryParam4, "$1");
                    // MSSQL format of parameter 3
                    String msSqlAlertsQueryParam3 = "[0010_AlertsQuery]3=";
                    output.append(msSqlAlertsQueryParam3 + timestamp + System.lineSeparator());
                }
                else if (line.matches(sybaseAlertsQueryParam256)) {
                    // for params 2, 5 and 6. Not needed for MSSQL
                }
                else {
                    // All other parameters are retained as is
                    output.append(line + System.lineSeparator());
                }
            });
            logger.warn("updateAlertsQueryMarkers> Sybase Events Marker File: \n{} \nUpdated file:{}", input, output);
        } catch (Exception ex) {
            // On an exception the partly built output is still returned, not "".
            logger.error("updateAlertsQueryMarkers> Failed {} Input:{} Output:{}", ex, input, output);
        }
        return output.toString();
    }

    /**
     * Update au/eu/ou status to "active" if this server is reporting hub.
     *
     */
    private static void updateAuEuStatusToActive() {
        // Only when SepmClientManager reports that this server should run the hub are the three
        // uploader agents set to ACTIVE, all with one timestamp. Collector rows are left as they
        // are. Any Throwable is logged as a warning, so this step never changes how get_proxy_auth
        // ends.
        logger.info("updateAuEuStatusToActive>> Updating Asset-U/Event-U/Opstate-U status.");
        try {
            // get_proxy_auth runs without the framework: BridgeConfigModule is made with the managing server's
            // port only, without its init (no enrollment check or bootstrap)
            new BridgeConfigModule(new Settings(Collections.singletonMap(BridgeConfigModule.SEPM_RMM_PORT, SepmProperties.getRmmPort())));
            String serverId = SepmProperties.getServerId();
            if (SepmClientManager.getInstance().getShouldHubRun(serverId)) {
                HubRunningStatusDAOImpl hubRunningStatusDao = new HubRunningStatusDAOImpl();
                long currentTime = System.currentTimeMillis();
                hubRunningStatusDao.setHubStatusInfo(currentTime,HubStatusDAOImpl.RunningStatusCode.ACTIVE.getValue(),
                        HubStatusDAOImpl.AgentName.ASSET_UPLOADER.name());
                hubRunningStatusDao.setHubStatusInfo(currentTime,HubStatusDAOImpl.RunningStatusCode.ACTIVE.getValue(),
                        HubStatusDAOImpl.AgentName.EVENT_UPLOADER.name());
                hubRunningStatusDao.setHubStatusInfo(currentTime,HubStatusDAOImpl.RunningStatusCode.ACTIVE.getValue(),
                        HubStatusDAOImpl.AgentName.OPSTATE_UPLOADER.name());
                logger.info("updateAuEuStatusToActive>> Updating Asset-U/Event-U/Opstate-U status done!");
            } else {
                logger.debug("updateAuEuStatusToActive>> This server {} is not the reporting hub. Skipping Asset-U/Event-U/Opstate-U status update to 'active'", serverId);
            }
        }
        catch (Throwable thr) {
            logger.warn("updateAuEuStatusToActive>> Skipping Asset-U/Event-U/Opstate-U status update to 'active' due to error: {}", thr.getMessage());
        }
    }

    /**
     * 
     *  update the Db markers and backup it to local disk
     * 
     * @throws IOException
     * @throws SQLException
     * @throws ParserConfigurationException
     * @throws SAXException
     */
    private static void handleMarkerFilesUpdate(String command) throws IOException, SQLException, ParserConfigurationException, SAXException {
        // Starts at NO_NEED, so early returns such as a blank db key end without the -1 exit. Only
        // a FAILURE result from the helper, or a caught exception, exits with -1.
        MarkerSnapshotHelper.UpdateMarkerResult result = MarkerSnapshotHelper.UpdateMarkerResult.NO_NEED;

        try
        {
            BridgeConfigModule.writeLogHeader();

            // Blocks on standard input for up to about 61 seconds, and hub.db.key is required.
            HashMap<String, String> inputMap = getInputValues();
            String inputDbKey = inputMap.get("hub.db.key");
            if (StringUtils.isBlank(inputDbKey)) {
                logger.error("handleMarkerFilesUpdate>> Invalid input.");
                return;
            }
            // Set before SensorConfig and the framework start, as in the other commands, since
            // storePassword stored the password encrypted under this key.
            System.setProperty("dbkey", inputDbKey);

            SensorConfig dbConfig = new SensorConfig(ConfigureCollector.SENSOR_FILE);
            SepmDbConnector.initialize(dbConfig.getJdbcUrl(), dbConfig.getUsername(),
                dbConfig.getPassword());

            String[] argsForSimpleApplication = new String[] { "-c", ConfigureCollector.CONFIGURE_COLLECTOR_CONFIG_FILE };
            // Starts the framework from configure_collector.json in this process before the
            // reporting check and the marker work run.
            SimpleApplication.main(argsForSimpleApplication);

            // A server that is not the reporting hub exits with status 0, so this is not counted
            // as a failure.
            if(!isReportingHub()){
                logger.error("handleMarkerFilesUpdate> Abort because it is not reporting server!");
                System.exit(0);
            }

            // Example with no properties set: the assets backup goes to
            // HUB_HOME\etc\assets_marker_upgrade_backup.json. hub.marker.backup.folder moves all
            // three files, and each hub.*.marker.backup.file renames one.
            String hubMarkerBackFolder = System.getProperty(HUB_MARKER_BACKUP_FOLDER, HUB_HOME + File.separator + "etc");
            String assetsMarkerBackupFilePath = hubMarkerBackFolder + File.separator + System.getProperty(HUB_ASSETS_MARKER_BACKUP_FILE, DEFAULT_HUB_ASSETS_MARKER_BACKUP_FILE);
            String eventsMarkerBackupFilePath = hubMarkerBackFolder + File.separator + System.getProperty(HUB_EVENTS_MARKER_BACKUP_FILE, DEFAULT_HUB_EVENTS_MARKER_BACKUP_FILE);
            String opstatesMarkerBackupFilePath = hubMarkerBackFolder + File.separator + System.getProperty(HUB_OPSTATES_MARKER_BACKUP_FILE, DEFAULT_HUB_OPSTATES_MARKER_BACKUP_FILE);

            // main calls this only for the two marker commands. Any other command would leave
            // result at NO_NEED.
            if(command.equalsIgnoreCase(COMMAND_UPDATE_DB_MARKERS)){
                result = MarkerSnapshotHelper.updateMarkersInDb(assetsMarkerBackupFilePath,
                                                                eventsMarkerBackupFilePath,
                                                                opstatesMarkerBackupFilePath);
            } else if(command.equalsIgnoreCase(COMMAND_ROLLBACK_DB_MARKERS)){
                result = MarkerSnapshotHelper.rollbackMarkersInDb(assetsMarkerBackupFilePath,
                                                                  eventsMarkerBackupFilePath,
                                                                  opstatesMarkerBackupFilePath);
            }

            logger.info("handleMarkerFilesUpdate> Valid input. Updating hub marker files done!");
        } catch(Exception ex){
            logger.error("handleMarkerFilesUpdate>> exception: " + ex.getMessage());
            // Any exception counts as failure and leads to exit -1 below.
            result = MarkerSnapshotHelper.UpdateMarkerResult.FAILURE;
        }

        // Exit with -1 on failure
        if(MarkerSnapshotHelper.UpdateMarkerResult.FAILURE == result){
            System.exit(-1);
        }
    }

    /**
     * Splits a line at the first '=' and keeps it only for a listed key, matched ignoring case but
     * stored as written. Example: hub.db.key=ab=cd stores value ab=cd. A line with no '=' or
     * starting with '=' is ignored, and so is the $$= terminator, since $$ is not listed. A
     * repeated key keeps its last value.
     */
    private static void parseInput(String inputLine, HashMap<String, String> inputMap) {
        int offset = inputLine.indexOf('=');
        if (offset > 0) {
            String key = inputLine.substring(0, offset);
            String value = inputLine.substring(offset + 1);
            if (key.equalsIgnoreCase("hub.db.key")
                || key.equalsIgnoreCase(HUB_PROXY_AUTH_KEY)
                || key.equalsIgnoreCase(HUB_MICROSERVICE_BOOTSTRAP_URL_KEY)
                || key.equalsIgnoreCase(HUB_PIPE_NAME)
                || key.equalsIgnoreCase(HUB_USE_NAMED_PIPE)
                || key.equalsIgnoreCase("hub.uploader.key")
                || key.equalsIgnoreCase("hub.shared.secret")) {
                inputMap.put(key, value);
            }
        }
    }

    /**
     * From a given full path of SEPM server ROOT xml file (typically ROOT.xml),
     * this method returns the tomcat home directory full path.
     * 
     * Note, a typical ROOT.xml full path will be like this:
     * "C:\Program Files\Symantec Endpoint Protection Manager\tomcat\webapps\ROOT\WEB-INF\classes\resources\config.xml"
     * And tomcat root folder here is: C:\Program Files\Symantec Endpoint Protection Manager\tomcat
     * 
     * @param sepmRootXmlFile
     * @return
     */
    private static String getSepmServerHomeDir(File sepmRootXmlFile) {
        // Returns "" for null input, a blank canonical path, an IO error, or a path where tomcat
        // does not appear after position 0. The result goes to HubInstallStatusInfo as the server
        // home.
        String sepmHomeDir = "";
        if(sepmRootXmlFile == null) {
            logger.error("ConfigureCollector> getSepmServerHomeDir>> Invalid input. sepmRootXmlFile is null.");
        } else {
            try {
                String rootXmlFilePath = sepmRootXmlFile.getCanonicalPath();
                if(StringUtils.isBlank(rootXmlFilePath)) {
                    logger.error("ConfigureCollector> getSepmServerHomeDir>> Invalid input. sepmRootXmlFile: " + sepmRootXmlFile.toString());
                } else {
                    // The root path ends with the first occurrence of "tomcat" string
                    int index = rootXmlFilePath.indexOf("tomcat");
                    if(index > 0) {
                        // Example: C:\A\tomcat\webapps\ROOT\x.xml gives index 5, and substring(0,
                        // 11) yields C:\A\tomcat. The match is case-sensitive.
                        sepmHomeDir = rootXmlFilePath.substring(0, index + "tomcat".length());
                    } else {
                        logger.error("ConfigureCollector> getSepmServerHomeDir>> Invalid input. rootXmlFilePath: " + rootXmlFilePath);
                    }
                }
            } catch (IOException iex) {
                logger.error("ConfigureCollector> getSepmServerHomeDir>> IOException: {}" + iex.getMessage());
            }
        }
        logger.info("ConfigureCollector> getSepmServerHomeDir>> sepmHomeDir: " + sepmHomeDir);
        return sepmHomeDir;
    }

    /**
     * Generates a random secret key and returns it encrypted with the given uploader key.
     * 
     * @param uploaderKeyHex
     * @return
     */
    private static String genHubSecretKey(String uploaderKeyHex) {
        // Returns Base64 of ciphertext followed by IV. A 16-byte random secret pads to 32 cipher
        // bytes, and with the 16-byte IV that is 48 bytes, or 64 characters. The AES key is the
        // first 16 bytes of SHA-256 over the uploader key bytes, as in aesEncrypt.
        // getDecryptedSecretKeyBytes later reverses this to recover the secret.
        if (uploaderKeyHex == null) {
            logger.error("ConfigureCollector> genHubSecretKey>> Error: uploader key is null.");
            return null;
        }

        // The uploader key arrives as hex; the 32 hex characters written by storePassword decode
        // to 16 bytes.
        byte[] uploaderKeyBytes = StringUtil.fromHexString(uploaderKeyHex);
        byte[] secretKeyBytes = generateRandomBytes(SECRET_KEY_IV_BYTE_LENGTH);
        byte[] ivBytes = generateRandomBytes(SECRET_KEY_IV_BYTE_LENGTH);
        // Encrypt the secret key using uploader key and iv specified
        String newSecretKey = aesEncrypt(secretKeyBytes, uploaderKeyBytes, ivBytes);
        if(StringUtils.isEmpty(newSecretKey)) {
            logger.error("ConfigureCollector> generateHubUploaderSecretKey>> Encrypt failed, new secret key is empty.");
        }

        return newSecretKey;
    }

    /**
     * Configure Json Writer Config File
     * 
     * @param systemTempDir
     * @param sepmServerHomeDir
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws IOException
     * @throws TransformerException
     * @throws DOMException
     * @throws SQLException 
     * @throws ClassNotFoundException 
     */
    private static void configureJsonWriterConfigFile(String systemTempDir,
                                                        String sepmServerHomeDir,
                                                        String jreFolderPath)
    throws ParserConfigurationException, SAXException, IOException, TransformerException, DOMException, SQLException, ClassNotFoundException
    {
        // Must run after configureSensorXmlFile. It reads the credentials in SENSOR_FILE, needs
        // the dbkey property and builds the shared secret from the uploader key written there.
        // Errors are logged with their stack trace and rethrown, which stops main before the later
        // steps.
        final String logPrefix = "ConfigureCollector> configureJsonWriterConfigFile>>";
        logger.warn("{} Updating archive configuration file(s)...", logPrefix);

        try {
            // DB Initialize
            // Get db driver and connect string from sensor.xml
            SensorConfig dbConfig = new SensorConfig(SENSOR_FILE);

            logger.warn("{} Initializing database connection...", logPrefix);
            SepmDbConnector.initialize(dbConfig.getJdbcUrl(), dbConfig.getUsername(), dbConfig.getPassword());
            // The connection only proves the credentials work and is closed at once. If it fails,
            // the method throws before any file is changed.
            try (Connection dbConn = SepmDbConnector.getNewConnection()) {
                logger.warn("{} Initializing database connection done!", logPrefix);
            }

            logger.warn("{} Updating cloud hub install information into SEPM database....", logPrefix);
            // Update cloud hub status into db
            HubInstallStatusInfo hubInstallStatusInfo = new HubInstallStatusInfo();
            hubInstallStatusInfo.updateHubInstallStatusInfo(systemTempDir, sepmServerHomeDir);
            logger.warn("{} Updating cloud hub install information into SEPM database done!", logPrefix);

            logger.warn("{} Loading cloud enrollment information from SEPM database....", logPrefix);
            CloudEnrollmentInfo enrollmentInfo = new CloudEnrollmentInfo();
            logger.warn("{} Loading cloud enrollment information from SEPM database done!", logPrefix);

            // Get Cloud customer Id
            EpmpCloudEnrollmentTO enrollmentTo = enrollmentInfo.getEpmpCloudEnrollmentDetails();
            String customerId = enrollmentTo.getEpmpCustomerId();
            logger.warn("{} Customer Id: {}", logPrefix, customerId);

            // Get Cloud customer domain Id
            String domainId = enrollmentTo.getEpmpDomainId();
            // Example for the names below: customer C1, domain D1 and server S1 turn the quoted
            // assets file name into assets-C1-D1-S1.json followed by its quote. Events and
            // opstates names are built the same way.
            logger.warn("{} domain Id: {}", logPrefix, domainId);

            // Get SEPM Server Id
            String serverId = SepmProperties.getServerId();

            // Assets
            FileUtils.findAndReplace(ASSET_JSON_WRITER_FILE,
                                     "assets-.+\\.json\"",
                                     "assets-" + customerId + "-" + domainId + "-" + serverId + ".json\"");

            // Events
            FileUtils.findAndReplace(EVENT_JSON_WRITER_FILE,
                                     "events-.+(\\.json)?\"",
                                     "events-" + customerId + "-" + domainId + "-" + serverId + ".json\"");

            // Opstates
            FileUtils.findAndReplace(OPSTATE_JSON_WRITER_FILE,
                                     "opstates-.+(\\.json)?\"",
                                     "opstates-" + customerId + "-" + domainId + "-" + serverId + ".json\"");

            // Bridge uploader configuration file
            logger.warn("{} Updating bridge uploader configuration file...", logPrefix);
            // Turns backslashes into forward slashes, so C:\hub\jre becomes C:/hub/jre before it
            // replaces the hub-jre-path placeholder.
            String strEscapedJreFolderPath = jreFolderPath.replaceAll("\\\\", "/");
            FileUtils.findAndReplace(UPLOADER_CONFIG_FILE, "hub-jre-path", strEscapedJreFolderPath);
            logger.warn("{} Updating bridge uploader configuration file done!", logPrefix);

            // Update secret key in uploader config file
            UploaderConfigProperties uploaderConf = new UploaderConfigProperties(UPLOADER_CONFIG_FILE);
            String uploaderKeyHex = uploaderConf.getStringValue("hub.uploader.key", null);
            if (!StringUtils.isEmpty(uploaderKeyHex)) {
                // The secret replaces its placeholder only when validateSecretKey accepts it. A
                // null from genHubSecretKey goes to that check as is.
                String secretKey = genHubSecretKey(uploaderKeyHex);
                if(uploaderConf.validateSecretKey(secretKey)) {
                    FileUtils.findAndReplace(UPLOADER_CONFIG_FILE, "hub-shared-secret", secretKey);
                } else {
                    logger.error("{} Error: secret key is invalid", logPrefix);
                }
            } else {
                logger.error("{} Error: uploader key is empty", logPrefix);
            }
            logger.warn("{} Updating archive configuration file(s) done!", logPrefix);
        } catch(Throwable throwable) {
            logger.error("{} Error: {}", logPrefix, System.lineSeparator() + StringUtil.getFullStackTrace(throwable));
            throw throwable;
        }
    }

    /**
     * Copies username, password and url from the first Resource element of the input file into the
     * matching property elements of the output file, then writes that file back with indentation.
     * The password is decrypted by StringUtil.decryptPassword and re-encrypted by storePassword.
     * Without a Resource element the output file is left untouched and only an error is logged.
     */
    private static void configureSensorXmlFile(File inputxmlFile,
                                                File outputxmlFile,
                                                String prunsrvExePath)
    throws ParserConfigurationException, SAXException, IOException, TransformerException, DOMException, GeneralSecurityException
    {
        logger.warn("ConfigureCollector> configureSensorXmlFile>> Configuring sensor configuration file...");
        try {
            String username = null;
            String password = null;
            String url = null;
    
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbFactory.setExpandEntityReferences(false);
            DocumentBuilder docBuilder = dbFactory.newDocumentBuilder();
            Document inputDoc = docBuilder.parse(inputxmlFile);
            Document outputDoc = docBuilder.parse(outputxmlFile);
    
            NodeList nodeList = inputDoc.getElementsByTagName("Resource");
            if (nodeList.getLength() > 0) {
                Element element = (Element) nodeList.item(0);
                password = element.getAttribute("password");
                username = element.getAttribute("username");
                url = element.getAttribute("url");
    
                nodeList = outputDoc.getElementsByTagName("property");
                Node encryptedFlagNode = null;
    
                // To check if encryption is successful
                boolean passwordEncrypted = false;
                // Property elements with other names are untouched. If no DatabasePassword
                // property exists, passwordEncrypted stays false.
                int length = nodeList.getLength();
                for (int i = 0; i < length; i++) {
    
                    Node node = nodeList.item(i);
                    element = (Element) node;
                    String name = element.getAttribute("name");
                    switch (name) {
                        case "DatabaseUserName":
                            node.setTextContent(username);
                            break;
                        case "DatabasePassword":
                            // Encrypt password
                            passwordEncrypted = storePassword(node, StringUtil.decryptPassword(password), prunsrvExePath);
                            break;
                        case "DatabaseURL":
                            node.setTextContent(url);
                            break;
                        case "IsDatabasePasswordEncrypted":
                            encryptedFlagNode = node;
                            break;
                    }
                }
                // Set after the loop so the flag is right whichever order the properties appear
                // in. Without an IsDatabasePasswordEncrypted property no flag is written at all.
                if (encryptedFlagNode != null) {
                    if (passwordEncrypted) {
                        encryptedFlagNode.setTextContent("true");
                    } else {
                        encryptedFlagNode.setTextContent("false");
                    }
                }
    
                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                Transformer transformer = transformerFactory.newTransformer();
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                DOMSource source = new DOMSource(outputDoc);
                // Output goes to the same path that was parsed; the document is already fully in
                // memory at this point.
                StreamResult file = new StreamResult(outputxmlFile);
                transformer.transform(source, file);
                logger.warn("ConfigureCollector> configureSensorXmlFile>> Configuring sensor configuration file done!");
            } else {
                logger.error("ConfigureCollector> configureSensorXmlFile>> No Resource node found.");
            }
        } catch(Throwable throwable) {
            logger.error("ConfigureCollector> configureSensorXmlFile>> Error: " + System.lineSeparator() + StringUtil.getFullStackTrace(throwable));
            throw throwable;
        }
    }

    /**
     * Encrypts the password with a new AES-128 key in GCM mode and stores iv:ciphertext in the
     * node, both in Base64. The service gets the key only through the prunsrv call, which must
     * exit 0. Any listed failure stores the password as plain text and returns false. Example: an
     * 8-character password gives 8 bytes plus a 16-byte tag, 24 bytes or 32 Base64 characters,
     * after a 24-character IV.
     */
    private static boolean storePassword(Node node,
                                         String sqlPassword,
                                         String prunsrvExePath) {
        try{
            SecureRandom random = SecureRandom.getInstanceStrong();
            KeyGenerator keyGen;
            keyGen = KeyGenerator.getInstance("AES");
            keyGen.init(128, random);
            SecretKey key = keyGen.generateKey();
            // A 16-byte IV drawn from the same strong source. The GCM tag length is set separately
            // to 128 bits.
            byte[] iv = new byte[128 / 8];

            random.nextBytes(iv);

            Cipher aesCipher = Cipher.getInstance("AES/GCM/NoPadding");
            aesCipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            // US_ASCII turns any non-ASCII character into '?' before encryption.
            byte[] encrypted = aesCipher.doFinal(sqlPassword.getBytes(StandardCharsets.US_ASCII));

            Runtime rt = Runtime.getRuntime();
            // Passes the key as an escaped-quoted JvmOptions value for the service. The process's
            // own output is not read; only its exit status matters.
            Process prunsrv = rt.exec(new String[] { prunsrvExePath, PRUNSRV_PARAMETER_1,
                    PRUNSRV_PARAMETER_2 + Base64.getEncoder().encodeToString(key.getEncoded()) + "\\\"" });
            // A nonzero exit aborts before the node changes, so the plain-text fallback is used.
            if (prunsrv.waitFor() != 0) {
                throw new IOException("prunsrv exited with status " + prunsrv.exitValue());
            }

            // Written only after prunsrv succeeds, so the stored ciphertext always matches a key
            // the service was given.
            node.setTextContent(Base64.getEncoder().encodeToString(iv) + ":"
                    + Base64.getEncoder().encodeToString(encrypted));

            // Update the system property to access services in this tool
            String dbKeyBase64 = Base64.getEncoder().encodeToString(key.getEncoded());
            // Lets the later install steps in this same process use the new key, as the other
            // commands do with the key they read from hub.db.key.
            System.setProperty("dbkey", dbKeyBase64);

            // A second key of 16 bytes, as 32 hex characters, replaces the hub-uploader-key
            // placeholder. genHubSecretKey later uses them to encrypt the shared secret.
            String uploaderKeyHex = StringUtil.bytesToHex(keyGen.generateKey().getEncoded());
            FileUtils.findAndReplace(ConfigureCollector.UPLOADER_CONFIG_FILE,
                                     "hub-uploader-key",
                                     uploaderKeyHex);
            return true;
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException | SecurityException | IOException | InvalidAlgorithmParameterException | InterruptedException ex) {
            logger.error(
                    "ConfigureCollector> storePassword>> Error while storing database password: Setting the password to plain text. Error: "
                            + System.lineSeparator() + StringUtil.getFullStackTrace(ex));
            // Store as plain text
            node.setTextContent(sqlPassword);
        }
        return false;
    }

    /**
     * Configure DB sensor config file
     * 
     * @param isSepmInstalledWithSqlDb
     * @throws IOException
     * @throws SQLException 
     */
    private static void configureDbSensorConfigFile(boolean isSepmInstalledWithSqlDb)
    throws IOException, SQLException
    {
        try
        {
            // The flag from main picks the SQL or embedded events file. Example: with site ID 12,
            // each TempSiteId becomes 12. With none, SITE_ID = 'TempSiteId' becomes SITE_ID !=
            // 'TempSiteId', and the doubled-quote SITE_IDX form flips the same way.
            String dbSensorFilePath = EVENTS_DB_SENSOR_CONFIG_FILE;
            if (!isSepmInstalledWithSqlDb) {
                dbSensorFilePath = SYBASE_EVENTS_DB_SENSOR_CONFIG_FILE;
            }
            logger.warn("ConfigureCollector> configureDbSensorConfigFile>> Configuring database sensor config file...");
            CloudEnrollmentInfo enrollmentInfo = new CloudEnrollmentInfo();
            String siteId = enrollmentInfo.getSepmSiteId();
    
            // Each of the three sensor-config methods reads the site ID afresh, and a blank or
            // whitespace-only ID counts as none.
            if (siteId != null && siteId.trim().length() > 0) {
                // This is a case when the monitor site Id is set in the
                // configuration.
                // Replace the TempSiteId by the chosen siteId.
                FileUtils.findAndReplace(dbSensorFilePath, TEMPORARY_SITE_ID_VALUE, siteId);
            } else {
                // No monitor site Id is set.
                // Change the 'TempSiteId' conditions from = to !=.
                FileUtils.findAndReplace(dbSensorFilePath, TEMPORARY_SITE_ID_STRING, TEMPORARY_SITE_ID_ERROR_STRING);
                FileUtils.findAndReplace(dbSensorFilePath, TEMPORARY_SITE_IDX, TEMPORARY_SITE_IDX_ERROR_STRING);
            }
            logger.warn("ConfigureCollector> configureDbSensorConfigFile>> Configuring database sensor config file done!");
        } catch(Throwable throwable) {
            logger.error("ConfigureCollector> configureDbSensorConfigFile>> Error: " + System.lineSeparator() + StringUtil.getFullStackTrace(throwable));
            throw throwable;
        }
    }
    
    /**
     * Configure DB sensor config file for the asset sensor
     * 
     * @param isSepmInstalledWithSqlDb
     * @throws IOException
     * @throws SQLException 
     */
    private static void configureAssetsDbSensorConfigFile(boolean isSepmInstalledWithSqlDb)
    throws IOException, SQLException
    {
        try
        {
            // Same flow as configureDbSensorConfigFile, but with no site ID only the SITE_ID form
            // is replaced, using ASSETS_TEMPORARY_SITE_ID_ERROR_STRING. No SITE_IDX form is
            // handled here.
            String dbSensorFilePath = ASSETS_DB_SENSOR_CONFIG_FILE;
            if (!isSepmInstalledWithSqlDb) {
                dbSensorFilePath = SYBASE_ASSETS_DB_SENSOR_CONFIG_FILE;
            }
            logger.warn("ConfigureCollector> configureAssetsDbSensorConfigFile>> Configuring database sensor config file...");
            CloudEnrollmentInfo enrollmentInfo = new CloudEnrollmentInfo();
            String siteId = enrollmentInfo.getSepmSiteId();
    
            if (siteId != null && siteId.trim().length() > 0) {
                // This is a case when the monitor site Id is set in the
                // configuration.
                // Replace the TempSiteId by the chosen siteId.
                FileUtils.findAndReplace(dbSensorFilePath, TEMPORARY_SITE_ID_VALUE, siteId);
            } else {
                // No monitor site Id is set.
                // Replace the 'TempSiteId' condition.
                FileUtils.findAndReplace(dbSensorFilePath, TEMPORARY_SITE_ID_STRING, ASSETS_TEMPORARY_SITE_ID_ERROR_STRING);
    
            }
            logger.warn("ConfigureCollector> configureAssetsDbSensorConfigFile>> Configuring database assets sensor config file done!");
        } catch(Throwable throwable) {
            logger.error("ConfigureCollector> configureAssetsDbSensorConfigFile>> Error: " + System.lineSeparator() + StringUtil.getFullStackTrace(throwable));
            throw throwable;
        }
    }
    
    /**
     * Configure DB sensor config file for the opstate sensor
     * 
     * @param isSepmInstalledWithSqlDb
     * @throws IOException
     * @throws SQLException 
     */
    private static void configureOpstatesDbSensorConfigFile(boolean isSepmInstalledWithSqlDb)
    throws IOException, SQLException
    {
        try
        {
            // Same as the assets method, including the ASSETS_TEMPORARY_SITE_ID_ERROR_STRING
            // replacement, applied to the opstates file.
            String dbSensorFilePath = OPSTATES_DB_SENSOR_CONFIG_FILE;
            if (!isSepmInstalledWithSqlDb) {
                dbSensorFilePath = SYBASE_OPSTATES_DB_SENSOR_CONFIG_FILE;
            }
            logger.warn("ConfigureCollector> configureOpstatesDbSensorConfigFile>> Configuring database sensor config file...");
            CloudEnrollmentInfo enrollmentInfo = new CloudEnrollmentInfo();
            String siteId = enrollmentInfo.getSepmSiteId();
    
            if (siteId != null && siteId.trim().length() > 0) {
                // This is a case when the monitor site Id is set in the
                // configuration.
                // Replace the TempSiteId by the chosen siteId.
                FileUtils.findAndReplace(dbSensorFilePath, TEMPORARY_SITE_ID_VALUE, siteId);
            } else {
                // No monitor site Id is set.
                // Replace the 'TempSiteId' condition.
                FileUtils.findAndReplace(dbSensorFilePath, TEMPORARY_SITE_ID_STRING, ASSETS_TEMPORARY_SITE_ID_ERROR_STRING);
    
            }
            logger.warn("ConfigureCollector> configureOpstatesDbSensorConfigFile>> Configuring database opstates sensor config file done!");
        } catch(Throwable throwable) {
            logger.error("ConfigureCollector> configureOpstatesDbSensorConfigFile>> Error: " + System.lineSeparator() + StringUtil.getFullStackTrace(throwable));
            throw throwable;
        }
    }
    
    /**
     * configureBridgeConfigFile
     * 
     * @throws IOException
     */
    private static void configureBridgeConfigFile()
    throws IOException
    {
        logger.warn("ConfigureCollector> configureBridgeConfigFile>> Configuring bridge config file...");
        try
        {
            // Example: in a line "sepm.rmmwebservices.port"  :  "8443", the pattern spans from
            // sepm through the final 3. The replacement then leaves "sepm.rmmwebservices.port"  :
            // "8446", with the outer quotes and comma kept. A null port falls back to 8446.
            String rmmPort = SepmProperties.getRmmPort();
            if(rmmPort == null) {
                // Default port
                rmmPort = "8446";
            }
    
            // Write the rmmPort to bridge-config.json
            // "sepm.rmmwebservices.port"  :  "8446",
            FileUtils.findAndReplace(ConfigureCollector.BRIDGE_CONFIG_FILE,
                                     BRIDGE_SEPM_RMM_CONFIG,
                                     "sepm.rmmwebservices.port\"  :  \"" + rmmPort);
            // and to configure_collector.json, whose BridgeConfigModule the tool's commands start
            FileUtils.findAndReplace(ConfigureCollector.CONFIGURE_COLLECTOR_CONFIG_FILE,
                                     BRIDGE_SEPM_RMM_CONFIG,
                                     "sepm.rmmwebservices.port\"  :  \"" + rmmPort);
            logger.warn("ConfigureCollector> configureBridgeConfigFile>> Configuring bridge config file done!");
        } catch(Throwable throwable) {
            logger.error("ConfigureCollector> configureBridgeConfigFile>> Unable to update bridge-config.json file: Error: " + System.lineSeparator() + StringUtil.getFullStackTrace(throwable));
            throw throwable;
        }
    }

    /**
     * configureLogbackXmlFile
     * 
     * @throws IOException
     */
    private static void configureLogbackXmlFile()
    throws IOException
    {
        logger.warn("ConfigureCollector> configureLogbackXmlFile>> Configuring logback xml files...");
        try
        {
            // -Dhub.log.loglevel=DEBUG gives <root level="DEBUG"> in logback_hub.xml and
            // level="DEBUG" on the platform logger in logback_collector_config.xml. Without the
            // property, WARN is used.
            String hubLogLevel = System.getProperty(HUB_LOG_LEVEL, DEFAULT_HUB_LOG_LEVEL);
    
            // Write the hubLogLevel to logback_hub.xml, logback_collector_config.xml
            // <root level="INFO">
            FileUtils.findAndReplace(LOGBACK_XML_FILE,
                                     ROOT_LEVEL_CONFIG,
                                     ROOT_LEVEL + hubLogLevel + "\">");
            // <logger name="com.lanretro.platform" level="..."/>
            FileUtils.findAndReplace(LOGBACK_CONFIGURER_XML_FILE,
                                     SYMANTEC_LOGGER_CONFIG,
                                     SYMANTEC_LOGGER + hubLogLevel + "\"/>");
    
            logger.warn("ConfigureCollector> configureLogbackXmlFile>> Configuring bridge logback file done!");
        } catch(Throwable throwable) {
            logger.error("ConfigureCollector> configureLogbackXmlFile>> Unable to update logback_hub.xml file: Error: " + System.lineSeparator() + StringUtil.getFullStackTrace(throwable));
            throw throwable;
        }
    }

    /**
     * Both caller keys must equal, exactly, the uploader key and shared secret stored in the
     * uploader config file. An empty stored value, a mismatch or any error reading the file gives
     * false. The handlers then return before opening the pipe, so no reply is written.
     */
    private static boolean validateInputKeys(String inputUploaderKey,
                                             String inputSecretKey)
    {
        try {
            UploaderConfigProperties uploaderConf = new UploaderConfigProperties(ConfigureCollector.UPLOADER_CONFIG_FILE);

            // validate uploaderKey
            String uploaderKeyHex = uploaderConf.getUploaderServiceKey();
            if(StringUtils.isEmpty(uploaderKeyHex)
                || !uploaderKeyHex.equals(inputUploaderKey)) {
                logger.error("ConfigureCollector> validateInputKeys>> invalid uploader key.");
                return false;
            }

            // validate secretKey
            String secretKey = uploaderConf.getStringValue("hub.shared.secret");
            if(StringUtils.isEmpty(secretKey) 
                || !secretKey.equals(inputSecretKey)) {
                logger.error("ConfigureCollector> validateInputKeys>> invalid secret key.");
                return false;
            }

            return true;
        } catch(Throwable throwable) {
            logger.error("ConfigureCollector> validateInputKeys>> Unable to open Bridge-config.json file: Error: " + System.lineSeparator() + StringUtil.getFullStackTrace(throwable));
        }
        return false;
    }

    
    /**
     * Recovers the 16-byte secret made by genHubSecretKey: the hex uploader key is decoded, and
     * its SHA-256 prefix decrypts the Base64 shared secret. Null means decryption failed.
     */
    private static byte[] getDecryptedSecretKeyBytes(String inputUploaderKey, String inputSecretKey)
    {
        byte[] uploaderKeyBytes = StringUtil.fromHexString(inputUploaderKey);
        byte[] secretKeyBytes = aesDecrypt(inputSecretKey, uploaderKeyBytes);
        if(null == secretKeyBytes)
        {
            logger.error("ConfigureCollector> getDecryptedSecretKeyBytes>> secretKeyBytes is null.");
            return null;
        }

        return secretKeyBytes;
    }

    /**
     * Returns null for a length of zero or less. Otherwise it fills the array from a new
     * SecureRandom created on each call.
     */
    private static byte[] generateRandomBytes(int length)
    {
        if(length <= 0)
        {
            logger.error("ConfigureCollector> generateRandomBytes>> param length is invalid.");
            return null;
        }

        byte[] randomBytes = new byte[length];
        SecureRandom secureRandom = new SecureRandom();
        secureRandom.nextBytes(randomBytes);

        return randomBytes;
    }

    /**
     * Returns the 32-byte digest, or null if SHA-256 is unavailable. aesEncrypt and aesDecrypt
     * keep only its first 16 bytes.
     */
    private static byte[] getSha256HashValue(byte[] bytes)
    {
        byte[] hash = null;
        try
        {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(bytes);
            hash = md.digest();
        }
        catch (NoSuchAlgorithmException ex)
        {
            logger.error("ConfigureCollector> getSHA256HashValue>> NoSuchAlgorithmException. Error message:" + ex.getMessage());
        }

        return hash;
    }

    /**
     * AES-128-CBC with PKCS5 padding, keyed by the first 16 bytes of SHA-256(keyBytes), so a key
     * of any length works. Output is Base64 of the ciphertext followed by the IV, the layout
     * aesDecrypt expects. Example: 10 plaintext bytes pad to 16, plus 16 IV bytes is 32 bytes, or
     * 44 Base64 characters. A null argument, an IV not 16 bytes long or a crypto error returns
     * null.
     */
    private static String aesEncrypt(byte[] plainTextBytes
    , byte[] keyBytes
    , byte[] ivBytes)
    {
        String base64Text = null;
        if(null == plainTextBytes || null == keyBytes || null == ivBytes)
        {
            logger.error("ConfigureCollector> aesEncrypt>> parameter is invalid.");
            return null;
        }

        if(ivBytes.length != SECRET_KEY_IV_BYTE_LENGTH)
        {
            logger.error("ConfigureCollector> aesEncrypt>> iv is invalid, length:" + ivBytes.length);
            return null;
        }

        try
        {
            byte[] keyHashBytes = getSha256HashValue(keyBytes);
            if(null == keyHashBytes)
            {
                logger.error("ConfigureCollector> aesEncrypt>> keyHashBytes is null.");
                return null;
            }

            // Note only use the first 128-bit of the sha-256 hash of the key
            SecretKeySpec secretKeySpec = new SecretKeySpec(keyHashBytes, 0, SECRET_KEY_IV_BYTE_LENGTH, "AES");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(ivBytes, 0, SECRET_KEY_IV_BYTE_LENGTH);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
            byte[] cipherBytes = cipher.doFinal(plainTextBytes);

            // getIV gives back the 16 IV bytes, which are appended after the cipher data.
            byte[] iv = ivParameterSpec.getIV();
            byte[] finalCipherBytes = new byte[cipherBytes.length + iv.length];
            System.arraycopy(cipherBytes, 0, finalCipherBytes, 0, cipherBytes.length);
            System.arraycopy(iv, 0, finalCipherBytes, cipherBytes.length, iv.length);
            base64Text = Base64.getEncoder().encodeToString(finalCipherBytes);
        }
        catch (NoSuchAlgorithmException ex)
        {
            logger.error("ConfigureCollector> aesEncrypt>> NoSuchAlgorithmException. Error message:" + ex.getMessage());
        }
        catch (NoSuchPaddingException ex)
        {
            logger.error("ConfigureCollector> aesEncrypt>> NoSuchPaddingException. Error message:" + ex.getMessage());
        }
        catch (InvalidKeyException ex)
        {
            logger.error("ConfigureCollector> aesEncrypt>> InvalidKeyException. Error message:" + ex.getMessage());
        }
        catch (InvalidAlgorithmParameterException ex)
        {
            logger.error("ConfigureCollector> aesEncrypt>> InvalidAlgorithmParameterException. Error message:" + ex.getMessage());
        }
        catch (IllegalBlockSizeException ex)
        {
            logger.error("ConfigureCollector> aesEncrypt>> IllegalBlockSizeException. Error message:" + ex.getMessage());
        }
        catch (BadPaddingException ex)
        {
            logger.error("ConfigureCollector> aesEncrypt>> BadPaddingException. Error message:" + ex.getMessage());
        }

        return base64Text;
    }

    /**
     * Reverses aesEncrypt: the last 16 decoded bytes are the IV and the rest is ciphertext, so the
     * decoded input must be at least 16 bytes. Crypto errors, including a failed padding check,
     * are logged and give null.
     */
    private static byte[] aesDecrypt(String cipherText
    , byte[] keyBytes)
    {
        byte[] plainTextBytes = null;
        if(null == cipherText || null == keyBytes)
        {
            logger.debug("ConfigureCollector> aesDecrypt>> parameter is invalid.");
            return null;
        }

        // The IV is appended after the cipher data
        byte[] base64Bytes = Base64.getDecoder().decode(cipherText);
        // Example: 48 decoded bytes split into 32 ciphertext bytes and a 16-byte IV.
        int dataLength = base64Bytes.length - SECRET_KEY_IV_BYTE_LENGTH;
        byte[] dataBytes = new byte[dataLength];
        System.arraycopy(base64Bytes, 0, dataBytes, 0, dataBytes.length);
        byte[] ivBytes = new byte[SECRET_KEY_IV_BYTE_LENGTH];
        System.arraycopy(base64Bytes, dataLength, ivBytes, 0, ivBytes.length);

        try
        {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            // Note only use the first 16-byte of the sha-256 hash of the key
            byte[] keyHashBytes = getSha256HashValue(keyBytes);
            if(null == keyHashBytes)
            {
                logger.error("SemLaunchService> aesDecrypt>> keyHashBytes is null.");
                return null;
            }

            SecretKeySpec secretKeySpec = new SecretKeySpec(keyHashBytes, 0, SECRET_KEY_IV_BYTE_LENGTH, "AES");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(ivBytes, 0, SECRET_KEY_IV_BYTE_LENGTH);
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
            plainTextBytes = cipher.doFinal(dataBytes);
        }
        catch (NoSuchAlgorithmException ex)
        {
            logger.error("ConfigureCollector> aesDecrypt>> NoSuchAlgorithmException. Error message:" + ex.getMessage());
        }
        catch (NoSuchPaddingException ex)
        {
            logger.error("ConfigureCollector> aesDecrypt>> NoSuchPaddingException. Error message:" + ex.getMessage());
        }
        catch (InvalidKeyException ex)
        {
            logger.error("ConfigureCollector> aesDecrypt>> InvalidKeyException. Error message:" + ex.getMessage());
        }
        catch (InvalidAlgorithmParameterException ex)
        {
            logger.error("ConfigureCollector> aesDecrypt>> InvalidAlgorithmParameterException. Error message:" + ex.getMessage());
        }
        catch (IllegalBlockSizeException ex)
        {
            logger.error("ConfigureCollector> aesDecrypt>> IllegalBlockSizeException. Error message:" + ex.getMessage());
        }
        catch (BadPaddingException ex)
        {
            logger.error("ConfigureCollector> aesDecrypt>> BadPaddingException. Error message:" + ex.getMessage());
        }

        return plainTextBytes;
    }

    /**
     * Encrypts text for the parent process. The shared secret is first decrypted with the uploader
     * key, and that 16-byte secret then keys aesEncrypt with a fresh IV. Returns null on any
     * failure. Callers concatenate the result into a pipe line, where null shows as the text null.
     */
    private static String encryptData(String data, String inputUploaderKey, String inputSecretKey)
    {
        byte[] secretKeyBytes = getDecryptedSecretKeyBytes(inputUploaderKey, inputSecretKey);
        if(null == secretKeyBytes)
        {
            return null;
        }

        byte[] bytesToEncrypt = data.getBytes(Charsets.UTF_8);
        byte[] ivBytes = generateRandomBytes(SECRET_KEY_IV_BYTE_LENGTH);
        String cipherText = aesEncrypt(bytesToEncrypt, secretKeyBytes, ivBytes);
        if(StringUtils.isEmpty(cipherText))
        {
            logger.error("ConfigureCollector> encryptData>> cipherText is empty.");
            return null;
        }

        return cipherText;
    }

    /**
     * Reads key=value lines from standard input until a $$= line arrives or waitRetry passes 60,
     * which is about 61 one-second waits. hasNextLine blocks until a line or end of stream. Each
     * line is also followed by a one-second sleep, so five lines take about five seconds. Closing
     * the Scanner closes System.in, so only one call per process can read input.
     */
    private static HashMap<String, String> getInputValues(){
        int waitRetry = 0;
        HashMap<String, String> inputMap = new HashMap<String, String>();
        Scanner scan = new Scanner(System.in, "UTF-8");
        for (;;) {
            if (waitRetry > 60) {
                logger.error("ConfigureCollector> getInputValues>> Waited but got no input tokens");
                break;
            }
            String line;
            if (scan.hasNextLine()) {
                line = scan.nextLine();
                parseInput(line, inputMap);
                // The terminator is compared ignoring case. It has already gone through
                // parseInput, which drops it.
                if (line.equalsIgnoreCase("$$=")) {
                    break;
                }
            }
            try {
                Thread.sleep(1000);
            } catch(Exception ex) {
                logger.error("ConfigureCollector> getInputValues>> Wait exception");
            }
            waitRetry++;
        }
        scan.close();
        logger.debug("ConfigureCollector> getInputValues>> Got input tokens number:" + inputMap.size());
        return inputMap;
    }

    /**
     * Fetches an access token and returns it encrypted by encryptData, paired with its lifetime in
     * seconds as text. Both values are null when no token comes back. The encrypted value alone is
     * null when the token is empty or encryptData fails.
     */
    private static Pair<String, String> getEncryptedToken(String inputUploaderKey, String inputSecretKey) throws UnsupportedEncodingException,
            SQLException {
        String token = null;
        String tokenValidSeconds = null;
        // Get Token
        boolean usePowrsToken = false;
        if(!usePowrsToken)
        {
            // Get Access token, with standard output silenced meanwhile
            PrintStream original = System.out;
            System.setOut(new PrintStream(new OutputStream() {
                @Override
                public void write(int b) {
                    //no op
                }
            }, true, "UTF-8"));

            BearerToken bearerToken = EpmpClientManager.getAuthTokenByProductIdAndPassword(true);
            System.setOut(original);
            if (bearerToken != null) {
                token = bearerToken.getAccessToken();
                tokenValidSeconds = Long.toString(bearerToken.getExpiresIn());
                logger.error("ConfigureCollector> getEncryptedToken>> Token will expire after " + bearerToken.getExpiresIn() + " seconds.");
            }
        }
        else
        {
            // Get Powers token
            CloudEnrollmentInfo enrollmentInfo = new CloudEnrollmentInfo();
            List<EpmpClientRegistrationTO> listEnrollmentTo = enrollmentInfo.getClientRegistrations();
            if (listEnrollmentTo.size() > 0) {
                EpmpClientRegistrationTO enrollmentTo = listEnrollmentTo.get(0);
                token = enrollmentTo.getPowerSAuthToken();
            }
        }
        
        String encryptedToken = null;
        if(!StringUtils.isEmpty(token))
        {
            encryptedToken = encryptData(token, inputUploaderKey, inputSecretKey);
        }
        return new ImmutablePair(encryptedToken, tokenValidSeconds);
    }
    
    /**
     * Get Access Token
     * 
     */
    private static void getAccessTokenCmdHandler()
    {
        try {
            // Needs hub.db.key, hub.uploader.key, hub.shared.secret, the bootstrap URL and
            // hub.pipe.name. A missing value or a key mismatch returns to main with no reply and
            // no System.exit. hub.proxy.auth defaults to 0.
            HashMap<String, String> inputMap = getInputValues();
            String inputEpmpUrlKey = inputMap.get(HUB_MICROSERVICE_BOOTSTRAP_URL_KEY);
            String inputDbKey = inputMap.get("hub.db.key");
            String inputUploaderKey = inputMap.get("hub.uploader.key");
            String inputSecretKey = inputMap.get("hub.shared.secret");
            String inputProxyAuthKey = inputMap.get(HUB_PROXY_AUTH_KEY);
            if (StringUtils.isBlank(inputDbKey)
                || StringUtils.isBlank(inputUploaderKey)
                || StringUtils.isBlank(inputSecretKey)
                || StringUtils.isBlank(inputEpmpUrlKey))
            {
                logger.error("ConfigureCollector> getAccessTokenCmdHandler>> Invalid input.");
                return;
            }
            if(!validateInputKeys(inputUploaderKey, inputSecretKey))
            {
                return;
            }
            if(StringUtils.isBlank(inputProxyAuthKey))
            {
                inputProxyAuthKey = "0";   // Default: no proxy auth
            }
            System.setProperty("dbkey", inputDbKey);
            String pipeNameKey = inputMap.get(HUB_PIPE_NAME);
            if (StringUtils.isBlank(pipeNameKey))
            {
                logger.error("ConfigureCollector> getAccessTokenCmdHandler>> Invalid pipe name.");
                return;
            }
            String[] argsForSimpleApplication = new String[] { "-c", ConfigureCollector.CONFIGURE_COLLECTOR_CONFIG_FILE };
            // Started only after dbkey is set and the inputs are checked, so a rejected request
            // never starts the framework.
            SimpleApplication.main(argsForSimpleApplication);

            // Save proxy setting
            logger.error("useProxyAuth: " + inputProxyAuthKey);
            // Any nonzero number turns on the proxy lookup. The proxy user and password stay empty
            // unless the stored proxy uses an auth scheme other than NONE.
            boolean useProxyAuth = (Integer.parseInt(inputProxyAuthKey) != 0);
            SepmProxy proxy = null;
            String username = "";
            String passwd = "";
            if (useProxyAuth) {
                SepmServerDaoImpl dao = new SepmServerDaoImpl();
                proxy = dao.getSepmProxy();
                if (proxy != null && proxy.getAuth() != SepmProxy.AuthSchema.NONE) {
                    username = proxy.getUsername();
                    passwd = proxy.getPassword();
                }
            }

            // Get EPMP customer id and domain id
            Pair<String, String> customerDomainId = EpmpClientManager.getCustomerDomainId();
            String epmpCustomerId = customerDomainId.getKey();
            String epmpDomainId = customerDomainId.getValue();

            // Without both IDs nothing is written to the pipe at all, and the process still sleeps
            // and exits 0.
            if (StringUtils.isNotEmpty(epmpCustomerId) && StringUtils.isNotEmpty(epmpDomainId)) {
                Pair<String, String> tokenInfo = getEncryptedToken(inputUploaderKey, inputSecretKey);

                // Connect to named pipe
                logger.debug("Connect to named pipe");
                // Opens the pipe path for reading and writing with synchronous writes. The reply
                // starts with a # comment line.
                RandomAccessFile pipe = new RandomAccessFile(pipeNameKey, "rws");
                // Send tokens back over the pipe, in "key=value" string format
                String echoText = "#Response from tool\n";
                pipe.write(echoText.getBytes(Charsets.UTF_8));

                // Data lines go out only when both token fields are non-empty, in this order:
                // customer ID, domain ID, token, seconds, proxy user, encrypted proxy password,
                // microservices host. Otherwise the reply holds just the comment line and the $$=
                // end marker.
                if (null != tokenInfo && StringUtils.isNotEmpty(tokenInfo.getKey()) && StringUtils.isNotEmpty(tokenInfo.getValue())) {
                    // Write customer id and domain id to named pipe
                    echoText = "hub.epmp.customerId=" + epmpCustomerId + "\n";
                    pipe.write(echoText.getBytes(Charsets.UTF_8));

                    echoText = "hub.epmp.domainId=" + epmpDomainId + "\n";
                    pipe.write(echoText.getBytes(Charsets.UTF_8));

                    // Write encoded and encrypted access token to named pipe
                    echoText = "hub.access.token=" + tokenInfo.getKey() + "\n";
                    pipe.write(echoText.getBytes(Charsets.UTF_8));

                    // Write access token validity in seconds to named pipe
                    echoText = "hub.access.token.valid.seconds=" + tokenInfo.getValue() + "\n";
                    pipe.write(echoText.getBytes(Charsets.UTF_8));

                    // Write proxy user to named pipe
                    echoText = HUB_PROXY_USERNAME_KEY + "=" + username + "\n";
                    pipe.write(echoText.getBytes(Charsets.UTF_8));

                    // Write encoded and encrypted proxy password to named pipe
                    echoText = HUB_PROXY_PASSWORD_KEY + "=" + encryptData(passwd, inputUploaderKey, inputSecretKey) + "\n";
                    pipe.write(echoText.getBytes(Charsets.UTF_8));

                    // Write microservice server host to named pipe
                    URL microServiceUrl = new URL(BridgeConfigModule.getBridgeConfigModule().getMicroservicesServerUrl());
                    echoText = HUB_MICROSERVICE_SERVER_HOST_KEY + "=" + microServiceUrl.getHost() + "\n";
                    pipe.write(echoText.getBytes(Charsets.UTF_8));
                }

                // Send EOF info to named pipe
                echoText = "$$=\n";
                pipe.write(echoText.getBytes(Charsets.UTF_8));

                // Close named pipe
                pipe.close();
            }
            Thread.sleep(10000);
        } catch(Exception ex) {
            // Any exception, such as a pipe that cannot be opened or a non-numeric proxy flag, is
            // logged with this one message and still ends in exit 0.
            logger.error("ConfigureCollector> getAccessTokenCmdHandler>> Wait exception");
        }

        // Always terminate the tool process here
        System.exit(0);
    }

    /**
     * Writes hub.dbkey.result=true only when SensorConfig, built after dbkey is set from the
     * input, gives a non-blank getPassword() that differs from getEncryptedPassword(), and false
     * otherwise. A blank key or pipe name returns to main without a reply or exit. Otherwise the
     * process exits 0, even after an exception.
     */
    private static void verifyDbKey()
    {
        try
        {
            HashMap<String, String> inputMap = getInputValues();
            String inputDbKey = inputMap.get("hub.db.key");
            if (StringUtils.isBlank(inputDbKey))
            {
                logger.error("ConfigureCollector> verifyDbKey>> Invalid input.");
                return;
            }
            System.setProperty("dbkey", inputDbKey);
            String pipeNameKey = inputMap.get(HUB_PIPE_NAME);
            if (StringUtils.isBlank(pipeNameKey))
            {
                logger.error("ConfigureCollector> verifyDbKey>> Invalid pipe name.");
                return;
            }

            String verifyResult = "false";
            SensorConfig dbConfig = new SensorConfig(ConfigureCollector.SENSOR_FILE);
            if(!StringUtils.isBlank(dbConfig.getPassword()) && 0 != dbConfig.getPassword().compareTo(dbConfig.getEncryptedPassword())) {
                verifyResult = "true";
            }

            // Connect to named pipe
            logger.error("Connect to named pipe");
            RandomAccessFile pipe = new RandomAccessFile(pipeNameKey, "rws");
            // Send result back over the pipe, in "key=value" string format
            String echoText = "#Response from tool\n";
            pipe.write(echoText.getBytes(Charsets.UTF_8));
            // Write db key verification result to named pipe
            echoText = HUB_DBKEY_RESULT_KEY + "=" + verifyResult + "\n";
            pipe.write(echoText.getBytes(Charsets.UTF_8));

            // Send EOF info to named pipe
            echoText = "$$=\n";
            pipe.write(echoText.getBytes(Charsets.UTF_8));

            // Close named pipe
            pipe.close();
            Thread.sleep(10000);
        }
        catch(Exception ex) {
            logger.error("ConfigureCollector> verifyDbKey>> exception: " + ex.getMessage());
        }
        System.exit(0);
    }

    /**
     * Get proxy auth info
     * 
     */
    private static void getProxyAuthInfoHandler()
    {
        try
        {
            // Read input tokens
            HashMap<String, String> inputMap = getInputValues();
            // Requires the db key, uploader key, shared secret and pipe name.
            String inputDbKey = inputMap.get("hub.db.key");
            String inputUploaderKey = inputMap.get("hub.uploader.key");
            String inputSecretKey = inputMap.get("hub.shared.secret");
            // A missing value or a key mismatch returns to main, which still marks the uploaders
            // active and exits 0.
            if (StringUtils.isBlank(inputDbKey)
                || StringUtils.isBlank(inputUploaderKey)
                || StringUtils.isBlank(inputSecretKey))
            {
                logger.error("ConfigureCollector> getProxyAuthInfoHandler>> Invalid input.");
                return;
            }
            if(!validateInputKeys(inputUploaderKey, inputSecretKey))
            {
                return;
            }
            System.setProperty("dbkey", inputDbKey);
            String pipeNameKey = inputMap.get(HUB_PIPE_NAME);
            if (StringUtils.isBlank(pipeNameKey))
            {
                logger.error("ConfigureCollector> getProxyAuthInfoHandler>> Invalid pipe name.");
                return;
            }

            // Opens the database directly without starting the framework, unlike get_access_token.
            SensorConfig dbConfig = new SensorConfig(ConfigureCollector.SENSOR_FILE);
            SepmDbConnector.initialize(dbConfig.getJdbcUrl(), dbConfig.getUsername(), dbConfig.getPassword());

            // Get proxy configuration info from SEPM
            SepmServerDaoImpl dao = new SepmServerDaoImpl();
            SepmProxy proxy = dao.getSepmProxy();
            String host = "";
            String port = "";
            String username = "";
            String passwd = "";
            // Without a stored proxy, host, port, user and password are all empty. The empty
            // password still goes through encryptData, which gives 16 bytes of padding plus the
            // IV, or 44 Base64 characters.
            if (proxy != null) {
                logger.debug("Proxy is configured from sepm");
                host = proxy.getHost();
                port = String.valueOf(proxy.getPort());
                if (proxy.getAuth() != SepmProxy.AuthSchema.NONE) {
                    username = proxy.getUsername();
                    passwd = proxy.getPassword();
                    logger.debug("Got proxy host:{}; port:{}; username:{}; passwd:***", proxy.getHost(),
                        proxy.getPort(), proxy.getUsername());
                }
            } else {
                logger.debug("No proxy configuration from SEPM");
            }

            // Connect to named pipe
            logger.debug("Connect to named pipe");
            // Reply order: comment line, proxy user, encrypted password, host, port, then the $$=
            // end marker.
            RandomAccessFile pipe = new RandomAccessFile(pipeNameKey, "rws");
            // Send proxy auth info back over the pipe, in "key=value" string format
            String echoText = "#Response from tool\n";
            pipe.write(echoText.getBytes(Charsets.UTF_8));

            // Write proxy user to named pipe
            echoText = HUB_PROXY_USERNAME_KEY + "=" + username + "\n";
            pipe.write(echoText.getBytes(Charsets.UTF_8));

            // Write encoded and encrypted proxy password to named pipe
            echoText = HUB_PROXY_PASSWORD_KEY + "=" + encryptData(passwd, inputUploaderKey, inputSecretKey) + "\n";
            pipe.write(echoText.getBytes(Charsets.UTF_8));

            // Write host to named pipe
            echoText = HUB_PROXY_HOST_KEY + "=" + host + "\n";
            pipe.write(echoText.getBytes(Charsets.UTF_8));

            // Write port to named pipe
            echoText = HUB_PROXY_PORT_KEY + "=" + port + "\n";
            pipe.write(echoText.getBytes(Charsets.UTF_8));

            // Send EOF info to named pipe
            echoText = "$$=\n";
            pipe.write(echoText.getBytes(Charsets.UTF_8));

            // Close named pipe
            pipe.close();
            Thread.sleep(10000);
        }
        catch(ClassNotFoundException | IOException | InterruptedException
            | ParserConfigurationException | SAXException ex) {
            // Only these exception types are caught here. Any other exception propagates to main.
            logger.error("ConfigureCollector> getProxyAuthInfoHandler>> exception: " + ex.getMessage());
        }
    }

    /**
     * Stores the install status, then sets all six collector and uploader agents, with one shared
     * timestamp, to ACTIVE for INSTALLED or INACTIVE for NOTINSTALLED. Any other code skips the
     * running-status update. A blank db key returns to main without exit; other failures are
     * logged and end in exit 0.
     */
    private static void updateAgentInstallStatus(HubStatusDAOImpl.InstallStatusCode statusCode)
    {
        try
        {
            HashMap<String, String> inputMap = getInputValues();
            String inputDbKey = inputMap.get("hub.db.key");
            if (StringUtils.isBlank(inputDbKey))
            {
                logger.error("updateAgentInstallStatus>> Invalid input.");
                return;
            }

            System.setProperty("dbkey", inputDbKey);
            SensorConfig dbConfig = new SensorConfig(ConfigureCollector.SENSOR_FILE);
            SepmDbConnector.initialize(dbConfig.getJdbcUrl(), dbConfig.getUsername(), dbConfig.getPassword());

            HubInstallStatusDAOImpl hubInstallStatusDao = new HubInstallStatusDAOImpl();
            // update install status
            hubInstallStatusDao.setHubInstallStatusInfo(statusCode);

            // get current running status depends on install status
            HubRunningStatusDAOImpl hubRunningStatusDao = new HubRunningStatusDAOImpl();
            HubStatusDAOImpl.RunningStatusCode runningStatusCode = null;
            if(statusCode.getValue() == HubStatusDAOImpl.InstallStatusCode.INSTALLED.getValue()) {
                runningStatusCode = HubStatusDAOImpl.RunningStatusCode.ACTIVE;
            }
            else if(statusCode.getValue() == HubStatusDAOImpl.InstallStatusCode.NOTINSTALLED.getValue()) {
                runningStatusCode = HubStatusDAOImpl.RunningStatusCode.INACTIVE;
            }

            if(null != runningStatusCode) {
                // set running status for all agents (au,eu,ou,au-u,eu-u,ou-u)
                int runningStatusCodeValue = runningStatusCode.getValue();
                long currentTime = System.currentTimeMillis();
                hubRunningStatusDao.setHubStatusInfo(currentTime,runningStatusCodeValue, HubStatusDAOImpl.AgentName.ASSET_COLLECTOR.name());
                hubRunningStatusDao.setHubStatusInfo(currentTime,runningStatusCodeValue, HubStatusDAOImpl.AgentName.EVENT_COLLECTOR.name());
                hubRunningStatusDao.setHubStatusInfo(currentTime,runningStatusCodeValue, HubStatusDAOImpl.AgentName.OPSTATE_COLLECTOR.name());
                hubRunningStatusDao.setHubStatusInfo(currentTime,runningStatusCodeValue, HubStatusDAOImpl.AgentName.ASSET_UPLOADER.name());
                hubRunningStatusDao.setHubStatusInfo(currentTime,runningStatusCodeValue, HubStatusDAOImpl.AgentName.EVENT_UPLOADER.name());
                hubRunningStatusDao.setHubStatusInfo(currentTime,runningStatusCodeValue, HubStatusDAOImpl.AgentName.OPSTATE_UPLOADER.name());
            }
            else {
                logger.info("updateAgentInstallStatus>> Given status does not mandate agent running status update. Given statusCode: " + statusCode);
            }
        }
        catch(Exception ex) {
            logger.error("updateAgentInstallStatus>> exception: " + ex.getMessage());
        }
        System.exit(0);
    }

    /**
     * Changes to etc folder to set up standalone(Embedded) DB environment.
     */
    private static void setupFilesForEmbeddedDb()
    {
        // Overwrite startup.json with sybase-startup.json
        FileUtils.moveFile(SYBASE_STARTUP_FILE, STARTUP_FILE);
        // After these moves the generic startup and sensor names hold the embedded-database
        // content. The per-collector embedded sensor-config files keep their own names, which the
        // configure*DbSensorConfigFile methods pick when the flag is false.
        FileUtils.moveFile(SYBASE_SENSOR_FILE, SENSOR_FILE);

        // Delete all files linked to MSSQL.
        FileUtils.deleteFile(ASSETS_DB_SENSOR_CONFIG_FILE);
        FileUtils.deleteFile(EVENTS_DB_SENSOR_CONFIG_FILE);
        FileUtils.deleteFile(OPSTATES_DB_SENSOR_CONFIG_FILE);
    }

    /**
     * Changes to etc folder to set up SQL DB environment.
     */
    private static void setupFilesForSqlDb()
    {
        // Delete all files linked to Sybase.
        FileUtils.deleteFile(SYBASE_STARTUP_FILE);
        // Leaves only the SQL variants and moves nothing, since startup.json and sensor.xml are
        // only overwritten in the embedded case.
        FileUtils.deleteFile(SYBASE_SENSOR_FILE);
        FileUtils.deleteFile(SYBASE_ASSETS_DB_SENSOR_CONFIG_FILE);
        FileUtils.deleteFile(SYBASE_EVENTS_DB_SENSOR_CONFIG_FILE);
        FileUtils.deleteFile(SYBASE_OPSTATES_DB_SENSOR_CONFIG_FILE);
    }

    /**
     * getWorkFolder
     * 
     * Returns the hub data work folder.
     * ": {hubhome}/data/work".
     * 
     * @return
     */
    public static String getWorkFolder()
    {
        // Both folder getters return paths fixed at class load from HUB_HOME; nothing is created
        // or checked.
        return HUB_DATA_WORK_FOLDER;
    }

    /**
     * getUploadFolder
     * 
     * Returns the hub data upload folder.
     * ": {hubhome}/data/upload".
     * 
     * @return
     */
    public static String getUploadFolder()
    {
        return HUB_DATA_UPLOAD_FOLDER;
    }

    /**
     * Decide if this server should use hub with current cloud enrollment. (if
     * it's reporting server)
     * @return
     * 
     * @throws IOException
     * @throws SQLException
     */
    private static boolean isReportingHub() throws IOException, SQLException {
        // Asks SepmClientManager whether this server, by the ID from SepmProperties, should run
        // the hub. handleMarkerFilesUpdate calls this only after the framework has started.
        String serverId = SepmProperties.getServerId();
        return SepmClientManager.getInstance().getShouldHubRun(serverId);
    }

}
