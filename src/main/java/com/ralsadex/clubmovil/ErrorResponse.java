/*
 * Gson model of the server's error body; getErrores turns its message list into one text with one
 * message per line.
 */
package com.ralsadex.clubmovil;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Error body of the server: {"errores": ["...", ...]}.
 */
public class ErrorResponse {
    @SerializedName("errores")
    public List<String> errores;

    public String getErrores() {
        return TextUtils.join("\n", errores);
    }
}
