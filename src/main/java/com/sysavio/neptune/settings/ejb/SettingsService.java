/*
 * Stateless bean that hands out a setting group's properties by delegating to the shared
 * SettingsDefinitionDAO instance.
 */
package com.sysavio.neptune.settings.ejb;

import com.sysavio.neptune.configuration.settings.service.ISettingsService;
import com.sysavio.neptune.settings.ejb.dao.SettingsDefinitionDAO;

import java.util.Properties;

import javax.ejb.Stateless;

/**
 * Reads setting groups through {@link SettingsDefinitionDAO}.
 */
@Stateless
public class SettingsService implements ISettingsService {

    /**
     * Yields an empty Properties for a group that has no file.
     */
    public Properties getProperties(String path) {
        return SettingsDefinitionDAO.getInstance().findSettings(path);
    }
}
