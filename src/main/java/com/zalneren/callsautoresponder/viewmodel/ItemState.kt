package com.zalneren.callsautoresponder.viewmodel

/**
 * What a list event asks the screen to do with its adapter.
 */
enum class ItemState {
    ADD_ITEM, REMOVE_ITEM, UPDATE_ITEM, REFRESH_ALL, FINISH_DELETE
}
