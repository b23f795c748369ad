package com.renbevia.smartplus.meshmanagement

/**
 * Package-level defaults. Relay and network transmit use the same count and interval values.
 */
val DEFAULT_IS_FRIEND = true

val DEFAULT_IS_GATT_PROXY = true

val DEFAULT_IS_RELAY = true


val DEFAULT_RELAY_XMIT_COUNT = 3

val DEFAULT_RELAY_XMIT_INTERVAL = 100

val DEFAULT_SEND_NET_BECON = true

val DEFAULT_TTL = 63

val DEFAULT_NET_XMIT_COUNT = 3

val DEFAULT_NET_XMIT_INTERVAL = 100

val  DEFAULT_PUBLISH_CREDENTIAL_FLAG = 0
val DEFAULT_RETRANSMIT_COUNT = 0

val DEFAULT_RETRANSMIT_INTERVAL =  500

val DEFAULT_PUBLISH_TTL = 63
