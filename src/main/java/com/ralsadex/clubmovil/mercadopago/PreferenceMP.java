/*
 * Order state returned by both the create and query calls; creation reads only id, while the query
 * compares preference id, paid amount and both statuses.
 */
package com.ralsadex.clubmovil.mercadopago;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PreferenceMP {
    @SerializedName("payments") @Expose public List<PaymentMP> payments;
    @SerializedName("id") @Expose public String id;
    @SerializedName("preference_id") @Expose public String preferenceId;
    @SerializedName("status") @Expose public String status;
    @SerializedName("paid_amount") @Expose public double paidAmount;
    @SerializedName("order_status") @Expose public String orderStatus;
}
