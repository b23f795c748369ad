package com.renbevia.smartplus.room;

import android.content.Context;

import androidx.preference.PreferenceManager;
import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import co.yonomi.thincloud.tcsdk.thincloud.models.User;

import com.renbevia.smartplus.utils.ActivityStackManager;

/**
 * The app's local database: the signed-in accounts, the account's cloud devices and the devices
 * provisioned into the mesh. Screens and cloud handlers query it on the main thread, so that is
 * allowed. Java, because callers use both {@code AppDatabase.instance} and {@code getInstance()},
 * and the DAOs both as properties and as getters.
 */
@Database(entities = {UserEntity.class, DeviceEntity.class, ProvisionedDeviceEntity.class},
        version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    /** "user_id": the preference holding the cloud id of the account in use. */
    private static final String USER_ID = "user_id";

    public static final AppDatabase instance =
            Room.databaseBuilder(context(), AppDatabase.class, "smartplus.db")
                    .allowMainThreadQueries()
                    .build();

    public static AppDatabase getInstance() {
        return instance;
    }

    public abstract UserDao getUserDao();

    public abstract DeviceDao getDeviceDao();

    public abstract ProvisionedDeviceDao getProvisionedDeviceDao();

    /**
     * Takes the signed-in cloud user as the account in use: the row login kept for its email (or
     * its id, or a new row) gets the cloud user's id and name ("first$$last" in the cloud), and the
     * id becomes the "user_id" preference by which the screens find the account. Token, network
     * file and version stay as they are.
     */
    public void resetUser(User user) {
        UserEntity entity = null;
        for (UserEntity row : getUserDao().getUsers()) {
            if (row.getEmail().equals(user.email()) || row.getUserId().equals(user.userId())) {
                entity = row;
                break;
            }
        }
        boolean isNew = entity == null;
        if (isNew) {
            entity = new UserEntity();
            entity.setEmail(user.email());
        }
        entity.setUserId(user.userId());
        if (user.name() != null) {
            String[] names = user.name().split("\\$\\$", 2);
            entity.setFirstName(names[0]);
            entity.setLastName(names.length > 1 ? names[1] : "");
        }
        if (isNew) {
            getUserDao().insertUser(entity);
        } else {
            getUserDao().updateUser(entity);
        }
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putString(USER_ID, user.userId()).apply();
    }

    /** Sets the version of the network file kept for the account in use. */
    public void updateUserTimestamp(long timestamp) {
        String userId = PreferenceManager.getDefaultSharedPreferences(context()).getString(USER_ID, "");
        for (UserEntity row : getUserDao().getUsers()) {
            if (row.getUserId().equals(userId)) {
                row.setTimestamp((int) timestamp);
                getUserDao().updateUser(row);
            }
        }
    }

    private static Context context() {
        return ActivityStackManager.INSTANCE.getApplication();
    }
}
