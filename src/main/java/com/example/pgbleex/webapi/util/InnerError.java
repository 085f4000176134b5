/*
 * Empty package-private error type; it maps no JSON fields.
 */
package com.example.pgbleex.webapi.util;

 class InnerError {
}
