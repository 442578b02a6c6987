/*
 * Command-line installer that reads a key/value install config, checks required keys and input
 * files, and then, depending on the chosen command, only validates, prints a masked preview, or
 * writes the service's configuration. run parses arguments into an Arguments object, opens an
 * InstallerLogger, loads InstallConfig and builds an InstallLayout of target directories; later
 * steps read keys through cfg and paths through layout. A full install creates the directories,
 * validates, writes the two password files, places or locates the service keytab, renders
 * kafkakombat.toml, log4j2.properties and java-env.sh, and can apply the database schema through
 * SqlSupport. buildToml is shared by install and preview, so both render the TOML the same way. A
 * failure at any step becomes exit code 1.
 */
package avs.kafkakombat.install;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;

/**
 * All members are static, and the private constructor keeps the class from being instantiated.
 */
public final class KafkakombatInstall {

    private KafkakombatInstall() {
    }

    /**
     * Exits the JVM only on a nonzero result, so a successful run ends normally once main returns.
     */
    public static void main(String[] args) {
        int rc = run(args);
        if (rc != 0) {
            System.exit(rc);
        }
    }

    /**
     * Returns 0 on success and 1 on any exception, so callers can run the installer without the
     * process exiting. Help is handled before the logger, config and layout exist, so it works
     * without a config file.
     */
    static int run(String[] args) {
        // Stays null until the logger is built, so failures during argument parsing reach only
        // stderr.
        InstallerLogger log = null;
        try {
            Arguments arguments = Arguments.parse(args);
            if (arguments.command == Command.HELP) {
                System.out.print(buildUsage());
                return 0;
            }
            // The logger is created before the config is loaded, so a config load failure is still
            // written to the log file.
            log = new InstallerLogger(arguments.logFile);
            InstallConfig cfg = InstallConfig.load(arguments.configFile);
            InstallLayout layout = new InstallLayout(arguments.installDir);

            switch (arguments.command) {
                case CHECK_CONFIG -> {
                    log.info("KafkaKombat installer config check started");
                    // Runs validation only; no directories or files are created.
                    validateInputs(cfg, layout);
                    log.info("Configuration check completed successfully");
                }
                case PRINT_EFFECTIVE_CONFIG -> {
                    log.info("Printing effective KafkaKombat installation config");
                    validateInputs(cfg, layout);
                    // The preview goes to stdout so it can be redirected, while the log receives
                    // only the status lines.
                    System.out.print(buildEffectiveConfigPreview(cfg, layout, arguments));
                    log.info("Effective config preview printed successfully");
                }
                case INSTALL -> {
                    log.info("KafkaKombat installer started");
                    // Directories are created before validation, so an install that then fails
                    // validation still leaves the created directories in place.
                    createDirectories(layout);

                    validateInputs(cfg, layout);

                    // The password files are written first because buildToml references their
                    // paths; the TOML stores only these file paths, not the secrets themselves.
                    Path dbPasswordFile = layout.securityDir.resolve("database.password");
                    Path directoryBindPasswordFile = layout.securityDir.resolve("directory.bind.password");

                    writeSecret(dbPasswordFile, cfg.require("DB_PASSWORD"));
                    writeSecret(directoryBindPasswordFile, cfg.require("DIRECTORY_BIND_PASSWORD"));

                    // Must run before buildToml, since the keytab entry in the TOML is the path
                    // returned here, either the copied file or the configured one.
                    String serviceKeytabTarget = resolveServiceKeytab(cfg, layout, log);

                    writeText(layout.confDir.resolve("kafkakombat.toml"),
                            buildToml(cfg, dbPasswordFile, directoryBindPasswordFile, serviceKeytabTarget));
                    writeText(layout.confDir.resolve("log4j2.properties"), buildLog4jProperties());
                    writeText(layout.confDir.resolve("java-env.sh"), buildJavaEnvScript(cfg));

                    // When INSTALL_DB is absent the default true applies, so schema application is
                    // on unless the key turns it off.
                    if (cfg.getBoolean("INSTALL_DB", true)) {
                        // Takes DB_PASSWORD from the config rather than from the written password
                        // file; the driver class falls back to the PostgreSQL driver when
                        // DB_DRIVER is absent.
                        SqlSupport.applySchema(
                                layout.installScriptsDir.resolve("create.sql"),
                                layout.installScriptsDir.resolve("patches"),
                                cfg.get("DB_DRIVER", "org.postgresql.Driver"),
                                cfg.require("DB_URL"),
                                cfg.require("DB_USER"),
                                cfg.require("DB_PASSWORD"),
                                log
                        );
                        log.info("Database schema and patches applied successfully");
                    } else {
                        log.warn("Database initialization was skipped because INSTALL_DB=false");
                    }

                    log.info("Installer finished successfully");
                }
                default -> throw new IllegalStateException("Unsupported command: " + arguments.command);
            }
            return 0;
        } catch (Exception e) {
            if (log != null) {
                log.error("Installation failed", e);
            }
            System.err.println("ERROR: Installation failed: " + e.getMessage());
            e.printStackTrace(System.err);
            return 1;
        }
    }

    /**
     * Throws on the first missing key or missing path, in the order checked here. Most keys only
     * need to be present, while JAVA_HOME, the krb5 config and the keytab must also exist on disk.
     */
    private static void validateInputs(InstallConfig cfg, InstallLayout layout) {
        requireDirectory(cfg.require("JAVA_HOME"), "JAVA_HOME");
        requireFile(cfg.require("KERBEROS_KRB5CONF_PATH"), "KERBEROS_KRB5CONF_PATH");
        cfg.require("HTTP_PORT");
        cfg.require("DB_URL");
        cfg.require("DB_USER");
        cfg.require("DB_PASSWORD");

        cfg.require("DIRECTORY_TYPE");
        cfg.require("DIRECTORY_URL");
        cfg.require("DIRECTORY_BASE_DN");
        cfg.require("DIRECTORY_BIND_DN");
        cfg.require("DIRECTORY_BIND_PASSWORD");
        cfg.require("DIRECTORY_USER_SEARCH_BASE");
        cfg.require("DIRECTORY_USER_SEARCH_FILTER");
        cfg.require("DIRECTORY_USER_ID_ATTRIBUTE");
        cfg.require("DIRECTORY_USER_DN_PATTERN");
        cfg.require("DIRECTORY_GROUP_SEARCH_BASE");
        cfg.require("DIRECTORY_GROUP_SEARCH_FILTER");
        cfg.require("DIRECTORY_GROUP_NAME_ATTRIBUTE");
        cfg.require("DIRECTORY_GROUP_MEMBER_ATTRIBUTE");
        cfg.require("RBAC_GLOBAL_ADMINS");

        cfg.require("KERBEROS_USER_PRINCIPAL_TEMPLATE");
        cfg.require("KERBEROS_SECURITY_PROTOCOL");
        cfg.require("KERBEROS_SASL_MECHANISM");
        cfg.require("KERBEROS_SERVICE_NAME");
        cfg.require("KERBEROS_SERVICE_PRINCIPAL");

        // Only one keytab input is checked: when a source to copy is configured,
        // KERBEROS_SERVICE_KEYTAB_PATH is not required at all.
        if (cfg.has("KERBEROS_SERVICE_KEYTAB_SOURCE")) {
            requireFile(cfg.get("KERBEROS_SERVICE_KEYTAB_SOURCE", null), "KERBEROS_SERVICE_KEYTAB_SOURCE");
        } else {
            requireFile(cfg.require("KERBEROS_SERVICE_KEYTAB_PATH"), "KERBEROS_SERVICE_KEYTAB_PATH");
        }

        // The schema script is required even when INSTALL_DB is false, because validation does not
        // look at that flag.
        if (!Files.isRegularFile(layout.installScriptsDir.resolve("create.sql"))) {
            throw new IllegalArgumentException("install/scripts/Postgresql/create.sql not found under " + layout.installDir);
        }
    }

    /**
     * Missing parents are created and existing directories are left alone; only the security and
     * cache directories are narrowed to owner-only access (0700).
     */
    private static void createDirectories(InstallLayout layout) throws IOException {
        Files.createDirectories(layout.confDir);
        Files.createDirectories(layout.securityDir);
        Files.createDirectories(layout.binDir);
        Files.createDirectories(layout.logsDir);
        Files.createDirectories(layout.tmpDir);
        Files.createDirectories(layout.cacheDir);
        trySetPosixPermissions(layout.securityDir, "rwx------");
        trySetPosixPermissions(layout.cacheDir, "rwx------");
    }

    /**
     * With a source configured, the keytab is copied into the security directory under its own
     * file name, overwriting an earlier copy, and restricted to owner read/write. Otherwise the
     * configured path is used in place, only made absolute. Example: source /tmp/svc.keytab
     * becomes securityDir/svc.keytab.
     */
    private static String resolveServiceKeytab(InstallConfig cfg, InstallLayout layout, InstallerLogger log) throws IOException {
        if (cfg.has("KERBEROS_SERVICE_KEYTAB_SOURCE")) {
            Path source = Path.of(cfg.get("KERBEROS_SERVICE_KEYTAB_SOURCE", null)).toAbsolutePath().normalize();
            Path target = layout.securityDir.resolve(source.getFileName().toString());
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
            trySetPosixPermissions(target, "rw-------");
            log.info("Copied service keytab into security directory: " + target);
            return target.toString();
        }
        return Path.of(cfg.require("KERBEROS_SERVICE_KEYTAB_PATH")).toAbsolutePath().normalize().toString();
    }

    /**
     * Appends the platform line separator after the secret, then sets owner read/write (0600);
     * where that fails, the file keeps the default permissions.
     */
    private static void writeSecret(Path file, String secret) throws IOException {
        writeText(file, secret + System.lineSeparator());
        trySetPosixPermissions(file, "rw-------");
    }

    /**
     * Creates missing parent directories; Files.writeString with no options creates or truncates
     * the file, so a rerun replaces earlier generated files.
     */
    private static void writeText(Path file, String content) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, content, StandardCharsets.UTF_8);
    }

    /**
     * Computes the same paths as an install but writes nothing: the keytab target comes from
     * resolveServiceKeytabPreview instead of a copy, and secrets are masked. It is called only
     * after validateInputs, so the require calls here find their keys.
     */
    private static String buildEffectiveConfigPreview(InstallConfig cfg, InstallLayout layout, Arguments arguments) {
        // Paths are made absolute and normalized so the preview shows full locations.
        Path dbPasswordFile = layout.securityDir.resolve("database.password").toAbsolutePath().normalize();
        Path directoryBindPasswordFile = layout.securityDir.resolve("directory.bind.password").toAbsolutePath().normalize();
        String serviceKeytabTarget = resolveServiceKeytabPreview(cfg, layout);

        StringBuilder out = new StringBuilder();
        out.append("# KafkaKombat installer effective config preview\n")
                .append("# No files were created or modified. Secrets are masked.\n\n")
                .append("command = print-effective-config\n")
                .append("config_file = ").append(arguments.configFile).append("\n")
                .append("install_dir = ").append(layout.installDir.toAbsolutePath().normalize()).append("\n")
                .append("log_file = ").append(arguments.logFile).append("\n\n")
                .append("[generated_paths]\n")
                .append("toml = ").append(layout.confDir.resolve("kafkakombat.toml").toAbsolutePath().normalize()).append("\n")
                .append("log4j = ").append(layout.confDir.resolve("log4j2.properties").toAbsolutePath().normalize()).append("\n")
                .append("java_env = ").append(layout.confDir.resolve("java-env.sh").toAbsolutePath().normalize()).append("\n")
                .append("db_password_file = ").append(dbPasswordFile).append("\n")
                .append("directory_bind_password_file = ").append(directoryBindPasswordFile).append("\n")
                .append("service_keytab_target = ").append(serviceKeytabTarget).append("\n\n")
                .append("[masked_inputs]\n")
                .append("DB_PASSWORD = ").append(maskSecret(cfg.require("DB_PASSWORD"))).append("\n")
                .append("DIRECTORY_BIND_PASSWORD = ").append(maskSecret(cfg.require("DIRECTORY_BIND_PASSWORD"))).append("\n")
                .append("INSTALL_DB = ").append(cfg.getBoolean("INSTALL_DB", true)).append("\n")
                .append("HTTP_PORT = ").append(cfg.getInt("HTTP_PORT", 18999)).append("\n\n")
                .append("# Generated conf/kafkakombat.toml\n\n")
                .append(buildToml(cfg, dbPasswordFile, directoryBindPasswordFile, serviceKeytabTarget));
        return out.toString();
    }

    /**
     * Makes the same decision as resolveServiceKeytab but only computes the target path without
     * touching the file system, so the preview names the keytab location an install would use.
     */
    private static String resolveServiceKeytabPreview(InstallConfig cfg, InstallLayout layout) {
        if (cfg.has("KERBEROS_SERVICE_KEYTAB_SOURCE")) {
            Path source = Path.of(cfg.get("KERBEROS_SERVICE_KEYTAB_SOURCE", null)).toAbsolutePath().normalize();
            return layout.securityDir.resolve(source.getFileName().toString()).toAbsolutePath().normalize().toString();
        }
        return Path.of(cfg.require("KERBEROS_SERVICE_KEYTAB_PATH")).toAbsolutePath().normalize().toString();
    }

    /**
     * Longer secrets show their first and last character and their length; values of one or two
     * characters become a fixed "**" so they are not effectively revealed. Example: "secret" gives
     * "s***t (len=6)".
     */
    private static String maskSecret(String value) {
        if (value == null || value.isEmpty()) {
            return "<empty>";
        }
        if (value.length() <= 2) {
            return "**";
        }
        return value.charAt(0) + "***" + value.charAt(value.length() - 1) + " (len=" + value.length() + ")";
    }

    /**
     * Every string value passes through escape and is wrapped in double quotes, giving TOML basic
     * strings; booleans and the port are written bare. Optional keys fall back to the defaults
     * passed to get or getBoolean, while required keys throw through require when absent.
     */
    private static String buildToml(InstallConfig cfg, Path dbPasswordFile, Path directoryBindPasswordFile, String serviceKeytabTarget) {
        StringBuilder toml = new StringBuilder();
        toml.append("[service]\n")
                .append("http_port = ").append(cfg.getInt("HTTP_PORT", 18999)).append("\n\n")

                .append("[database]\n")
                .append("driver = \"").append(escape(cfg.get("DB_DRIVER", "org.postgresql.Driver"))).append("\"\n")
                .append("url = \"").append(escape(cfg.require("DB_URL"))).append("\"\n")
                .append("user = \"").append(escape(cfg.require("DB_USER"))).append("\"\n")
                .append("password_file = \"").append(escape(dbPasswordFile.toString())).append("\"\n\n")

                .append("[security]\n")
                .append("auth_mode = \"").append(escape(cfg.get("SECURITY_AUTH_MODE", "FORM_ONLY"))).append("\"\n")
                .append("authentication_method = \"").append(escape(cfg.get("SECURITY_AUTHENTICATION_METHOD", "LDAP"))).append("\"\n")
                .append("form_login_enabled = ").append(cfg.getBoolean("SECURITY_FORM_LOGIN_ENABLED", true)).append("\n\n")

                .append("[security.groups]\n")
                .append("wildcard_enabled = false\n\n")

                .append("[security.zone_admin]\n")
                .append("legacy_fallback_enabled = false\n\n")

                .append("[security.observability]\n")
                .append("startup_summary_enabled = ").append(cfg.getBoolean("SECURITY_OBSERVABILITY_STARTUP_SUMMARY_ENABLED", true)).append("\n")
                .append("flow_debug_enabled = ").append(cfg.getBoolean("SECURITY_OBSERVABILITY_FLOW_DEBUG_ENABLED", true)).append("\n")
                .append("user_kafka_trace_enabled = ").append(cfg.getBoolean("SECURITY_OBSERVABILITY_USER_KAFKA_TRACE_ENABLED", true)).append("\n")
                .append("service_kafka_trace_enabled = ").append(cfg.getBoolean("SECURITY_OBSERVABILITY_SERVICE_KAFKA_TRACE_ENABLED", false)).append("\n\n")

                .append("[kerberos]\n")
                .append("security_protocol = \"").append(escape(cfg.require("KERBEROS_SECURITY_PROTOCOL"))).append("\"\n")
                .append("sasl_mechanism = \"").append(escape(cfg.require("KERBEROS_SASL_MECHANISM"))).append("\"\n")
                .append("service_name = \"").append(escape(cfg.require("KERBEROS_SERVICE_NAME"))).append("\"\n")
                .append("krb5conf_path = \"").append(escape(cfg.require("KERBEROS_KRB5CONF_PATH"))).append("\"\n")
                .append("user_principal_template = \"").append(escape(cfg.require("KERBEROS_USER_PRINCIPAL_TEMPLATE"))).append("\"\n\n")

                .append("[kerberos.service]\n")
                .append("principal = \"").append(escape(cfg.require("KERBEROS_SERVICE_PRINCIPAL"))).append("\"\n")
                .append("keytab = \"").append(escape(serviceKeytabTarget)).append("\"\n\n")

                .append("[directory]\n")
                .append("type = \"").append(escape(cfg.require("DIRECTORY_TYPE"))).append("\"\n")
                .append("url = \"").append(escape(cfg.require("DIRECTORY_URL"))).append("\"\n")
                .append("base_dn = \"").append(escape(cfg.require("DIRECTORY_BASE_DN"))).append("\"\n")
                .append("referral = \"").append(escape(cfg.get("DIRECTORY_REFERRAL", "follow"))).append("\"\n\n")

                .append("[directory.bind]\n")
                .append("dn = \"").append(escape(cfg.require("DIRECTORY_BIND_DN"))).append("\"\n")
                .append("password_file = \"").append(escape(directoryBindPasswordFile.toString())).append("\"\n\n")

                .append("[directory.user]\n")
                .append("search_base = \"").append(escape(cfg.require("DIRECTORY_USER_SEARCH_BASE"))).append("\"\n")
                .append("search_filter = \"").append(escape(cfg.require("DIRECTORY_USER_SEARCH_FILTER"))).append("\"\n")
                .append("id_attribute = \"").append(escape(cfg.require("DIRECTORY_USER_ID_ATTRIBUTE"))).append("\"\n")
                .append("dn_pattern = \"").append(escape(cfg.require("DIRECTORY_USER_DN_PATTERN"))).append("\"\n\n")

                .append("[directory.group]\n")
                .append("search_base = \"").append(escape(cfg.require("DIRECTORY_GROUP_SEARCH_BASE"))).append("\"\n")
                .append("search_filter = \"").append(escape(cfg.require("DIRECTORY_GROUP_SEARCH_FILTER"))).append("\"\n")
                .append("name_attribute = \"").append(escape(cfg.require("DIRECTORY_GROUP_NAME_ATTRIBUTE"))).append("\"\n")
                .append("member_attribute = \"").append(escape(cfg.require("DIRECTORY_GROUP_MEMBER_ATTRIBUTE"))).append("\"\n");

        // The role_attribute line is emitted only when the key is present, and it is written
        // before the blank line so it stays inside the [directory.group] table.
        if (cfg.has("DIRECTORY_GROUP_ROLE_ATTRIBUTE")) {
            toml.append("role_attribute = \"").append(escape(cfg.get("DIRECTORY_GROUP_ROLE_ATTRIBUTE", "cn"))).append("\"\n");
        }
        toml.append("\n");

        // The whole [directory.usersync] table is omitted unless its filter key is set.
        if (cfg.has("DIRECTORY_USERSYNC_GROUP_SEARCHFILTER")) {
            toml.append("[directory.usersync]\n")
                    .append("group_searchfilter = \"").append(escape(cfg.get("DIRECTORY_USERSYNC_GROUP_SEARCHFILTER", ""))).append("\"\n\n");
        }

        toml.append("[rbac]\n")
                .append("global_admins = [");
        String normalizedAdmins = cfg.normalizedCsv("RBAC_GLOBAL_ADMINS");
        // An empty normalized value yields an empty array, since "".split(",") would give one
        // empty element. Example: "alice,,bob" splits into three parts, the empty one is skipped,
        // and the output is global_admins = ["alice", "bob"].
        String[] admins = normalizedAdmins.isEmpty() ? new String[0] : normalizedAdmins.split(",");
        // Ensures the separator goes only between emitted entries, so skipped blanks leave no
        // stray commas.
        boolean first = true;
        for (String admin : admins) {
            String trimmed = admin.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            if (!first) {
                toml.append(", ");
            }
            toml.append("\"").append(escape(trimmed)).append("\"");
            first = false;
        }
        toml.append("]\n\n");

        toml.append("[kerberos.cache]\n")
                .append("startup_cleanup_enabled = ").append(cfg.getBoolean("KERBEROS_CACHE_STARTUP_CLEANUP_ENABLED", true)).append("\n");
        return toml.toString();
    }

    /**
     * The log file paths are relative, so they resolve against the working directory of the
     * process that reads this config. Files roll daily or at 20MB, and the rollover strategy caps
     * the %i index at 14 per date.
     */
    private static String buildLog4jProperties() {
        return String.join("\n",
                "status = warn",
                "name = KafkaKombatLogConfig",
                "",
                "appenders = console, rolling",
                "",
                "appender.console.type = Console",
                "appender.console.name = Console",
                "appender.console.layout.type = PatternLayout",
                "appender.console.layout.pattern = [%d{yyyy-MM-dd HH:mm:ss}] [%p] %c - %m%n",
                "",
                "appender.rolling.type = RollingFile",
                "appender.rolling.name = RollingFile",
                "appender.rolling.fileName = logs/kafkakombat.log",
                "appender.rolling.filePattern = logs/kafkakombat-%d{yyyy-MM-dd}-%i.log.gz",
                "appender.rolling.layout.type = PatternLayout",
                "appender.rolling.layout.pattern = [%d{yyyy-MM-dd HH:mm:ss}] [%p] %c - %m%n",
                "appender.rolling.policies.type = Policies",
                "appender.rolling.policies.time.type = TimeBasedTriggeringPolicy",
                "appender.rolling.policies.time.interval = 1",
                "appender.rolling.policies.size.type = SizeBasedTriggeringPolicy",
                "appender.rolling.policies.size.size = 20MB",
                "appender.rolling.strategy.type = DefaultRolloverStrategy",
                "appender.rolling.strategy.max = 14",
                "",
                "rootLogger.level = info",
                "rootLogger.appenderRefs = console, rolling",
                "rootLogger.appenderRef.console.ref = Console",
                "rootLogger.appenderRef.rolling.ref = RollingFile",
                ""
        );
    }

    /**
     * A JAVA_OPTS value from the config replaces the whole default set rather than adding to it.
     * $PROJECT_ROOT is written as is inside double quotes, so the shell expands it when the script
     * runs.
     */
    private static String buildJavaEnvScript(InstallConfig cfg) {
        String defaultJavaOpts = String.join(" ",
                "-Xms1g",
                "-Xmx2g",
                "-XX:+HeapDumpOnOutOfMemoryError",
                "-XX:HeapDumpPath=$PROJECT_ROOT/logs",
                "-Xlog:gc*,safepoint:file=$PROJECT_ROOT/logs/gc.log:time,uptime,level,tags:filecount=5,filesize=20m"
        );
        return new StringBuilder()
                .append("export JAVA_HOME=\"").append(shellEscape(cfg.require("JAVA_HOME"))).append("\"\n")
                .append("export JAVA_OPTS=\"").append(shellEscape(cfg.get("JAVA_OPTS", defaultJavaOpts))).append("\"\n")
                .toString();
    }


    /**
     * Returns quietly when the file is absent, logs only when a file was actually removed, and
     * turns an IOException into an unchecked IllegalStateException.
     */
    private static void deleteIfExists(Path file, InstallerLogger log) {
        try {
            if (Files.deleteIfExists(file)) {
                log.info("Removed obsolete legacy file: " + file);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Failed to remove obsolete legacy file: " + file, e);
        }
    }

    /**
     * Relative paths are resolved against the installer's working directory before the check; a
     * regular file at the path fails it.
     */
    private static void requireDirectory(String path, String key) {
        Path p = Path.of(path).toAbsolutePath().normalize();
        if (!Files.isDirectory(p)) {
            throw new IllegalArgumentException(key + " does not point to a directory: " + p);
        }
    }

    /**
     * Follows symbolic links, so a link to a regular file passes; a directory or a missing path
     * throws with the key name in the message.
     */
    private static void requireFile(String path, String key) {
        Path p = Path.of(path).toAbsolutePath().normalize();
        if (!Files.isRegularFile(p)) {
            throw new IllegalArgumentException(key + " does not point to a file: " + p);
        }
    }

    /**
     * Takes perms in the nine-character rwx form, for example "rw-------" for owner read and write
     * only.
     */
    private static void trySetPosixPermissions(Path path, String perms) {
        try {
            Files.setPosixFilePermissions(path, PosixFilePermissions.fromString(perms));
        } catch (Exception ignored) {
            // Best effort: failures (e.g. no POSIX support) are ignored.
        }
    }

    /**
     * Backslashes are doubled before quotes are escaped; the reverse order would double the
     * backslash added for each quote. Example: a"b\ becomes a\"b\\.
     */
    private static String escape(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Applies the same two replacements as escape, which keeps a value inside the double quotes of
     * an export line; other shell characters such as $ and backticks pass through unchanged.
     */
    private static String shellEscape(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * INSTALL is the default when no command word is given.
     */
    private enum Command {
        INSTALL,
        CHECK_CONFIG,
        PRINT_EFFECTIVE_CONFIG,
        HELP
    }

    /**
     * Holds the parsed command-line options; every path is absolute and normalized, and configFile
     * can be null only for HELP.
     */
    private static final class Arguments {
        private final Path configFile;
        private final Path installDir;
        private final Path logFile;
        private final Command command;

        private Arguments(Path configFile, Path installDir, Path logFile, Command command) {
            this.configFile = configFile;
            this.installDir = installDir;
            this.logFile = logFile;
            this.command = command;
        }

        /**
         * Scans the arguments left to right: a flag takes the next argument as its value, command
         * words are case-insensitive and the last one wins, and the first bare argument not
         * starting with "--" becomes the config path if none is set yet. A later --config still
         * replaces it. A flag given as the last argument has no value and is ignored. Example:
         * ["my.config", "--install-dir", "/opt/kk", "check-config"] yields config my.config and
         * CHECK_CONFIG.
         */
        static Arguments parse(String[] args) {
            Path config = null;
            Path installDir = null;
            Path logFile = null;
            Command command = Command.INSTALL;
            for (int i = 0; i < args.length; i++) {
                String arg = args[i];
                if ("--config".equals(arg) && i + 1 < args.length) {
                    config = Path.of(args[++i]).toAbsolutePath().normalize();
                } else if ("--install-dir".equals(arg) && i + 1 < args.length) {
                    installDir = Path.of(args[++i]).toAbsolutePath().normalize();
                } else if ("--log".equals(arg) && i + 1 < args.length) {
                    logFile = Path.of(args[++i]).toAbsolutePath().normalize();
                } else if ("install".equalsIgnoreCase(arg)) {
                    command = Command.INSTALL;
                } else if ("check-config".equalsIgnoreCase(arg) || "--check-config".equalsIgnoreCase(arg)) {
                    command = Command.CHECK_CONFIG;
                } else if ("print-effective-config".equalsIgnoreCase(arg) || "--print-effective-config".equalsIgnoreCase(arg)) {
                    command = Command.PRINT_EFFECTIVE_CONFIG;
                } else if ("help".equalsIgnoreCase(arg) || "--help".equalsIgnoreCase(arg) || "-h".equalsIgnoreCase(arg)) {
                    command = Command.HELP;
                } else if (!arg.startsWith("--") && config == null) {
                    config = Path.of(arg).toAbsolutePath().normalize();
                }
            }
            // Help skips the required-argument checks so it works with no other options; defaults
            // are filled in only to build a complete Arguments.
            if (command == Command.HELP) {
                if (installDir == null) {
                    installDir = Path.of(".").toAbsolutePath().normalize();
                }
                if (logFile == null) {
                    logFile = installDir.resolve("install").resolve("install.log");
                }
                return new Arguments(config, installDir, logFile, command);
            }
            if (config == null) {
                throw new IllegalArgumentException("Missing installer config path. Use --config /path/to/install.config");
            }
            if (installDir == null) {
                throw new IllegalArgumentException("Missing --install-dir argument");
            }
            // The default log file sits at install/install.log under the install directory.
            if (logFile == null) {
                logFile = installDir.resolve("install").resolve("install.log");
            }
            return new Arguments(config, installDir, logFile, command);
        }
    }


    /**
     * Joins the lines with the platform line separator, while the generated config files use "\n".
     */
    private static String buildUsage() {
        return String.join(System.lineSeparator(),
                "KafkaKombat installer",
                "",
                "Usage:",
                "  java -jar kafkakombat-install.jar --config /path/to/install.config --install-dir /opt/kafkakombat-1.3 [command] [--log /path/to/install.log]",
                "",
                "Commands:",
                "  install                 Perform full installation (default)",
                "  check-config            Validate install.config and required input files only",
                "  print-effective-config  Validate config and print generated kafkakombat.toml preview without writing files",
                "  help                    Print this help and exit",
                "",
                "Examples:",
                "  java -jar kafkakombat-install.jar --config install.config --install-dir /opt/kafkakombat-1.3 install",
                "  java -jar kafkakombat-install.jar --config install.config --install-dir /opt/kafkakombat-1.3 check-config",
                "  java -jar kafkakombat-install.jar --config install.config --install-dir /opt/kafkakombat-1.3 print-effective-config",
                ""
        );
    }
}
