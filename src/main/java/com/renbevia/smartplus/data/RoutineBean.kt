package com.renbevia.smartplus.data

import java.util.UUID

/**
 * A named routine: its tasks run one after the other when it is performed. The uuid stays the
 * same across edits, so saving an edited routine replaces the stored one.
 */
class RoutineBean(
    var uuid: String = UUID.randomUUID().toString(),
    var routineName: String = "",
    var tasks: MutableList<RoutineTaskBean> = mutableListOf()
)
