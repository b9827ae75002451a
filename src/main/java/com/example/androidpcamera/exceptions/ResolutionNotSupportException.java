/*
 * Checked exception carrying an optional text; getMessage returns that text, or null after the
 * no-argument constructor.
 */
package com.example.androidpcamera.exceptions;

public class ResolutionNotSupportException extends Exception {

    private String error;
    public ResolutionNotSupportException(){}

    public ResolutionNotSupportException(String error){
        this.error = error;
    }

    @Override
    public String getMessage() {
        return error;
    }
}
