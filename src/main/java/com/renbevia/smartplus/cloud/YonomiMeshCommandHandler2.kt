/*
 * Carries out cloud commands from the ThinCloud SDK on a mesh of lights and reports each command's
 * result back. A batch_command is split into room or device sends, spaced by masterDelay on
 * main-thread handlers. Other pending commands are looked up in the device table, gathered in
 * amazonList, and flushed by a 2-second timer into group sends or a spaced queue. One request is
 * in flight at a time: mCRequest, pendingRequestCommand, requestDeviceName and the
 * mIsCommandArrived flag are shared with the mesh callbacks, which merge reported state and finish
 * the request. Values that are set are written to the device table and through ThinCloudManager.
 */
package com.renbevia.smartplus.cloud

import android.os.CountDownTimer
import android.os.Handler

import co.yonomi.thincloud.tcsdk.cq.CommandHandler
import co.yonomi.thincloud.tcsdk.thincloud.models.Command

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.renbevia.smartplus.api.ThinCloudManager
import com.renbevia.smartplus.api.model.CRequest
import com.renbevia.smartplus.meshmanagement.DEVICE_TYPE_GENERIC_ON_OFF_SERVER
import com.renbevia.smartplus.meshmanagement.DEVICE_TYPE_LIGHT_CTL
import com.renbevia.smartplus.meshmanagement.DEVICE_TYPE_LIGHT_DIMMABLE
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.room.AppDatabase
import com.renbevia.smartplus.room.DeviceEntity
import com.renbevia.smartplus.utils.Constants
import com.renbevia.smartplus.utils.Utility

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.util.ArrayDeque
import java.util.ArrayList
import java.util.Queue
import java.util.Random
import java.util.concurrent.TimeUnit

import timber.log.Timber

/**
 * One instance holds the state of one in-flight mesh request. Each new command overwrites the
 * fields below, so sends are spaced so that the callbacks of one command run before the next
 * command replaces them.
 */
class YonomiMeshCommandHandler2() : CommandHandler() {
    /**
     * Set for every event received, pending or not. The group loops in
     * executeBatchCommandWithGroupAlexa declare locals of the same name.
     */
    var mCommand: Command? = null
    /**
     * The request being carried out now. Each executeQueueCommands or group call replaces it, and
     * the mesh callbacks and delayed runnables read it when they run, not when they were
     * scheduled.
     */
    var mCRequest = CRequest()
    /**
     * Rebuilt from pendingRequestCommand's request inside a callback just before it is read, to
     * carry the reported value back in the response.
     */
    lateinit var mpendingCRequest: CRequest
    /**
     * The command that a mesh callback answers, and whose deviceId it uses for the cloud update.
     * It is set together with requestDeviceName before any mesh call.
     */
    var pendingRequestCommand: Command? = null
    /**
     * Target name for the callbacks' follow-up send. Each callback clears it after sending, and
     * the group runnables clear it after their own send, so at most one follow-up is made per
     * setting.
     */
    var requestDeviceName: String? = null
    /**
     * True while countDownTimer is counting, so that executeCommand can cancel a running timer
     * before it starts a new one.
     */
    private var isTimerActive: Boolean = false
    private lateinit var countDownTimer: CountDownTimer;
    var batchCommandCount = 0
    /**
     * Step in milliseconds between two scheduled mesh sends.
     */
    var delayTime = 250
    /**
     * Offset for the next postDelayed call. Each scheduled send uses it and then adds delayTime,
     * so sends go out at 0, 250, 500 ms and so on. It is reset to 0 per batch_command and per
     * processCommands run.
     */
    var masterDelay = 0L
    /**
     * FIFO of gathered commands waiting for processQueue to schedule them.
     */
    var queue: Queue<MultiCustom> = ArrayDeque()
    /**
     * Single commands gathered during the timer window, each with its device name and table row.
     * It is cleared after every processCommands run.
     */
    var amazonList: ArrayList<MultiCustom> = ArrayList()

    /**
     * Marks a get_state, whose answer comes from onOffComponent. executeQueueCommands does not
     * complete such a command itself.
     */
    var mIsGETCommand: Boolean = false
    /**
     * Gate for the mesh callbacks. Each callback acts only while the gate is true and sets it
     * false first, so at most one of several callbacks for a request acts. Paths that send a final
     * value outright set it false before the mesh call, which leaves the callback nothing to do.
     */
    var mIsCommandArrived: Boolean = false
    var mIsDeltaCommand: Boolean = false
    /**
     * When true, onCtlComponent takes the requested temperature as the value to set. When false,
     * it treats the value as a percentage change of the reported temperature.
     */
    var mIsUpdateCommand: Boolean = false

    /**
     * Entry point for each event from the command queue. The parts of a batch are started here,
     * and the batch's responder is handed to a delayed runnable. A single command goes to
     * executeCommand for timed grouping.
     */
    override fun onEventReceived(command: Command?) {
        Timber.d("ICommandHandlerReceived command: ${command?.commandId()} command:${command}")
        mCommand = command

        // Only pending commands are handled. Null events, commands in any other state, and _update
        // commands are ignored.
        if (command != null && command.state() == "PENDING" && command.name() != "_update") {


            if (command.name() == "batch_command") {

                // The batch request holds its parts under commands, which are parsed into Command
                // objects. Each part keeps its own settings under data in its request.
                var batchCommands = Gson().fromJson(
                    command.request().get("commands"),
                    Array<Command>::class.java
                )

                // Holds one of three things: the all-device group, names of rooms whose supported
                // members are all addressed, or the device names of parts in partly covered rooms.
                // It is empty when the all-device test fails and no part's device is in any room.
                var groupName = checkForAllGroup(batchCommands)
                batchCommandCount = batchCommands.size;
                // Each batch schedules its group sends from 0 ms.
                masterDelay = 0

                if (groupName.size > 0) {

                    // The batch's own responder, given later to the delayed runnable together with
                    // the parts' responders.
                    val mRespond = command.respond()
                    // When checkForAllGroup chose the all-device group, one send covers every
                    // device, using only the first part's settings.
                    if (groupName.contains("SYLVANIA_ALL_DEVICE_GROUP")) {
                        executeBatchCommandWithGroup(
                            batchCommands[0],
                            "SYLVANIA_ALL_DEVICE_GROUP"
                        )
                    } else {
                        // Each listed room or device name gets the first part's settings. Its
                        // steps are queued through masterDelay after those already scheduled in
                        // this batch.
                        for (name: String in groupName) {

                            executeBatchCommandWithGroup(batchCommands[0], name)

                        }


                    }

                    // A device in no room is in none of the chosen groups (and, outside the
                    // all-device group, not named by checkForAllGroup): it gets its own command,
                    // as in a batch of single devices.
                    val inNoRoom = if (groupName.contains("SYLVANIA_ALL_DEVICE_GROUP")) listOf<Command>() else getCommandsInGroup(
                        MeshEngineManager.shared.mEngine.allDevices - MeshEngineManager.shared.mEngine.allGroups
                            .flatMap { MeshEngineManager.shared.mEngine.getGroupComponent(it) }, batchCommands
                    )
                    // Parts for devices in no room are executed one by one. The rest are only
                    // answered by echoing their own data, because the sends above already cover
                    // them. Example: parts A and B fill room R and part C is for an unassigned
                    // device, so A and B are echoed and C is executed. Each array slot is replaced
                    // by its part's responder.
                    for (index in 0..batchCommands.size - 1) {
                        batchCommands[index] = if (batchCommands[index] in inNoRoom) executeBatchCommand(batchCommands[index])
                        else completeBatchCommands(batchCommands[index])

                    }

                    // The wait grows with the batch at 100 ms per part. A batch of 4 hands json,
                    // the responders and the batch responder to the runnable after 400 ms.
                    var json = JsonObject()
                    Handler().postDelayed(
                        EventResultRunnable1(json, batchCommands, mRespond, this),
                        100 * (batchCommands.size.toLong())
                    )
                } else {

                    // No room or all-device grouping applies, so every part is executed on its
                    // own.
                    val mRespond = command.respond()

                    var json = JsonObject()

                    for (index in 0..batchCommands.size - 1) {


                        // executeBatchCommand returns the part's responder at once, already marked
                        // completed. The device lookup and send follow later.
                        batchCommands[index] = executeBatchCommand(batchCommands[index])
                    }



                    Handler().postDelayed(
                        EventResultRunnable2(json, batchCommands, mRespond, this),
                        100 * (batchCommands.size.toLong())
                    )

                }


            } else {

                // Any other pending command is gathered by executeCommand and carried out after
                // the timer window.
                executeCommand(command)
            }
        }


    }

    /**
     * Answers a batch part without sending anything to the mesh. Its data is parsed as CRequest
     * and returned as the response, and the responder is marked completed and returned for the
     * batch result.
     */
    fun completeBatchCommands(command: Command): Command {

        val mRespond = command.respond()

        var mRequest = Gson().fromJson<CRequest>(
            command.request().get("data"),
            CRequest::class.java
        )


        if (mRespond != null) {
            val mResponse = Command.Response()
            // The response body is the request echoed back, not a state read from the device.
            var json = Gson().toJsonTree(mRequest) as JsonObject
            mRespond!!.response(mResponse.result(json))
        }
        mRespond!!.state("completed")

        return mRespond
    }

    /**
     * Runs when the 2-second timer ends, and empties amazonList. With more than one room or device
     * name, the gathered commands go out as group sends. Otherwise each command is queued and
     * spaced by delayTime.
     */
    fun processCommands() {


        if (amazonList.size > 0) {

            // Reset once per processing run, as once per batch, so its steps are spaced from 0 ms
            // upward.
            masterDelay = 0
            val groupName = checkForAllGroupAlexa(amazonList)
            // A single name, even the all-device group alone, takes the per-command path below.
            if (groupName.size > 1) {
                for (name: String in groupName) {

                    // Every name is sent the first gathered command's settings. Each call also
                    // answers every command in the list.
                    val firstCommand = amazonList[0].mDeviceCommand
                    executeBatchCommandWithGroupAlexa(firstCommand!!, name, amazonList!!)

                }

                // Cleared after scheduling, so commands that arrive in the next window start a
                // fresh list.
                amazonList.clear()
            } else {
                // processQueue runs after every offer, so the queue is drained one command at a
                // time while this loop runs; each command is posted after the one before.
                for (deviceCommand: MultiCustom in amazonList!!) {
                    queue.offer(deviceCommand);
                    processQueue();
                }
                amazonList.clear()
            }

        }

    }

    /**
     * Drains queue in order. It posts one delayed executeQueueCommands per command and advances
     * masterDelay by delayTime each time.
     */
    fun processQueue() {
        while (queue.size > 0) {
            val deviceCommand = queue.remove();
            // Spaces successive mesh commands by delayTime (250 ms), posted on the calling
            // (main) thread's looper, so that the thread is not held and each command's mesh
            // callbacks come before the next command replaces the shared request.
            Handler().postDelayed({
                // Passes on the device name, command and table row that executeCommand stored.
                executeQueueCommands(
                    deviceCommand?.mDeviceName!!,
                    deviceCommand.mDeviceCommand,
                    deviceCommand.mDeviceEntity
                );
            }, masterDelay)
            // Example: after a fresh reset, three queued commands fire at 0, 250 and 500 ms.
            masterDelay += delayTime
        }
    }


    /**
     * Callback for on/off reads and sends. With the gate open, a get_state is answered with the
     * reported power. Otherwise the requested power from mCRequest is sent to the component.
     */
    fun onOffComponent(componentName: String, onOff: Int) {

        if (mIsCommandArrived) {
            mIsCommandArrived = false

            if (mIsGETCommand) {

                // 1 means on, and any other reported value is answered as off.
                val present = onOff == 1
                val mRespond = pendingRequestCommand?.respond()
                // The whole request is parsed here, as executeQueueCommands parses it, not its
                // data field.
                mpendingCRequest = Gson().fromJson<CRequest>(
                    pendingRequestCommand?.request(),
                    CRequest::class.java
                )
                mpendingCRequest.power = present

                if (mRespond != null) {
                    val mResponse = Command.Response()
                    var json = Gson().toJsonTree(mpendingCRequest) as JsonObject
                    mRespond.response(mResponse.result(json))
                }
                mRespond?.state("completed")

                // Finishes the get_state that executeQueueCommands left open.
                onEventProcessed(mRespond)


            } else {
                // Reached only with the gate open and no get_state pending. A null power sends
                // off.
                if (mCRequest?.power == true) {
                    MeshEngineManager.shared.mEngine.setOnOff(componentName, Constants.KEY_SWITCH_ON)

                } else {
                    MeshEngineManager.shared.mEngine.setOnOff(componentName, Constants.KEY_SWITCH_OFF)

                }
            }

        }


    }

    /**
     * Looks up the device's table row by deviceId. On the main thread it adds the command to
     * amazonList and restarts the window timer. With no matching row, nothing is added and no
     * timer starts.
     */
    fun executeCommand(command: Command) {

        Observable.just(
            AppDatabase.getInstance().getDeviceDao().getDeviceInfo(command.deviceId())
        ).observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.newThread())

            .subscribe { devices: List<DeviceEntity> ->
                if (devices.isNotEmpty()) {

                    // Only the first matching row is used, and its deviceName must be non-null.
                    amazonList.add(MultiCustom(devices[0].deviceName!!, command, devices[0]))

                    // Each arrival cancels a running timer and starts a fresh 2-second one.
                    // Commands arriving at 0, 1.5 and 3 s are all flushed together at 5 s.
                    if (isTimerActive) {

                        countDownTimer.cancel()
                        isTimerActive = false
                    }
                    startTimer()
                }


            }


    }

    /**
     * A one-shot timer of 2 seconds. The tick interval equals the length and onTick is left empty,
     * so onFinish runs processCommands once.
     */
    private fun startTimer() {
        isTimerActive = true;
        countDownTimer = object : CountDownTimer(2000, 2000) {
            override fun onFinish() {

                isTimerActive = false
                processCommands();

            }

            override fun onTick(millisUntilFinished: Long) {
            }

        }.start()

    }

    /**
     * Carries out one single command on its device. It sets the shared state for the mesh
     * callbacks first. It completes every command except get_state before any callback arrives.
     */
    fun executeQueueCommands(
        deviceName: String,
        command: Command,
        deviceEntity: DeviceEntity
    ) {
        val mRespond = command.respond()
        // Opens the gate so the first callback for this command may act. Paths that send a final
        // value close it again.
        mIsCommandArrived = true
        mIsGETCommand = false

        // Callbacks answer and update this command, and send any follow-up to this name.
        pendingRequestCommand = command
        requestDeviceName = deviceName
        when ((command.name())) {
            "get_state" -> {


                // The answer waits for onOffComponent, which builds it from the power that was
                // read.
                mIsGETCommand = true
                MeshEngineManager.shared.mEngine.getOnOff(deviceName) { _, _, componentName, present ->
                    onOffComponent(componentName, present)


                }
            }
            "delta_state" -> {


                // Delta values are read from the whole request, not from a data field.
                mCRequest = Gson().fromJson<CRequest>(
                    command.request(),
                    CRequest::class.java
                )
                mIsDeltaCommand = true

                // The brightness delta is added to the row's stored brightness and clamped to
                // 1..100. Stored 70 with +40 gives 100; stored 10 with -20 gives 1.
                if (mCRequest?.brightness != null) {
                    // The absolute value is computed here, so the callback of changeBrightness is
                    // not needed.
                    mIsCommandArrived = false
                    var presentlightness =
                        deviceEntity.deviceBrightness + mCRequest!!.brightness!!
                    val brightness = Math.min(100, Math.max(1, presentlightness))
                    // The response reports the new absolute brightness, not the delta.
                    mCRequest!!.brightness = brightness
                    if (mRespond != null) {

                        val mResponse = Command.Response()
                        var json = Gson().toJsonTree(mCRequest) as JsonObject

                        mRespond.response(mResponse.result(json))


                    }
                    //commit brightness
                    changeBrightness(deviceName, command.deviceId()!!, brightness)
                }
                // The temperature delta is a percentage of the stored CCT, truncated to an
                // integer. Stored 4000 with +10 gives 4400; with -25 it gives 3000.
                if (mCRequest?.temperature != null) {
                    mIsCommandArrived = false
                    var presentCCTValue =
                        deviceEntity.deviceCct + (deviceEntity.deviceCct * (mCRequest!!.temperature!!.toFloat() / 100))
                    val temperature = presentCCTValue.toInt()

                    mCRequest!!.temperature = temperature

                    if (mRespond != null) {


                        val mResponse = Command.Response()

                        var json = Gson().toJsonTree(mCRequest) as JsonObject

                        mRespond.response(mResponse.result(json))

                    }
                    //Commit Temperature
                    changeTemperature(deviceName, command.deviceId()!!, temperature)
                }

            }
            "update_state" -> {

                // The response is the request echoed back, and it is set before anything is sent.
                mCRequest = Gson().fromJson<CRequest>(
                    command.request(),
                    CRequest::class.java
                )

                if (mRespond != null) {
                    val json = Gson().toJsonTree(mCRequest) as JsonObject
                    val mResponse = Command.Response()
                    mRespond.response(mResponse.result(json))

                }
                // Power is written to the cloud first and then sent to the device. The closed gate
                // makes the on/off callback do nothing.
                if (mCRequest?.power != null && mCRequest?.power == true) {
                    mIsCommandArrived = false
                    val jObject = JsonObject()
                    jObject.addProperty("power", Constants.KEY_SWITCH_ON)
                    ThinCloudManager.updateDeviceWithID(command.deviceId()!!, jObject)
                    MeshEngineManager.shared.mEngine.setOnOff(deviceName, Constants.KEY_SWITCH_ON) { _, _, componentName, present ->
                        onOffComponent(componentName, present);
                    };


                } else if (mCRequest?.power != null) {
                    mIsCommandArrived = false
                    val jObject = JsonObject()
                    jObject.addProperty("power", Constants.KEY_SWITCH_OFF)
                    ThinCloudManager.updateDeviceWithID(command.deviceId()!!, jObject)

                    MeshEngineManager.shared.mEngine.setOnOff(
                        deviceName,
                        Constants.KEY_SWITCH_OFF
                    ) { _, _, componentName, present ->
                        onOffComponent(componentName, present);
                    }


                }
                // Hue, saturation and brightness given together are sent as one colour.
                if (mCRequest?.hue != null && mCRequest?.saturation != null && mCRequest?.brightness != null) {
                    mIsCommandArrived = false

                    //commit HSL
                    changeColor(
                        deviceName,
                        command.deviceId()!!,
                        mCRequest!!.hue!!,
                        mCRequest!!.saturation!!,
                        mCRequest!!.brightness!!
                    )
                }
                // Brightness alone, with no colour or temperature, is a dimming step.
                if (mCRequest?.brightness != null && mCRequest?.hue == null && mCRequest?.saturation == null && mCRequest?.temperature == null) {
                    mIsCommandArrived = false
                    //Commit lightness
                    changeBrightness(deviceName, command.deviceId()!!, mCRequest!!.brightness!!)
                }
                // Hue alone needs the device's current saturation and lightness. These are read
                // from the mesh, and while the gate is open, hslComponent sends the merged colour.
                if (mCRequest?.hue != null && (mCRequest?.brightness == null && mCRequest?.saturation == null)) {


                    MeshEngineManager.shared.mEngine.getHSL(deviceName) { _, _, componentName, hue, saturation, lightness ->
                        hslComponent(componentName, lightness, hue, saturation)
                    }
                }
                // Saturation alone is merged the same way, and the reported hue is kept.
                if (mCRequest?.saturation != null && (mCRequest?.hue == null && mCRequest?.brightness == null)) {

                    MeshEngineManager.shared.mEngine.getHSL(deviceName) { _, _, componentName, hue, saturation, lightness ->
                        hslComponent(componentName, lightness, hue, saturation)
                    }

                }
                // A temperature is sent as given, as an absolute value.
                if (mCRequest?.temperature != null) {

                    mIsCommandArrived = false
                    //commit Temperature
                    changeTemperature(deviceName, command.deviceId()!!, mCRequest!!.temperature!!)
                }
            }
        }

        // Everything except get_state is completed now, before the mesh has confirmed it.
        if (!mIsGETCommand) {
            mRespond?.state("completed")
            onEventProcessed(mRespond)
        }

    }

    /**
     * Starts a device lookup whose result goes 100 ms later to ExecuteBatchCommandConsumer,
     * together with the part and its responder. It returns that responder at once, already marked
     * completed.
     */
    fun executeBatchCommand(command: Command): Command {

        val mRespond = command.respond()


        Observable.just(
            AppDatabase.getInstance().getDeviceDao().getDeviceInfo(command.deviceId())
        ).observeOn(AndroidSchedulers.mainThread()).delay(100, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.newThread())

            .subscribe(ExecuteBatchCommandConsumer(this, command, mRespond))



        mRespond!!.state("completed")

        return mRespond

    }

    /**
     * Sends the settings of one batch part to a room or device name. Only update_state parts do
     * anything, and an empty name is ignored. Each setting is posted at masterDelay, which then
     * advances by delayTime. Power on plus a temperature go out at 0 and 250 ms, and the next name
     * starts at 500 ms.
     */
    fun executeBatchCommandWithGroup(command: Command, group: String) {


        if (group.isNotEmpty()) {

            mIsCommandArrived = true
            // Kept so that a lone hue or saturation, merged in hslComponent, is sent to the group.
            pendingRequestCommand = command
            requestDeviceName = group

            if (command.name() == "update_state") {

                // Batch parts keep their settings under data.
                mCRequest = Gson().fromJson<CRequest>(
                    command.request().get("data"),
                    CRequest::class.java
                )

                // The posted runnables fire after this method returns, and they read mCRequest at
                // that time.
                if (mCRequest?.power == true) {
                    mIsCommandArrived = false
                    Handler().postDelayed(
                        BatchGroupOnRunnable(this, group),
                        masterDelay
                    )
                    masterDelay += delayTime
                } else if (mCRequest?.power != null) {
                    mIsCommandArrived = false
                    Handler().postDelayed(
                        BatchGroupOffRunnable(this, group),
                        masterDelay
                    )
                    masterDelay += delayTime
                }
                // The full colour is sent on its own step. The runnable then clears
                // requestDeviceName so that the mesh callback does not send it again.
                if (mCRequest?.hue != null && mCRequest?.saturation != null && mCRequest?.brightness != null) {

                    mIsCommandArrived = false

                    //commit HSL
                    Handler().postDelayed(
                        Runnable {
                            changeColor(
                                group,
                                command.deviceId()!!,
                                mCRequest!!.hue!!,
                                mCRequest!!.saturation!!,
                                mCRequest!!.brightness!!, isGroupCommand = true
                            )
                            requestDeviceName = null
                        },
                        masterDelay
                    )
                    masterDelay += delayTime
                }
                // A lone brightness is a group dimming step with its own time slot.
                if (mCRequest?.brightness != null && mCRequest?.hue == null && mCRequest?.saturation == null && mCRequest?.temperature == null) {
                    mIsCommandArrived = false
                    //Commit lightness
                    Handler().postDelayed(
                        Runnable {

                            changeBrightness(
                                group,
                                command.deviceId()!!,
                                mCRequest!!.brightness!!,
                                isGroupCommand = true
                            )
                            requestDeviceName = null
                        },
                        masterDelay
                    )
                    masterDelay += delayTime

                }
                // A lone hue reads the group's current colour right away, not on a time slot, and
                // hslComponent merges the hue into it.
                if (mCRequest?.hue != null && (mCRequest?.brightness == null && mCRequest?.saturation == null)) {


                    MeshEngineManager.shared.mEngine.getHSL(group) { _, _, componentName, hue, saturation, lightness ->
                        hslComponent(componentName, lightness, hue, saturation)
                    }
                }
                if (mCRequest?.saturation != null && (mCRequest?.hue == null && mCRequest?.brightness == null)) {

                    MeshEngineManager.shared.mEngine.getHSL(group) { _, _, componentName, hue, saturation, lightness ->
                        hslComponent(componentName, lightness, hue, saturation)
                    }

                }
                // A temperature goes out on its own slot as an absolute value.
                if (mCRequest?.temperature != null) {
                    mIsCommandArrived = false


                    Handler().postDelayed(
                        Runnable {

                            changeTemperature(
                                group,
                                command.deviceId()!!,
                                mCRequest!!.temperature!!,
                                isGroupCommand = true
                            )

                            requestDeviceName = null
                        },
                        masterDelay
                    )
                    masterDelay += delayTime
                }
            }

        }

    }

    /**
     * Sends the first gathered command's settings to a room and then answers every command in
     * commandsList. A delta_state is sent at once, using the first entry's stored values as the
     * base for the whole group. update_state steps are spaced with masterDelay, as in
     * executeBatchCommandWithGroup.
     */
    fun executeBatchCommandWithGroupAlexa(
        command: Command,
        group: String,
        commandsList: ArrayList<MultiCustom>
    ) {


        if (group.isNotEmpty()) {

            mIsCommandArrived = true
            // Kept so that a lone hue or saturation, merged in hslComponent, is sent to the group.
            pendingRequestCommand = command
            requestDeviceName = group

            //Delta
            if (command.name() == "delta_state") {


                // Gathered commands carry their settings in the whole request, not under data.
                mCRequest = Gson().fromJson<CRequest>(
                    command.request(),
                    CRequest::class.java
                )
                mIsDeltaCommand = true

                if (mCRequest?.brightness != null) {
                    mIsCommandArrived = false

                    // The base for every member is the first entry's stored brightness. Stored 60
                    // with +30 gives 90 for the whole group, clamped to 1..100.
                    val presentlightness =
                        commandsList[0].mDeviceEntity.deviceBrightness + mCRequest!!.brightness!!
                    val brightness = Math.min(100, Math.max(1, presentlightness))
                    mCRequest!!.brightness = brightness
                    changeBrightness(group, command.deviceId()!!, brightness, isGroupCommand = true)
                }
                if (mCRequest?.temperature != null) {
                    mIsCommandArrived = false
                    // Uses the same percentage rule as for a single device, based on the first
                    // entry's CCT. 2700 with +20 gives 3240.
                    val presentCCTValue =
                        commandsList[0].mDeviceEntity.deviceCct + (commandsList[0].mDeviceEntity.deviceCct * (mCRequest!!.temperature!!.toFloat() / 100))
                    val temperature = presentCCTValue.toInt()

                    mCRequest!!.temperature = temperature
                    changeTemperature(group, command.deviceId()!!, temperature, true)
                }


                // Every gathered command is answered with the group's computed absolute values
                // from mCRequest and then completed.
                for (deviceCommand: MultiCustom in commandsList) {


                    val mCommand = deviceCommand.mDeviceCommand

                    val mRespond = mCommand!!.respond()

                    val commandRequest =
                        Gson().fromJson<CRequest>(
                            mCommand!!.request(),
                            CRequest::class.java
                        )


                    if (mRespond != null) {


                        val mResponse = Command.Response()
                        var json = Gson().toJsonTree(mCRequest) as JsonObject

                        mRespond.response(mResponse.result(json))
                    }

                    mRespond?.state("completed")
                    onEventProcessed(mRespond)

                }
            }
            //Updated
            else
                if (command.name() == "update_state") {

                    mCRequest = Gson().fromJson<CRequest>(
                        command.request(),
                        CRequest::class.java
                    )

                    if (mCRequest?.power == true) {

                        // masterDelay is reset once per batch_command and once per processing
                        // run, so these steps follow the run's earlier steps.
                        Handler().postDelayed(
                            SwitchOnGroupRunnable(this, group),
                            masterDelay
                        )
                        masterDelay += delayTime

                    } else if (mCRequest?.power != null) {
                        Handler().postDelayed(
                            SwitchOffGroupRunnable(this, group),
                            masterDelay
                        )
                        masterDelay += delayTime
                    }
                    // Colour, dimming and temperature steps use the same slots, and clear
                    // requestDeviceName the same way, as in executeBatchCommandWithGroup.
                    if (mCRequest?.hue != null && mCRequest?.saturation != null && mCRequest?.brightness != null) {

                        mIsCommandArrived = false

                        //commit HSL
                        Handler().postDelayed(
                            Runnable {
                                changeColor(
                                    group,
                                    command.deviceId()!!,
                                    mCRequest!!.hue!!,
                                    mCRequest!!.saturation!!,
                                    mCRequest!!.brightness!!, isGroupCommand = true
                                )
                                requestDeviceName = null
                            },
                            masterDelay
                        )
                        masterDelay += delayTime
                    }
                    if (mCRequest?.brightness != null && mCRequest?.hue == null && mCRequest?.saturation == null && mCRequest?.temperature == null) {
                        mIsCommandArrived = false
                        //Commit lightness
                        Handler().postDelayed(
                            Runnable {

                                changeBrightness(
                                    group,
                                    command.deviceId()!!,
                                    mCRequest!!.brightness!!,
                                    isGroupCommand = true
                                )
                                requestDeviceName = null
                            },
                            masterDelay
                        )
                        masterDelay += delayTime


                    }
                    if (mCRequest?.hue != null && (mCRequest?.brightness == null && mCRequest?.saturation == null)) {


                        MeshEngineManager.shared.mEngine.getHSL(group) { _, _, componentName, hue, saturation, lightness ->
                            hslComponent(componentName, lightness, hue, saturation)
                        }
                    }
                    if (mCRequest?.saturation != null && (mCRequest?.hue == null && mCRequest?.brightness == null)) {

                        MeshEngineManager.shared.mEngine.getHSL(group) { _, _, componentName, hue, saturation, lightness ->
                            hslComponent(componentName, lightness, hue, saturation)
                        }

                    }
                    if (mCRequest?.temperature != null) {
                        mIsCommandArrived = false


                        Handler().postDelayed(
                            Runnable {

                                changeTemperature(
                                    group,
                                    command.deviceId()!!,
                                    mCRequest!!.temperature!!,
                                    isGroupCommand = true
                                )
                                requestDeviceName = null
                            },
                            masterDelay
                        )
                        masterDelay += delayTime
                    }




                    // Here each command is answered with its own request echoed back and then
                    // completed.
                    for (deviceCommand: MultiCustom in commandsList) {


                        val mCommand = deviceCommand.mDeviceCommand

                        val mRespond = mCommand.respond()

                        val commandRequest =
                            Gson().fromJson<CRequest>(
                                mCommand.request(),
                                CRequest::class.java
                            )


                        if (mRespond != null) {


                            val mResponse = Command.Response()
                            var json = Gson().toJsonTree(commandRequest) as JsonObject

                            mRespond.response(mResponse.result(json))
                        }

                        mRespond?.state("completed")


                        onEventProcessed(mRespond)
                    }
                }

        }

    }

    /**
     * Callback of changeBrightness. It acts only with the gate open and the pending command still
     * PENDING. It works out the brightness, answers a delta_state, writes power and brightness to
     * the cloud, and sends the value to requestDeviceName once.
     */
    fun onLightnessComponent(
        deviceName: String?,
        target: Int,
        present: Int,
        remainingTime: Int
    ) {
        Timber.i("presentLightness : ${present} remainingTime $remainingTime");

        if (mCRequest != null && mIsCommandArrived) {
            mIsCommandArrived = false
            if (pendingRequestCommand?.state() == "PENDING") {
                var isChange = false

                var brightness: Short = 0


                if (mCRequest?.brightness != null) {
                    isChange = true;
                    when (pendingRequestCommand?.name()) {
                        "delta_state" -> {
                            // The reported level is doubled back to 0..100 before the delta is
                            // added. Present 30 with +10 gives 70.
                            brightness =
                                (present * 2 + mCRequest!!.brightness!!).toShort()
                            val mRespond = pendingRequestCommand?.respond()

                            mpendingCRequest = Gson().fromJson<CRequest>(
                                pendingRequestCommand?.request(),
                                CRequest::class.java
                            )
                            mpendingCRequest.brightness = brightness.toInt()


                            if (mRespond != null) {
                                val mResponse = Command.Response()
                                var json = Gson().toJsonTree(mpendingCRequest) as JsonObject

                                mRespond.response(mResponse.result(json))
                            }
                            mRespond?.state("completed")
                            onEventProcessed(mRespond)
                        }

                        "update_state" -> {
                            // An update keeps the requested absolute value.
                            brightness = mCRequest!!.brightness!!.toShort()

                        }
                    }
                }
                // Without a requested brightness, the reported present level is what gets sent.
                if (requestDeviceName != null) {

                    val jObject = JsonObject()
                    jObject.addProperty("power", Constants.KEY_SWITCH_ON)
                    jObject.addProperty("brightness", brightness)
                    ThinCloudManager.updateDeviceWithID(
                        pendingRequestCommand?.deviceId()!!,
                        jObject
                    )
                    MeshEngineManager.shared.mEngine.setBrightness(
                        requestDeviceName ?: "",
                        if (isChange) brightness.toInt() else present
                    );
                    // Cleared so that later callbacks do not send again.
                    requestDeviceName = null
                }
            }
        }
    }

    /**
     * Returns a value from 1 to 10: nextInt(10) gives 0..9, and 1 is added.
     */
    fun getrandom(): Long {
        val rnds = Random().nextInt(10) + 1
        return rnds.toLong()
    }

    /**
     * Saves the level for the device, or for each group member, and then sends it. Replies go to
     * onLightnessComponent.
     */
    fun changeBrightness(
        deviceName: String,
        deviceId: String,
        brightness: Int,
        isGroupCommand: Boolean = false
    ) {

        // Out-of-range values are not saved, but they are still sent to the mesh below, on the
        // engine's 0..50 scale, as changeColor sends its lightness: 80 gives 40.
        if (brightness in 1..100)
            saveBrightnessValue(
                deviceName,
                brightness,
                isGroupCommand
            );

        MeshEngineManager.shared.mEngine.setBrightness(
            deviceName,
            brightness / 2
        ) { _, _, componentName, target, present, remainingTime ->
            onLightnessComponent(componentName, target, present, remainingTime)
        }

    }

    /**
     * Saves the temperature with brightness 100, then sends a CTL setting with lightness 50 and
     * the given temperature. The reply goes to onCtlComponent.
     */
    fun changeTemperature(
        deviceName: String,
        deviceId: String,
        temperature: Int,
        isGroupCommand: Boolean = false
    ) {

        saveTemperatureValue(
            deviceName,
            temperature,
            isGroupCommand
        );
        MeshEngineManager.shared.mEngine.setCTL(
            deviceName, 50, temperature

        ) { _, _, componentName, presentLightness, presentTemperature, targetLightness, targetTemperature, remainingTime ->
            onCtlComponent(
                componentName,
                presentLightness,
                presentTemperature,
                targetLightness,
                targetTemperature,
                remainingTime
            )
        }

    }

    /**
     * Callback of a CTL send. With the gate open it works out the target temperature and
     * lightness, and answers the pending command for a percentage change. It then writes the
     * temperature to the cloud and sends the merged CTL values to requestDeviceName once.
     */
    fun onCtlComponent(
        deviceName: String?,
        presentLightness: Int,
        presentTemperature: Int,
        targetLightness: Int,
        targetTemperature: Int,
        remainingTime: Int
    ) {

        Timber.i("presentLightness : ${presentLightness} - presentTemperature ${presentTemperature} targetLightness : ${targetLightness} - targetTemperature ${targetTemperature} remainingTime $remainingTime");

        if (mCRequest != null && mIsCommandArrived) {
            mIsCommandArrived = false

            var isChange = false;
            var isLightnessChange = false;
            var temperatureChanges: Short = 0
            var lightChanges = 0;
            if (mIsUpdateCommand) {
                if (mCRequest?.temperature != null) {
                    temperatureChanges = mCRequest!!.temperature!!.toShort()
                    isChange = true
                }
            } else {

                if (mCRequest?.temperature != null) {
                    // A percentage of the reported temperature, truncated. Present 3000 with +20
                    // gives 3600.
                    temperatureChanges =
                        (presentTemperature + (mCRequest!!.temperature!!.toFloat() / 100) * presentTemperature).toInt()
                            .toShort()
                    isChange = true

                    val mRespond = pendingRequestCommand?.respond()

                    mpendingCRequest = Gson().fromJson<CRequest>(
                        pendingRequestCommand?.request(),
                        CRequest::class.java
                    )
                    mpendingCRequest.temperature = temperatureChanges.toInt()


                    if (mRespond != null) {
                        val mResponse = Command.Response()
                        var json = Gson().toJsonTree(mpendingCRequest) as JsonObject

                        mRespond.response(mResponse.result(json))
                    }
                    mRespond?.state("completed")
                    onEventProcessed(mRespond)

                }
            }

            // Brightness is also a percentage. It is applied to the reported lightness, with 0
            // taken as 50. 40 with +50 gives 60; 0 with -10 gives 45.
            if (mCRequest?.brightness != null) {
                lightChanges =
                    (checkLightnessZero(presentLightness) + (checkLightnessZero(presentLightness).toFloat() * (mCRequest!!.brightness!!.toFloat() / 100))).toInt()
                        .toShort().toInt()
                isLightnessChange = true
            }

            if (requestDeviceName != null) {
                //commit
                val jObject = JsonObject()
                jObject.addProperty("temperature", temperatureChanges)
                jObject.addProperty("power", Constants.KEY_SWITCH_ON)
                jObject.addProperty("lastColorMode", "TEMPERATURE")
                ThinCloudManager.updateDeviceWithID(
                    pendingRequestCommand?.deviceId()!!,
                    jObject
                )
                // Fields without a requested change keep their reported values, with a lightness
                // of 0 taken as 50.
                MeshEngineManager.shared.mEngine.setCTL(
                    requestDeviceName ?: "",
                    if (isLightnessChange) lightChanges else checkLightnessZero(presentLightness),
                    if (isChange) temperatureChanges.toInt() else presentTemperature
                )
                requestDeviceName = null
            }
        }
    }

    /**
     * A reported lightness of 0 is treated as 50. Every other value, negative ones included,
     * passes through.
     */
    fun checkLightnessZero(lightness: Int): Int {
        return if (lightness == 0) 50 else lightness
    }


    /**
     * Writes a temperature to the device table and the cloud, with power on, brightness 100 and
     * colour mode TEMPERATURE. For a group, each member with a known ID is written. A single
     * device is written under whatever ID its name maps to. temperature must be non-null.
     */
    fun saveTemperatureValue(
        componentName: String?,
        temperature: Int?,
        isGroupCommand: Boolean
    ) {
        val brightness = 100
        if (isGroupCommand) {
            val subGroupName =
                MeshEngineManager.shared.mEngine.getGroupComponent(componentName ?: "")
            // An empty member list writes nothing.
            if (subGroupName.isNotEmpty()) {

                for (components: String in subGroupName) {
                    val subDeviceId: String =
                        Utility.getDeviceIDFromName(components)
                    if (subDeviceId.isNotEmpty()) {
                        val jObject = JsonObject()
                        jObject.addProperty("power", Constants.KEY_SWITCH_ON)
                        jObject.addProperty("temperature", temperature)
                        jObject.addProperty("brightness", brightness)
                        jObject.addProperty("lastColorMode", "TEMPERATURE")
                        AppDatabase.getInstance().getDeviceDao()
                            .updateGroupTemperature(subDeviceId, temperature!!)
                        AppDatabase.getInstance().getDeviceDao()
                            .updateGroupBrigtness(subDeviceId, 100)
                        ThinCloudManager.updateDeviceWithID(subDeviceId, jObject)
                    }

                }
            }
        } else {
            //get device Id
            val deviceId: String =
                Utility.getDeviceIDFromName(componentName)


            val jObject = JsonObject()
            jObject.addProperty("power", Constants.KEY_SWITCH_ON)
            jObject.addProperty("temperature", temperature)
            jObject.addProperty("brightness", brightness)
            jObject.addProperty("lastColorMode", "TEMPERATURE")
            AppDatabase.getInstance().getDeviceDao()
                .updateGroupTemperature(deviceId, temperature!!)
            AppDatabase.getInstance().getDeviceDao().updateGroupBrigtness(deviceId, 100)
            ThinCloudManager.updateDeviceWithID(deviceId, jObject)
        }
    }

    /**
     * Saves the colour, then sends hue and saturation as given and lightness halved, with 0 first
     * raised to 50. 60 gives 30, and 0 gives 25. Replies go to hslComponent.
     */
    fun changeColor(
        deviceName: String,
        deviceId: String,
        hue: Int,
        saturation: Int,
        brightness: Int,
        isGroupCommand: Boolean = false

    ) {

        saveHueValue(deviceName, hue, saturation, brightness, isGroupCommand)
        MeshEngineManager.shared.mEngine.setHSL(
            deviceName,
            hue,
            saturation,
            checkLightnessZero(brightness) / 2

        ) { _, _, componentName, hue, saturation, lightness ->
            hslComponent(componentName, lightness, hue, saturation)
        }

    }

    /**
     * Callback of HSL reads and sends. With the gate open, it lays the requested hue and
     * saturation over the reported ones and keeps the reported lightness. It writes power, hue and
     * colour mode HUE to the cloud, then sends the merged colour to requestDeviceName once.
     */
    fun hslComponent(
        name: String,
        lightness: Int,
        hue: Int,
        saturation: Int
    ) {
        if (mCRequest != null && mIsCommandArrived) {

            mIsCommandArrived = false
            Timber.i(
                "CR Hue : ${mCRequest?.hue} - ${hue} CR sat : ${mCRequest?.saturation} - ${
                    saturation
                }"
            )
            var isChangeHue = false
            var hueval: Short = 0
            var isChangeSat = false
            var satval: Short = 0
            var isLightnessChange = false;
            var brightness = 0;
            if (mCRequest?.hue != null) {
                hueval = mCRequest!!.hue!!.toShort()
                isChangeHue = true

            }
            if (mCRequest?.saturation != null) {
                satval = mCRequest!!.saturation!!.toShort()
                isChangeSat = true

            }
            // Both branches end with the reported lightness, with 0 taken as 50. A requested
            // brightness value is not used here.
            if (mCRequest?.brightness != null) {
                brightness = checkLightnessZero(lightness).toShort().toInt()
                isLightnessChange = true

            }

            if (requestDeviceName != null) {
                //commit
                val jObject = JsonObject()
                jObject.addProperty("power", Constants.KEY_SWITCH_ON)
                // Saturation is not written to the cloud here.
                jObject.addProperty("hue", if (isChangeHue) hueval.toInt() else hue)
                jObject.addProperty("lastColorMode", "HUE")
                ThinCloudManager.updateDeviceWithID(
                    pendingRequestCommand?.deviceId()!!,
                    jObject
                )

                MeshEngineManager.shared.mEngine.setHSL(
                    requestDeviceName ?: "",
                    if (isChangeHue) hueval.toInt() else hue,
                    if (isChangeSat) satval.toInt() else saturation,
                    if (isLightnessChange) brightness else checkLightnessZero(lightness)
                )
                requestDeviceName = null
            }
        }
    }

    /**
     * Picks the send targets for a batch. If the mesh's supported devices number exactly as many
     * as the parts, and every part's device is in the mesh, the all-device group is returned
     * alone. Otherwise each room whose supported members are all addressed is named. For other
     * rooms, the addressed devices are named one by one.
     */
    fun checkForAllGroup(commands: Array<Command>): ArrayList<String>{

        val mGroupDevices = MeshEngineManager.shared.mEngine.allGroups

        val mCommandType = getCommandsType(commands)
        var groupName = arrayListOf<String>()


        var subDevice = mutableListOf<Command>()

        // Example: 4 dimming parts, in a mesh with 4 dimmable or CTL lights plus 2 plugs, give a
        // count of 4 = 4. If every part's device is in the mesh, all are sent as one group.
        if (countOfCommandSupportedDevices(
                MeshEngineManager.shared.mEngine.allDevices,
                mCommandType
            ) == commands.size && checkAllDeviceExistingGroup(
                MeshEngineManager.shared.mEngine.allDevices,
                commands
            )
        ) {
            groupName.add("SYLVANIA_ALL_DEVICE_GROUP")
        } else {
            for (mGroup: String in mGroupDevices) {



                subDevice = getCommandsInGroup(
                    MeshEngineManager.shared.mEngine.getGroupComponent(mGroup),
                    commands
                )

                // A device in several rooms can be named more than once, either as a room or as
                // itself.
                if (subDevice.size > 0 && countOfCommandSupportedDevices(
                        MeshEngineManager.shared.mEngine.getGroupComponent(mGroup),
                        mCommandType
                    ) == subDevice.size
                ) {
                    groupName.add(mGroup)
                } else {
                    for (command: Command in subDevice) {

                        groupName.add(Utility.getNameFromDeviceID(command.deviceId()))
                    }


                }
            }
        }

        return groupName;
    }

    /**
     * Returns the first room whose supported member count equals the number of commands and that
     * holds every command's device. Returns an empty string when no room fits.
     */
    fun checkForGroupAlexa(commands: ArrayList<MultiCustom>): String {

        val mGroupDevices = MeshEngineManager.shared.mEngine.allGroups

        val mCommandType = getCommandsTypeAlexa(commands)
        var groupName = ""
        for (mGroup: String in mGroupDevices) {
            Timber.d("Alexa group checkForGroupAlexa--> " + mGroup)


            if (countOfCommandSupportedDevices(
                    MeshEngineManager.shared.mEngine.getGroupComponent(mGroup),
                    mCommandType
                ) == commands.size && checkAllDeviceExistingGroupAlexa(
                    MeshEngineManager.shared.mEngine.getGroupComponent(mGroup),
                    commands
                )
            ) {
                groupName = mGroup
                break
            }

        }

        return groupName
    }

    /**
     * Makes the same choice as checkForAllGroup, for commands gathered by the timer window.
     */
    fun checkForAllGroupAlexa(commands: ArrayList<MultiCustom>): ArrayList<String> {

        val mGroupDevices = MeshEngineManager.shared.mEngine.allGroups

        val mCommandType = getCommandsTypeAlexa(commands)
        var groupName = arrayListOf<String>()


        var subDevice = mutableListOf<MultiCustom>()

        if (countOfCommandSupportedDevices(
                MeshEngineManager.shared.mEngine.allDevices,
                mCommandType
            ) == commands.size && checkAllDeviceExistingGroupAlexa(
                MeshEngineManager.shared.mEngine.allDevices,
                commands
            )
        ) {
            groupName.add("SYLVANIA_ALL_DEVICE_GROUP")
        } else {
            for (mGroup: String in mGroupDevices) {



                subDevice = getCommandsInGroupAlexa(
                    MeshEngineManager.shared.mEngine.getGroupComponent(mGroup),
                    commands
                )

                if (subDevice.size > 0 && countOfCommandSupportedDevices(
                        MeshEngineManager.shared.mEngine.getGroupComponent(mGroup),
                        mCommandType
                    ) == subDevice.size
                ) {
                    groupName.add(mGroup)
                } else {
                    for (command: MultiCustom in subDevice) {

                        groupName.add(Utility.getNameFromDeviceID(command.mDeviceCommand!!.deviceId()))
                    }


                }
            }
        }

        return groupName;
    }

    /**
     * True when every part's device name is in devices. An empty batch gives true.
     */
    fun checkAllDeviceExistingGroup(
        devices: List<String>,
        commands: Array<Command>
    ): Boolean {


        for (index in 0..commands.size - 1) {
            if (!devices.contains(Utility.getNameFromDeviceID(commands[index].deviceId()))) {
                return false
            }
        }

        return true

    }

    /**
     * Keeps the parts whose device is in devices, in batch order.
     */
    fun getCommandsInGroup(
        devices: List<String>,
        commands: Array<Command>
    ): ArrayList<Command> {

        val devicesInGroup = ArrayList<Command>()

        for (index in 0..commands.size - 1) {
            if (devices.contains(Utility.getNameFromDeviceID(commands[index].deviceId()))) {
                devicesInGroup.add(commands[index])
            }
        }

        return devicesInGroup

    }


    /**
     * Applies the same filter to gathered commands, keeping their order.
     */
    fun getCommandsInGroupAlexa(
        devices: List<String>,
        commands: ArrayList<MultiCustom>
    ): ArrayList<MultiCustom> {

        val devicesInGroup = ArrayList<MultiCustom>()

        for (index in 0..commands.size - 1) {
            if (devices.contains(Utility.getNameFromDeviceID(commands[index].mDeviceCommand!!.deviceId()))) {
                devicesInGroup.add(commands[index])
            }
        }

        return devicesInGroup

    }

    /**
     * The gathered-command form of checkAllDeviceExistingGroup.
     */
    fun checkAllDeviceExistingGroupAlexa(
        devices: List<String>,
        commands: ArrayList<MultiCustom>
    ): Boolean {


        for (index in 0..commands.size - 1) {
            if (!devices.contains(
                    Utility.getNameFromDeviceID(
                        commands[index].mDeviceCommand!!.deviceId()
                    )
                )
            ) {
                return false
            }
        }

        return true

    }

    fun countOfCommandSupportedDevices(
        devices: List<String>,
        commandType: Int
    ): Int {

        var count = 0;

        // The CTL type counts only CTL components. The dimmable type also accepts CTL components.
        // Any other type counts every device. The codes come from getCommandsType and
        // getCommandsTypeAlexa.
        if (commandType == DEVICE_TYPE_LIGHT_CTL) {
            count = devices.count {
                MeshEngineManager.shared.mEngine.getComponentType(it)
                    .contains(DEVICE_TYPE_LIGHT_CTL)
            }
        } else if (commandType == DEVICE_TYPE_LIGHT_DIMMABLE) {
            count = devices.count {

                MeshEngineManager.shared.mEngine.getComponentType(it)
                    .contains(DEVICE_TYPE_LIGHT_DIMMABLE) || MeshEngineManager.shared.mEngine.getComponentType(it)
                    .contains(DEVICE_TYPE_LIGHT_CTL)
            }
        } else {
            count = devices.count()
        }


        return count

    }

    fun getCommandsType(commands: Array<Command>): Int {
        // Only the first part decides the type for the whole batch. An empty array throws when it
        // is indexed.
        val mCommand = commands[0]
        var mRequest = Gson().fromJson<CRequest>(
            mCommand!!.request().get("data"),
            CRequest::class.java
        )
        // && binds tighter than ||, so this reads (hue and saturation and brightness) or
        // temperature. Temperature alone gives the CTL type (8); brightness alone gives the dimmable
        // type (5); power-only gives the on/off server type (3).
        if (mRequest!!.hue != null && mRequest!!.saturation != null && mRequest!!.brightness != null || mRequest!!.temperature != null) {
            return DEVICE_TYPE_LIGHT_CTL
        } else if (mRequest!!.brightness != null ) {
            return DEVICE_TYPE_LIGHT_DIMMABLE
        } else {
            return DEVICE_TYPE_GENERIC_ON_OFF_SERVER
        }
    }

    /**
     * Uses the same rule as getCommandsType, but reads the first command's whole request rather
     * than a data field.
     */
    fun getCommandsTypeAlexa(commands: ArrayList<MultiCustom>): Int {
        val mCommand = commands[0]
        var mRequest = Gson().fromJson<CRequest>(
            mCommand!!.mDeviceCommand.request(),
            CRequest::class.java
        )
        if (mRequest!!.hue != null && mRequest!!.saturation != null && mRequest!!.brightness != null|| mRequest!!.temperature != null) {
            return DEVICE_TYPE_LIGHT_CTL
        } else if (mRequest!!.brightness != null) {
            return DEVICE_TYPE_LIGHT_DIMMABLE
        } else  {
            return DEVICE_TYPE_GENERIC_ON_OFF_SERVER
        }
    }

    /**
     * Writes power to the cloud only, not to the device table. For a group, members whose name
     * maps to no ID are skipped.
     */
    fun saveOnOffState(roomName: String?, state: Boolean, isGroupCommand: Boolean) {
        if (isGroupCommand) {
            val subGroupName =
                MeshEngineManager.shared.mEngine.getGroupComponent(roomName ?: "")
            if (subGroupName.isNotEmpty()) {


                for (component: String in subGroupName) {


                    val subDeviceId = Utility.getDeviceIDFromName(component)
                    if (subDeviceId.isNotEmpty()) {
                        val jObject = JsonObject()
                        jObject.addProperty("power", state)
                        ThinCloudManager.updateDeviceWithID(subDeviceId!!, jObject)

                    }
                }


            }
        } else {
            val subDeviceId = Utility.getDeviceIDFromName(roomName)
            if (subDeviceId.isNotEmpty()) {
                val jObject = JsonObject()
                jObject.addProperty("power", state)
                ThinCloudManager.updateDeviceWithID(subDeviceId!!, jObject)

            }
        }
    }


    /**
     * Writes brightness, with power on, to the device table and to the cloud.
     */
    fun saveBrightnessValue(
        componentName: String?,
        brightness: Int = 0,
        isGroupCommand: Boolean
    ) {


        // A group saves each member; a single device saves itself.
        if (isGroupCommand) {
            val subGroupName =
                MeshEngineManager.shared.mEngine.getGroupComponent(componentName ?: "")
            if (subGroupName.isNotEmpty()) {

                for (component: String in subGroupName) {


                    val subDeviceId = Utility.getDeviceIDFromName(component)
                    if (subDeviceId.isNotEmpty()) {
                        val jObject = JsonObject()
                        jObject.addProperty("power", Constants.KEY_SWITCH_ON)
                        jObject.addProperty("brightness", brightness)

                        AppDatabase.getInstance().getDeviceDao()
                            .updateGroupBrigtness(subDeviceId, brightness)
                        ThinCloudManager.updateDeviceWithID(subDeviceId!!, jObject)
                    }


                }
            }
        } else {
            val deviceId: String =
                Utility.getDeviceIDFromName(componentName)


            val jObject = JsonObject()
            jObject.addProperty("power", Constants.KEY_SWITCH_ON)
            jObject.addProperty("brightness", brightness)
            AppDatabase.getInstance().getDeviceDao()
                .updateGroupBrigtness(deviceId, brightness)
            ThinCloudManager.updateDeviceWithID(deviceId, jObject)
        }

    }

    /**
     * Writes the colour, with power on and mode HUE, to the cloud. Only brightness goes to the
     * device table, as given on 0..100 before any halving.
     */
    fun saveHueValue(
        componentName: String?,
        hue: Int?,
        saturation: Int?,
        brightness: Int = 0,
        isGroupCommand: Boolean
    ) {
        if (isGroupCommand) {
            val subGroupName =
                MeshEngineManager.shared.mEngine.getGroupComponent(componentName ?: "")
            if (subGroupName.isNotEmpty()) {

                for (component: String in subGroupName) {
                    val subDeviceId: String?  =  Utility.getDeviceIDFromName(component)
                    if (subDeviceId!!.isNotEmpty()) {
                        val jObject = JsonObject()
                        jObject.addProperty("power", Constants.KEY_SWITCH_ON)
                        jObject.addProperty("hue", hue)
                        jObject.addProperty("brightness", brightness)
                        jObject.addProperty("saturation", saturation)
                        jObject.addProperty("lastColorMode", "HUE")

                        AppDatabase.getInstance().getDeviceDao()
                            .updateGroupBrigtness(subDeviceId, brightness)
                        ThinCloudManager.updateDeviceWithID(subDeviceId!!, jObject)
                    }
                }
            }
        } else {

            val deviceId: String =
                Utility.getDeviceIDFromName(componentName)


            val jObject = JsonObject()
            jObject.addProperty("power", Constants.KEY_SWITCH_ON)
            jObject.addProperty("hue", hue)
            jObject.addProperty("brightness", brightness)
            jObject.addProperty("saturation", saturation)
            jObject.addProperty("lastColorMode", "HUE")
            AppDatabase.getInstance().getDeviceDao().updateGroupBrigtness(deviceId, brightness)
            ThinCloudManager.updateDeviceWithID(deviceId, jObject)
        }
    }


}
