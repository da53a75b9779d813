// A stand-in for the host build tool's plugin API: the plug-in contract and a capability's targets.
package com.android.tools.lightbuild.internal.api.plugin

import com.android.tools.lightbuild.internal.api.Project

interface Plugin {
    fun initialize(project: Project, metadata: CapabilityType, rawConfig: Map<String, Any?>)

    fun apply(project: Project, metadata: CapabilityType)
}

class CapabilityType(val targets: Map<String, CapabilityTarget>)

data class CapabilityTarget(
    val isTest: Boolean = false,
    val outputs: Map<String, Output> = emptyMap(),
    val packaging: Map<String, PackagingProfile> = emptyMap(),
    val outputLocation: String = "",
    val description: String? = null,
    val intermediates: Map<String, Intermediate> = emptyMap(),
)

data class Output(val extensionName: String?, val description: String? = null, val outputLocation: String? = null)

class Intermediate(val locations: List<String>)

class PackagingProfile(val description: String, val defaultOutput: String, val isDefault: Boolean, val isImplicit: Boolean)

/** The first word as it is, each later one with its first letter upper-cased. */
fun List<String>.toCamelCase(): String =
    first() + drop(1).joinToString("") { it.replaceFirstChar(Char::uppercaseChar) }
