/*
 * Loads the checkout payment items for the page and publishes them through pageState. checkOut
 * sets Loading, then calls CheckOutNet.checkout on the IO dispatcher and folds the result into
 * Success or Failed. On success it converts the response into PaymentItem rows, records the
 * response's region id, and copies the rows into savedRestoreData. Factory exists because the
 * constructor needs the checkout params.
 */
package com.taptap.payment.checkout.page.checkout

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.taptap.payment.checkout.api.bean.TapTapCheckOutParams
import com.taptap.payment.checkout.net.CheckOutNet
import com.taptap.payment.checkout.net.bean.CheckoutBean
import com.taptap.payment.checkout.net.convert.PaymentCheckOutResponseConvert
import com.taptap.payment.checkout.net.entity.PaymentItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class CheckOutPageViewModel(private val checkOutParams: TapTapCheckOutParams) : ViewModel() {
    /**
     * Starts as Loading, and each checkOut call resets it to Loading before the request.
     */
    var pageState: MutableStateFlow<UIState> = MutableStateFlow(UIState.Loading)
    var savedRestoreData: MutableList<PaymentItem> = mutableListOf()

    /**
     * Stays null until a non-null response arrives, so isSelectedSameRegion(null) returns true
     * before that.
     */
    private var currentRegionId: String? = null

    sealed class UIState {
        object Loading : UIState()

        class Success(
            val data: List<PaymentItem>,
        ) : UIState()

        class Failed(val error: Throwable) : UIState()
    }

    fun checkOut() {
        pageState.value = UIState.Loading
        viewModelScope.launch(Dispatchers.IO) {
            CheckOutNet.checkout(checkOutParams).fold(
                { responseBean ->
                    val paymentItemList = responseBean?.let {
                        currentRegionId = responseBean.region.id
                        getPaymentItemByCheckOutBean(responseBean)
                    } ?: emptyList()
                    pageState.value = UIState.Success(paymentItemList)
                },
                { error ->
                    pageState.value = UIState.Failed(error)
                }
            )
        }
    }

    fun isSelectedSameRegion(selectedRegionId: String?): Boolean {
        return currentRegionId == selectedRegionId;
    }

    private fun getPaymentItemByCheckOutBean(response: CheckoutBean): List<PaymentItem> {
        val paymentItemRes = PaymentCheckOutResponseConvert.convert(response)
        saveRestoreData(paymentItemRes)
        return paymentItemRes
    }

    class Factory(private val checkOutParams: TapTapCheckOutParams) : ViewModelProvider.NewInstanceFactory() {

        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Ignores modelClass and always builds a CheckOutPageViewModel, which is cast to the
            // requested type.
            return CheckOutPageViewModel(checkOutParams) as T
        }
    }

    /**
     * @param data 保存需要恢复的数据
     */
    fun saveRestoreData(data: List<PaymentItem>) {
        // Clearing first makes the list mirror only the latest conversion instead of piling up
        // rows.
        savedRestoreData.clear()
        savedRestoreData.addAll(data)
    }
}
