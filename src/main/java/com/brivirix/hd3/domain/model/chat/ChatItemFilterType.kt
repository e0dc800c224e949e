/*
 * sortQuery joins the field and the direction, e.g. UpdatedTime with Desc gives update_time desc.
 */
package com.brivirix.hd3.domain.model.chat

/**
 * The time a sync pages by; [field] is its name in the server's filters and sort.
 */
enum class ChatItemFilterType(val field: String) {
    RoomCreatedAt("created_at"),
    RoomUpdatedAt("updated_at"),
    CreatedTime("create_time"),
    UpdatedTime("update_time");

    fun sortQuery(sort: ChatItemSort): String = "$field ${sort.value}"
}
