// Stand-in for Expo's module API: the definition builder. It records the module's name, its
// asynchronous functions and its teardown, so that the host can call a function by name with
// JavaScript's arguments (numbers arrive as Double) and run the teardown.
package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise

class ModuleDefinitionData(
    val name: String,
    private val asyncFunctions: Map<String, (List<Any?>, Promise) -> Unit>,
    private val onDestroy: () -> Unit
) {
    fun call(function: String, arguments: List<Any?>, promise: Promise) {
        val body = asyncFunctions[function] ?: throw IllegalArgumentException("No function $function in $name")
        body(arguments, promise)
    }

    fun destroy() = onDestroy()
}

class ModuleDefinitionBuilder {
    private var name = ""
    private val asyncFunctions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()
    private var onDestroy: () -> Unit = {}

    fun Name(name: String) {
        this.name = name
    }

    fun AsyncFunction(name: String, body: (Promise) -> Unit) {
        asyncFunctions[name] = { _, promise -> body(promise) }
    }

    @Suppress("UNCHECKED_CAST")
    fun <P0, P1, P2, P3> AsyncFunction(name: String, body: (P0, P1, P2, P3, Promise) -> Unit) {
        // This stub casts arguments unchecked, with no count check or conversion. Expo instead
        // converts each argument to its declared type and rejects the promise on a mismatch.
        asyncFunctions[name] = { arguments, promise ->
            body(arguments[0] as P0, arguments[1] as P1, arguments[2] as P2, arguments[3] as P3, promise)
        }
    }

    fun OnDestroy(body: () -> Unit) {
        onDestroy = body
    }

    fun build() = ModuleDefinitionData(name, asyncFunctions.toMap(), onDestroy)
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block).build()
