/*
 * Shows one name in a TextView created on first use; each initWith method reads the name from its
 * model and hands it to setName.
 */
package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mindbodyonline.domain.ClassTypeObject;
import com.weldaza.fma.model.Appointment;
import com.weldaza.fma.model.ClassSchedule;

/**
 * Checkout header naming the class, appointment or enrollment being booked.
 */
public class BookAndBuyHeader extends LinearLayout {

    private TextView nameText;

    public BookAndBuyHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Creates the name view once; later calls do nothing.
     */
    public void inflate() {
        // The null check stops repeated calls, including the ones from setName, from adding a
        // second TextView.
        if (nameText == null) {
            nameText = new TextView(getContext());
            addView(nameText);
        }
    }

    public void initWithClass(ClassTypeObject classType) {
        setName(classType.getName());
    }

    public void initWithAppointment(Appointment appointment) {
        setName(appointment.getName());
    }

    public void initWithEnrollment(ClassSchedule enrollment) {
        setName(enrollment.getName());
    }

    /**
     * Calling inflate here lets callers use any initWith method without calling inflate
     * themselves.
     */
    private void setName(String name) {
        inflate();
        nameText.setText(name);
    }
}
