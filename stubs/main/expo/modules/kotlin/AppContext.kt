// Stand-in for the Expo modules API, the host that loads this module (modules/Module.kt).
package expo.modules.kotlin

import android.content.Context

/** What the host hands a module: the React context it runs in, null once that is lost. */
class AppContext(val reactContext: Context?)
