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
     * The date goes in the arguments, which the system keeps when it recreates the fragment.
     */
    public static DatePickerFragment newInstance(Date d, DatePickerDialog.OnDateSetListener listener) {
        DatePickerFragment fragment = new DatePickerFragment();
        fragment.setListener(listener);
        Bundle args = new Bundle();
        args.putSerializable("date", d);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(DatePickerDialog.OnDateSetListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A picker that the system recreates has lost its listener, so it closes rather than
        // take a date that it cannot report.
        if (listener == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Calendar c = Calendar.getInstance();
        // The date must be set through newInstance first. Calendar.MONTH is zero-based, which
        // matches what DatePickerDialog expects.
        c.setTime((Date) requireArguments().getSerializable("date"));
        //         Obtener la fecha recibida.
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        return new DatePickerDialog(Objects.requireNonNull(getActivity()), listener,  year, month, day);

    }
}
