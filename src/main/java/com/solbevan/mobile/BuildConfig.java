package com.solbevan.mobile;

/**
 * Build constants, as a Gradle build would generate them. FCM_ENABLED stays false: this build has
 * no Firebase project, so push registration is skipped.
 */
public final class BuildConfig {
    public static final boolean FCM_ENABLED = false;

    private BuildConfig() {}
}
