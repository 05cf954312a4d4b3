/*
 * A reply message whose action is always "messageResponse"; it carries the given id, a fresh
 * Status and the inherited data.
 */
package com.obsanix.carbmanager.bridge.messages

import com.obsanix.carbmanager.bridge.Status

class WebResponseMessage : WebMessage{
    val status : Status

    constructor(id : String?) : super(id, "messageResponse") {
        this.status = Status()
    }

    override fun toString(): String {
        return "{ id: ${this.id}, action: ${this.action}, status: ${this.status}, data: ${this.data} }"
    }
}
