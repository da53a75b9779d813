// A stand-in for the host build tool's plugin API: a project that keeps what plug-ins register.
package com.android.tools.lightbuild.internal.api

import com.android.tools.lightbuild.internal.api.plugin.CapabilityTarget
import java.io.File

class Project(val targetPath: String, val projectDir: File, val buildDir: File = projectDir.resolve("build")) {
    val extensions = Extensions()
    val tasks = Tasks()
    val targetManager = TargetManager()
    val buildTypeFallbacks = mutableListOf<String>()

    fun registerBuildTypeFallbacks(names: Collection<String>) {
        buildTypeFallbacks += names
    }

    class Extensions {
        private val byName = mutableMapOf<String, Any>()

        fun <T : Any> create(name: String, type: Class<T>): T = type.getDeclaredConstructor().newInstance().also { byName[name] = it }

        fun findByName(name: String): Any? = byName[name]
    }

    class Tasks {
        val byName = linkedMapOf<String, Any>()

        fun <T : Any> register(name: String, type: Class<T>, configure: (T) -> Unit) {
            byName[name] = type.getDeclaredConstructor().newInstance().also(configure)
        }
    }

    class TargetManager {
        /** Each registered target under its address and command ("build" or "test"). */
        val targets = linkedMapOf<Pair<String, String>, RegisteredTarget>()

        fun registerTarget(address: String, command: String, target: RegisteredTarget) {
            targets[address to command] = target
        }
    }
}

class RegisteredTarget(val project: Project, val target: CapabilityTarget, val taskName: String, val outputs: List<String>, val description: String)
