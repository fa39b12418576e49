/*
 * One payment entry of a PreferenceMP, read by Gson from the JSON keys given.
 */
package com.ralsadex.clubmovil.mercadopago;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PaymentMP {
    @SerializedName("id") @Expose public String id;
    @SerializedName("status") @Expose public String status;
    @SerializedName("total_paid_amount") @Expose public double totalPaidAmount;
}
