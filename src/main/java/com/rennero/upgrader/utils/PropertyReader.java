/*
 * Loads upgrader.properties from the classpath once, when the enum constant is first used, and
 * serves its values by name. A missing file or a failed read throws from class initialisation, so
 * the error reaches the first caller wrapped in ExceptionInInitializerError.
 */
package com.rennero.upgrader.utils;

import static com.rennero.upgrader.utils.TagUtils.LOG_TAG;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The upgrader's settings, read once from upgrader.properties on the classpath.
 */
public enum PropertyReader {
    INSTANCE;

    private static final String PROPERTIES_FILE = "upgrader.properties";

    private final Properties properties = new Properties();

    PropertyReader() {
        try (InputStream stream = PropertyReader.class.getClassLoader().getResourceAsStream(PROPERTIES_FILE)) {
            if (stream == null) {
                throw new IllegalStateException(String.format("%s : %s is not on the classpath", LOG_TAG, PROPERTIES_FILE));
            }
            properties.load(stream);
        } catch (IOException e) {
            throw new RuntimeException(String.format("%s : Encountered error while reading %s", LOG_TAG, PROPERTIES_FILE), e);
        }
    }

    /**
     * Returns null for a name the file does not define.
     */
    public String getProperty(String name) {
        return properties.getProperty(name);
    }

}
