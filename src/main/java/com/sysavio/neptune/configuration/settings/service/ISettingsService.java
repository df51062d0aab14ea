package com.sysavio.neptune.configuration.settings.service;

import java.util.Properties;

import javax.ejb.Local;

/**
 * Reads the settings of the installation.
 */
@Local
public interface ISettingsService {

    /**
     * @param path The path of a setting group.
     * @return The group's settings as name/value pairs; empty for an unknown group.
     */
    Properties getProperties(String path);
}
