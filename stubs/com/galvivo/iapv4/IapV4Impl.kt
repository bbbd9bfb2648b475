// Stand-in for the platform SDK's IapV4Impl: hands each market's results to the caller's listener on the main thread.
package com.galvivo.iapv4

import android.os.Handler
import android.os.Looper
import com.galvivo.IAPV4.IAPV4PurchaseListener
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4RestoreListener
import com.galvivo.IAPV4.IAPV4TransactionFinishListener
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl

object IapV4Impl {

    fun onPurchaseFinish(result: ResultAPI, receipt: IAPV4Receipt?, listener: IAPV4PurchaseListener) {
        LoggerImpl.d("[HiveIAP] purchase finish: $result")
        onMain { listener.onIAPV4Purchase(result, receipt) }
    }

    fun onRestoreFinish(result: ResultAPI, receiptList: ArrayList<IAPV4Receipt>?, listener: IAPV4RestoreListener) {
        LoggerImpl.d("[HiveIAP] restore finish: $result, ${receiptList?.size}")
        onMain { listener.onIAPV4Restore(result, receiptList) }
    }

    fun onTransactionFinish(result: ResultAPI, marketPid: String, receipt: IAPV4Receipt?, listener: IAPV4TransactionFinishListener) {
        LoggerImpl.d("[HiveIAP] transaction finish: $marketPid $result ${receipt?.uniqueId}")
        onMain { listener.onIAPV4TransactionFinish(result, marketPid) }
    }

    internal fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else Handler(Looper.getMainLooper()).post(block)
    }
}
