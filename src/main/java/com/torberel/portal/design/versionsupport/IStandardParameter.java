/*
 * Identifies a standard parameter by its parameter id and browser id.
 */
package com.torberel.portal.design.versionsupport;

interface IStandardParameter {
    String getParameterId();

    String getBrowserId();
}
