/*
 * Error code, message and inner error carried inside a response.
 */
package com.example.pgbleex.webapi.util;

public class Error_Details {
    public String code;
    public String message;
    public InnerError innerError;
}
