/*
 * A dialog lists the rooms a user can move to, leaving out the current group, and reports a pick
 * or an add-room request to a delegate. newInstance copies the list, drops the current group and
 * stores the result in the arguments. onViewCreated reads the list back, and initView wires a
 * vertical list with dividers to a RoomListAdapter, with this dialog as its selection callback.
 * onAttach sets the delegate when the host context implements MoveRoomDialogDelegate; otherwise
 * setDialogDelegate must be called, or clicks do nothing. Picking a room does not dismiss the
 * dialog; the delegate receives the dialog instead.
 */
package com.renbevia.smartplus.presentation.components

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.renbevia.smartplus.R

class RoomListDialog : DialogFragment(), RoomListAdapter.OnGroupSelected {

    private lateinit var mRoomList: ArrayList<String>
    private lateinit var cancelButton: Button
    private lateinit var addRoomButton: Button
    private lateinit var recyclerViewRoomList: RecyclerView
    private lateinit var roomAdapter: RoomListAdapter
    /**
     * Stays null until onAttach or setDialogDelegate sets it; while it is null, the ?. calls skip
     * every click.
     */
    private var mDialogDelegate: MoveRoomDialogDelegate? = null
    private var mContext: Context? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.room_list_dialog, container, false)
    }

    companion object {

        /**
         * Create a new instance of RoomListDialog, providing "roomList"
         * as an argument.
         */
        fun newInstance(roomList: List<String>, mCurrentGroup: String): RoomListDialog {
            val f = RoomListDialog()

            // Supply roomList input as an argument.
            val args = Bundle()
            // Remove current group name from the list
            val mRoomNameList = ArrayList<String>(roomList)
            // Only the first equal entry is removed, and the list is unchanged if there is none.
            // For example, ["Kitchen", "Office", "Kitchen"] with "Kitchen" becomes ["Office",
            // "Kitchen"].
            mRoomNameList.remove(mCurrentGroup)
            args.putStringArrayList("roomList", mRoomNameList)
            f.arguments = args

            return f
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        cancelButton = view.findViewById(R.id.btn_cancel)
        addRoomButton = view.findViewById(R.id.btn_add_room)
        recyclerViewRoomList = view.findViewById(R.id.recyclerViewRoomsList)
        // Throws a NullPointerException if the dialog was created without the arguments that
        // newInstance supplies.
        mRoomList = arguments?.getStringArrayList("roomList")!!

        // Must run after mRoomList is assigned, because the adapter reads that list.
        initView()
        cancelButton.setOnClickListener {
            this@RoomListDialog.dismiss()
        }

        addRoomButton.setOnClickListener {
            mDialogDelegate?.addRoomCLicked(this@RoomListDialog)
        }
    }

    fun initView() {
        val mLayoutManager =
            LinearLayoutManager(context)
        recyclerViewRoomList.layoutManager = mLayoutManager
        val mDividerItemDecoration = DividerItemDecoration(
            recyclerViewRoomList.context, mLayoutManager.orientation
        )
        recyclerViewRoomList.addItemDecoration(mDividerItemDecoration)

        roomAdapter = RoomListAdapter(context, mRoomList, this)
        recyclerViewRoomList.adapter = roomAdapter
    }

    override fun onGroupSelected(groupName: String) {
        // Forward the selection to the delegate
        mDialogDelegate?.onGroupselected(groupName, this@RoomListDialog)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
        // The delegate is set only when the context this dialog is attached to implements the
        // interface.
        if (context is MoveRoomDialogDelegate) {
            setDialogDelegate(context)
        }
    }

    fun setDialogDelegate(dialogDelegate: MoveRoomDialogDelegate) {
        mDialogDelegate = dialogDelegate
    }

    interface MoveRoomDialogDelegate {
        fun onGroupselected(groupName: String, dialog: DialogFragment)
        fun addRoomCLicked(dialog: DialogFragment)
    }
}
