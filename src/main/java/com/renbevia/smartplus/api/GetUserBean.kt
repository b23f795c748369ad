/*
 * Finds the first stored user whose userId matches the given id. A null or empty id, or no match,
 * yields null after every stored user has been checked.
 */
package com.renbevia.smartplus.api

import com.renbevia.smartplus.room.AppDatabase
import com.renbevia.smartplus.room.UserEntity

fun getUserBean(userId:String?): UserEntity? {
    val userBeans = AppDatabase.getInstance().userDao.getUsers()
    for (bean in userBeans) {
        if (!userId.isNullOrEmpty() && bean.userId == userId) {
            return bean
        }
    }
    return null
}
