/*
 * Holds typed references to the views of the basic settings layout, whose root is a
 * NestedScrollView, each looked up once by ID. inflate inflates the layout without attaching it,
 * adds it to the parent when asked, then calls bind. bind resolves every required ID in a fixed
 * order and fails fast with the resource name of the first one it cannot find. All fields are
 * final and set once by the private constructor, so a binding never exposes a partly resolved set
 * of views.
 */
package com.example.shiftalarm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.shiftalarm.R;

/**
 * Typed references to the views in the basic settings fragment layout; all are non-null after
 * bind.
 */
public final class FragmentSettingsBasicBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot with its concrete NestedScrollView type.
   */
  @NonNull
  private final NestedScrollView rootView;

  /**
   * Held as a LinearLayout rather than a button type, so only LinearLayout and View methods apply
   * without a cast.
   */
  @NonNull
  public final LinearLayout btnBatteryOptimize;

  /**
   * An AppCompatButton, unlike the LinearLayout entries around it.
   */
  @NonNull
  public final AppCompatButton btnCheckUpdate;

  @NonNull
  public final LinearLayout btnExactAlarm;

  @NonNull
  public final LinearLayout btnFullScreenIntent;

  @NonNull
  public final LinearLayout btnOverlayPermission;

  @NonNull
  public final AppCompatButton btnPermissionSettings;

  /**
   * Typed as a plain View, so only View methods are available on it.
   */
  @NonNull
  public final View dividerExact;

  /**
   * Both spinners are non-null after bind; what they list depends on the adapters the caller sets.
   */
  @NonNull
  public final Spinner factorySpinner;

  @NonNull
  public final Spinner teamSpinner;

  /**
   * The three status TextViews are separate fields, so each can be updated without a lookup.
   */
  @NonNull
  public final TextView tvBatteryStatus;

  @NonNull
  public final TextView tvExactStatus;

  @NonNull
  public final TextView tvFullScreenStatus;

  @NonNull
  public final TextView versionInfo;

  /**
   * Private, so bind is the only way to create an instance, and it passes every view only after
   * all of them were found.
   */
  private FragmentSettingsBasicBinding(@NonNull NestedScrollView rootView,
      @NonNull LinearLayout btnBatteryOptimize, @NonNull AppCompatButton btnCheckUpdate,
      @NonNull LinearLayout btnExactAlarm, @NonNull LinearLayout btnFullScreenIntent,
      @NonNull LinearLayout btnOverlayPermission, @NonNull AppCompatButton btnPermissionSettings,
      @NonNull View dividerExact, @NonNull Spinner factorySpinner, @NonNull Spinner teamSpinner,
      @NonNull TextView tvBatteryStatus, @NonNull TextView tvExactStatus,
      @NonNull TextView tvFullScreenStatus, @NonNull TextView versionInfo) {
    this.rootView = rootView;
    this.btnBatteryOptimize = btnBatteryOptimize;
    this.btnCheckUpdate = btnCheckUpdate;
    this.btnExactAlarm = btnExactAlarm;
    this.btnFullScreenIntent = btnFullScreenIntent;
    this.btnOverlayPermission = btnOverlayPermission;
    this.btnPermissionSettings = btnPermissionSettings;
    this.dividerExact = dividerExact;
    this.factorySpinner = factorySpinner;
    this.teamSpinner = teamSpinner;
    this.tvBatteryStatus = tvBatteryStatus;
    this.tvExactStatus = tvExactStatus;
    this.tvFullScreenStatus = tvFullScreenStatus;
    this.versionInfo = versionInfo;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    // Returns the same root view bind received, not a copy.
    return rootView;
  }

  @NonNull
  public static FragmentSettingsBasicBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsBasicBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attach false lets the inflater build layout params for that parent,
    // while attaching stays a separate step.
    View root = inflater.inflate(R.layout.fragment_settings_basic, parent, false);
    if (attachToParent) {
      // Runs only when the caller asked for attaching, after inflation has finished.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsBasicBinding bind(@NonNull View rootView) {
    // Holds the ID being looked up at each step, so after a break it names the view that was
    // missing.
    int id;
    // Any break leaves this labeled block, skips the constructor and falls through to the throw
    // below.
    missingId: {
      id = R.id.btnBatteryOptimize;
      // ViewBindings.findChildViewById searches the root's children rather than matching the root
      // itself.
      LinearLayout btnBatteryOptimize = ViewBindings.findChildViewById(rootView, id);
      if (btnBatteryOptimize == null) {
        break missingId;
      }

      id = R.id.btnCheckUpdate;
      AppCompatButton btnCheckUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnCheckUpdate == null) {
        break missingId;
      }

      id = R.id.btnExactAlarm;
      LinearLayout btnExactAlarm = ViewBindings.findChildViewById(rootView, id);
      if (btnExactAlarm == null) {
        break missingId;
      }

      id = R.id.btnFullScreenIntent;
      LinearLayout btnFullScreenIntent = ViewBindings.findChildViewById(rootView, id);
      if (btnFullScreenIntent == null) {
        break missingId;
      }

      id = R.id.btnOverlayPermission;
      LinearLayout btnOverlayPermission = ViewBindings.findChildViewById(rootView, id);
      if (btnOverlayPermission == null) {
        break missingId;
      }

      id = R.id.btnPermissionSettings;
      AppCompatButton btnPermissionSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnPermissionSettings == null) {
        break missingId;
      }

      id = R.id.dividerExact;
      View dividerExact = ViewBindings.findChildViewById(rootView, id);
      if (dividerExact == null) {
        break missingId;
      }

      id = R.id.factorySpinner;
      Spinner factorySpinner = ViewBindings.findChildViewById(rootView, id);
      if (factorySpinner == null) {
        break missingId;
      }

      id = R.id.teamSpinner;
      Spinner teamSpinner = ViewBindings.findChildViewById(rootView, id);
      if (teamSpinner == null) {
        break missingId;
      }

      id = R.id.tvBatteryStatus;
      TextView tvBatteryStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvBatteryStatus == null) {
        break missingId;
      }

      id = R.id.tvExactStatus;
      TextView tvExactStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvExactStatus == null) {
        break missingId;
      }

      id = R.id.tvFullScreenStatus;
      TextView tvFullScreenStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvFullScreenStatus == null) {
        break missingId;
      }

      id = R.id.versionInfo;
      TextView versionInfo = ViewBindings.findChildViewById(rootView, id);
      if (versionInfo == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the given root is not a NestedScrollView.
      return new FragmentSettingsBasicBinding((NestedScrollView) rootView, btnBatteryOptimize,
          btnCheckUpdate, btnExactAlarm, btnFullScreenIntent, btnOverlayPermission,
          btnPermissionSettings, dividerExact, factorySpinner, teamSpinner, tvBatteryStatus,
          tvExactStatus, tvFullScreenStatus, versionInfo);
    }
    // getResourceName gives the "package:type/name" form, for example
    // "com.example.shiftalarm:id/teamSpinner", which is easier to trace than the numeric ID.
    String missingId = rootView.getResources().getResourceName(id);
    // The message names the first missing view; the views after it in the order are never checked.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
