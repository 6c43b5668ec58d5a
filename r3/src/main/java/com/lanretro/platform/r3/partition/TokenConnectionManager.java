/*
 * Keeps a map of local partitions in step with the partition config provider and, after every
 * change, hands APIKeys a connection factory plus broker addresses and virtual hosts derived from
 * that map. postConstruct subscribes, loads the current partitions and initialises APIKeys.
 * changeNotification then edits the map, and both call refreshConnectionFactories, which picks the
 * SSL or plain path from sslEnabled. When no partition is known, each path falls back to the
 * configured addresses and virtual host. All public methods are synchronized, so the map and the
 * shared connectionFactory field are only touched under the instance lock.
 */
package com.lanretro.platform.r3.partition;

import com.rabbitmq.client.Address;
import com.rabbitmq.client.ConnectionFactory;
import com.lanretro.platform.identity.tokens.APIKeys;
import com.lanretro.platform.r3.commons.amqp.ssl.DefaultSettings;
import com.lanretro.platform.r3.commons.amqp.ssl.SSLConnectionFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TokenConnectionManager is a manager class, which will set ConnectionFactory for APIKeys utility class.
 */
public class TokenConnectionManager implements PartitionConfigChangeSubscriber {
    private static final Logger logger = LoggerFactory.getLogger(TokenConnectionManager.class);
    /**
     * Keyed by partition id. Insertion order decides which partition's addresses are passed on,
     * and an UPDATE of an existing id keeps its original position.
     */
    private final Map<String, R3Partition> partitions = new LinkedHashMap<>();
    /**
     * Replaced on every SSL refresh; on the plain path it is created once and then reused and
     * changed across refreshes.
     */
    private ConnectionFactory connectionFactory;
    private final AbstractPartitionConfigProvider partitionConfigProvider;
    private final String userName;
    private final String password;
    private final String virtualHost;
    private final String addresses;
    private final Boolean sslEnabled;
    private final String sslContextAlgorithm;

    public TokenConnectionManager(final Boolean sslEnabled, final String userName,
                                  final String password, final String virtualHost,
                                  final String addresses, final String sslContextAlgorithm,
                                  final AbstractPartitionConfigProvider partitionConfigProvider) {
        this.sslEnabled = sslEnabled;
        this.userName = userName;
        this.password = password;
        this.virtualHost = virtualHost;
        this.addresses = addresses;
        this.sslContextAlgorithm = sslContextAlgorithm;
        // A null or empty address string is rejected at construction, so the fallback branches
        // below have a non-empty string to parse.
        if (this.addresses == null || this.addresses.isEmpty()) {
            throw new IllegalArgumentException("No rabbitMQ addresses are specified in the config.");
        }

        this.partitionConfigProvider = partitionConfigProvider;
    }

    /**
     * Subscribes to partition config changes and loads the current local partitions.
     */
    public synchronized void postConstruct() {
        // Subscribing before the load means a change raised meanwhile is still applied:
        // changeNotification is synchronized and waits until this method releases the lock.
        partitionConfigProvider.subscribe(this);

        Collection<R3Partition> localPartitions = partitionConfigProvider.getAllLocalPartitions();
        for (R3Partition p : localPartitions) {
            partitions.put(p.getPartitionId(), p);
        }

        // Initialised before the first refresh, since the refresh passes a factory to APIKeys.
        APIKeys.init();

        // APIKeys gets a connection factory for the partitions loaded now; later changes come with
        // a change notification. Without Global Catalog no notification ever arrives.
        refreshConnectionFactories();
    }

    public synchronized void preDestroy() {
        // Unsubscribing first stops a late notification from refilling the map after it is
        // cleared.
        partitionConfigProvider.unsubscribe(this);
        partitions.clear();
        APIKeys.destroy();
    }

    @Override
    public synchronized void changeNotification(final ChangeType type, final R3Partition p) {
        switch (type) {
            case NEW:
            case UPDATE:
                partitions.put(p.getPartitionId(), p);
                break;
            case DELETE:
                partitions.remove(p.getPartitionId());
                break;
            default:
                //Do nothing
        }
        // Runs for every change type, including ones not handled above, so APIKeys is reset even
        // when the map is unchanged.
        refreshConnectionFactories();
    }

    private void refreshConnectionFactories() {
        if (!sslEnabled) {
            updateTokenConnectionFactories();
        } else {
            setAmqpConnectionFactories();
        }
    }

    /**
     * Builds a new SSL factory and stores it in connectionFactory as well as returning it. With
     * dynamic config only credentials are set, leaving host and virtual host to the addresses and
     * virtual hosts passed to APIKeys with it.
     */
    private ConnectionFactory getSSLConnectionFactory(final boolean dynamicConfigAvailable) {
        // without dynamic config, host and port come from the configured addresses
        if (!dynamicConfigAvailable) {
            Address[] addressesArray = Address.parseAddresses(addresses);
            String host;
            int port;
            // Only the first configured address is used: for "h1:5671,h2:5671" the factory targets
            // h1 on 5671. An empty parse result falls back to localhost on port 5671.
            if (addressesArray.length > 0) {
                host = addressesArray[0].getHost();
                port = addressesArray[0].getPort();
            } else {
                host = "localhost";
                port = 5671;
            }

            DefaultSettings ds = DefaultSettings.builder()
                    .username(userName)
                    .password(password)
                    .host(host)
                    .port(port)
                    .virtualHost(virtualHost).build();
            connectionFactory = SSLConnectionFactory.createSecuredConnection(sslContextAlgorithm, ds);
        } else {
            DefaultSettings ds = DefaultSettings.builder()
                    .username(userName)
                    .password(password).build();
            connectionFactory = SSLConnectionFactory.createSecuredConnection(sslContextAlgorithm, ds);
        }
        connectionFactory.setConnectionTimeout(30000);
        return connectionFactory;
    }

    /**
     * Collects each partition's parsed broker addresses and its virtual host, then passes the
     * first partition's addresses with every partition's virtual host. With partitions A then B,
     * APIKeys gets A's addresses and vHosts [vA, vB].
     */
    private void setAmqpConnectionFactories() {
        List<Address[]> addrArr = new ArrayList<>();
        List<String> vhostArr = new ArrayList<>();
        for (R3Partition partition : partitions.values()) {
            addrArr.add(Address.parseAddresses(partition.getBrokerPartition().getAddresses()));
            vhostArr.add(partition.getBrokerPartition().getvHost());
        }

        // Both lists grow together, so they are empty only when no partition is known. In that
        // case the factory built from configured settings is passed with null addresses and
        // virtual hosts.
        if (addrArr.size() != 0 && vhostArr.size() != 0) {
            logger.info("Setting Amqp connection factory for address: {}, vHosts: {}", Arrays.toString(addrArr.get(0)),
                    Arrays.toString(vhostArr.toArray()));
            APIKeys.setAmqpConnectionFactory(getSSLConnectionFactory(true), addrArr.get(0), vhostArr.toArray(new String[0]));
        } else {
            logger.info("Address or vHost is null or empty (set).");
            APIKeys.setAmqpConnectionFactory(getSSLConnectionFactory(false), null, null);
        }

    }

    private void updateTokenConnectionFactories() {
        // Created lazily once with credentials only; host, port and virtual host are set just in
        // the fallback branch below.
        if (connectionFactory == null) {
            connectionFactory = new ConnectionFactory();
            connectionFactory.setUsername(userName);
            connectionFactory.setPassword(password);
        }

        List<Address[]> addrArr = new ArrayList<>();
        List<String> vhostArr = new ArrayList<>();
        for (R3Partition partition : partitions.values()) {
            addrArr.add(Address.parseAddresses(partition.getBrokerPartition().getAddresses()));
            vhostArr.add(partition.getBrokerPartition().getvHost());
        }

        if (addrArr.size() != 0 && vhostArr.size() != 0) {
            logger.debug("Setting Amqp connection factory for address: {}, vHosts: {}", Arrays.toString(addrArr.get(0)),
                    Arrays.toString(vhostArr.toArray()));
            APIKeys.setAmqpConnectionFactory(connectionFactory, addrArr.get(0), vhostArr.toArray(new String[0]));
        } else {
            logger.info("Address or vHost is null or empty (update).");
            Address[] addressArray = Address.parseAddresses(addresses);
            if (addressArray.length > 0) {
                connectionFactory.setHost(addressArray[0].getHost());
                // A port of -1 means none was given, so the plain AMQP default 5672 is used; "h1"
                // yields h1:5672.
                int port = addressArray[0].getPort() == -1 ? 5672 : addressArray[0].getPort();
                connectionFactory.setPort(port);
            } else {
                connectionFactory.setHost("localhost");
                connectionFactory.setPort(5672);
            }
            connectionFactory.setVirtualHost(virtualHost);
            APIKeys.setAmqpConnectionFactory(connectionFactory, null, null);
        }
    }
}
