// Stand-in for Expo's module API: what the host hands each module, here only the app's Android
// context.
package expo.modules.kotlin

import android.content.Context

class AppContext(val reactContext: Context?)
