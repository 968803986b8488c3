package com.oracle.determinations.interview.web.common.datamodel.screen.controls;

/**
 * The factory of the HTML screen controls, one per session context. The JSON interview does not
 * build HTML controls, so the JSON runtime only hands it out.
 */
public class ControlFactory
{
}
