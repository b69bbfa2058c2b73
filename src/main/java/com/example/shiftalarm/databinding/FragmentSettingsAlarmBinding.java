/*
 * Holds typed references to the views of the fragment_settings_alarm layout, whose root is a
 * NestedScrollView: a LinearLayout container, two buttons and a status text. inflate builds the
 * tree and defers to bind. bind finds the four children by ID and builds the instance through the
 * private constructor, or throws a NullPointerException naming the first missing ID.
 */
package com.example.shiftalarm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.shiftalarm.R;

public final class FragmentSettingsAlarmBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  /**
   * Exposed as a LinearLayout, a ViewGroup, so children can be added to it; the binding only holds
   * the reference.
   */
  @NonNull
  public final LinearLayout alarmListContainer;

  @NonNull
  public final AppCompatButton btnAddCustomAlarm;

  @NonNull
  public final AppCompatButton btnTestAlarm;

  @NonNull
  public final TextView tvMasterStatus;

  private FragmentSettingsAlarmBinding(@NonNull NestedScrollView rootView,
      @NonNull LinearLayout alarmListContainer, @NonNull AppCompatButton btnAddCustomAlarm,
      @NonNull AppCompatButton btnTestAlarm, @NonNull TextView tvMasterStatus) {
    this.rootView = rootView;
    this.alarmListContainer = alarmListContainer;
    this.btnAddCustomAlarm = btnAddCustomAlarm;
    this.btnTestAlarm = btnTestAlarm;
    this.tvMasterStatus = tvMasterStatus;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsAlarmBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsAlarmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The flag stays false so parent only supplies layout params; attaching happens below so the
    // inflated root is what gets bound.
    View root = inflater.inflate(R.layout.fragment_settings_alarm, parent, false);
    // A true attachToParent needs a non-null parent, or addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsAlarmBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its ID.
    int id;
    // A break exits with id still set to the lookup that returned null.
    missingId: {
      id = R.id.alarmListContainer;
      LinearLayout alarmListContainer = ViewBindings.findChildViewById(rootView, id);
      if (alarmListContainer == null) {
        break missingId;
      }

      id = R.id.btnAddCustomAlarm;
      AppCompatButton btnAddCustomAlarm = ViewBindings.findChildViewById(rootView, id);
      if (btnAddCustomAlarm == null) {
        break missingId;
      }

      id = R.id.btnTestAlarm;
      AppCompatButton btnTestAlarm = ViewBindings.findChildViewById(rootView, id);
      if (btnTestAlarm == null) {
        break missingId;
      }

      id = R.id.tvMasterStatus;
      TextView tvMasterStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvMasterStatus == null) {
        break missingId;
      }

      // The root must be a NestedScrollView, or this cast throws ClassCastException.
      return new FragmentSettingsAlarmBinding((NestedScrollView) rootView, alarmListContainer,
          btnAddCustomAlarm, btnTestAlarm, tvMasterStatus);
    }
    // For example, a missing btnTestAlarm gives a message ending in id/btnTestAlarm.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
