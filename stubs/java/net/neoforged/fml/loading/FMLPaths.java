// Stand-in for FML's FMLPaths: the game folder and the config folder, set by the launcher.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR, CONFIGDIR;

    private Path path;

    public Path get() {
        if (path != null) return path;
        return this == GAMEDIR ? Path.of("").toAbsolutePath() : GAMEDIR.get().resolve("config");
    }

    public void set(Path path) { this.path = path; }
}
