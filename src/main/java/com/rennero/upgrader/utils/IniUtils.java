/*
 * Reads settings from INI-style files in two ways. Two methods parse the file with ini4j and look
 * up names within one section. The other two scan raw lines through FileUtils.safeLines, skip
 * section headers and match key=value pairs regardless of section.
 */
package com.rennero.upgrader.utils;

import static com.rennero.upgrader.utils.TagUtils.LOG_TAG;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.ini4j.Ini;

public class IniUtils {

    public static Map<String, String> get(Path filePath, String section, String... names) {
        try {
            final Ini ini = new Ini(filePath.toFile());
            // Each name maps to ini.get's result, and a HashMap accepts null values. Duplicate
            // names collapse into one key.
            return Arrays.stream(names).collect(HashMap::new, (map, n) -> map.put(n, ini.get(section, n)), Map::putAll);
        } catch (IOException e) {
            throw new RuntimeException(String.format("%s : Encountered error while reading ini file from path %s", LOG_TAG, filePath.toString()));
        }
    }

    public static String get(Path filePath, String section, String name) {
        try {
            // The file is parsed anew on every call.
            return new Ini(filePath.toFile()).get(section, name);
        } catch (IOException e) {
            throw new RuntimeException(String.format("%s : Encountered error while reading ini file from path %s", LOG_TAG, filePath.toString()));
        }
    }

    // section header lines are skipped, remaining lines are read as key=value
    public static String getAsProperty(Path filePath, String name) {
        // The regex drops lines whose trimmed form is a bracketed header, optionally followed by
        // "=" signs, such as "[db]". Splitting with limit 2 keeps "=" inside values: "url = a=b"
        // gives key "url" and value "a=b".
        Optional<String[]> propOptional = FileUtils.safeLines(filePath).filter(line -> !line.trim().matches("^\\[.+\\]=*$"))
                .map(line -> line.split("=", 2)).filter(prop -> name.equals(prop[0].trim())).findFirst();
        // The first matching line wins. Any later line with the same key is ignored.
        if (propOptional.isPresent()) {
            return propOptional.get()[1].trim();
        } else {
            throw new RuntimeException("Encountered error while reading property from malfarmed db config file");
        }
    }

    public static Map<String, String> readAsProperties(Path filePath, String... names) {
        List<String> formattedNames = Arrays.stream(names).map(name -> name.trim()).collect(Collectors.toList());
        // Because sections are ignored, a key that appears twice makes Collectors.toMap throw
        // IllegalStateException. Requested names not present are simply absent from the map.
        return FileUtils.safeLines(filePath).filter(line -> !line.trim().matches("^\\[.+\\]=*$"))
                .map(line -> line.split("=", 2)).filter(prop -> formattedNames.contains(prop[0].trim()))
                .collect(Collectors.toMap(x -> x[0].trim(), x -> x[1].trim()));
    }

}
