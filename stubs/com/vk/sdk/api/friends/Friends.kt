/*
 * Stand-in for the VK SDK's friends API (com.vk.sdk.api.friends: FriendsService, dto.FriendsGetFieldsResponse).
 * friends.get answers with the signed-in user's friends from the in-process server (VK.FRIENDS), at most count.
 */
package com.vk.sdk.api.friends

import com.vk.api.sdk.VK
import com.vk.api.sdk.VKRequest
import com.vk.sdk.api.friends.dto.FriendsGetFieldsResponse
import com.vk.sdk.api.users.dto.UsersFields
import com.vk.sdk.api.users.dto.UsersUserFull

class FriendsService {
    fun friendsGet(count: Int? = null, fields: List<UsersFields>? = null): VKRequest<FriendsGetFieldsResponse> = VKRequest { me ->
        val ids = VK.FRIENDS[me].orEmpty()
        FriendsGetFieldsResponse(ids.size, ids.take(count ?: ids.size).map { VK.USERS[it] ?: UsersUserFull(it) })
    }
}
