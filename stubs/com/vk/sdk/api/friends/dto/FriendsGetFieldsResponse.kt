/* Stand-in for the VK SDK's friends.get answer (com.vk.sdk.api.friends.dto.FriendsGetFieldsResponse). */
package com.vk.sdk.api.friends.dto

import com.vk.sdk.api.users.dto.UsersUserFull

data class FriendsGetFieldsResponse(val count: Int, val items: List<UsersUserFull>)
