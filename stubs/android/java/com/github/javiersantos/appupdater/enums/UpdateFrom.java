// Stand-in for the AppUpdater library (not on the registry): where the latest version is read from.
package com.github.javiersantos.appupdater.enums;

public enum UpdateFrom {
    /** A JSON file: {"latestVersion", "latestVersionCode", "url", "releaseNotes"}. */
    JSON
}
