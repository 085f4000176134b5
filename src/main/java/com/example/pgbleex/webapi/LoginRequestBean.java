/*
 * JSON body of the login call; Gson writes the fields as id and password.
 */
package com.example.pgbleex.webapi;

public class LoginRequestBean {

    public String id;
    public String password;

}
