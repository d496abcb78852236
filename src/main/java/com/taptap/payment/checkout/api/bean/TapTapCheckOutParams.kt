/*
 * Carries the details of one checkout order between components as a Parcelable, so it can travel
 * in an Intent. writeToParcel and the Parcel constructor must handle the eight fields in the same
 * order. The enum field is written as its name and restored with valueOf.
 */
package com.taptap.payment.checkout.api.bean

import android.os.Parcel
import android.os.Parcelable
import com.taptap.payment.protocol.bean.PaymentBusinessType
import com.taptap.payment.protocol.bean.TapTapGoodsDetail
import com.taptap.payment.protocol.bean.TapTapPriceBean

/**
 * 参数详情说明：
 * 1、businessType 当前收银台支付业务类型
 * 2、totalPrice   该订单总价信息
 * 3、description  该订单描述
 * 4、extra        额外字段
 * 5、referenceOrderId 游戏/服务侧订单ID
 * 6、goodsDetail  该订单的商品列表
 * 7、merchantId   商户ID
 * 8、transactionId   交易ID
 */
data class TapTapCheckOutParams(
    val referenceOrderId: String,
    val businessType: PaymentBusinessType,
    val merchantId: String?,
    val goodsDetail: TapTapGoodsDetail,
    val extra: String,
    val description: String,
    val totalPrice: TapTapPriceBean,
    val transactionId: String?
) : Parcelable {
    /**
     * Reads the fields in exactly the order writeToParcel writes them. The !! on non-null fields
     * throws if the parcel holds null in that position. valueOf throws IllegalArgumentException
     * for an enum name it does not know. Only merchantId and transactionId may come back null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        PaymentBusinessType.valueOf(parcel.readString()!!),
        parcel.readString(),
        parcel.readParcelable(TapTapCheckOutParams::class.java.classLoader)!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readParcelable(TapTapCheckOutParams::class.java.classLoader)!!,
        parcel.readString(),
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(referenceOrderId)
        // The enum is stored by name, so renaming a constant breaks reading parcels that were
        // written before the rename.
        parcel.writeString(businessType.name)
        parcel.writeString(merchantId)
        parcel.writeParcelable(goodsDetail, flags)
        parcel.writeString(extra)
        parcel.writeString(description)
        parcel.writeParcelable(totalPrice, flags)
        parcel.writeString(transactionId)
    }

    /**
     * Naming the companion CREATOR exposes it as the static creator that Android requires to
     * rebuild this object from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<TapTapCheckOutParams> {
        override fun createFromParcel(parcel: Parcel): TapTapCheckOutParams {
            return TapTapCheckOutParams(parcel)
        }

        override fun newArray(size: Int): Array<TapTapCheckOutParams?> {
            return arrayOfNulls(size)
        }
    }
}
