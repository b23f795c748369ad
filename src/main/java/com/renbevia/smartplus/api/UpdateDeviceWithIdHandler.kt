/*
 * Response handler for device updates that ignores the call, response and error, so nothing is
 * logged or reported to anyone.
 */
package com.renbevia.smartplus.api

import co.yonomi.thincloud.tcsdk.thincloud.ThincloudResponse
import co.yonomi.thincloud.tcsdk.thincloud.models.BaseResponse

import retrofit2.Call
import retrofit2.Response

internal class UpdateDeviceWithIdHandler : ThincloudResponse<BaseResponse?>(){
    override fun handle(
        call: Call<BaseResponse?>?,
        response: Response<BaseResponse?>?,
        error: Throwable?
    ) {}
}
