/*
 * Holds typed references to the views of the fragment_settings_additional layout, whose root is a
 * NestedScrollView. Both inflate overloads build the view tree and hand it to bind. bind looks up
 * each of the nine children by ID and passes them, with the cast root, to the private constructor.
 * Fields are final and set once, so an instance describes one view tree for its whole life, and a
 * missing child stops binding with a NullPointerException.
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
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.shiftalarm.R;

public final class FragmentSettingsAdditionalBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final AppCompatButton btnBackup;

  /**
   * Typed as LinearLayout despite its name, so callers get LinearLayout methods rather than Button
   * ones; the same holds for btnNotice and btnShareApp.
   */
  @NonNull
  public final LinearLayout btnManual;

  @NonNull
  public final LinearLayout btnNotice;

  @NonNull
  public final AppCompatButton btnResetOverrides;

  @NonNull
  public final AppCompatButton btnRestore;

  @NonNull
  public final LinearLayout btnShareApp;

  @NonNull
  public final SwitchCompat switchTide;

  @NonNull
  public final Spinner themeSpinner;

  @NonNull
  public final TextView tvAppVersion;

  /**
   * Private so instances come only from bind, after every child has been found.
   */
  private FragmentSettingsAdditionalBinding(@NonNull NestedScrollView rootView,
      @NonNull AppCompatButton btnBackup, @NonNull LinearLayout btnManual,
      @NonNull LinearLayout btnNotice, @NonNull AppCompatButton btnResetOverrides,
      @NonNull AppCompatButton btnRestore, @NonNull LinearLayout btnShareApp,
      @NonNull SwitchCompat switchTide, @NonNull Spinner themeSpinner,
      @NonNull TextView tvAppVersion) {
    this.rootView = rootView;
    this.btnBackup = btnBackup;
    this.btnManual = btnManual;
    this.btnNotice = btnNotice;
    this.btnResetOverrides = btnResetOverrides;
    this.btnRestore = btnRestore;
    this.btnShareApp = btnShareApp;
    this.switchTide = switchTide;
    this.themeSpinner = themeSpinner;
    this.tvAppVersion = tvAppVersion;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsAdditionalBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsAdditionalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The flag stays false so parent only supplies layout params and the inflated root, not
    // parent, is returned.
    View root = inflater.inflate(R.layout.fragment_settings_additional, parent, false);
    // A true attachToParent needs a non-null parent, or addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsAdditionalBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its ID.
    int id;
    // A break leaves this block with id set to the first ID not found; the return inside runs only
    // when all nine lookups succeed.
    missingId: {
      id = R.id.btnBackup;
      AppCompatButton btnBackup = ViewBindings.findChildViewById(rootView, id);
      if (btnBackup == null) {
        break missingId;
      }

      id = R.id.btnManual;
      LinearLayout btnManual = ViewBindings.findChildViewById(rootView, id);
      if (btnManual == null) {
        break missingId;
      }

      id = R.id.btnNotice;
      LinearLayout btnNotice = ViewBindings.findChildViewById(rootView, id);
      if (btnNotice == null) {
        break missingId;
      }

      id = R.id.btnResetOverrides;
      AppCompatButton btnResetOverrides = ViewBindings.findChildViewById(rootView, id);
      if (btnResetOverrides == null) {
        break missingId;
      }

      id = R.id.btnRestore;
      AppCompatButton btnRestore = ViewBindings.findChildViewById(rootView, id);
      if (btnRestore == null) {
        break missingId;
      }

      id = R.id.btnShareApp;
      LinearLayout btnShareApp = ViewBindings.findChildViewById(rootView, id);
      if (btnShareApp == null) {
        break missingId;
      }

      id = R.id.switchTide;
      SwitchCompat switchTide = ViewBindings.findChildViewById(rootView, id);
      if (switchTide == null) {
        break missingId;
      }

      id = R.id.themeSpinner;
      Spinner themeSpinner = ViewBindings.findChildViewById(rootView, id);
      if (themeSpinner == null) {
        break missingId;
      }

      id = R.id.tvAppVersion;
      TextView tvAppVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvAppVersion == null) {
        break missingId;
      }

      // The root must be a NestedScrollView, or this cast throws ClassCastException.
      return new FragmentSettingsAdditionalBinding((NestedScrollView) rootView, btnBackup,
          btnManual, btnNotice, btnResetOverrides, btnRestore, btnShareApp, switchTide, themeSpinner,
          tvAppVersion);
    }
    // For example, a missing switchTide gives a message ending in id/switchTide.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
