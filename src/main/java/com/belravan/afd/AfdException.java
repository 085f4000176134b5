/*
 * An unchecked exception with a message. Its toString uses the default form unless showCode is
 * true; then it shows the message, or "Error code" if there is none, followed by errorCode in
 * parentheses.
 */
package com.belravan.afd;

public class AfdException extends RuntimeException {

    private int errorCode;
    private boolean showCode = false;
    
    

    public AfdException(String message) {
        super(message);
    }

    @Override
    public String toString() {
        String str;
        if (!showCode) {
            str = super.toString();
        } else {
            String message = getLocalizedMessage();
            str = (message == null ? "Error code" : message) + ":  (" + errorCode + ")";
        }
        return str;
    }

}
