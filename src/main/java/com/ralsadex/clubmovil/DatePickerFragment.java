package com.ralsadex.clubmovil;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

/**
 * Dialog fragment that opens a date picker at a given date and reports the choice to the listener.
 */
public class DatePickerFragment extends DialogFragment {

    private DatePickerDialog.OnDateSetListener listener;
    /**
     * This field is static, so each newInstance call sets the date for every instance of this
     * fragment.
     */
    private static Date date;

    public static DatePickerFragment newInstance(Date d, DatePickerDialog.OnDateSetListener listener) {
        DatePickerFragment fragment = new DatePickerFragment();
        fragment.setListener(listener);
        date = d;
        return fragment;
    }

    public void setListener(DatePickerDialog.OnDateSetListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Calendar c = Calendar.getInstance();
        // The date must be set through newInstance first. Calendar.MONTH is zero-based, which
        // matches what DatePickerDialog expects.
        c.setTime(date);
        //         Obtener la fecha recibida.
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        return new DatePickerDialog(Objects.requireNonNull(getActivity()), listener,  year, month, day);

    }
}
