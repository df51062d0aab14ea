package com.ericsson.neptune.alerts.entity;

/**
 * The kind of a recovery option: a Command is run by a POST to its URL; a Link is a page that
 * tells the operator what to do.
 */
public enum RecoveryOptionType {
    Command,
    Link
}
