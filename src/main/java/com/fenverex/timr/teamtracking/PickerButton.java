/*
 * A Button that also stores a selected id, null until set, and a billable flag, false by default.
 * Neither value changes how the button draws or behaves; callers set and read them only through
 * the accessors.
 */
package com.fenverex.timr.teamtracking;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class PickerButton extends Button {

    public PickerButton(Context context) {
        super(context);
    }

    public PickerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PickerButton(Context context, AttributeSet attrs, int defStyle) {
     super(context, attrs, defStyle);
    }
   
    private Long selectedId;
    private boolean billable;
   
    public Long getSelectedId() {
     return selectedId;
    }

    public void setSelectedId(Long selectedId) {
     this.selectedId = selectedId;
    }

    public boolean isBillable() {
     return billable;
    }

    public void setBillable(boolean billable) {
     this.billable = billable;
    }
}
