/*
 * Applies a cloud "update_state" command to a mesh device once the devices it targets have been
 * looked up. accept receives the matching DeviceEntity list and moves to the main looper. It
 * stores the parsed CRequest and target name on the shared YonomiMeshCommandHandler2 and can echo
 * the request into a response command. It then schedules one mesh action per requested property:
 * power, colour, brightness and temperature are posted at the handler's masterDelay, which each
 * step advances by delayTime, so steps of one request and of later batch entries go out spaced
 * apart. Hue-only and saturation-only changes instead read the current HSL at once and leave the
 * rest to hslComponent.
 */
package com.renbevia.smartplus.cloud

import android.os.Handler
import android.os.Looper

import co.yonomi.thincloud.tcsdk.thincloud.models.Command

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.renbevia.smartplus.api.ThinCloudManager
import com.renbevia.smartplus.api.model.CRequest
import com.evbenia.meshenginelib.MeshCommand
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.room.DeviceEntity
import com.renbevia.smartplus.utils.Constants

import io.reactivex.functions.Consumer

/**
 * The handler holds state that the next batch entry also writes: mCRequest, requestDeviceName and
 * masterDelay. Values this entry needs later must be captured before they are overwritten.
 */
class ExecuteBatchCommandConsumer(
    private var yonomiMeshCommandHandler2: YonomiMeshCommandHandler2,
    private val command: Command,
    private val response: Command?
) : Consumer<List<DeviceEntity>> {

    override fun accept(devices: List<DeviceEntity>) {
        // Defers the work by 10 ms onto the main looper. Every handler field below is then read
        // and written on the main thread, and the no-argument Handler() calls later bind to that
        // looper.
        Handler(Looper.getMainLooper())
            .postDelayed({
                // An empty lookup result does nothing: no flag change, no response and no mesh
                // command.
                if (devices.isNotEmpty()) {
                    yonomiMeshCommandHandler2.mIsCommandArrived = true
                    // Only "update_state" is handled; any other command name just sets
                    // mIsCommandArrived to true and stops.
                    when (command.name()) {
                        "update_state" -> {
                            // Only the first matching device is addressed; further entries in the
                            // list are ignored.
                            yonomiMeshCommandHandler2.requestDeviceName =
                                devices[0].deviceName
                            // hslComponent updates this entry's device in the cloud.
                            yonomiMeshCommandHandler2.pendingRequestCommand = command
                            // The command's request "data" object is parsed into mCRequest, whose
                            // nullable fields decide which mesh actions follow.
                            yonomiMeshCommandHandler2.mCRequest =
                                Gson().fromJson(
                                    command.request().get("data"),
                                    CRequest::class.java
                                )
                            // The delayed steps below read this entry's own request: the next entry
                            // of a batch replaces mCRequest before they run.
                            val request = yonomiMeshCommandHandler2.mCRequest
                            // When a response command is supplied, its result is filled with the
                            // parsed request serialized back to JSON, echoing the requested
                            // values.
                            if (response != null) {
                                val commandResponse =
                                    Command.Response()
                                val jsonObject = Gson().toJsonTree(
                                    yonomiMeshCommandHandler2.mCRequest
                                ) as JsonObject
                                response.response(
                                    commandResponse.result(
                                        jsonObject
                                    )
                                )
                            }
                            // Each delayed mesh command is staggered by delayTime after the previous one
                            run {
                                // A null power leaves the on/off state alone; true and false each
                                // schedule a cloud power update plus a mesh on/off at the current
                                // masterDelay.
                                if (yonomiMeshCommandHandler2.mCRequest.power != null) {
                                    if (yonomiMeshCommandHandler2.mCRequest.power == true) {
                                        // Cleared whenever a delayed action is scheduled; it stays
                                        // true only when nothing is scheduled, as with a hue-only
                                        // or saturation-only request.
                                        yonomiMeshCommandHandler2.mIsCommandArrived = false
                                        Handler().postDelayed({
                                            // This JsonObject shadows the outer request; the cloud
                                            // update it builds carries only the power field.
                                            val request = JsonObject()
                                            request.addProperty(
                                                "power",
                                                Constants.KEY_SWITCH_ON
                                            )
                                            ThinCloudManager.updateDeviceWithID(
                                                command.deviceId(),
                                                request
                                            )
                                            // devices[0].deviceName must be non-null when the post
                                            // fires, or the !! throws on the main thread.
                                            MeshEngineManager.shared.mEngine.setOnOff(
                                                devices[0].deviceName!!,
                                                Constants.KEY_SWITCH_ON
                                            ) { type: MeshCommand, address: Int, name: String, status: Int ->
                                                yonomiMeshCommandHandler2
                                                    .onOffComponent(name, status)
                                            }
                                        }, yonomiMeshCommandHandler2.masterDelay)
                                        // Example: with masterDelay 0 and delayTime 300, a request
                                        // with power true and temperature set posts power at 0 ms
                                        // and temperature at 300 ms. That leaves masterDelay at
                                        // 600, so the next entry's first action is posted with a
                                        // 600 ms delay.
                                        yonomiMeshCommandHandler2
                                            .masterDelay = yonomiMeshCommandHandler2
                                            .masterDelay + yonomiMeshCommandHandler2.delayTime
                                    } else {
                                        yonomiMeshCommandHandler2.mIsCommandArrived = false
                                        // Same as the on branch, but with KEY_SWITCH_OFF for both
                                        // the cloud update and the mesh command.
                                        Handler().postDelayed({
                                            val request = JsonObject()
                                            request.addProperty(
                                                "power",
                                                Constants.KEY_SWITCH_OFF
                                            )
                                            ThinCloudManager.updateDeviceWithID(
                                                command.deviceId(),
                                                request
                                            )
                                            MeshEngineManager.shared.mEngine.setOnOff(
                                                devices[0].deviceName!!,
                                                Constants.KEY_SWITCH_OFF
                                            ) { type: MeshCommand, address: Int, name: String, status: Int ->
                                                yonomiMeshCommandHandler2
                                                    .onOffComponent(name, status)
                                            }
                                        }, yonomiMeshCommandHandler2.masterDelay)
                                        yonomiMeshCommandHandler2
                                            .masterDelay = (
                                                yonomiMeshCommandHandler2.masterDelay
                                                    + yonomiMeshCommandHandler2.delayTime
                                                )
                                    }
                                }
                                // Hue, saturation and brightness all present select a full colour
                                // change; the values come from the captured request, so a later
                                // entry's mCRequest cannot alter them.
                                if (yonomiMeshCommandHandler2.mCRequest.hue != null &&
                                    yonomiMeshCommandHandler2.mCRequest.saturation != null &&
                                    yonomiMeshCommandHandler2.mCRequest.brightness != null
                                ) {
                                    yonomiMeshCommandHandler2.mIsCommandArrived = false
                                    Handler().postDelayed({
                                        yonomiMeshCommandHandler2.changeColor(
                                            devices[0].deviceName!!,
                                            command.deviceId(),
                                            request.hue!!,
                                            request.saturation!!,
                                            request.brightness!!
                                        )
                                        // requestDeviceName is cleared once this action runs; the
                                        // power branch does not clear it.
                                        yonomiMeshCommandHandler2
                                            .requestDeviceName = null
                                    }, yonomiMeshCommandHandler2.masterDelay)
                                    yonomiMeshCommandHandler2
                                        .masterDelay = (
                                            yonomiMeshCommandHandler2.masterDelay
                                                + yonomiMeshCommandHandler2.delayTime
                                            )
                                }
                                // Brightness alone goes to changeBrightness, and any other field
                                // alongside it disables this branch. Brightness plus temperature
                                // sends only the temperature, and brightness plus hue without
                                // saturation sends nothing for colour or brightness.
                                if (yonomiMeshCommandHandler2.mCRequest.brightness != null && yonomiMeshCommandHandler2.mCRequest.hue == null && yonomiMeshCommandHandler2.mCRequest.saturation == null && yonomiMeshCommandHandler2.mCRequest.temperature == null) {
                                    yonomiMeshCommandHandler2.mIsCommandArrived = false
                                    Handler().postDelayed({
                                        yonomiMeshCommandHandler2.changeBrightness(
                                            devices[0].deviceName!!,
                                            command.deviceId(),
                                            request.brightness!!
                                        )
                                        yonomiMeshCommandHandler2
                                            .requestDeviceName = null
                                    }, yonomiMeshCommandHandler2.masterDelay)
                                    yonomiMeshCommandHandler2
                                        .masterDelay = (
                                            yonomiMeshCommandHandler2.masterDelay
                                                + yonomiMeshCommandHandler2.delayTime
                                            )
                                }
                                // Hue without brightness or saturation is neither posted nor
                                // delayed: the current HSL is read from the mesh at once and the
                                // reply goes to hslComponent, which receives lightness before hue
                                // and saturation. masterDelay is not advanced.
                                if (yonomiMeshCommandHandler2.mCRequest.hue != null && yonomiMeshCommandHandler2.mCRequest.brightness == null && yonomiMeshCommandHandler2.mCRequest.saturation == null) {
                                    MeshEngineManager.shared.mEngine.getHSL(
                                        devices[0].deviceName!!
                                    ) { type: MeshCommand, address: Int, name: String, hue: Int, saturation: Int, lightness: Int ->
                                        yonomiMeshCommandHandler2
                                            .hslComponent(
                                                name,
                                                lightness,
                                                hue,
                                                saturation
                                            )
                                    }
                                }
                                // Saturation alone takes the same immediate HSL read. Hue and
                                // saturation together without brightness match neither this
                                // branch, the hue branch nor the colour branch, so they change
                                // nothing.
                                if (yonomiMeshCommandHandler2.mCRequest.saturation != null && yonomiMeshCommandHandler2.mCRequest.hue == null && yonomiMeshCommandHandler2.mCRequest.brightness == null) {
                                    MeshEngineManager.shared.mEngine.getHSL(
                                        devices[0].deviceName!!
                                    ) { type: MeshCommand, address: Int, name: String, hue: Int, saturation: Int, lightness: Int ->
                                        yonomiMeshCommandHandler2
                                            .hslComponent(
                                                name,
                                                lightness,
                                                hue,
                                                saturation
                                            )
                                    }
                                }
                                // Temperature is applied whenever present, whatever the other
                                // fields hold, and is the last delayed action scheduled for this
                                // request.
                                if (yonomiMeshCommandHandler2.mCRequest.temperature != null) {
                                    yonomiMeshCommandHandler2.mIsCommandArrived = false
                                    Handler().postDelayed({
                                        yonomiMeshCommandHandler2.changeTemperature(
                                            devices[0].deviceName!!,
                                            command.deviceId(),
                                            request.temperature!!
                                        )
                                        yonomiMeshCommandHandler2
                                            .requestDeviceName = null
                                    }, yonomiMeshCommandHandler2.masterDelay)
                                    // masterDelay only grows here, so each step of every later
                                    // batch entry is posted with a longer delay than the one
                                    // before it.
                                    yonomiMeshCommandHandler2
                                        .masterDelay = (
                                            yonomiMeshCommandHandler2.masterDelay
                                                + yonomiMeshCommandHandler2.delayTime
                                            )
                                }
                            }
                        }

                    }
                }
            }, 10)
    }
}
