package avs.kafkakombat.install;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Writes to the log file only: stdout carries print-effective-config's preview, and run() prints
 * errors to stderr itself. Each line is appended and written out at once, so the log is complete
 * even when the installer fails.
 */
final class InstallerLogger {

    // Same timestamp and level layout as the pattern in the generated log4j2.properties.
    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final Path logFile;

    InstallerLogger(Path logFile) throws IOException {
        this.logFile = logFile;
        Files.createDirectories(logFile.getParent());
    }

    void info(String message) {
        write("INFO", message, "");
    }

    void warn(String message) {
        write("WARN", message, "");
    }

    void error(String message, Throwable error) {
        StringWriter trace = new StringWriter();
        error.printStackTrace(new PrintWriter(trace));
        write("ERROR", message, trace.toString());
    }

    private void write(String level, String message, String trace) {
        String line = "[" + LocalDateTime.now().format(TIMESTAMP) + "] [" + level + "] " + message
                + System.lineSeparator() + trace;
        try {
            Files.writeString(logFile, line, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to write installer log " + logFile, e);
        }
    }
}
