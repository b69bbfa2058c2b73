/*
 * Holds typed references to the views of the dialog_day_settings layout, whose root is a CardView.
 * Callers get an instance from inflate, which builds the view tree and can attach it, or from
 * bind, when the tree already exists. Both paths end in bind, which finds each child by ID and
 * passes them all to the private constructor. Every field is final and set once, so an instance
 * stays tied to the one view tree it was built from. A missing child stops binding with a
 * NullPointerException that names that view's ID.
 */
package com.example.shiftalarm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.helper.widget.Flow;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.shiftalarm.R;
import com.google.android.material.button.MaterialButton;

public final class DialogDaySettingsBinding implements ViewBinding {
  /**
   * Kept private and returned by getRoot with its CardView type, so callers need no cast.
   */
  @NonNull
  private final CardView rootView;

  /**
   * Each public child reference below is non-null once construction finishes and points to the
   * view with the same ID in the layout.
   */
  @NonNull
  public final TextView btnBannyeon;

  @NonNull
  public final TextView btnBanwol;

  @NonNull
  public final ImageView btnClearMemo;

  @NonNull
  public final MaterialButton btnClose;

  @NonNull
  public final TextView btnEdu;

  @NonNull
  public final TextView btnJu;

  @NonNull
  public final TextView btnJuMat;

  @NonNull
  public final TextView btnManual;

  @NonNull
  public final TextView btnOff;

  @NonNull
  public final TextView btnReset;

  @NonNull
  public final TextView btnSeok;

  @NonNull
  public final TextView btnWolcha;

  @NonNull
  public final TextView btnYa;

  @NonNull
  public final TextView btnYaMat;

  @NonNull
  public final TextView btnYeoncha;

  @NonNull
  public final TextView dialogSubtitle;

  @NonNull
  public final TextView dialogTitle;

  @NonNull
  public final EditText etMemo;

  /**
   * A ConstraintLayout Flow helper is itself a view in the tree, so it is found by ID like the
   * other children.
   */
  @NonNull
  public final Flow gridFlow;

  @NonNull
  public final View memoDivider;

  @NonNull
  public final TextView memoTitle;

  /**
   * Private so instances come only from bind, which has already checked that every argument was
   * found.
   */
  private DialogDaySettingsBinding(@NonNull CardView rootView, @NonNull TextView btnBannyeon,
      @NonNull TextView btnBanwol, @NonNull ImageView btnClearMemo, @NonNull MaterialButton btnClose,
      @NonNull TextView btnEdu, @NonNull TextView btnJu, @NonNull TextView btnJuMat,
      @NonNull TextView btnManual, @NonNull TextView btnOff, @NonNull TextView btnReset,
      @NonNull TextView btnSeok, @NonNull TextView btnWolcha, @NonNull TextView btnYa,
      @NonNull TextView btnYaMat, @NonNull TextView btnYeoncha, @NonNull TextView dialogSubtitle,
      @NonNull TextView dialogTitle, @NonNull EditText etMemo, @NonNull Flow gridFlow,
      @NonNull View memoDivider, @NonNull TextView memoTitle) {
    this.rootView = rootView;
    this.btnBannyeon = btnBannyeon;
    this.btnBanwol = btnBanwol;
    this.btnClearMemo = btnClearMemo;
    this.btnClose = btnClose;
    this.btnEdu = btnEdu;
    this.btnJu = btnJu;
    this.btnJuMat = btnJuMat;
    this.btnManual = btnManual;
    this.btnOff = btnOff;
    this.btnReset = btnReset;
    this.btnSeok = btnSeok;
    this.btnWolcha = btnWolcha;
    this.btnYa = btnYa;
    this.btnYaMat = btnYaMat;
    this.btnYeoncha = btnYeoncha;
    this.dialogSubtitle = dialogSubtitle;
    this.dialogTitle = dialogTitle;
    this.etMemo = etMemo;
    this.gridFlow = gridFlow;
    this.memoDivider = memoDivider;
    this.memoTitle = memoTitle;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogDaySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout params from the XML have no container to build them, and
    // the view is returned unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogDaySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater's attach flag is always false so parent is used only to build layout params;
    // attaching by hand below keeps the returned view the inflated root rather than the parent.
    View root = inflater.inflate(R.layout.dialog_day_settings, parent, false);
    // A true attachToParent needs a non-null parent, or addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after attaching, so if a child is missing the root stays added to parent when
    // the exception is thrown.
    return bind(root);
  }

  @NonNull
  public static DialogDaySettingsBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its ID.
    int id;
    // Each break leaves this block with id still holding the ID that failed; the return inside is
    // reached only when every lookup succeeds.
    missingId: {
      id = R.id.btnBannyeon;
      // findChildViewById returns null for a missing view instead of throwing; the generic result
      // is cast to the declared type, so a view of another class with this ID throws
      // ClassCastException here.
      TextView btnBannyeon = ViewBindings.findChildViewById(rootView, id);
      if (btnBannyeon == null) {
        break missingId;
      }

      id = R.id.btnBanwol;
      TextView btnBanwol = ViewBindings.findChildViewById(rootView, id);
      if (btnBanwol == null) {
        break missingId;
      }

      id = R.id.btnClearMemo;
      ImageView btnClearMemo = ViewBindings.findChildViewById(rootView, id);
      if (btnClearMemo == null) {
        break missingId;
      }

      id = R.id.btnClose;
      MaterialButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btnEdu;
      TextView btnEdu = ViewBindings.findChildViewById(rootView, id);
      if (btnEdu == null) {
        break missingId;
      }

      id = R.id.btnJu;
      TextView btnJu = ViewBindings.findChildViewById(rootView, id);
      if (btnJu == null) {
        break missingId;
      }

      id = R.id.btnJuMat;
      TextView btnJuMat = ViewBindings.findChildViewById(rootView, id);
      if (btnJuMat == null) {
        break missingId;
      }

      id = R.id.btnManual;
      TextView btnManual = ViewBindings.findChildViewById(rootView, id);
      if (btnManual == null) {
        break missingId;
      }

      id = R.id.btnOff;
      TextView btnOff = ViewBindings.findChildViewById(rootView, id);
      if (btnOff == null) {
        break missingId;
      }

      id = R.id.btnReset;
      TextView btnReset = ViewBindings.findChildViewById(rootView, id);
      if (btnReset == null) {
        break missingId;
      }

      id = R.id.btnSeok;
      TextView btnSeok = ViewBindings.findChildViewById(rootView, id);
      if (btnSeok == null) {
        break missingId;
      }

      id = R.id.btnWolcha;
      TextView btnWolcha = ViewBindings.findChildViewById(rootView, id);
      if (btnWolcha == null) {
        break missingId;
      }

      id = R.id.btnYa;
      TextView btnYa = ViewBindings.findChildViewById(rootView, id);
      if (btnYa == null) {
        break missingId;
      }

      id = R.id.btnYaMat;
      TextView btnYaMat = ViewBindings.findChildViewById(rootView, id);
      if (btnYaMat == null) {
        break missingId;
      }

      id = R.id.btnYeoncha;
      TextView btnYeoncha = ViewBindings.findChildViewById(rootView, id);
      if (btnYeoncha == null) {
        break missingId;
      }

      id = R.id.dialogSubtitle;
      TextView dialogSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (dialogSubtitle == null) {
        break missingId;
      }

      id = R.id.dialogTitle;
      TextView dialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (dialogTitle == null) {
        break missingId;
      }

      id = R.id.etMemo;
      EditText etMemo = ViewBindings.findChildViewById(rootView, id);
      if (etMemo == null) {
        break missingId;
      }

      id = R.id.gridFlow;
      Flow gridFlow = ViewBindings.findChildViewById(rootView, id);
      if (gridFlow == null) {
        break missingId;
      }

      id = R.id.memoDivider;
      View memoDivider = ViewBindings.findChildViewById(rootView, id);
      if (memoDivider == null) {
        break missingId;
      }

      id = R.id.memoTitle;
      TextView memoTitle = ViewBindings.findChildViewById(rootView, id);
      if (memoTitle == null) {
        break missingId;
      }

      // The root must be a CardView; any other root throws ClassCastException, even after all
      // children were found.
      return new DialogDaySettingsBinding((CardView) rootView, btnBannyeon, btnBanwol, btnClearMemo,
          btnClose, btnEdu, btnJu, btnJuMat, btnManual, btnOff, btnReset, btnSeok, btnWolcha, btnYa,
          btnYaMat, btnYeoncha, dialogSubtitle, dialogTitle, etMemo, gridFlow, memoDivider,
          memoTitle);
    }
    // getResourceName gives the full resource name, so a missing btnBanwol produces a message
    // ending in id/btnBanwol.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
