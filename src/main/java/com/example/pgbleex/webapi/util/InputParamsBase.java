/*
 * Empty public class with no fields or methods.
 */
package com.example.pgbleex.webapi.util;

public class InputParamsBase {
}
