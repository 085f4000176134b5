/*
 * checkVersion response: the BaseResponse fields plus data with package name, version name and
 * code, a note and an int forceUpdate.
 */
package com.example.pgbleex.webapi;

import com.example.pgbleex.webapi.util.BaseResponse;

public class VersionResponseBean extends BaseResponse{
    public VersionResult data;


    public class VersionResult {
        public String packageName;
        public String versionName;
        public int versionCode;
        public String note;
        public int forceUpdate;
    }
}
