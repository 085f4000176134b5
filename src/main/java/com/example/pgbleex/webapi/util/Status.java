/*
 * The same three fields as BaseResponse, declared separately rather than inherited.
 */
package com.example.pgbleex.webapi.util;

public class Status {
    public String status;
    public String statusCode;
    public Error_Details error;

}
