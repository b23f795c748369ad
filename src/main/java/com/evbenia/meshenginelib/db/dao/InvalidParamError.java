package com.evbenia.meshenginelib.db.dao;

/** No row matches the given key or name; the message is that key or name. */
public class InvalidParamError extends RuntimeException {
    public InvalidParamError(String message) {
        super(message);
    }
}
