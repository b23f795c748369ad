package com.evbenia.meshenginelib.manager
