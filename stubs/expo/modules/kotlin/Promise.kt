// Stand-in for Expo's module API: the promise that a JavaScript call waits on. The host implements
// it to receive the module's answer.
package expo.modules.kotlin

interface Promise {
    fun resolve(value: Any?)

    fun reject(code: String, message: String?, cause: Throwable?)
}
