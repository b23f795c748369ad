package com.renbevia.smartplus.room;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

import kotlinx.coroutines.flow.Flow;

/**
 * The signed-in accounts. Java, because callers read the list both as {@code users} and as
 * {@code getUsers()}.
 */
@Dao
public interface UserDao {
    @Query("SELECT * FROM users")
    List<UserEntity> getUsers();

    /** The row of this cloud user id, again on every change; null while there is none. */
    @Query("SELECT * FROM users WHERE userId = :userId")
    Flow<UserEntity> getUser(String userId);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertUser(UserEntity user);

    @Update
    void updateUser(UserEntity user);

    @Delete
    void deleteUser(UserEntity user);
}
