/*
 * Checked exception for a job file that cannot be stored, optionally wrapping the underlying
 * cause; it is created only inside this package.
 */
package com.brarorex.barista.domain.jobfile;

public class JobFileStoreException extends Exception {

    JobFileStoreException(String message, Throwable cause) {
        super(message, cause);
    }

    JobFileStoreException(String message) {
        super(message);
    }
}
