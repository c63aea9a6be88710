/*
 * Gives typed access to the views of the activity_dialer layout: a close button, a Material text
 * input and the ConstraintLayout root. inflate creates the view tree and hands it to bind, which
 * resolves both children by id. It returns a binding only when both are present and otherwise
 * throws with the resource name of the missing id. The references are fixed in the private
 * constructor.
 */
package com.melravel.rdsmsmms.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.melravel.rdsmsmms.R;
import com.google.android.material.textfield.TextInputEditText;

public final class ActivityDialerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button dialerClose;

  @NonNull
  public final TextInputEditText phoneNumberInput;

  private ActivityDialerBinding(@NonNull ConstraintLayout rootView, @NonNull Button dialerClose,
      @NonNull TextInputEditText phoneNumberInput) {
    this.rootView = rootView;
    this.dialerClose = dialerClose;
    this.phoneNumberInput = phoneNumberInput;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDialerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDialerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view itself; attaching happens through addView, so parent
    // must be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_dialer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDialerBinding bind(@NonNull View rootView) {
    int id;
    // The id is assigned before each lookup so that, after a break, it still identifies the view
    // that was absent; the order of lookups decides which id is reported.
    missingId: {
      id = R.id.dialer_close;
      Button dialerClose = rootView.findViewById(id);
      if (dialerClose == null) {
        break missingId;
      }

      id = R.id.phone_number_input;
      TextInputEditText phoneNumberInput = rootView.findViewById(id);
      if (phoneNumberInput == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout or this cast throws ClassCastException.
      return new ActivityDialerBinding((ConstraintLayout) rootView, dialerClose, phoneNumberInput);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
