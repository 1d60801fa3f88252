package utils

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

object DispatcherHolder {
    /** The dispatcher for blocking IO such as downloads. */
    @JvmStatic
    fun io(): CoroutineDispatcher = Dispatchers.IO
}
