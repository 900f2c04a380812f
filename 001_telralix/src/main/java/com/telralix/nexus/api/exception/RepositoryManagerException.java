/*
 * Checked exception for repository client failures that can carry the HTTP response status and
 * response message alongside the message and cause. Every constructor assigns both Optional
 * fields, so neither getter returns null. Constructors without a status leave both fields empty,
 * and the constructors that take a status but no message leave only the message empty.
 */
package com.telralix.nexus.api.exception;

import java.util.Optional;

/**
 * Sonatype Nexus Repository client errors.
 */
public class RepositoryManagerException extends Exception {
    private static final long serialVersionUID = 5688474593455306151L;

    private final Optional<Integer> responseStatus;

    private final Optional<String> responseMessage;

    public RepositoryManagerException(final String message) {
        super(message);
        this.responseStatus = Optional.empty();
        this.responseMessage = Optional.empty();
    }

    public RepositoryManagerException(final String message, final Throwable throwable) {
        super(message, throwable);
        this.responseStatus = Optional.empty();
        this.responseMessage = Optional.empty();
    }

    /**
     * The int status is boxed into a present Optional, so even a status of 0 is reported as
     * present.
     */
    public RepositoryManagerException(final String message, final int responseStatus) {
        super(message);
        this.responseStatus = Optional.of(responseStatus);
        this.responseMessage = Optional.empty();
    }
    public RepositoryManagerException(final String message, final int responseStatus, final String responseMessage) {
        super(message);

        this.responseStatus = Optional.of(responseStatus);
        // ofNullable turns a null response message into an empty Optional while the status stays
        // present; for example, status 404 with a null message gives Optional[404] and
        // Optional.empty().
        this.responseMessage = Optional.ofNullable(responseMessage);
    }

    public RepositoryManagerException(final String message, final Throwable throwable, final int responseStatus) {
        super(message, throwable);
        this.responseStatus = Optional.of(responseStatus);
        this.responseMessage = Optional.empty();
    }

    public RepositoryManagerException(final String message, final Throwable throwable, final int responseStatus, final String responseMessage) {
        super(message, throwable);

        this.responseStatus = Optional.of(responseStatus);
        this.responseMessage = Optional.ofNullable(responseMessage);
    }

    public Optional<Integer> getResponseStatus() {
        return this.responseStatus;
    }

    public Optional<String> getResponseMessage() {
        return this.responseMessage;
    }
}
