/*
 * Gives typed access to the views of the activity_main layout: a ScrollView root holding a
 * LinearLayout and a status TextView. inflate creates the tree and calls bind, which finds both
 * children by id. bind returns the binding when both exist and otherwise throws with the missing
 * id's resource name.
 */
package com.melravel.rdsmsmms.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.melravel.rdsmsmms.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout mainLayout;

  @NonNull
  public final TextView txtSocketStatus;

  private ActivityMainBinding(@NonNull ScrollView rootView, @NonNull LinearLayout mainLayout,
      @NonNull TextView txtSocketStatus) {
    this.rootView = rootView;
    this.mainLayout = mainLayout;
    this.txtSocketStatus = txtSocketStatus;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached; when attachToParent is true, addView is called on parent, so parent
    // cannot be null then.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    int id;
    // id always holds the id of the current lookup, so on a break it names the first child that
    // was missing.
    missingId: {
      id = R.id.mainLayout;
      LinearLayout mainLayout = rootView.findViewById(id);
      if (mainLayout == null) {
        break missingId;
      }

      id = R.id.txtSocketStatus;
      TextView txtSocketStatus = rootView.findViewById(id);
      if (txtSocketStatus == null) {
        break missingId;
      }

      // The root must be a ScrollView or this cast throws ClassCastException.
      return new ActivityMainBinding((ScrollView) rootView, mainLayout, txtSocketStatus);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
