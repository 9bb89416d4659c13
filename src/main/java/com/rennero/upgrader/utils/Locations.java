/*
 * Resolves per-product working directories under a dev_help folder that sits beside the Tomcat
 * base directory.
 */
package com.rennero.upgrader.utils;

import static com.rennero.upgrader.utils.TagUtils.LOG_TAG;

import com.rennero.upgrader.models.Product;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Locations {

    private static Logger logger = Logger.getLogger(Locations.class.getName());

    public static Path workingDirectory(Product product) {
        // The result is <dev_help>/<product name>.
        return Paths.get(devHelpDirectory().toString(), product.getName() );
    }

    private static Path devHelpDirectory(){
        // catalina.base is the system property Tomcat sets to its instance directory.
        String tomcatDirectory = System.getProperty("catalina.base");
        Path renneRoHQPath = Paths.get(tomcatDirectory, "..", "RenneRoHQ", "dev_help");
        Path webReporterPath = Paths.get(tomcatDirectory, "..", "WebReporter", "dev_help");
        // The candidates are checked in order, so RenneRoHQ/dev_help wins when both exist.
        Optional<Path> baseDirectory = Arrays.asList(renneRoHQPath, webReporterPath).stream().filter(path -> Files.exists(path)).findFirst();
        if(baseDirectory.isPresent()){
            logger.log(Level.INFO, String.format("%s : Found Base directory Path: %s", LOG_TAG, baseDirectory));
            return baseDirectory.get();
        }else{
            throw new RuntimeException(String.format("%s : Unable to locate the dev_help directory", LOG_TAG));
        }
    }

}
