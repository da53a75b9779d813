/*
 * These tests drive AndroidAppPlugin through start and check what it registers. Each test builds a
 * project from arguments and the sample capability, sometimes with one target replaced. It then
 * compares the registered Gradle task paths, target addresses, outputs, descriptions and fallbacks
 * with fixed expected values. The helpers below turn a project into the maps that most assertions
 * read.
 */
package org.melrator.android

import com.android.tools.lightbuild.internal.api.Project
import com.android.tools.lightbuild.internal.api.plugin.CapabilityTarget
import com.android.tools.lightbuild.internal.api.plugin.CapabilityType
import com.android.tools.lightbuild.internal.api.plugin.Output
import com.android.tools.lightbuild.internal.api.plugin.PackagingProfile
import com.android.tools.lightbuild.private_.api.plugin.GradleDelegatingTask
import com.android.tools.lightbuild.private_.api.plugin.GradleDelegatingTestTask
import org.melrator.android.example.sampleCapability
import org.melrator.android.example.start
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class AndroidAppPluginTest {
    /**
     * The sample's targets by name, which tests copy and alter one at a time.
     */
    private val sample = sampleCapability().targets

    /**
     * Maps each registered task name to the Gradle task path it delegates to.
     */
    private fun Project.delegations() = tasks.byName.mapValues { (it.value as GradleDelegatingTask).gradleTaskPath }

    /**
     * Maps each (address, command) key to the task name of its registered target.
     */
    private fun Project.addresses() = targetManager.targets.mapValues { it.value.taskName }

    /**
     * A pair whose name is already in the sample replaces that target, because `+` keeps the later
     * value. Only "//app" is passed, so there is no packaging config.
     */
    private fun startWith(vararg targets: Pair<String, CapabilityTarget>) = start(arrayOf("//app"), CapabilityType(sample + targets))

    @Test
    fun `configure passes the android section's profiles to the extension and the fallbacks`() {
        // "release=aab" gives output "aab", and "staging" gives output null. The fallbacks keep
        // the argument order.
        val project = start(arrayOf("//app", "release=aab", "staging"))
        val packaging = (project.extensions.findByName("android") as AndroidExtension).getPackaging()
        assertEquals(mapOf("release" to "aab", "staging" to null), packaging.mapValues { it.value.output })
        assertEquals(listOf("release", "staging"), project.buildTypeFallbacks)

        // With no profile arguments there are no fallbacks and no task whose name starts with
        // "build".
        val unconfigured = start(arrayOf("//app"))
        assertEquals(emptyList(), unconfigured.buildTypeFallbacks)
        assertTrue(unconfigured.tasks.byName.keys.none { it.startsWith("build") })
    }

    @Test
    fun `build of app outputs delegates per output and profile`() {
        val project = start(arrayOf("//app"))
        val delegations = project.delegations()
        // debug's apk goes to assemble and release's aab goes to bundle, while the local task
        // names join verb, target, output and profile.
        assertEquals(":app:assembleDebug", delegations["assembleMainApkDebug"])
        assertEquals(":app:bundleRelease", delegations["bundleMainAabRelease"])

        val addresses = project.addresses()
        // The bare project address and the address without a profile both reach the debug apk
        // task, and naming a profile picks that profile.
        assertEquals(":app:assembleMainApkDebug", addresses["//app" to "build"])
        assertEquals(":app:assembleMainApkDebug", addresses["//app:main:apk" to "build"])
        assertEquals(":app:assembleMainApkRelease", addresses["//app:main:apk:release" to "build"])
        assertTrue(addresses.keys.none { "testFixtures" in it.first })
        val release = project.targetManager.targets.getValue("//app:main:aab:release" to "build")
        // This path is outputLocation "build/outputs", then the output "aab", the profile
        // "release", and the artifact name "app" followed by "-release.aab".
        assertEquals(listOf("build/outputs/aab/release/app-release.aab"), release.outputs)
        // The description is the profile name with a capital letter, followed by the output's
        // description.
        assertEquals("Release App bundle", release.description)

        // The root address "//" must give paths with a single leading colon, never "::".
        assertTrue(start(arrayOf("//")).delegations().values.all { it!!.startsWith(":") && !it.startsWith("::") })
    }

    @Test
    fun `a target without packaging gets one implicit default profile and a non-implicit profile nothing`() {
        // This is main with only an apk output and no packaging profiles.
        val apkOnly = sample.getValue("main").copy(outputs = mapOf("apk" to Output("apk")), packaging = emptyMap())
        val mainAddresses = startWith("main" to apkOnly).addresses().keys.map { it.first }.filter { it == "//app" || ":main" in it }
        // Only the output address is expected here, with no bare project address and no profile
        // addresses.
        assertEquals(listOf("//app:main:apk"), mainAddresses)

        // The same target with one profile that is not implicit is expected to register no main
        // addresses and no Main tasks.
        val explicit = apkOnly.copy(packaging = mapOf("debug" to PackagingProfile("Debug", "apk", isDefault = true, isImplicit = false)))
        val project = startWith("main" to explicit)
        assertTrue(project.addresses().keys.none { it.first == "//app" || ":main" in it.first })
        assertTrue(project.tasks.byName.keys.none { "Main" in it })
    }

    @Test
    fun `build of test targets leaves the xml output out`() {
        val targets = start(arrayOf("//app")).targetManager.targets
        val unit = targets.getValue("//app:test" to "build")
        // The unit-test build delegates to assembleUnitTest with no outputs, because its only
        // output is xml.
        assertEquals(":app:assembleUnitTest" to emptyList(), unit.taskName to unit.outputs)
        val android = targets.getValue("//app:androidTest" to "build")
        // androidTest keeps only its apk, and the path uses profile "debug" and artifact name
        // "app".
        assertEquals(":app:assembleAndroidTest" to listOf("build/outputs/androidTest/apk/debug/app-debug.apk"), android.taskName to android.outputs)
    }

    @Test
    fun `test targets run through test tasks with their result folders`() {
        val project = start(arrayOf("//app"))
        assertEquals(":app:test", project.addresses()["//app:test" to "test"])
        val connected = project.targetManager.targets.getValue("//app:androidTest" to "test")
        // The connected test's outputs are the xml output's own location.
        assertEquals(":app:connectedAndroidTest" to listOf("build/test-results/connected"), connected.taskName to connected.outputs)
        val task = project.tasks.byName["connectedAndroidTest"] as GradleDelegatingTestTask
        // outputDir resolves against the project folder, while testResultsDir resolves the raw
        // intermediate's location against the build folder.
        assertEquals(project.projectDir.resolve("build/test-results/connected"), task.outputDir)
        assertEquals(project.buildDir.resolve("test-results/raw"), task.testResultsDir)
        assertTrue(task.useTeamCityOutput)

        val unit = sample.getValue("test")
        val xml = unit.outputs.getValue("xml")
        // Each of these lacks the xml output, lacks that output's location, or lacks the
        // raw-results intermediate, and each is expected to fail with IllegalStateException.
        for (broken in listOf(
            unit.copy(outputs = emptyMap()),
            unit.copy(outputs = mapOf("xml" to xml.copy(outputLocation = null))),
            unit.copy(intermediates = emptyMap()),
        )) assertFailsWith<IllegalStateException> { startWith("test" to broken) }
    }

    @Test
    fun `build of a configured profile delegates to bundle for aab and to main's default output otherwise`() {
        // qa names aab and goes to bundle. staging names nothing and matches no sample profile, so
        // it goes to assemble. release names nothing but the sample's release profile defaults to
        // aab, so it goes to bundle.
        val delegations = start(arrayOf("//app", "qa=aab", "staging", "release")).delegations()
        assertEquals(":app:bundleQa", delegations["buildQa"])
        assertEquals(":app:assembleStaging", delegations["buildStaging"])
        assertEquals(":app:bundleRelease", delegations["buildRelease"])
    }

    @Test
    fun `a custom wrapper is named by every delegation`() {
        // The property is cleared in finally so that later tests see the project's own gradlew.
        System.setProperty("custom.gradlew.path", "/tmp/gw")
        try {
            val tasks = start(arrayOf("//app", "release")).tasks.byName.values
            assertTrue(tasks.all { (it as GradleDelegatingTask).gradlewPath == "/tmp/gw" })
        } finally {
            System.clearProperty("custom.gradlew.path")
        }
    }

    @Test
    fun `gradle task names per target and command`() {
        val plugin = AndroidAppPlugin()
        // A build of aab in main with no further parts is just the verb "bundle", and further
        // parts are appended in camel case.
        assertEquals("bundle", plugin.getGradleTaskName("build", "aab", "main"))
        assertEquals("assembleMainApkRelease", plugin.getGradleTaskName("build", "apk", "main", "apk", "release"))
        // The test command on main means the connected test, and on "test" it means Gradle's plain
        // test task.
        assertEquals("connectedAndroidTest", plugin.getGradleTaskName("test", null, "main"))
        assertEquals("assembleUnitTest" to "test", plugin.getGradleTaskName("build", null, "test") to plugin.getGradleTaskName("test", null, "test"))
        assertEquals("assembleAndroidTest", plugin.getGradleTaskName("build", null, "androidTest"))
        // testFixtures and an unknown command such as "deploy" are both expected to throw
        // IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { plugin.getGradleTaskName("build", null, "testFixtures") }
        assertFailsWith<IllegalArgumentException> { plugin.getGradleTaskName("deploy", null, "main") }
    }
}
