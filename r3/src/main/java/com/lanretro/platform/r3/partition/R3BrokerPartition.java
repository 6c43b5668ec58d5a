/*
 * Value object for one broker partition, identified by vhost and a comma-separated address list.
 * Equality and hashing parse the addresses so that list order does not matter. For example,
 * "a:5672,b:5672" and "b:5672,a:5672" with the same vhost are equal.
 */
package com.lanretro.platform.r3.partition;

import com.rabbitmq.client.Address;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Objects;

/**
 * Descriptor for a R3 BrokerPartition, defined by Addresses and vHost combination.
 *
 */
public class R3BrokerPartition {

    private final String vHost;
    private final String addresses;

    public R3BrokerPartition(final String vHost, final String addresses) {
        this.vHost = vHost;
        this.addresses = addresses;
    }

    public String getvHost() {
        return vHost;
    }

    public String getAddresses() {
        return addresses;
    }

    private boolean equalsAddresses(final String lhsAddresses, final String rhsAddresses) {

        // Sort the parsed addresses before comparing, so the order in which
        // they were listed does not matter.
        final Address[] lhsArr = Address.parseAddresses(lhsAddresses);
        final Address[] rhsArr = Address.parseAddresses(rhsAddresses);

        if (lhsArr.length == rhsArr.length) {
            // Both arrays are sorted by string form, so that element-wise comparison ignores the
            // listed order. Lists of different lengths never reach this point, and "a,a" against
            // "a,b" still differs after sorting.
            Arrays.sort(lhsArr, Comparator.comparing(Object::toString));
            Arrays.sort(rhsArr, Comparator.comparing(Object::toString));

            return Arrays.equals(lhsArr, rhsArr);
        }

        return false;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof R3BrokerPartition)) {
            return false;
        }

        return vHost.equals(((R3BrokerPartition) obj).getvHost()) &&
                equalsAddresses(this.addresses, ((R3BrokerPartition) obj).getAddresses());
    }

    @Override
    public int hashCode() {
        // Summing the address hashes ignores order, which keeps the hash consistent with equals.
        // The result is 31 * hash(vHost) + sum, and null addresses count as 0.
        final int addressesHash = addresses == null ? 0
                : Arrays.stream(Address.parseAddresses(addresses)).mapToInt(Address::hashCode).sum();
        return 31 * Objects.hashCode(vHost) + addressesHash;
    }

    @Override
    public String toString() {
        return String.format("BrokerPartition [Addresses: %s, vHost: %s]", addresses, vHost);
    }

}
