package org.melrator.android

/** The type of the "android" extension that a plug-in's getExtensionClass() gives. */
interface AndroidConfiguration
