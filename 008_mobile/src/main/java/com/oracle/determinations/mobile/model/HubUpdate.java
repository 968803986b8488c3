package com.oracle.determinations.mobile.model;

/**
 * A mobile server update object of any type.
 */
public interface HubUpdate
{
}
