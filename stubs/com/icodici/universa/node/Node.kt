// Stand-in for Universa's client library, which no reachable registry serves.
package com.icodici.universa.node

import com.icodici.universa.ErrorRecord

enum class ItemState(val isPending: Boolean = false, val isApproved: Boolean = false) {
    PENDING(isPending = true), APPROVED(isApproved = true), DECLINED
}

data class ItemResult(val state: ItemState, val errors: List<ErrorRecord> = emptyList())
