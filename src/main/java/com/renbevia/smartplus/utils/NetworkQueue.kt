package com.renbevia.smartplus.utils

import androidx.lifecycle.MutableLiveData
import java.util.concurrent.ConcurrentLinkedQueue

class NetworkQueue private constructor() {

    companion object {

        val instance: NetworkQueue by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            NetworkQueue()
        }

        const val GET_USER_FILE = 0
        const val PUT_USER_FILE = 1

    }


    /**
     * Each entry pairs a command with an optional callback. The head stays queued while its
     * command runs and is removed only by sendCallbackToQueue.
     */
    val mQueue = ConcurrentLinkedQueue<Pair<Int, ((Boolean, Any?) -> Unit)?>>()
    val mRefreshGroup by lazy {
        MutableLiveData<List<String>>()
    }

    @Volatile
    var isProcessing = false
    val mRefreshStates by lazy {
        MutableLiveData<Boolean>()
    }
    val isFailToUploadNetwork by lazy {
        MutableLiveData<Boolean>()
    }

    var method1: () -> Unit = {}
    var method2: () -> Unit = {}

    fun addCommandToQueue(command: Int, callback: ((Boolean, Any?) -> Unit)? = null) {
        mQueue.add(Pair(command, callback))
        nextQueue()
    }


    /**
     * Call exactly once per finished command. With an empty queue, poll returns null, so no
     * callback runs, but the flag is still cleared.
     */
    fun sendCallbackToQueue(request: Boolean, data: Any? = null) {
        val callback = mQueue.poll()?.second
        callback?.invoke(request, data)
        isProcessing = false
        nextQueue()
    }

    private fun nextQueue() {
        // Only one command runs at a time. peek, not poll, keeps the running entry at the head for
        // sendCallbackToQueue.
        if (isProcessing) return
        LogUtil.e("nextQueue size->${mQueue.size}")
        val type = mQueue.peek()
        if (type != null) {
            isProcessing = true
            when (type.first) {
                GET_USER_FILE -> {
                    LogUtil.d("###---###--method1 true invoked")
                    method1.invoke()
                }

                PUT_USER_FILE -> {
                    LogUtil.d("###---###--method2 true invoked")
                    method2.invoke()
                }


                else -> {
                    LogUtil.e("queue is other")

                }
            }


        }
    }


}
