package com.lanretro.platform.servicelib;

/**
 * General interface for operations on encoded passwords
 *
 */
public interface IPasswordEncoder {
    /*
     * Converts a raw password to an encoded password.
     */
    public String encode(final String rawPassword) throws Exception;

    /*
     * Checks if a raw password and an encoded password are equivalent
     */
    public boolean isEqual(final String rawPassword, final String encodedPassword) throws Exception;

    /*
     * Returns the algorithm used for creating the encoded hash.
     */
    public String getAlgorithm();

    /*
     * Get the algorithm used to encode a specific password
     */
    public String getAlgorithm(final String encodedPassword) throws Exception;

    /*
     * Returns the iteration count.
     */
    public int getIterations();
}
