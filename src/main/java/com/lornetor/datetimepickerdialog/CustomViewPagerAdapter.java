/*
 * Supplies the two pages of a date-then-time picker dialog: page 0 holds a DatePicker with Cancel
 * and Forward buttons, and page 1 a TimePicker with Back and Finish. Each picker is created anew
 * whenever its page is instantiated and is kept in a field, so page 1's Finish handler reads the
 * date from the DatePicker that page 0 most recently built. When the dialog carries initial
 * values, both pickers are preset from its getters. Forward and Back scroll the ViewPager one page
 * with animation, while Finish passes both pickers and their values to the callback and then
 * dismisses the dialog.
 */
package com.lornetor.datetimepickerdialog;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.TimePicker;

class CustomViewPagerAdapter extends PagerAdapter {
    private final DateTimePickerDialog mDialog;
    private final DateTimePickerDialog.DateTimePickerCallback mDateTimePickerCallback;
    private final ViewPager mViewPager;
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    /**
     * Assigned when page 0 is instantiated and read later by page 1's Finish handler; it is
     * replaced each time page 0 is re-created.
     */
    private DatePicker mDatePicker;
    private TimePicker mTimePicker;

    public CustomViewPagerAdapter(LayoutInflater layoutInflater, DateTimePickerDialog.DateTimePickerCallback dateTimePickerCallback, DateTimePickerDialog dialog, ViewPager viewPager) {
        this.mContext = layoutInflater.getContext();
        this.mLayoutInflater = layoutInflater;
        this.mDateTimePickerCallback = dateTimePickerCallback;
        this.mDialog = dialog;
        this.mViewPager = viewPager;

    }

    @Override
    public int getCount() {
        // Fixed at two pages: index 0 is the date page, and any other index is handled as the time
        // page.
        return 2;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // instantiateItem returns the inflated layout itself as the page key, so a page matches
        // only its own view.
        return o == view;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "datetimepicker";
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // attachToRoot is false so that the layout can be added to the container explicitly once
        // its picker is in place.
        ViewGroup view = (ViewGroup) mLayoutInflater.inflate(R.layout.pager_item, container, false);
        final Button okBtn = (Button) view.findViewById(R.id.okBtn);
        final Button backCancelBtn = (Button) view.findViewById(R.id.cancelBtn);
        if (position == 0) {
            okBtn.setText(mContext.getString(R.string.forward));
            backCancelBtn.setText(mContext.getString(R.string.cancel));
            mDatePicker = new DatePicker(mDialog.getContext());

            if ( mDialog.hasParameter() ){

                // DatePicker months are zero-based, and the dialog's month is passed through
                // unchanged, so it must already be in the range 0–11.
                mDatePicker.updateDate(mDialog.getYear(), mDialog.getMonth(), mDialog.getDay());
            }


            mDatePicker.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT));
            // Index 0 makes the picker the first child of the inflated layout, placing it ahead of
            // the buttons.
            view.addView(mDatePicker, 0);
            container.addView(view);
            backCancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                }
            });
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is 0 on this page, so this scrolls to the time page.
                    mViewPager.setCurrentItem(position + 1, true);

                }
            });
        } else {
            mTimePicker = new TimePicker(mDialog.getContext());

            if ( mDialog.hasParameter() ){
                mTimePicker.setCurrentHour(mDialog.getHour());
                mTimePicker.setCurrentMinute(mDialog.getMinute());
            }


            mTimePicker.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT));
            view.addView(mTimePicker, 0);
            okBtn.setText(mContext.getText(R.string.finish));
            backCancelBtn.setText(mContext.getString(R.string.back));


            backCancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // position is 1 here, so this returns to the date page.
                    mViewPager.setCurrentItem(position - 1, true);
                }
            });

            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The month comes straight from DatePicker and is therefore zero-based; for
                    // example, a date picked in March reaches the callback with selectedMonth 2.
                    mDateTimePickerCallback.dateTimePickerCallback(mDatePicker,
                            mDatePicker.getDayOfMonth(), mDatePicker.getMonth(), mDatePicker.getYear(),
                            mTimePicker,
                            mTimePicker.getCurrentHour(),
                            mTimePicker.getCurrentMinute());
                    // The values are read before dismissal, so the callback receives what the
                    // pickers showed when Finish was pressed.
                    mDialog.dismiss();
                }
            });

            container.addView(view);

        }
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the view that instantiateItem returned, so removing it detaches that page
        // from the pager.
        container.removeView((View) object);
    }
}
