package avs.kafkakombat.install;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

final class SqlSupport {

    private SqlSupport() {
    }

    /**
     * Runs create.sql, then every *.sql file of patchesDir in file-name order; a missing patches
     * directory means no patches. No record of applied patches is kept, so every run applies all
     * of them and the scripts themselves must be safe to run again. The first failing file stops
     * the run.
     */
    static void applySchema(Path createSql, Path patchesDir, String driverClass, String url, String user,
                            String password, InstallerLogger log) throws IOException, ReflectiveOperationException, SQLException {
        List<Path> scripts = new ArrayList<>();
        scripts.add(createSql);
        if (Files.isDirectory(patchesDir)) {
            try (Stream<Path> files = Files.list(patchesDir)) {
                files.filter(f -> Files.isRegularFile(f) && f.getFileName().toString().endsWith(".sql"))
                        .sorted((a, b) -> a.getFileName().toString().compareTo(b.getFileName().toString()))
                        .forEach(scripts::add);
            }
        }

        Class.forName(driverClass);
        try (Connection connection = DriverManager.getConnection(url, user, password)) {
            log.info("Connected to database " + url + " as " + user);
            for (Path script : scripts) {
                // Each file is sent whole: the PostgreSQL driver runs a script of several
                // statements in one execute.
                try (Statement statement = connection.createStatement()) {
                    statement.execute(Files.readString(script, StandardCharsets.UTF_8));
                } catch (SQLException e) {
                    throw new SQLException("Failed to apply " + script.getFileName() + ": " + e.getMessage(),
                            e.getSQLState(), e);
                }
                log.info("Applied SQL script " + script);
            }
        }
    }
}
