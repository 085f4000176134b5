/*
 * JSON body of checkVersion: package name, version name and version code.
 */
package com.example.pgbleex.webapi;

public class VersionRequestBean {
    public String packageName;
    public String versionName;
    public int versionCode;
}
