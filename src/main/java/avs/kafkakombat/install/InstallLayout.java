/*
 * Derives every directory an installation uses from a single root path, resolving each one once in
 * the constructor and exposing it as a final field.
 */
package avs.kafkakombat.install;

import java.nio.file.Path;

final class InstallLayout {

    final Path installDir;
    final Path confDir;
    final Path securityDir;
    final Path binDir;
    final Path logsDir;
    final Path tmpDir;
    final Path cacheDir;
    final Path installScriptsDir;

    /**
     * Resolving only builds paths; nothing here creates or checks directories on disk.
     */
    InstallLayout(Path installDir) {
        this.installDir = installDir;
        this.confDir = installDir.resolve("conf");
        this.securityDir = installDir.resolve("security");
        this.binDir = installDir.resolve("bin");
        this.logsDir = installDir.resolve("logs");
        this.tmpDir = installDir.resolve("tmp");
        this.cacheDir = installDir.resolve("cache");
        // The scripts path nests three levels deep: install/scripts/Postgresql under the root.
        this.installScriptsDir = installDir
            .resolve("install")
            .resolve("scripts")
            .resolve("Postgresql");
    }
}
