/*
 * Holds one key and its text value as a row of key_value_table. KeyValueBeanDao reads the fields
 * through the getters and setters, and sets the id after insert.
 */
package com.evbenia.meshenginelib.db.bean;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.Property;

/** One setting of the library (SettingDaoHelper): a key and its value as text. */
@Entity(nameInDb = "key_value_table")
public class KeyValueBean {
    /**
     * Stays null until insert, when the DAO writes back the assigned row id.
     */
    @Id(autoincrement = true)
    private Long id;

    @Property(nameInDb = "key")
    public String key;

    @Property(nameInDb = "value")
    public String value;

    /**
     * Parameter order matches the order KeyValueBeanDao.readEntity reads the columns.
     */
    public KeyValueBean(Long id, String key, String value) {
        this.id = id;
        this.key = key;
        this.value = value;
    }

    public KeyValueBean() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getKey() {
        return this.key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
