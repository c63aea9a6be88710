/*
 * Gives typed access to the views of the activity_call layout: two buttons, two text views and the
 * ConstraintLayout root. inflate builds the view tree and passes it to bind. bind looks up each
 * child by id and either returns a binding holding all of them or throws, naming the first id it
 * could not find. The fields are set once in the private constructor and never change afterwards.
 */
package com.melravel.rdsmsmms.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.melravel.rdsmsmms.R;

public final class ActivityCallBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button answer;

  @NonNull
  public final TextView callInfo;

  @NonNull
  public final Button hangup;

  @NonNull
  public final TextView number;

  private ActivityCallBinding(@NonNull ConstraintLayout rootView, @NonNull Button answer,
      @NonNull TextView callInfo, @NonNull Button hangup, @NonNull TextView number) {
    this.rootView = rootView;
    this.answer = answer;
    this.callInfo = callInfo;
    this.hangup = hangup;
    this.number = number;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation is always detached and the root is only added afterwards, so when attachToParent
    // is true parent must be non-null because addView is then called on it.
    View root = inflater.inflate(R.layout.activity_call, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCallBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its id before searching. Breaking out of this block therefore leaves id
    // holding the first view that was not found, which the exception below reports by resource
    // name.
    missingId: {
      id = R.id.answer;
      Button answer = rootView.findViewById(id);
      if (answer == null) {
        break missingId;
      }

      id = R.id.call_info;
      TextView callInfo = rootView.findViewById(id);
      if (callInfo == null) {
        break missingId;
      }

      id = R.id.hangup;
      Button hangup = rootView.findViewById(id);
      if (hangup == null) {
        break missingId;
      }

      id = R.id.number;
      TextView number = rootView.findViewById(id);
      if (number == null) {
        break missingId;
      }

      // The cast assumes the layout root is a ConstraintLayout; a different root type throws
      // ClassCastException here rather than the missing-view exception.
      return new ActivityCallBinding((ConstraintLayout) rootView, answer, callInfo, hangup, number);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
