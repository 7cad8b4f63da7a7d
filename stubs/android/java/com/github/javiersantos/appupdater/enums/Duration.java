// Stand-in for the AppUpdater library (not on the registry): how long the update offer stays.
package com.github.javiersantos.appupdater.enums;

public enum Duration {
    /** The offer stays until the user answers it. */
    INDEFINITE
}
