package com.renbevia.smartplus.room

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An account signed in on this phone, one row per email (login finds its row by email): its cloud
 * user id and name, its access token (blank once logged out), the last mesh network file
 * uploaded with that file's version (timestamp), and the mesh IV index last seen.
 */
@Entity(tableName = "users")
data class UserEntity(
    var userId: String = "",
    @PrimaryKey var email: String = "",
    var firstName: String? = null,
    var lastName: String? = null,
    var accessToken: String? = null,
    var networkJson: String? = null,
    var ivIndex: Int = 0,
    var timestamp: Int = 0
)
