// Stand-in for the platform SDK's ResultAPI (result of every platform call).
package com.galvivo

import org.json.JSONObject

class ResultAPI @JvmOverloads constructor(
    val errorCode: Int = 0,
    val code: Code = Code.Success,
    val message: String = ""
) {
    constructor(code: Code, message: String) : this(if (code == Code.Success) 0 else -1, code, message)

    val isSuccess: Boolean
        get() = errorCode == 0 && code == Code.Success

    fun toJSON(): JSONObject = JSONObject()
        .put("errorCode", errorCode)
        .put("code", code.name)
        .put("message", message)

    override fun toString(): String = "ResultAPI(errorCode=$errorCode, code=$code, message=$message)"

    enum class Code {
        Success,
        CommonLibraryMissing,
        AuthV4ProviderMissingKey,
        AuthV4ProviderNotSupportGetFriends,
        AuthV4QQCancel,
        AuthV4QQCancelUploadProfile,
        AuthV4QQInvalidResponseData,
        AuthV4QQNetworkErrorUploadProfile,
        AuthV4QQNotInitialized,
        AuthV4QQResponseFailUploadProfile,
        AuthV4VKCancelLogin,
        AuthV4VKInProgress,
        AuthV4VKInvalidSession,
        AuthV4VKNotInitialized,
        AuthV4VKResponseError,
        AuthV4VKResponseFailGetFriends,
        AuthV4VKResponseFailUploadProfile,
        IAPV4CancelPayment,
        IAPV4EmptyParamMarketPID,
        IAPV4FailMarketConnect,
        IAPV4FailPayment,
        IAPV4FailToRestore,
        IAPV4FinishMarketPidEmpty,
        IAPV4InProgressPurchasing,
        IAPV4InProgressRestoring,
        IAPV4NeedRestore,
        IAPV4NetworkError,
        IAPV4NothingToRestore,
        MatchMakingNotRequested
    }
}
