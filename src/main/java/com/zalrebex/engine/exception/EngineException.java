/*
 * Unchecked exception for engine failures; its three constructors pass a message, a cause, or both
 * straight to RuntimeException.
 */
package com.zalrebex.engine.exception;

public class EngineException extends RuntimeException {

    public EngineException(String detailMessage) {
        super(detailMessage);
    }

    public EngineException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public EngineException(Throwable throwable) {
        super(throwable);
    }
}
