// Stand-in for the host framework's module registry: finds a service's implementation with
// java.util.ServiceLoader (registered under stubs/META-INF/services).
package com.bytedance.ttgame.framework.module.spi

import java.util.ServiceLoader

object ModuleManager {

    fun <T> getService(service: Class<T>): T? = ServiceLoader.load(service, service.classLoader).firstOrNull()
}
