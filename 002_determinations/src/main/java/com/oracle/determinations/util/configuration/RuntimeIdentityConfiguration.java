/*
 * Plain holder of identity settings in package-visible fields, with no methods.
 */
package com.oracle.determinations.util.configuration;

public class RuntimeIdentityConfiguration
{
    int management;
    String external_logout;
    String idcs_client;
    String idcs_client_sec;
    String idcs_aud;
    String idcs_url;
}
