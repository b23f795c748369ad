package com.evbenia.meshenginelib.db.dao;

/** Base of the static table helpers, which reach their DAO through DaoSessionHelper's session. */
public abstract class BaseDaoHelper {
}
