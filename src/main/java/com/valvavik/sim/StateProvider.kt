/*
 * Answers a single provider call, "active", with a Bundle whose "active" int is 1 while
 * SimState.resumed is true and 0 otherwise. Every query, insert, update, delete and type lookup
 * does nothing and returns null or 0.
 */
package com.valvavik.sim

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle

/**
 * content://com.valvavik.sim.state：SystemUiHook 通过 call("active") 询问模拟器是否在前台。
 * 返回 Bundle active = 1（MainActivity 处于 resumed）或 0。
 */
class StateProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        // Any other method name gets null instead of a Bundle, so a caller has to handle a missing
        // answer.
        if (method != "active") return null
        return Bundle().apply { putInt("active", if (SimState.resumed) 1 else 0) }
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
}
