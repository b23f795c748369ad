/*
 * Provides stateless helpers for reading a file into bytes, formatting and parsing timestamps, and
 * re-serializing JSON with object keys sorted. It also shortens device names, shares a file
 * through a chooser, and checks or requests runtime permissions. The JSON path sorts the parsed
 * tree in place with the recursive sort and then pretty-prints it. The share and permission
 * helpers both act on the passed Activity, and their results come back through its result
 * callbacks.
 */
package com.renbevia.smartplus.utils

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TreeMap

object AppTools {

    /**
     * Sizes the buffer from available() and does a single read; an IOException prints its stack
     * trace and the method returns null.
     */
    fun readFirmware(fileName: String): ByteArray? {
        try {
            FileInputStream(fileName).use { fis ->
                val content = ByteArray(fis.available())
                fis.read(content)
                return content
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

    fun timestampToString(
        time: Long = System.currentTimeMillis(),
        format: String = "yyyy-MM-dd HH:mm:ss"
    ): String {
        // Uses the default locale and time zone; DateFormat takes the Long as a Number of epoch
        // milliseconds.
        val sdf = SimpleDateFormat(format)
        return sdf.format(time)
    }

    /**
     * Returns epoch milliseconds, and any text after the matched date is ignored.
     */
    fun transToTimeStamp(date: String, format: String = "yyyy-MM-dd HH:mm:ss"): Long? {
        val sdf = SimpleDateFormat(format)
        // parse returns null when no date is found at position 0, and so does this.
        val dt: Date = sdf.parse(date, ParsePosition(0)) ?: return null
        return dt.time
    }

    private fun getComparator(): Comparator<String> {
        // Natural, case-sensitive String order, so "B" sorts before "a".
        return Comparator { first, second -> first.compareTo(second) }
    }

    /**
     * Mutates the tree in place: primitives and nulls stop the recursion, arrays keep their order,
     * and objects get their keys reordered.
     */
    private fun sort(e: JsonElement) {
        if (e.isJsonNull) {
            return
        }

        if (e.isJsonPrimitive) {
            return
        }

        if (e.isJsonArray) {
            val array = e.asJsonArray
            for (element in array) {
                sort(element)
            }
            return
        }

        if (e.isJsonObject) {
            val map = TreeMap<String, JsonElement>(getComparator())
            for (entry in e.asJsonObject.entrySet()) {
                map[entry.key] = entry.value
            }
            // The loop iterates over the TreeMap copy, so editing the object is possible; removing
            // and re-adding each key moves it to the end, leaving keys in sorted order, for
            // example {"b":1,"a":2} becomes {"a":2,"b":1}.
            for (entry in map) {
                e.asJsonObject.remove(entry.key)
                e.asJsonObject.add(entry.key, entry.value)
                sort(entry.value)
            }
        }
    }

    /**
     * Invalid JSON makes the parser throw.
     */
    @Throws(Exception::class)
    fun sortingGsonString(json: String): String {
        val gson = GsonBuilder().setPrettyPrinting().create()
        val je = JsonParser.parseString(json)
        sort(je)
        return gson.toJson(je)
    }


    fun filterName(originName: String): String {
        var displayName = originName.trim()
        // Unless there is exactly one '-', drop the first '-' together with the character before it
        val dashes = displayName.filter { it == '-' }
        if (dashes.length == 1) {
            return displayName
        } else {
            val firstIndex = displayName.indexOf('-')
            // With no '-' the index is -1, and with a leading '-' it is 0; both cases return the
            // trimmed name unchanged.
            if (firstIndex <= 0) {
                return displayName
            } else {
                // For "ab-cd-ef" the first '-' is at index 2, so range 1..2 ("b-") is removed,
                // giving "acd-ef".
                displayName = displayName.replaceRange(firstIndex - 1..firstIndex, "")
            }
        }
        return displayName
    }

    fun getDisplayName(name: String): String {
        // Returns the text before the first '-', so "lamp-01" gives "lamp", a name without '-'
        // comes back whole, and "-x" gives an empty string.
        return name.split('-')[0]
    }

    fun shareFile(context: Activity, parent: File, child: String) {
        val logFile = File(parent, child)
        if (logFile.exists()) {
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Smart+ application log")
            if (!logFile.exists() || !logFile.canRead()) {
                return
            }
            shareIntent.putExtra(
                Intent.EXTRA_STREAM,
                FileProvider.getUriForFile(context, "com.renbevia.smartplus.eu.fileprovider", logFile)
            )
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // The chooser's result reaches the Activity's onActivityResult with request code 255.
            context.startActivityForResult(Intent.createChooser(shareIntent, "Pick an Email provider"), 255)
        } else {
            Toast.makeText(context, "The file could not be found", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Prompts only for the permissions not yet granted; false means a request was started and its
     * answer arrives in onRequestPermissionsResult with code 100.
     */
    fun requestPermissions(context: Activity, vararg permissions: String): Boolean {
        val deniedPermission = mutableListOf<String>()
        permissions.forEach {
            if (ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED) {
                deniedPermission.add(it)
            }
        }
        return if (deniedPermission.isNotEmpty()) {
            ActivityCompat.requestPermissions(context, deniedPermission.toTypedArray(), 100)
            false
        } else {
            true
        }
    }

    /**
     * The same check without prompting; calling it with no permissions returns true.
     */
    fun checkPermissions(context: Activity, vararg permissions: String): Boolean {
        val deniedPermission = mutableListOf<String>()
        permissions.forEach {
            if (ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED) {
                deniedPermission.add(it)
            }
        }
        return deniedPermission.isEmpty()
    }
}
