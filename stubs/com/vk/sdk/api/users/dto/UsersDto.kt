/* Stand-in for the VK SDK's user DTOs (com.vk.sdk.api.users.dto: UsersFields, UsersUserFull). */
package com.vk.sdk.api.users.dto

enum class UsersFields { PHOTO_100, NICKNAME, FIRST_NAME_NOM, LAST_NAME_NOM, LISTS, CONTACTS, EDUCATION }

data class UsersUserFull(val id: Long, val nickname: String? = null, val photo100: String? = null)
