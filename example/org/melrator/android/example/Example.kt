// The start: does the host build tool's part for one project with a sample Android capability,
// and prints what the plug-in registers.
package org.melrator.android.example

import com.android.tools.lightbuild.internal.api.Project
import com.android.tools.lightbuild.internal.api.plugin.CapabilityTarget
import com.android.tools.lightbuild.internal.api.plugin.CapabilityType
import com.android.tools.lightbuild.internal.api.plugin.Intermediate
import com.android.tools.lightbuild.internal.api.plugin.Output
import com.android.tools.lightbuild.internal.api.plugin.PackagingProfile
import com.android.tools.lightbuild.private_.api.plugin.GradleDelegatingTask
import com.android.tools.lightbuild.private_.api.plugin.GradleDelegatingTestTask
import org.melrator.android.AndroidAppPlugin
import java.io.File

/**
 * A single raw test results intermediate under "test-results/raw", shared by both test targets
 * below.
 */
val rawTestResults = mapOf("rawTestResults" to Intermediate(listOf("test-results/raw")))

/**
 * There are four targets. main has apk and aab outputs with implicit debug (default, apk) and
 * release (aab) profiles, test and androidTest are test targets with xml results, and testFixtures
 * has a jar output but no packaging profiles.
 */
fun sampleCapability() = CapabilityType(mapOf(
    "main" to CapabilityTarget(
        outputs = mapOf("apk" to Output("apk", "APK"), "aab" to Output("aab", "App bundle")),
        packaging = mapOf(
            "debug" to PackagingProfile("Debug build", "apk", isDefault = true, isImplicit = true),
            "release" to PackagingProfile("Release build", "aab", isDefault = false, isImplicit = true),
        ),
        outputLocation = "build/outputs", description = "App"),
    "test" to CapabilityTarget(isTest = true, description = "Unit tests", intermediates = rawTestResults,
        outputs = mapOf("xml" to Output("xml", "Results", "build/test-results/unit"))),
    "androidTest" to CapabilityTarget(isTest = true, outputLocation = "build/outputs/androidTest", intermediates = rawTestResults,
        outputs = mapOf("apk" to Output("apk", "Test APK"), "xml" to Output("xml", "Results", "build/test-results/connected"))),
    "testFixtures" to CapabilityTarget(outputs = mapOf("jar" to Output("jar")), outputLocation = "build/libs"),
))

/** Makes the project for args[0] (//app by default); each later argument, "name" or "name=output", is a packaging profile. */
fun start(args: Array<String>, metadata: CapabilityType = sampleCapability()): Project {
    // The first argument is the project address, "//app" when absent. Its folder is the address
    // without "//", resolved against the working directory.
    val address = args.firstOrNull() ?: "//app"
    val project = Project(address, File(address.removePrefix("//")).absoluteFile)
    // Each later argument is a profile: "release=aab" gives output "aab", while "staging" or
    // "staging=" gives null, since substringAfter returns "" when there is no '=' and ifEmpty
    // turns "" into null. A repeated name keeps its last value.
    val packaging = args.drop(1).associate { it.substringBefore('=') to mapOf("output" to it.substringAfter('=', "").ifEmpty { null }) }
    // Without profile arguments the config has no "android" section, so the plug-in sees no
    // packaging at all.
    val rawConfig = if (packaging.isEmpty()) emptyMap() else mapOf("android" to mapOf("packaging" to packaging))
    val plugin = AndroidAppPlugin()
    // initialize is the only call given the raw config, so it runs before apply, and the returned
    // project holds what both registered.
    plugin.initialize(project, metadata, rawConfig)
    plugin.apply(project, metadata)
    return project
}

fun main(args: Array<String>) {
    val project = start(args)
    // Targets are keyed by address and command and printed as "address [command]".
    for ((key, target) in project.targetManager.targets) {
        println("target ${key.first} [${key.second}]: task ${target.taskName}, outputs ${target.outputs}, \"${target.description}\"")
    }
    for ((name, task) in project.tasks.byName) {
        // Every registered task is taken to be a Gradle delegation, and any other type would throw
        // ClassCastException here.
        task as GradleDelegatingTask
        // Test tasks also print their results and raw results folders.
        val results = if (task is GradleDelegatingTestTask) ", results ${task.outputDir}, raw results ${task.testResultsDir}" else ""
        println("task $name: ${task.gradlewPath} ${task.gradleTaskPath}$results")
    }
    println("build-type fallbacks: ${project.buildTypeFallbacks}")
}
