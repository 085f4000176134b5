package com.belravan.android.sdk.renderinglib;

/**
 * Stand-in for the native CPSReader library, which is not in the tree. It decodes no CPS data:
 * readCPS gets null, as for data the library could not read.
 */
class CPSNative {

    static CPSReader.CPSPage readCPS(String cpsData, int domain, int resolution) {
        return null;
    }
}
