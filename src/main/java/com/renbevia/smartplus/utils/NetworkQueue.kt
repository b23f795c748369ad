package com.renbevia.smartplus.utils

import androidx.lifecycle.MutableLiveData
import com.renbevia.smartplus.api.ITCManagerCallback
import com.renbevia.smartplus.api.ThinCloudManager
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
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

    /**
     * Command 0: publishes the mesh's rooms on mRefreshGroup, which the home screen lists, and
     * ends the command with them.
     */
    var publishGroups: () -> Unit = {
        val groups = MeshEngineManager.shared.mEngine.allGroups
        mRefreshGroup.postValue(groups)
        sendCallbackToQueue(true, groups)
    }

    /**
     * Command 1: exports the mesh and uploads it as the user's network file. The upload's answer
     * ends the command; an empty export ends it as failed.
     */
    var uploadNetwork: () -> Unit = {
        MeshEngineManager.shared.mEngine.exportNetworkFile { _, export ->
            if (export.isEmpty()) {
                uploadCallback.responseError("putNetworkFile", -1, "empty export")
            } else {
                ThinCloudManager.putNetworkFile("meshNetwork", export, uploadCallback)
            }
        }
    }

    /**
     * A failed upload is posted on isFailToUploadNetwork, so the home screen offers to upload
     * again; a successful one clears it.
     */
    private val uploadCallback = object : ITCManagerCallback {
        override fun responseSuccess(cmd: String, obj: Any?) {
            isFailToUploadNetwork.postValue(false)
            sendCallbackToQueue(true, obj)
        }

        override fun responseError(cmd: String, code: Int, message: String?) {
            LogUtil.e("upload network failed $code $message")
            isFailToUploadNetwork.postValue(true)
            sendCallbackToQueue(false, message)
        }
    }

    fun addCommandToQueue(command: Int, callback: ((Boolean, Any?) -> Unit)? = null) {
        mQueue.add(Pair(command, callback))
        nextQueue()
    }


    /**
     * Call exactly once per finished command. With an empty queue, poll returns null, so no
     * callback runs, but the flag is still cleared.
     */
    fun sendCallbackToQueue(success: Boolean, data: Any? = null) {
        val callback = mQueue.poll()?.second
        callback?.invoke(success, data)
        isProcessing = false
        nextQueue()
    }

    @Synchronized
    private fun nextQueue() {
        // Only one command runs at a time, whichever thread adds it. peek, not poll, keeps the
        // running entry at the head for sendCallbackToQueue.
        if (isProcessing) return
        LogUtil.e("nextQueue size->${mQueue.size}")
        val head = mQueue.peek()
        if (head != null) {
            isProcessing = true
            when (head.first) {
                GET_USER_FILE -> {
                    LogUtil.d("###---###--method1 true invoked")
                    publishGroups.invoke()
                }

                PUT_USER_FILE -> {
                    LogUtil.d("###---###--method2 true invoked")
                    uploadNetwork.invoke()
                }


                else -> {
                    LogUtil.e("queue is other")

                }
            }


        }
    }


}
