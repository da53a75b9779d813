// A stand-in for the host build tool's plugin API: tasks that delegate to Gradle. Gradle is not run
// here; the recorded wrapper and task path are the result.
package com.android.tools.lightbuild.private_.api.plugin

import com.android.tools.lightbuild.internal.api.Project
import java.io.File

open class GradleDelegatingTask {
    var gradlewPath: String? = null
    var gradleTaskPath: String? = null
}

class GradleDelegatingTestTask : GradleDelegatingTask() {
    lateinit var outputDir: File
    lateinit var testResultsDir: File
    var useTeamCityOutput = false
}

/** Delegates to [gradleTaskPath] through the custom wrapper where one is given, else the project's gradlew. */
fun GradleDelegatingTask.configureDelegation(project: Project, gradleTaskPath: String, customGradlewPath: String?) {
    this.gradleTaskPath = gradleTaskPath
    gradlewPath = customGradlewPath ?: project.projectDir.resolve("gradlew").path
}
