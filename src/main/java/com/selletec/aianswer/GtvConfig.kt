/*
 * Supplies mesh connection settings, read from system properties on every access, so a property
 * changed at run time applies to the next call.
 */
package com.selletec.aianswer

/**
 * Mesh settings, each read when used from a system property (gtv.meshBase, gtv.bridgeToken,
 * gtv.stackId), so that a run or a test can point the app at another mesh.
 */
object GtvConfig {
    val meshBase: String get() = System.getProperty("gtv.meshBase", "https://voicehub.example")
    val bridgeToken: String get() = System.getProperty("gtv.bridgeToken", "")
    val stackId: String get() = System.getProperty("gtv.stackId", "")
}
