/*
 * Keeps a SPOC long-poll open and turns each notification into a message on the module's sink. The
 * constructor reads the settings, while static setters supply proxy values and a bootstrap host
 * shared by all instances. run loops, creating a BridgeSpocClient, long-polling only on the master
 * site and then blocking until that client is done. An error in the run loop or in the onError
 * callback triggers exponentialBackOffRetry, which sleeps, sets retry and ends the client, so the
 * loop starts a new one. shutdown ends the current client so run can return.
 */
package com.lanretro.platform.bridge.spoc;

import com.lanretro.lib.app.ProducerModule;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.msg.SimpleMessage;
import com.lanretro.lib.queue.Sink;
import com.lanretro.platform.bridge.common.EnrollmentUtil;
import com.lanretro.platform.bridge.tasks.AssetsSyncTask;
import com.lanretro.platform.bridge.tasks.BridgeConfigModule;
import com.lanretro.platform.hub.common.EpmpCloudEnrollmentTO;
import com.lanretro.platform.hub.common.SepmProxy;
import com.lanretro.spoc.client.endpoint.SpocEndpointException;
import com.lanretro.spoc.client.endpoint.SpocEntity;
import com.lanretro.spoc.client.endpoint.SpocRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpocClientModule extends ProducerModule implements SpocRunner.ISpocCallback {
    private static final Logger logger = LoggerFactory.getLogger(SpocClientModule.class);

    private BridgeSpocClient spocClient = null;
    private String host;
    private String agent;
    private String entity;
    private String channel;
    private String polling;
    private String revision;
    private String useHttpsForLongPoll;
    /**
     * Static, so proxy values given to the setters apply to every instance and outlast any one of
     * them.
     */
    private static String proxyHost;
    private static int proxyPort;
    private static String proxyUsername;
    private static String proxyPassword;
    private static String proxyDomain;
    private static SepmProxy.AuthSchema authSchema;
    private static String bootstrapHost = null;
    private boolean retry;
    /**
     * Seconds to wait before each reconnect, doubling from 32 to 2048; retryIndex picks the next
     * one.
     */
    private final int[] backOffDelaysSeconds = {32, 64, 128, 256, 512, 1024, 2048};
    private int retryIndex = 0;

    public SpocClientModule(Settings config, Sink<Message> sink) {
        super(config, sink);

        initialize(config);
    }

    @Override
    protected void run(Thread self) throws InterruptedException {
        // All six settings must be non-empty, but revision and polling are not checked to be
        // numeric, so a bad value fails in Integer.parseInt below and reaches the catch clause.
        if (!isConfigValid(host, agent, entity, channel, revision, polling)) {
            logger.error("run>> Invalid SPOCClient parameters. Parameters: Host URL = {}, User Agent = {}, Entity = {}, Channel = {}, Revision = {}, Polling Interval = {}.  Exiting...", host, agent, entity, channel, revision, polling);
            return;
        }
        do {
            // Cleared at the start of each pass and set again only by exponentialBackOffRetry, so
            // a pass that ends through shutdown leaves the loop.
            retry = false;
            try {
                spocClient = new BridgeSpocClient();
                // A non-master site starts no poll, and waitUntilDone then blocks until shutdown
                // calls done.
                if (BridgeConfigModule.isMasterSite()) {
                    logger.debug("SpocClientModule :: Master Site connecting to SPOC");
                    List<SpocEntity> entities = spocClient.generateSpocEntityList(new String[] {entity}, new String[] {channel}, Integer.parseInt(revision));

                    logger.debug("Settings: proxyHost={}, proxyPort={}, proxyUsername={} ", proxyHost, proxyPort, proxyUsername);

                    spocClient.longPoll(host, agent, entities, Integer.parseInt(polling), Boolean.parseBoolean(useHttpsForLongPoll), this, proxyHost, proxyPort, proxyUsername, proxyPassword, proxyDomain, authSchema);
                }
                spocClient.waitUntilDone();
            } catch (Exception e1) {
                logger.error("SpocClientModule:run() Exception: " + e1.getMessage());
                // Only the master site retries; on other sites an exception ends run, because
                // retry stays false.
                if (BridgeConfigModule.isMasterSite())
                    exponentialBackOffRetry();
            }
        } while (retry);
    }

    @Override
    public void onError(SpocEntity spocEntity, SpocEndpointException e1) {
        logger.debug("Exception occurred " + "code=" + e1.getStatusCode().name() + " message=" + e1.getMessage());
        exponentialBackOffRetry();
    }

    @Override
    public void onNotification(SpocEntity spocEntity, int responseCode) {
        logger.info("onNotification>> Spoc Bump received from channel {} ( entity: {}, revision: {} )", spocEntity.getChannel(), spocEntity.getEntityID(), spocEntity.getRevision());
        // A received notification resets the backoff, so the next error waits 32 seconds again.
        retryIndex = 0;
        processBump(spocEntity);
    }

    private void processBump(SpocEntity spocEntity) {
        try {
            Map<String, Object> map = new HashMap<String, Object>();

            map.put("apns", spocEntity.getApns());
            map.put("channel", spocEntity.getChannel());
            map.put("entity", spocEntity.getEntityID());
            map.put("gcm", spocEntity.getGcm());
            map.put("payload", spocEntity.getPayload());
            map.put("revision", spocEntity.getRevision());
            map.put("wns", spocEntity.getWns());
            // If put is interrupted, the notification is logged and dropped.
            this.put(new SimpleMessage(map));
        } catch (InterruptedException ie) {
            logger.error("processBump>> Exception:" + ie);
        }
    }

    private void initialize(Settings config) {
        host = config.getString("host");
        agent = config.getString("agent");
        entity = config.getString("entity");
        channel = config.getString("channel");
        polling = config.getString("poll");
        revision = config.getString("revision");
        useHttpsForLongPoll = config.getString("use_https");

        // An empty entity setting falls back to the enrolled device id; without enrollment info it
        // stays empty and run stops on invalid config.
        if (isNullOrEmpty(entity)) {
            EpmpCloudEnrollmentTO enrollTo = EnrollmentUtil.getEnrollmentInfo();
            if (enrollTo != null) {
                entity = enrollTo.getDeviceId();
            }
        }

        // bootstrapHost is read here, during construction, so setSpocHost takes effect only when
        // called before the module is created.
        if(!StringUtils.isEmpty(bootstrapHost)) {
            logger.debug("SpocClientModule >> initialize() >> Bootstrap SPOC URL found. Setting to bootstrap host : " + bootstrapHost);
            this.host = bootstrapHost;
        }
        logger.debug("Settings: host={}, agent={}, entity={}, channel={}, polling={}, revision={}, useHttpsForLongPoll={}", host, agent, entity, channel, polling, revision, useHttpsForLongPoll);
    }

    public boolean isConfigValid(String hostUrl, String userAgent, String entity, String channel, String revision,
                                 String pollInterval) {
        if (isNullOrEmpty(hostUrl) || isNullOrEmpty(userAgent) || isNullOrEmpty(entity) || isNullOrEmpty(channel)
                || isNullOrEmpty(revision) || isNullOrEmpty(pollInterval))
            return false;

        return true;
    }

    private boolean isNullOrEmpty(String param) {
        return (param == null ? true : param.isEmpty());
    }

    public static void setSpocHost(String host) {
        // Null or empty values are ignored here and in the other string setters, so an earlier
        // value stays in place.
        if(!StringUtils.isEmpty(host)) {
            bootstrapHost = host;
        }
    }

    public static void setSpocProxyHost(String strProxyHost) {
        if(!StringUtils.isEmpty(strProxyHost)) {
            proxyHost = strProxyHost;
        }
    }

    public static void setSpocProxyPort(int port) {
        // Unlike the other setters, the port is stored unconditionally, including 0.
        proxyPort = port;
    }

    public static void setSpocProxyUsername(String strProxyUserName) {
        if(!StringUtils.isEmpty(strProxyUserName)) {
            proxyUsername = strProxyUserName;
        }
    }

    public static void setSpocProxyPassword(String strProxyPassword) {
        if(!StringUtils.isEmpty(strProxyPassword)) {
            proxyPassword = strProxyPassword;
        }
    }

    public static void setSpocProxyDomain(String strProxyDomain) {
        if(!StringUtils.isEmpty(strProxyDomain)) {
            proxyDomain = strProxyDomain;
        }
    }

    public static void setSpocProxyAuth(SepmProxy.AuthSchema auth) {
        if(auth != null) {
           authSchema = auth;
        }
    }

    @Override
    public void shutdown() {
        // Ending the client lets run return from waitUntilDone.
        if (spocClient != null) {
            spocClient.done();
        }
        super.shutdown();
    }

    private void exponentialBackOffRetry() {
        try {
            logger.debug("Reached exponentialBackOffRetry retryIndex {}", retryIndex);
            AssetsSyncTask.getInstance(BridgeConfigModule.getBridgeConfigModule().getSettings()).needToSyncPolicyAndCommand();
            // start over from the shortest delay once all delays have been used
            if (retryIndex == backOffDelaysSeconds.length) {
                retryIndex = 0;
            }

            // Sleeps on the calling thread, which is run's thread or the thread delivering
            // onError.
            Thread.sleep(backOffDelaysSeconds[retryIndex]*1000L);
            retryIndex = retryIndex + 1;
            // retry is set before the client is ended, so when waitUntilDone returns the loop in
            // run sees it and builds a new client.
            retry = true;
            spocClient.done();
        } catch (InterruptedException e1) {
            logger.error("SpocClientModule: exponentialBackOffRetry() Exception: " + e1.getMessage());
        }
    }
}
