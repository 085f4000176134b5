/*
 * Login response: the BaseResponse status fields plus data carrying userCode and token.
 */
package com.example.pgbleex.webapi;

import com.example.pgbleex.webapi.util.BaseResponse;

public class LoginResponseBean extends BaseResponse {


    public LoginResultBean data;

    public class LoginResultBean {
        public String userCode;
        public String token;
    }
}
