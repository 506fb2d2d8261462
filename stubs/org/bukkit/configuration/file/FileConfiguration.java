/*
 * Stand-in for Paper's API, written for this project: the top-level keys of a YAML file read with
 * SnakeYAML. A missing key, or one of another type, gives the default.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
    private final Map<String, Object> values;

    private FileConfiguration(Map<String, Object> values) { this.values = values; }

    /** An empty configuration when the file is missing or empty. */
    public static FileConfiguration load(File file) {
        if (!file.exists()) return new FileConfiguration(new HashMap<>());
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            final Map<String, Object> values = new Yaml().load(reader);
            return new FileConfiguration(values == null ? new HashMap<>() : values);
        } catch (IOException failure) {
            throw new IllegalStateException("Could not read " + file, failure);
        }
    }

    public int getInt(String path, int def) {
        return values.get(path) instanceof Number number ? number.intValue() : def;
    }

    public double getDouble(String path, double def) {
        return values.get(path) instanceof Number number ? number.doubleValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return values.get(path) instanceof Boolean flag ? flag : def;
    }

    /** The string entries of the list, or an empty list. */
    public List<String> getStringList(String path) {
        final List<String> strings = new ArrayList<>();
        if (values.get(path) instanceof List<?> list) {
            for (Object entry : list) if (entry instanceof String text) strings.add(text);
        }
        return strings;
    }
}
