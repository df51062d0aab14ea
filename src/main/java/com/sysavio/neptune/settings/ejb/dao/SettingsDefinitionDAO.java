package com.sysavio.neptune.settings.ejb.dao;

import com.sysavio.neptune.configuration.settings.entity.SettingGroup;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Reads the setting groups of the installation. Each group is a properties file named by its
 * path, in conf/neptune/settings under the product folder that the system property
 * com.sysavio.cms.product.dir names (/opt/sysavio/cms without it).
 */
public class SettingsDefinitionDAO {

    private static final String INSTALL_FOLDER_PROPERTY = "com.sysavio.cms.product.dir";
    private static final String SETTINGS_FOLDER = "conf/neptune/settings";
    private static final String SUFFIX = ".properties";

    private static final SettingsDefinitionDAO instance = new SettingsDefinitionDAO();

    public static SettingsDefinitionDAO getInstance() {
        return instance;
    }

    /**
     * @param parentPath The path of a group.
     * @return The groups below it, in path order.
     */
    public List<SettingGroup> findSettingDefinitionsByParentPath(String parentPath) {
        List<SettingGroup> groups = new ArrayList<SettingGroup>();
        String[] names = getSettingsFolder().list();
        if (names != null) {
            Arrays.sort(names);
            for (String name : names) {
                if (name.startsWith(parentPath + ".") && name.endsWith(SUFFIX)) {
                    groups.add(new SettingGroup(name.substring(0, name.length() - SUFFIX.length())));
                }
            }
        }
        return groups;
    }

    /**
     * @param path The path of a group.
     * @return The group's settings; empty for an unknown group.
     */
    public Properties findSettings(String path) {
        Properties settings = new Properties();
        File file = new File(getSettingsFolder(), path + SUFFIX);
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                settings.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read the settings of " + path, e);
            }
        }
        return settings;
    }

    private File getSettingsFolder() {
        return new File(System.getProperty(INSTALL_FOLDER_PROPERTY, "/opt/sysavio/cms"), SETTINGS_FOLDER);
    }
}
