/*
 * Keeps string settings as key/value rows in the key-value table through the shared greenDAO
 * session. Single-key access goes through getBean, which returns the first row for a key or throws
 * InvalidParamError; the defaulting, exist and typed getters turn that exception into a fallback.
 * The prefix and substring reads and deletes build SQL LIKE patterns around the given text.
 */
package com.evbenia.meshenginelib.db.dao;

import com.evbenia.meshenginelib.db.KeyValueBeanDao;
import com.evbenia.meshenginelib.db.KeyValueBeanDao.Properties;
import com.evbenia.meshenginelib.db.bean.KeyValueBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.greendao.query.Query;

public abstract class SettingDaoHelper extends BaseDaoHelper {
    private static KeyValueBeanDao getDao() {
        return DaoSessionHelper.getSession().getKeyValueBeanDao();
    }

    public static Map<String, String> getAll() {
        List<KeyValueBean> list = getDao().loadAll();
        Map<String, String> map = new HashMap<>();
        for (KeyValueBean value : list) {
            // With duplicate keys, the row visited last overwrites earlier ones in the map.
            map.put(value.key, value.value);
        }
        return map;
    }


    private static KeyValueBean getBean(String key) {
        Query<KeyValueBean> query = getDao()
                .queryBuilder()
                .where(Properties.Key.eq(key))
                .build();
        if (query.list().size() > 0) {
            return query.list().get(0);
        } else {
            throw new InvalidParamError(key);
        }
    }

    /**
     * 获取"key"所对应的值
     *
     * @param key 索引
     * @return 值
     */
    public static String getValue(String key) {
        // Throws InvalidParamError when the key is absent; the two-argument form returns a
        // fallback instead.
        return getBean(key).value;
    }

    /**
     * 获取"key"所对应的值
     *
     * @param key          索引
     * @param defaultValue 当对应key的值不存在时，返回的默认值
     * @return 值
     */
    public static String getValue(String key, String defaultValue) {
        try {
            return getValue(key);
        } catch (InvalidParamError e) {
            return defaultValue;
        }
    }

    /**
     * 检查是否存在"key"
     *
     * @return true:存在，false:不存在
     */
    public static boolean exist(String key) {
        try {
            getBean(key);
        } catch (InvalidParamError e) {
            return false;
        }

        return true;
    }

    /**
     * 设置"key"所对应的值
     *
     * @param key   索引
     * @param value 值
     */
    public static void setValue(String key, String value) {
        KeyValueBean bean;
        try {
            // An existing row is updated in place, otherwise a new row is saved, so calling this
            // twice with the same key keeps a single row.
            bean = getBean(key);
            bean.setValue(value);
            getDao().update(bean);
        } catch (InvalidParamError e) {
            bean = new KeyValueBean();
            bean.setKey(key);
            bean.setValue(value);
            getDao().save(bean);
        }
    }

    /**
     * 删除设置的"key"
     *
     * @param key 索引
     * @return 被删除的值
     */
    public static String removeValue(String key) {
        // An absent key throws before anything is deleted, and only the first matching row is
        // removed.
        KeyValueBean bean = getBean(key);
        String value = bean.getValue();
        getDao().delete(bean);
        return value;
    }

    /**
     * 清空所有设置
     */
    public static void removeAll() {
        getDao().deleteAll();
    }

    /**
     * 获取以指定keyPrefix开头的所有键值对
     */
    public static Map<String, String> getAllStartWithKeyPrefix(String keyPrefix) {
        // The prefix goes into the LIKE pattern as written, so a % or _ inside it acts as a
        // wildcard; for example, prefix "a_" also matches "ab1".
        List<KeyValueBean> list = getDao().queryBuilder().where(Properties.Key.like(keyPrefix + "%")).build().list();
        Map<String, String> map = new HashMap<>();
        for (KeyValueBean value : list) {
            map.put(value.key, value.value);
        }
        return map;
    }

    /**
     * 删除以指定keyPrefix开头的Key
     */
    public static void removeAllStartWithKeyPrefix(String keyPrefix) {
        // Deletes directly in the database using the same pattern as getAllStartWithKeyPrefix;
        // entities that were already loaded are not detached from the DAO's identity scope.
        getDao().queryBuilder().where(Properties.Key.like(keyPrefix + "%")).buildDelete().executeDeleteWithoutDetachingEntities();
    }

    /**
     * 获取包含指定key成分的所有键值对
     */
    public static Map<String, String> getAllContainKey(String keyPart) {
        // Matches the part anywhere in the key; for example, "vol" matches both "volume" and
        // "max_vol".
        List<KeyValueBean> list = getDao().queryBuilder().where(Properties.Key.like("%" + keyPart + "%")).build().list();
        Map<String, String> map = new HashMap<>();
        for (KeyValueBean value : list) {
            map.put(value.key, value.value);
        }
        return map;
    }

    /**
     * 删除包含指定key成分的Key
     */
    public static void removeAllContainKey(String keyPart) {
        getDao().queryBuilder().where(Properties.Key.like("%" + keyPart + "%")).buildDelete().executeDeleteWithoutDetachingEntities();
    }

    public void setKeyValue(String key, Object value) {
        setValue(key, value.toString());
    }

    public static int getIntValue(String key, int defaultValue) {
        // The default passes through its string form, so an absent key with default 5 yields "5"
        // and then 5; a stored non-numeric value makes parseInt throw NumberFormatException.
        String temp = getValue(key, String.valueOf(defaultValue));
        return Integer.parseInt(temp);
    }

    public static boolean getBooleanValue(String key, boolean defaultValue) {
        String temp = getValue(key, String.valueOf(defaultValue));
        // Any stored text other than "true", ignoring case, parses as false, so a stored "1" gives
        // false even when the default is true.
        return Boolean.parseBoolean(temp);
    }
}
