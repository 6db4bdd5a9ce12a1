/*
 * An AlertDialog that hosts a ViewPager, whose adapter shows a date page followed by a time page
 * and reports the final choice through DateTimePickerCallback. Each constructor builds either a
 * plain or a NonSwipeableViewPager and sets it as the dialog's view. The eight-argument form also
 * stores initial values and sets hasParameters, so the adapter presets both pickers from the
 * getters.
 */
package com.lornetor.datetimepickerdialog;

import android.app.AlertDialog;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.TimePicker;

public class DateTimePickerDialog extends AlertDialog {
    private static final String LOG_TAG = DateTimePickerDialog.class.getSimpleName();
    /**
     * These are used only when hasParameters is true, and month follows DatePicker's zero-based
     * convention because it reaches updateDate unchanged.
     */
    private int year,month,day;
    private int minute;
    private int hour;
    private boolean hasParameters = false;

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    public int getMinute() {
        return minute;
    }

    public int getHour() {
        return hour;
    }
    /**
     * Invoked once when Finish is pressed on the time page; selectedMonth is zero-based, as
     * DatePicker returns it.
     */
    public interface DateTimePickerCallback {
        public void dateTimePickerCallback(DatePicker datePicker, int selectedDay, int selectedMonth, int selectedYear,
                                           TimePicker timePicker, int selectedHour, int selectedMinute);

    }


    public DateTimePickerDialog(Context context, DateTimePickerCallback callback, boolean isSwipeable) {
        super(context);

        // requestFeature must be called before any content is added, which is why it comes before
        // setView.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);



        LayoutInflater mLayoutInflater = LayoutInflater.from(context);

        ViewPager pager;

        if (isSwipeable) {
            pager = new ViewPager(context);

        }
        else {
            pager = new NonSwipeableViewPager(context);
        }
        // The adapter receives the pager itself so that its buttons can change pages.
        CustomViewPagerAdapter viewPagerAdapter = new CustomViewPagerAdapter(mLayoutInflater, callback, DateTimePickerDialog.this, pager);
        pager.setAdapter(viewPagerAdapter);
        setView(pager);
    }

    public DateTimePickerDialog(Context context, DateTimePickerCallback callback, boolean isSwipeable,int year,int month, int day,int hour , int minute ) {
        super(context);

        // The values are stored before the adapter is created, because the adapter reads them
        // through the getters when it builds each page.
        this.year = year;
        this.month= month;
        this.day = day;
        this.minute = minute;
        this.hour = hour;
        hasParameters = true;
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);



        LayoutInflater mLayoutInflater = LayoutInflater.from(context);

        ViewPager pager;

        if (isSwipeable) {
            pager = new ViewPager(context);

        }
        else {
            pager = new NonSwipeableViewPager(context);
        }
        CustomViewPagerAdapter viewPagerAdapter = new CustomViewPagerAdapter(mLayoutInflater, callback, DateTimePickerDialog.this, pager);
        pager.setAdapter(viewPagerAdapter);
        setView(pager);
    }

    public boolean hasParameter(){
        return hasParameters;
    }

    public DateTimePickerDialog(Context context, DateTimePickerCallback callback) {
        // Defaults to a non-swipeable pager with no initial values.
        this(context, callback, false);

    }


}
