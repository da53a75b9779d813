/*
 * An Android application plug-in in which each target's Gradle task is named for the "build"
 * command within the "main" target.
 */
package org.melrator.android

/** The Android application plug-in: an output builds with Gradle's bundle verb for aab, else assemble. */
class AndroidAppPlugin : BaseAndroidPlugin("android-app") {

    override fun getGradleTaskNameForTarget(targetName: String): String {
        return getGradleTaskName("build", targetName, "main")
    }
}
