/*
 * Five app states, from startup through pen search and application-layer connection to connected.
 */
package com.example.pgbleex.bean;

public enum AppStatus {

    AS_APP_INIT ,
    AS_PEN_DISCONNECTED ,
    AS_PEN_SEARCH_SERVICE ,
    AS_PEN_CONNECTTING_APPLICATION_LAYER ,
    AS_PEN_CONNECTED

}
