/*
 * Status, statusCode and error fields common to API responses.
 */
package com.example.pgbleex.webapi.util;

public class BaseResponse {
    public String status;
    public String statusCode;
    public Error_Details error;



}
