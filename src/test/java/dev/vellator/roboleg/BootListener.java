/*
 * Hooks the JUnit Platform launcher session so that Game.boot() runs as the session opens, before
 * discovery and execution. Nothing happens when the session closes.
 */
package dev.vellator.roboleg;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

/** Boots the mod before JUnit loads any test class, so the mixins reach their targets first. */
public final class BootListener implements LauncherSessionListener {
    @Override
    public void launcherSessionOpened(LauncherSession session) {
        Game.boot();
    }
}
