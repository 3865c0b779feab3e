// Stand-in for Expo's module API: the base class of a native module. The host sets appContext
// before it reads the definition.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
    lateinit var appContext: AppContext

    abstract fun definition(): ModuleDefinitionData
}
