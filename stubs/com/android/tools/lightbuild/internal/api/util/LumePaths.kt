// A stand-in for the host build tool's plugin API: its path helpers.
package com.android.tools.lightbuild.internal.api.util

import com.android.tools.lightbuild.internal.api.Project

object LumePaths {
    /** "//app" gives ":app", "//libs/core" ":libs:core" and the root "//" ":". */
    fun toGradlePath(targetPath: String): String = ":" + targetPath.removePrefix("//").replace('/', ':')

    /** The project's name (its folder's for the root), safe in a file name. */
    fun getSafeArtifactName(project: Project): String =
        project.targetPath.substringAfterLast('/').ifEmpty { project.projectDir.name }.replace(Regex("[^A-Za-z0-9._-]"), "_")

    /** Such as "build/outputs/apk/release/app-release.apk". */
    fun getOutputFilePath(location: String, outputName: String, profileName: String, safeName: String, extension: String): String =
        "$location/$outputName/$profileName/$safeName-$profileName" + (if (extension.isEmpty()) "" else ".$extension")
}
