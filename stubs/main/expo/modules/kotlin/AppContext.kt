// Stand-in for the Expo modules API, the host that loads this module (modules/Module.kt).
package expo.modules.kotlin

import android.content.Context

/** The React context the module runs in, null once lost. */
class AppContext(val reactContext: Context?)
