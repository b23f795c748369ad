/*
 * A completion handler that logs every call. When a throwable is present it is logged too, and
 * only a TimeoutCancellationException hides the activity's dialog and asks it to retry the device
 * reset.
 */
package com.renbevia.smartplus.presentation.refactor_view.node

import com.renbevia.smartplus.utils.LogUtil
import kotlinx.coroutines.TimeoutCancellationException

class YesClickedErrorHandler(
    internal val activity: NodeActivity
) : Function1<Throwable?, Unit> {

    override fun invoke(e: Throwable?) {
        LogUtil.e("方法结束")
        if (e != null) {
            LogUtil.e(e)
            // A timed-out reset is offered to the user again
            if (e is TimeoutCancellationException) {
                activity.hideDialog()
                activity.retryResetDevice(createRetryAction(this))
            }
        }
    }
}
