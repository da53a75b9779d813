/*
 * configure turns each entry under "packaging" into a Profile whose output is that entry's
 * "output" string, or null when it is absent or not a string, and getPackaging returns these
 * profiles in order.
 */
package org.melrator.android

/** The build's "android" section: its packaging profiles, in the order given. */
open class AndroidExtension : AndroidConfiguration {

    class Profile(val output: String?)

    private var packaging: Map<String, Profile> = emptyMap()

    fun configure(config: Map<String, Any?>) {
        val packagingConfig = config["packaging"] as? Map<*, *> ?: return
        packaging = packagingConfig.entries.associate { (name, profile) ->
            name.toString() to Profile((profile as? Map<*, *>)?.get("output") as? String)
        }
    }

    fun getPackaging(): Map<String, Profile> = packaging
}
