package com.lanretro.platform.hub.util;

import java.util.UUID;

/**
 * The GUID class represents the GUID of an object.
 *
 */
public class GUID {

    private UUID id;

    /**
     * The constructor. Creates an instance of the GUID class for the given ID.
     *
     * @param id
     * 		The guid of the object
     */
    public GUID(UUID id) {
        this.id = id;
    }

    /**
     * The constructor. Creates an instance of the GUID class for the given ID.
     *
     * @param id
     * 		The guid of the object
     */
    public GUID(String id) {
        // Expects the 32-character form without dashes and regroups it 8-4-4-4-12, so
        // "0123456789ABCDEF0123456789ABCDEF" becomes "01234567-89AB-CDEF-0123-456789ABCDEF". Input
        // shorter than 20 characters fails in substring and is reported as
        // IllegalArgumentException. A null id throws NullPointerException.
        try {
            String part1 = id.substring(0, 8);
            String part2 = id.substring(8, 12);
            String part3 = id.substring(12, 16);
            String part4 = id.substring(16, 20);
            String part5 = id.substring(20);

            StringBuffer sb = new StringBuffer(part1).append("-").append(part2).append("-").append(part3)
                    .append("-").append(part4).append("-").append(part5);
            this.id = UUID.fromString(sb.toString());
        } catch (IllegalArgumentException illegalArgumentException) {
            String errorMessage = illegalArgumentException.getMessage();
            // A message containing '-' would quote the dashed string built here, so it is replaced
            // by one that quotes the caller's input.
            if (errorMessage != null && errorMessage.contains("-")) {
                throw new IllegalArgumentException("Invalid input string : " + id);
            } else {
                throw illegalArgumentException;
            }
        } catch (StringIndexOutOfBoundsException indexOutofBoundException) {
            String errorMessage = indexOutofBoundException.getMessage();
            throw new IllegalArgumentException(errorMessage);
        }

    }

    /**
     * Get the id associated with the GUID instance.
     *
     * @return
     * 		The id
     */
    public UUID getID() {
        return id;
    }

    /**
     * Set the id associated with the GUID instance.
     *
     * @param id
     * 		The id
     */
    public void setID(UUID id) {
        this.id = id;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // hashCode accepts a null id, but equals needs this instance's id to be non-null.
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj instanceof GUID)
            return this.getID().equals(((GUID) obj).getID());
        else
            return false;
    }

    /**
     * Convert the GUID instance into a string format, without '-' characters i.e. 8 - 4 - 4 - 4 - 12
     */
    @Override
    public String toString() {
        // Drops the dashes at offsets 8, 13, 18 and 23 of the canonical form. The result is 32
        // uppercase hex characters, which GUID(String) accepts back.
        String id = getID().toString().toUpperCase();
        String part1 = id.substring(0, 8);
        String part2 = id.substring(9, 13);
        String part3 = id.substring(14, 18);
        String part4 = id.substring(19, 23);
        String part5 = id.substring(24);

        StringBuffer sb = new StringBuffer(part1)
                .append(part2).append(part3).append(part4).append(part5);

        return sb.toString();
    }

}
