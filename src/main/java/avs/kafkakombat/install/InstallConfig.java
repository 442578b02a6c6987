package avs.kafkakombat.install;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

final class InstallConfig {

    private final Map<String, String> values;

    private InstallConfig(Map<String, String> values) {
        this.values = values;
    }

    /**
     * Read line by line rather than with java.util.Properties, which would consume backslashes;
     * values keep them as written, and escape() and shellEscape() double them when they are
     * written out. A line is split at its first '=', so a value may itself hold '='.
     */
    static InstallConfig load(Path file) throws IOException {
        if (!Files.isRegularFile(file)) {
            throw new IllegalArgumentException("Installer config file not found: " + file);
        }
        Map<String, String> values = new HashMap<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String trimmed = line.trim();
            int eq = trimmed.indexOf('=');
            if (trimmed.isEmpty() || trimmed.startsWith("#") || eq < 0) {
                continue;
            }
            values.put(trimmed.substring(0, eq).trim(), trimmed.substring(eq + 1).trim());
        }
        return new InstallConfig(values);
    }

    /**
     * A key set to a blank value counts as unset.
     */
    boolean has(String key) {
        String value = values.get(key);
        return value != null && !value.isBlank();
    }

    String get(String key, String defaultValue) {
        return has(key) ? values.get(key) : defaultValue;
    }

    String require(String key) {
        if (!has(key)) {
            throw new IllegalArgumentException("Missing required install.config key: " + key);
        }
        return values.get(key);
    }

    boolean getBoolean(String key, boolean defaultValue) {
        if (!has(key)) {
            return defaultValue;
        }
        String value = values.get(key);
        if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
            return Boolean.parseBoolean(value);
        }
        throw new IllegalArgumentException(key + " must be true or false: " + value);
    }

    int getInt(String key, int defaultValue) {
        if (!has(key)) {
            return defaultValue;
        }
        String value = values.get(key);
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(key + " must be a whole number: " + value, e);
        }
    }

    /**
     * Example: " admin1, ,admin2 " gives "admin1,admin2"; an unset key gives "".
     */
    String normalizedCsv(String key) {
        if (!has(key)) {
            return "";
        }
        return Arrays.stream(values.get(key).split(","))
                .map(String::trim)
                .filter(entry -> !entry.isEmpty())
                .collect(Collectors.joining(","));
    }
}
