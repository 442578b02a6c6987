/*
 * Drives the installer's commands end to end against a temporary install directory and an
 * install.config rebuilt from an in-memory map before every call. setUp fills the map with a valid
 * configuration, and each test then edits the map, calls run or runCapturingStdout, and checks the
 * exit code (0 for success, 1 for failure), stdout, the files written under installDir, or
 * install.log. The tests that set INSTALL_DB=true also read back PostgreSQL rows through names().
 */
package avs.kafkakombat.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Every test goes through KafkakombatInstall.run, as the jar's main does. The database tests need
 * the role and database that .ci/run creates (see README).
 */
class KafkakombatInstallTest {

    /**
     * The password's length (16) and its first and last letters produce the masked form expected
     * in printEffectiveConfigMasksSecretsAndPrintsToml.
     */
    private static final String DB_URL = "jdbc:postgresql://localhost:5432/kafkakombat_test";
    private static final String DB_USER = "kafkakombat_test";
    private static final String DB_PASSWORD = "kafkakombat_test";

    @TempDir
    Path tmp;

    private Path installDir;
    private Path scriptsDir;
    private Path configFile;
    private Path logFile;
    /**
     * A LinkedHashMap writes keys to the file in insertion order. JUnit creates a new instance for
     * each test by default, so edits made in one test never reach another.
     */
    private final Map<String, String> config = new LinkedHashMap<>();

    @BeforeEach
    void setUp() throws IOException {
        installDir = tmp.resolve("kk");
        scriptsDir = installDir.resolve("install/scripts/Postgresql");
        configFile = tmp.resolve("install.config");
        logFile = installDir.resolve("install/install.log");
        Files.createDirectories(scriptsDir);
        // A minimal placeholder; the database tests overwrite it with their own create.sql.
        Files.writeString(scriptsDir.resolve("create.sql"), "SELECT 1;\n");
        Path krb5 = Files.writeString(tmp.resolve("krb5.conf"), "[libdefaults]\n");
        // The text content lets the install test compare the copied keytab with its source
        // exactly.
        Path keytab = Files.writeString(tmp.resolve("service.keytab"), "KEYTAB-BYTES");

        // The running JVM's home is also expected verbatim in the export line of java-env.sh.
        config.put("JAVA_HOME", System.getProperty("java.home"));
        config.put("KERBEROS_KRB5CONF_PATH", krb5.toString());
        config.put("HTTP_PORT", "18080");
        config.put("INSTALL_DB", "false");
        config.put("DB_URL", DB_URL);
        config.put("DB_USER", DB_USER);
        config.put("DB_PASSWORD", DB_PASSWORD);
        config.put("DIRECTORY_TYPE", "ActiveDirectory");
        config.put("DIRECTORY_URL", "ldaps://dc.example.com:636");
        config.put("DIRECTORY_BASE_DN", "DC=example,DC=com");
        // The Java literal holds one backslash, which must appear doubled in the TOML output.
        config.put("DIRECTORY_BIND_DN", "CN=svc\\,kk,DC=example,DC=com");
        config.put("DIRECTORY_BIND_PASSWORD", "bindSecret");
        config.put("DIRECTORY_USER_SEARCH_BASE", "OU=Users,DC=example,DC=com");
        config.put("DIRECTORY_USER_SEARCH_FILTER", "(&(objectClass=user)(sAMAccountName={0}))");
        config.put("DIRECTORY_USER_ID_ATTRIBUTE", "sAMAccountName");
        config.put("DIRECTORY_USER_DN_PATTERN", "CN={0},OU=Users,DC=example,DC=com");
        config.put("DIRECTORY_GROUP_SEARCH_BASE", "OU=Groups,DC=example,DC=com");
        config.put("DIRECTORY_GROUP_SEARCH_FILTER", "(member={0})");
        config.put("DIRECTORY_GROUP_NAME_ATTRIBUTE", "cn");
        config.put("DIRECTORY_GROUP_MEMBER_ATTRIBUTE", "member");
        // Stray spaces and an empty entry test CSV normalization, which yields admin1,admin2.
        config.put("RBAC_GLOBAL_ADMINS", " admin1, ,admin2 ");
        config.put("KERBEROS_USER_PRINCIPAL_TEMPLATE", "{0}@EXAMPLE.COM");
        config.put("KERBEROS_SECURITY_PROTOCOL", "SASL_SSL");
        config.put("KERBEROS_SASL_MECHANISM", "GSSAPI");
        config.put("KERBEROS_SERVICE_NAME", "kafka");
        config.put("KERBEROS_SERVICE_PRINCIPAL", "kk/host.example.com@EXAMPLE.COM");
        config.put("KERBEROS_SERVICE_KEYTAB_SOURCE", keytab.toString());
    }

    /**
     * The file is rewritten on every call, so map edits made between calls in one test take effect
     * on the next run.
     */
    private int run(String command) throws IOException {
        StringBuilder text = new StringBuilder("# KafkaKombat test config\n\n");
        // The comment header, blank line, two-space indent and spaces around '=' check that the
        // loader skips comments and blanks and trims keys and values.
        config.forEach((key, value) -> text.append("  ").append(key).append(" = ").append(value).append('\n'));
        Files.writeString(configFile, text.toString());
        return KafkakombatInstall.run(new String[] {
            "--config", configFile.toString(), "--install-dir", installDir.toString(), command});
    }

    /**
     * Exit code 0 is asserted inside the try, and System.out is restored in finally, so a failing
     * assertion cannot leave later tests writing into the buffer.
     */
    private String runCapturingStdout(String command) throws IOException {
        PrintStream stdout = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            assertEquals(0, run(command));
        } finally {
            System.setOut(stdout);
        }
        return captured.toString(StandardCharsets.UTF_8);
    }

    private String log() throws IOException {
        return Files.readString(logFile);
    }

    @Test
    void helpPrintsUsageAndWritesNoLog() throws IOException {
        String out = runCapturingStdout("help");
        assertTrue(out.contains("Usage:") && out.contains("print-effective-config"), out);
        assertFalse(Files.exists(logFile));
    }

    @Test
    void checkConfigPassesThenNamesAMissingKey() throws IOException {
        assertEquals(0, run("check-config"));
        assertTrue(log().contains("Configuration check completed successfully"));
        // check-config must only validate and log; no conf directory may appear.
        assertFalse(Files.exists(installDir.resolve("conf")));

        config.remove("DIRECTORY_URL");
        // A removed required key makes the run fail with exit 1, and the log must name the key.
        assertEquals(1, run("check-config"));
        assertTrue(log().contains("DIRECTORY_URL"));
    }

    @Test
    void printEffectiveConfigMasksSecretsAndPrintsToml() throws IOException {
        String out = runCapturingStdout("print-effective-config");

        // "kafkakombat_test" has 16 characters, so the mask shows k***t (len=16); "bindSecret"
        // gives b***t (len=10).
        assertTrue(out.contains("DB_PASSWORD = k***t (len=16)"), out);
        assertTrue(out.contains("DIRECTORY_BIND_PASSWORD = b***t (len=10)"), out);
        assertFalse(out.contains(DB_PASSWORD + "\n") || out.contains("bindSecret"), out);
        assertTrue(out.contains("[database]\ndriver = \"org.postgresql.Driver\"\nurl = \"" + DB_URL + "\""), out);
        // install.config values: split at the first '=', trimmed, backslashes kept as written.
        assertTrue(out.contains("search_filter = \"(&(objectClass=user)(sAMAccountName={0}))\""), out);
        // The source value CN=svc\,kk keeps its single backslash on load, and TOML escaping
        // doubles it.
        assertTrue(out.contains("dn = \"CN=svc\\\\,kk,DC=example,DC=com\""), out);
        assertTrue(out.contains("global_admins = [\"admin1\", \"admin2\"]"), out);
        assertFalse(Files.exists(installDir.resolve("conf")));
        assertFalse(Files.exists(installDir.resolve("security")));
    }

    @Test
    void installWithoutDatabaseWritesSecretsKeytabAndConf() throws IOException {
        config.put("JAVA_OPTS", "-Xmx512m");
        assertEquals(0, run("install"));

        Path security = installDir.resolve("security");
        assertEquals(DB_PASSWORD, Files.readString(security.resolve("database.password")).trim());
        assertEquals("bindSecret", Files.readString(security.resolve("directory.bind.password")).trim());
        assertEquals("KEYTAB-BYTES", Files.readString(security.resolve("service.keytab")));

        String toml = Files.readString(installDir.resolve("conf/kafkakombat.toml"));
        assertTrue(toml.contains("http_port = 18080"), toml);
        assertTrue(toml.contains("keytab = \"" + security.resolve("service.keytab") + "\""), toml);
        assertTrue(toml.contains("password_file = \"" + security.resolve("database.password") + "\""), toml);
        assertTrue(Files.readString(installDir.resolve("conf/log4j2.properties")).contains("appender.rolling.fileName"));
        assertEquals("export JAVA_HOME=\"" + System.getProperty("java.home") + "\"\nexport JAVA_OPTS=\"-Xmx512m\"\n",
                Files.readString(installDir.resolve("conf/java-env.sh")));
        assertTrue(log().contains("[WARN] Database initialization was skipped because INSTALL_DB=false"));
    }

    @Test
    void badConfigFileOrValuesFailNamingThem() throws IOException {
        // A missing config file still leaves an install.log under installDir, and the message must
        // contain the absent path.
        assertEquals(1, KafkakombatInstall.run(new String[] {
            "--config", tmp.resolve("absent.config").toString(), "--install-dir", installDir.toString(), "check-config"}));
        assertTrue(log().contains(tmp.resolve("absent.config").toString()));

        // "yes" is rejected because only true or false in any case is accepted.
        config.put("INSTALL_DB", "yes");
        assertEquals(1, run("print-effective-config"));
        assertTrue(log().contains("INSTALL_DB must be true or false: yes"));

        // "FALSE" passes that check, so the failure that follows can only come from HTTP_PORT.
        config.put("INSTALL_DB", "FALSE");
        config.put("HTTP_PORT", "80a");
        assertEquals(1, run("print-effective-config"));
        assertTrue(log().contains("HTTP_PORT must be a whole number: 80a"));
    }

    @Test
    void keytabSourceTakesPrecedenceOverKeytabPath() throws IOException {
        // The path points to a file that does not exist, yet the check passes because the keytab
        // source is set; once the source is removed, the path is checked and fails.
        config.put("KERBEROS_SERVICE_KEYTAB_PATH", tmp.resolve("missing.keytab").toString());
        assertEquals(0, run("check-config"));

        config.remove("KERBEROS_SERVICE_KEYTAB_SOURCE");
        assertEquals(1, run("check-config"));
        assertTrue(log().contains("KERBEROS_SERVICE_KEYTAB_PATH does not point to a file"));
    }

    @Test
    void installAppliesCreateSqlThenPatchesInNameOrder() throws Exception {
        // Needs the PostgreSQL test database. create.sql drops the table first because every run
        // reapplies all scripts.
        config.put("INSTALL_DB", "true");
        Files.writeString(scriptsDir.resolve("create.sql"),
                "DROP TABLE IF EXISTS kk_test_patches;\nCREATE TABLE kk_test_patches (id int PRIMARY KEY, name text);\n");
        // No patches directory yet: create.sql alone is applied.
        assertEquals(0, run("install"));
        // An empty table gives "", so create.sql ran and nothing else inserted rows.
        assertEquals("", names("kk_test_patches"));

        Path patches = Files.createDirectories(scriptsDir.resolve("patches"));
        // The files are written in reverse order, so only name ordering explains the result. 001
        // inserts 'first' and 002 appends '-patched'. In the other order the update would hit an
        // empty table and leave "first".
        Files.writeString(patches.resolve("002_rename.sql"), "UPDATE kk_test_patches SET name = name || '-patched';\n");
        Files.writeString(patches.resolve("001_insert.sql"), "INSERT INTO kk_test_patches VALUES (1, 'first');\n");
        // Skipped because only *.sql files count as patches.
        Files.writeString(patches.resolve("notes.txt"), "not SQL\n");
        // The second install reapplies create.sql, dropping the table, so the patches run against
        // a fresh empty table.
        assertEquals(0, run("install"));
        assertEquals("first-patched", names("kk_test_patches"));
        assertTrue(log().contains("Applied SQL script " + patches.resolve("002_rename.sql")));
    }

    @Test
    void failingPatchStopsInstallAfterConfIsWritten() throws Exception {
        config.put("INSTALL_DB", "true");
        Files.writeString(scriptsDir.resolve("create.sql"),
                "DROP TABLE IF EXISTS kk_test_failing;\nCREATE TABLE kk_test_failing (id int PRIMARY KEY, name text);\n");
        Path patches = Files.createDirectories(scriptsDir.resolve("patches"));
        Files.writeString(patches.resolve("001_broken.sql"), "UPDATE kk_test_missing_table SET name = 'x';\n");
        Files.writeString(patches.resolve("002_insert.sql"), "INSERT INTO kk_test_failing VALUES (1, 'late');\n");

        // 001_broken.sql fails on a missing relation and stops the run, so 002_insert.sql never
        // executes.
        assertEquals(1, run("install"));
        // The text after the file name is PostgreSQL's own error message, passed through
        // unchanged.
        assertTrue(log().contains("Failed to apply 001_broken.sql: ERROR: relation \"kk_test_missing_table\" does not exist"), log());
        // An empty result proves that the later patch did not run.
        assertEquals("", names("kk_test_failing"));
        // The conf files exist despite the failure, so they are written before the database step.
        assertTrue(Files.isRegularFile(installDir.resolve("conf/kafkakombat.toml")));
        assertTrue(Files.isRegularFile(installDir.resolve("conf/java-env.sh")));
    }

    /**
     * Concatenates the name column ordered by id; a table with no rows yields "".
     */
    private static String names(String table) throws SQLException {
        StringBuilder names = new StringBuilder();
        try (Connection connection = DriverManager.getConnection(DB_URL, DB_USER, DB_PASSWORD);
             ResultSet rows = connection.createStatement().executeQuery("SELECT name FROM " + table + " ORDER BY id")) {
            while (rows.next()) {
                names.append(rows.getString(1));
            }
        }
        return names.toString();
    }
}
