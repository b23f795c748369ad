/*
 * Holds process-wide settings: two mutable booleans that start false, plus fixed key strings, most
 * of them mutable vars.
 */
package com.renbevia.smartplus.utils

object TestConstants {
    var mJsonType = "http://json-schema.org/draft-04/schema#"
    var testUIEnable = "testUIEnable"
    var isMeshUpdateTest = false
    var allowOldVerProvision = false
    var supportGoogleProvision = "supportGoogleProvision"
    var meshSdkType = "meshSdkType"
    val readDevMeshConfig = "ReadDevMeshConfig"
}
