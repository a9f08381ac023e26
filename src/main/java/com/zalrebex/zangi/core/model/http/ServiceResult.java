/*
 * Generic reply envelope: status, message and a body of type T are filled through setters, and
 * isOk compares status against SUCCESS.
 */
package com.zalrebex.zangi.core.model.http;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Reply envelope of the app server: status text ("OK"/"FAILED"), message and a typed body.
 */
public class ServiceResult<T> {

    private ServiceResultEnum status;
    private String message;
    private T body;

    public ServiceResult() {
    }

    public ServiceResultEnum getStatus() {
        return status;
    }

    public void setStatus(ServiceResultEnum status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getBody() {
        return body;
    }

    public void setBody(T body) {
        this.body = body;
    }

    /**
     * Marked JsonIgnore so Jackson neither writes an "ok" property nor expects one on reading; a
     * null status gives false.
     */
    @JsonIgnore
    public boolean isOk() {
        return status == ServiceResultEnum.SUCCESS;
    }
}
