// Stand-in for the maker's service manager (not rebuilt): finds implementations named in
// META-INF/services/<interface>; a Kotlin object is taken through its INSTANCE field.
package com.taptap.sdk.servicemanager

class ServiceManager {
    companion object {
        fun <T> getServices(type: Class<T>): List<T> {
            val loader = type.classLoader ?: ServiceManager::class.java.classLoader!!
            return loader.getResources("META-INF/services/${type.name}").toList()
                .flatMap { url -> url.openStream().bufferedReader().use { it.readLines() } }
                .map { it.substringBefore('#').trim() }
                .filter { it.isNotEmpty() }
                .distinct()
                .map { name ->
                    val implementation = Class.forName(name, true, loader)
                    type.cast(
                        runCatching { implementation.getField("INSTANCE").get(null) }.getOrNull()
                            ?: implementation.getDeclaredConstructor().newInstance()
                    )
                }
        }

        fun <T> getService(type: Class<T>): T? = getServices(type).firstOrNull()
    }
}
