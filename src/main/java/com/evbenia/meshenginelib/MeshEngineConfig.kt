/*
 * Holds engine settings and a Builder whose setters change one shared instance. Its defaults turn
 * logging on at VERBOSE, save configs in MeshConfigs under external storage, and turn LDC values
 * on.
 */
package com.evbenia.meshenginelib

import com.blankj.utilcode.util.PathUtils
import com.evbenia.meshenginelib.log.Level

class MeshEngineConfig {
    var isLogEnable: Boolean = true
    var logLevel = Level.VERBOSE
    /**
     * This default is read from PathUtils when each config is constructed, not when the path is
     * used.
     */
    var meshConfigSavePath: String = PathUtils.getExternalStoragePath()
    var meshConfigSaveDirName: String = "MeshConfigs"
    var isLDCValue: Boolean = true

    @Suppress("ConstantConditionIf")
    class Builder {
        private val config = MeshEngineConfig()
        fun setLogEnable(isLogEnable: Boolean): Builder {
            config.isLogEnable = isLogEnable
            return this
        }

        fun setMeshConfigSavePath(path: String): Builder {
            config.meshConfigSavePath = path
            return this
        }

        fun setMeshConfigSaveDirName(dirName: String): Builder {
            config.meshConfigSaveDirName = dirName
            return this
        }

        fun setLogLevel(level: Level): Builder {
            config.logLevel = level
            return this
        }

        /**
         * Unlike the other setters, this one returns Unit, so it cannot be chained and must be its
         * own statement.
         */
        fun setLDCValueEnable(enable: Boolean) {
            config.isLDCValue = enable
        }

        fun build(): MeshEngineConfig {
            return config
        }
    }
}
