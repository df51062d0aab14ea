package com.sysavio.neptune.realm.conf;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the realm configuration properties from a file.
 */
public class RealmConfigurationReader {

    /**
     * @param path The path of the properties file.
     * @return The properties of the file.
     * @throws IOException Thrown if the file is missing or cannot be read.
     */
    public Properties readRealmConfiguration(String path) throws IOException {
        Properties properties = new Properties();
        InputStream in = new FileInputStream(path);
        try {
            properties.load(in);
        } finally {
            in.close();
        }
        return properties;
    }
}
