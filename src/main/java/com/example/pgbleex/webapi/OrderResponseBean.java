/*
 * Order response shape: the BaseResponse status fields plus data.orderCode.
 */
package com.example.pgbleex.webapi;

import com.example.pgbleex.webapi.util.BaseResponse;

public class OrderResponseBean extends BaseResponse {

    public OrderResult data;

    public class OrderResult {
        public String orderCode;
    }
}
