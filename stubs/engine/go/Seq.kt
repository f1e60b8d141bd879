// Stand-in for gomobile's go.Seq from sing-box's Android library (native Go code, served by no
// registry): it only keeps the application context that the engine is given.
package go

import android.content.Context

object Seq {
    var context: Context? = null
        private set

    fun setContext(context: Context) {
        this.context = context
    }
}
