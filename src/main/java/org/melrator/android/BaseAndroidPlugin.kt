/*
 * Registers tasks that hand Android builds and tests off to Gradle, driven by the target metadata
 * of a project. initialize creates the "android" extension from the raw config and registers
 * build-type fallbacks for its packaging keys. apply then walks the metadata targets. For each
 * output and implicit profile of a non-test target it registers a delegating build task and target
 * addresses. Each test target gets a build task and a test task, and each packaging profile of the
 * extension gets a build task. getGradleTaskName and the subclass hook getGradleTaskNameForTarget
 * supply the Gradle task names.
 */
package org.melrator.android

import com.android.tools.lightbuild.internal.api.Project
import com.android.tools.lightbuild.internal.api.RegisteredTarget
import com.android.tools.lightbuild.internal.api.plugin.CapabilityType
import com.android.tools.lightbuild.internal.api.plugin.PackagingProfile
import com.android.tools.lightbuild.internal.api.plugin.Plugin
import com.android.tools.lightbuild.internal.api.plugin.toCamelCase
import com.android.tools.lightbuild.internal.api.util.LumePaths
import com.android.tools.lightbuild.private_.api.plugin.configureDelegation
import com.android.tools.lightbuild.private_.api.plugin.GradleDelegatingTask
import com.android.tools.lightbuild.private_.api.plugin.GradleDelegatingTestTask

abstract class BaseAndroidPlugin(private val pluginName: String) : Plugin {

    /**
     * initialize casts the created extension to AndroidExtension, so an override must return
     * AndroidExtension or a subclass, or initialize fails with a ClassCastException.
     */
    open fun getExtensionClass(): Class<out AndroidConfiguration> {
        return AndroidExtension::class.java
    }

    /**
     * apply joins this result with the profile name through toCamelCase to name the Gradle task
     * that each implicit profile delegates to.
     */
    abstract fun getGradleTaskNameForTarget(targetName: String): String

    override fun initialize(project: Project, metadata: CapabilityType, rawConfig: Map<String, Any?>) {
        val androidExtension = project.extensions.create("android", getExtensionClass()) as AndroidExtension
        @Suppress("UNCHECKED_CAST")
        val androidConfig = rawConfig["android"] as? Map<String, Any?>
        if (androidConfig != null) {
            androidExtension.configure(androidConfig)
        }
        val packaging = androidExtension.getPackaging()
        // Fallbacks are registered after configure, so packaging profiles declared in the raw
        // config are included.
        project.registerBuildTypeFallbacks(packaging.keys)
    }

    override fun apply(project: Project, metadata: CapabilityType) {
        // Read once and passed to every delegating task; it may be null when the property is
        // unset.
        val customGradlewPathProp = System.getProperty("custom.gradlew.path")

        val projectGradlePath = LumePaths.toGradlePath(project.targetPath)
        // The root project's path is ":", so it is used as is to avoid "::". For ":app" the prefix
        // is ":app:", giving e.g. ":app:assembleDebug".
        val projectPathInTaskNaming = if (projectGradlePath == ":") ":" else "$projectGradlePath:"

        for ((targetName, target) in metadata.targets) {
            if (!target.isTest) {
                // A non-test target named testFixtures gets no tasks or addresses at all.
                if (targetName == "testFixtures") continue
                for ((outputName, output) in target.outputs) {
                    // Targets without packaging profiles get a single implicit default profile
                    val targetPackaging = target.packaging.ifEmpty {
                        mapOf("_default_" to PackagingProfile("no description", outputName, false, true))
                    }

                    for ((profileName, profile) in targetPackaging) {
                        if (!profile.isImplicit) continue

                        // outputName and profileName are passed as extra identifiers, so for main this
                        // yields listOf("assemble", "main", outputName, profileName).toCamelCase()
                        // rather than the bare "assemble" or "bundle".
                        val taskName = getGradleTaskName("build", output.extensionName, targetName, outputName, profileName)
                        // fullTaskName is the path of the task registered here and is what
                        // RegisteredTarget points at; fullGradleTaskName is the Gradle task the
                        // delegation runs.
                        val fullTaskName = projectPathInTaskNaming + taskName

                        val gradleTaskName = listOf(getGradleTaskNameForTarget(outputName), profileName).toCamelCase()
                        val fullGradleTaskName = projectPathInTaskNaming + gradleTaskName

                        project.tasks.register(taskName, GradleDelegatingTask::class.java) { task ->
                            task.configureDelegation(project, fullGradleTaskName, customGradlewPathProp)
                        }

                        val safeName = LumePaths.getSafeArtifactName(project)
                        // A null extension name becomes an empty string, so the output path is
                        // built without one.
                        val outputPath = LumePaths.getOutputFilePath(target.outputLocation, outputName, profileName, safeName, output.extensionName ?: "")

                        // For profile "debug", output "apk" and no output description, the
                        // description is "Debug apk".
                        val profileDesc = profileName.replaceFirstChar { it.uppercaseChar() }
                        val description = "$profileDesc ${output.description ?: outputName}"
                        val gradleTarget = RegisteredTarget(project, target, fullTaskName, listOf(outputPath), description)

                        // The target:output address and the bare project address go only to the
                        // profile whose defaultOutput is this output; the project address also
                        // needs isDefault.
                        if (outputName == profile.defaultOutput) {
                            project.targetManager.registerTarget("${project.targetPath}:$targetName:$outputName", "build", gradleTarget)
                            if (profile.isDefault) {
                                project.targetManager.registerTarget(project.targetPath, "build", gradleTarget)
                            }
                        }

                        // The synthetic default profile gets no profile-specific address; named
                        // profiles always do.
                        if (profileName != "_default_") {
                            project.targetManager.registerTarget("${project.targetPath}:$targetName:$outputName:$profileName", "build", gradleTarget)
                        }
                    }
                }
            } else {
                // Test targets are named without extra identifiers; names other than main, test
                // and androidTest make getGradleTaskName throw IllegalArgumentException.
                val assembleTaskName = getGradleTaskName("build", null, targetName)
                val fullAssembleTaskName = projectPathInTaskNaming + assembleTaskName
                project.tasks.register(assembleTaskName, GradleDelegatingTask::class.java) { task ->
                    task.configureDelegation(project, fullAssembleTaskName, customGradlewPathProp)
                }

                val buildDescription = target.description ?: targetName
                val buildOutputs = target.outputs.flatMap { (outputName, output) ->
                    if (outputName == "xml") return@flatMap emptyList()
                    // The path uses the first packaging profile, or "debug" when the target has
                    // none.
                    val profileName = target.packaging.keys.firstOrNull() ?: "debug"
                    val resolvedLocation = output.outputLocation ?: target.outputLocation
                    // Outputs with no location of their own or from the target are dropped, so
                    // buildOutputs may be empty.
                    if (resolvedLocation.isEmpty()) return@flatMap emptyList()
                    val safeName = LumePaths.getSafeArtifactName(project)
                    val outputPath = LumePaths.getOutputFilePath(resolvedLocation, outputName, profileName, safeName, output.extensionName ?: "")
                    listOf(outputPath)
                }
                project.targetManager.registerTarget("${project.targetPath}:$targetName", "build", RegisteredTarget(project, target, fullAssembleTaskName, buildOutputs, "Build $buildDescription"))

                val testGradleTaskName = getGradleTaskName("test", null, targetName)
                val fullTestGradleTaskName = projectPathInTaskNaming + testGradleTaskName

                // These two checks run directly in apply, so a test target lacking an xml output
                // or its location fails before any of its test tasks are registered.
                val xmlOutput = target.outputs["xml"] ?: throw IllegalStateException("Test target `$targetName` must have an `xml` output for test-result.xml location")
                val resultXmlLocation = xmlOutput.outputLocation ?: throw IllegalStateException("Test target `$targetName:xml` must have an `outputLocation` attribute for test targets")

                project.tasks.register(testGradleTaskName, GradleDelegatingTestTask::class.java) { task ->
                    task.configureDelegation(project, fullTestGradleTaskName, customGradlewPathProp)
                    // The result XML location is resolved against projectDir, while the raw
                    // results below are resolved against buildDir.
                    task.outputDir = project.projectDir.resolve(resultXmlLocation)

                    // These checks run inside the configuration action, so they fail when the task
                    // is configured rather than at this point of apply.
                    val rawResultsIntermediate = target.intermediates["rawTestResults"] ?: throw IllegalStateException("Test target `$targetName` must have a `rawTestResults` intermediate defined")
                    val rawTestResultsLocation = rawResultsIntermediate.locations.firstOrNull() ?: throw IllegalStateException("Test target `$targetName:rawTestResults` must have at least one location")

                    task.testResultsDir = project.buildDir.resolve(rawTestResultsLocation)
                    task.useTeamCityOutput = true
                }
                // Uses the same address as the build registration above, under the "test" kind
                // instead of "build".
                project.targetManager.registerTarget("${project.targetPath}:$targetName", "test", RegisteredTarget(project, target, fullTestGradleTaskName, listOf(resultXmlLocation), "Run $buildDescription"))
            }
        }

        // findByName returns null when initialize did not create the extension; in that case no
        // per-build-type tasks are registered.
        val androidExt = project.extensions.findByName("android") as? AndroidExtension
        if (androidExt != null) {
            val mainTarget = metadata.targets["main"]
            for ((profileName, profile) in androidExt.getPackaging()) {
                val packagingProfile = mainTarget?.packaging?.get(profileName)
                // Falls back to "apk" when there is no main target or it lacks this profile.
                val mainOutputName = packagingProfile?.defaultOutput ?: "apk"

                val finalOutput = profile.output ?: mainOutputName
                // An output set on the extension profile wins over the main target's default. For
                // profile "release" with output "aab", this registers "buildRelease" delegating to
                // e.g. ":app:bundleRelease".
                val taskPrefix = if (finalOutput == "aab" || finalOutput == "bundle") "bundle" else "assemble"
                val buildTypeName = profileName.replaceFirstChar { it.uppercase() }
                val gradleTaskName = taskPrefix + buildTypeName

                val fullGradleTaskName = projectPathInTaskNaming + gradleTaskName
                val lumeTaskName = "build$buildTypeName"

                project.tasks.register(lumeTaskName, GradleDelegatingTask::class.java) { task ->
                    task.configureDelegation(project, fullGradleTaskName, customGradlewPathProp)
                }
            }
        }
    }

    /**
     * Maps a command and target name to a Gradle task name; unknown targets or commands throw
     * IllegalArgumentException.
     */
    fun getGradleTaskName(command: String, expectedOutput: String?, targetName: String, vararg extraIdentifiers: String): String {
        return when (targetName) {
            "main" -> {
                when (command) {
                    "build" -> {
                        // Only an expected output of "aab" or "bundle" selects bundling; null or
                        // any other value selects assemble.
                        val taskPrefix = if (expectedOutput == "aab" || expectedOutput == "bundle") "bundle" else "assemble"
                        // Without extra identifiers the bare prefix is returned; with them, the
                        // prefix, target name and extras are camel-cased together.
                        if (extraIdentifiers.isEmpty()) {
                            taskPrefix
                        } else {
                            (listOf(taskPrefix, targetName) + extraIdentifiers).toCamelCase()
                        }
                    }
                    "test" -> {
                        "connectedAndroidTest"
                    }
                    else -> throw IllegalArgumentException("Unknown command `$command` for target $targetName")
                }
            }
            "test" -> {
                // Unit-test targets map to fixed names; expectedOutput and extra identifiers are
                // ignored here.
                when (command) {
                    "build" -> "assembleUnitTest"
                    "test" -> "test"
                    else -> throw IllegalArgumentException("Unknown command `$command` for target $targetName")
                }
            }
            "androidTest" -> {
                // Instrumented-test targets share "connectedAndroidTest" with the main target's
                // test command.
                when (command) {
                    "build" -> "assembleAndroidTest"
                    "test" -> "connectedAndroidTest"
                    else -> throw IllegalArgumentException("Unknown command `$command` for target $targetName")
                }
            }
            else -> throw IllegalArgumentException("Unknown android target name $targetName")
        }
    }
}
