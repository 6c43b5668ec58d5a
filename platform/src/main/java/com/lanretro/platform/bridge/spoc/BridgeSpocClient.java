/*
 * Runs a SPOC long-poll for a list of entities and lets another thread block until it is told to
 * stop. longPoll builds the client parameters and starts a SpocRunner with the caller's callback.
 * waitUntilDone waits on this object's monitor until done sets the volatile flag, and done also
 * ends the runner. The polling thread and whoever calls done share both the flag and the runner
 * reference.
 */
package com.lanretro.platform.bridge.spoc;

import com.lanretro.platform.hub.common.SepmProxy;
import com.lanretro.spoc.client.SpocClientParams;
import com.lanretro.spoc.client.endpoint.ISpocEndpointClient;
import com.lanretro.spoc.client.endpoint.SpocEndpointClientImpl;
import com.lanretro.spoc.client.endpoint.SpocEndpointException;
import com.lanretro.spoc.client.endpoint.SpocEntity;
import com.lanretro.spoc.client.endpoint.SpocRunner;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BridgeSpocClient {
    private static final Logger logger = LoggerFactory.getLogger(BridgeSpocClient.class);
    private volatile SpocRunner spocThread = null;
    private volatile boolean done;

    public BridgeSpocClient() {
        // Reset at creation, so that waitUntilDone blocks until the next done().
        done = false;
    }

    /**
     * NTLM proxy authentication also needs the domain and this machine's host name as workstation,
     * while other schemas pass only host, port and credentials; UnknownHostException is thrown if
     * the local host name cannot be resolved.
     */
    public void longPoll(String spocHost, String userAgent, List<SpocEntity> entityList, int duration, boolean useHttps, SpocRunner.ISpocCallback spocCallback, String proxyHost, int proxyPort, String proxyUsername, String proxyPassword, String proxyDomain, SepmProxy.AuthSchema schema) throws SpocEndpointException, UnknownHostException {
        SpocClientParams clientParams = new SpocClientParams();
        clientParams.setSpocHost(spocHost);
        clientParams.setUserAgent(userAgent);
        clientParams.setProxyHost(proxyHost);
        clientParams.setProxyPort(proxyPort);
        clientParams.setProxyUsername(proxyUsername);
        clientParams.setProxyPassword(proxyPassword);

        if (schema == SepmProxy.AuthSchema.NTLM) {
           clientParams.setProxyAuthType(SpocClientParams.PROXY_CLIENT_AUTH_TYPE.NTLM);
           clientParams.setNtlmDomain(proxyDomain);
           clientParams.setNtlmWorkStation(InetAddress.getLocalHost().getHostName());
        }
        
        clientParams.setLongpollDuration(duration);
        clientParams.setUseHttpsForLongPoll(useHttps);
        clientParams.setRegisterClient(true);
        ISpocEndpointClient spocEndpoint = new SpocEndpointClientImpl(clientParams);
        spocThread = new SpocRunner(spocEndpoint);

        try {
            for (SpocEntity spocEntity : entityList) {
                spocThread.registerCallback(spocEntity, spocCallback);
                spocThread.start();
            }
            // done() may have run before spocThread was set, so it could not end this runner.
            if (done) {
                spocThread.end();
            }
        } catch (SpocEndpointException e1) {
            logger.error("Exception occurred on longpoll " + e1.getMessage());
            // Marks done before rethrowing, so a later waitUntilDone returns at once instead of
            // blocking.
            done = true;
            throw e1;
        }
    }

    /**
     * Pairs entityList[i] with channelList[i], parsing each channel as an int and giving every
     * entity the same revision; for example {"dev1"}, {"5"} and 3 give one entity on channel 5 at
     * revision 3. channelList must be at least as long as entityList and hold integers, or an
     * exception is thrown.
     */
    public List<SpocEntity> generateSpocEntityList(String[] entityList, String[] channelList, int revision) {
        List<SpocEntity> entities = new ArrayList<>();
        for (int i = 0; i < entityList.length; i++) {
            SpocEntity se = new SpocEntity(entityList[i], Integer.parseInt(channelList[i]), revision);
            entities.add(se);
        }

        return entities;
    }

    /**
     * An interrupt ends the wait and is logged with the thread's interrupt flag set again, so the
     * method can return while done is still false.
     */
    public void waitUntilDone() {
        try {
            synchronized (this) {
                while (!done) {
                    // The loop checks done again after each wakeup, so a spurious wakeup does not
                    // end the wait early.
                    wait();
                }
            }
        } catch (InterruptedException e1) {
            logger.error("SpocClientModule:waitUntilDone() Exception: " + e1.getMessage());
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Sets the flag and notifies under the monitor so a waiter wakes; notify wakes only one
     * waiting thread. The runner is ended outside the lock, and only if longPoll has already
     * created it.
     */
    public void done() {
        synchronized (this) {
            done = true;
            notify();
        }
        if (spocThread != null)
            spocThread.end();
    }
}
