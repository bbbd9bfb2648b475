/*
 * Stand-in for the VK SDK's users API (com.vk.sdk.api.users: UsersService, dto.UsersFields, dto.UsersUserFull).
 * users.get answers with the signed-in user's profile from the in-process server (VK.USERS), only the asked fields.
 */
package com.vk.sdk.api.users

import com.vk.api.sdk.VK
import com.vk.api.sdk.VKRequest
import com.vk.sdk.api.users.dto.UsersFields
import com.vk.sdk.api.users.dto.UsersUserFull

class UsersService {
    fun usersGet(fields: List<UsersFields>? = null): VKRequest<List<UsersUserFull>> = VKRequest { me ->
        listOfNotNull(VK.USERS[me]?.let {
            it.copy(
                nickname = it.nickname.takeIf { fields?.contains(UsersFields.NICKNAME) == true },
                photo100 = it.photo100.takeIf { fields?.contains(UsersFields.PHOTO_100) == true }
            )
        })
    }
}
