/*
 * Checked exception that carries a byte limit and, optionally, the size that was seen. Which
 * message it gives depends on whether a size was supplied.
 */
package com.lanretro.platform.r3.exception;

public class EntityTooLargeException extends Exception {

    private final long size;
    private final long limit;

    public EntityTooLargeException(final long limit) {
        this.limit = limit;
        this.size = 0L;
    }

    public EntityTooLargeException(final long size, final long limit) {
        this.size = size;
        this.limit = limit;
    }

    @Override
    public String getMessage() {
        // The one-argument constructor sets size to 0, which selects the past-tense message
        // reporting only the limit; a negative size also lands here.
        if (size > 0) {
            return String.format("Entity is too large to buffer in memory, size is %s, but limit is %s bytes", size,
                    limit);
        } else {
            return String.format("Entity was too large to buffer in memory, limit is %s bytes", limit);
        }
    }

}
