package com.evbenia.meshenginelib.apihelper
