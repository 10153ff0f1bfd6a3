/*
 * Gives typed access to the views of the activity_biometric_offer layout. inflate builds the tree
 * from that layout, attaches it if asked, and hands the root to bind. bind looks up five required
 * children by id and builds an instance only if all of them are found. The first child not found
 * stops the lookup with a NullPointerException naming its resource.
 */
package com.allara.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.allara.app.R;

public final class ActivityBiometricOfferBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnEnableBiometric;

  @NonNull
  public final TextView btnNoThanks;

  @NonNull
  public final ImageView iconApp;

  @NonNull
  public final ImageView iconFingerprint;

  @NonNull
  public final TextView offerTitle;

  private ActivityBiometricOfferBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button btnEnableBiometric, @NonNull TextView btnNoThanks,
      @NonNull ImageView iconApp, @NonNull ImageView iconFingerprint,
      @NonNull TextView offerTitle) {
    // Only bind calls this, and only after every lookup has succeeded, so none of these fields is
    // ever null.
    this.rootView = rootView;
    this.btnEnableBiometric = btnEnableBiometric;
    this.btnNoThanks = btnNoThanks;
    this.iconApp = iconApp;
    this.iconFingerprint = iconFingerprint;
    this.offerTitle = offerTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBiometricOfferBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBiometricOfferBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not passed to inflate, so it returns the layout's own root rather than
    // parent, and parent only supplies LayoutParams. Attaching happens on the next step, so a null
    // parent with attachToParent true throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.activity_biometric_offer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBiometricOfferBinding bind(@NonNull View rootView) {
    // A missing child breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.btnEnableBiometric;
      // findChildViewById searches only below rootView. Its result is cast to Button on
      // assignment, so a view with this id but of another type throws ClassCastException instead
      // of taking the missing-view path.
      Button btnEnableBiometric = ViewBindings.findChildViewById(rootView, id);
      if (btnEnableBiometric == null) {
        break missingId;
      }

      id = R.id.btnNoThanks;
      TextView btnNoThanks = ViewBindings.findChildViewById(rootView, id);
      if (btnNoThanks == null) {
        break missingId;
      }

      id = R.id.iconApp;
      ImageView iconApp = ViewBindings.findChildViewById(rootView, id);
      if (iconApp == null) {
        break missingId;
      }

      id = R.id.iconFingerprint;
      ImageView iconFingerprint = ViewBindings.findChildViewById(rootView, id);
      if (iconFingerprint == null) {
        break missingId;
      }

      id = R.id.offerTitle;
      TextView offerTitle = ViewBindings.findChildViewById(rootView, id);
      if (offerTitle == null) {
        break missingId;
      }

      return new ActivityBiometricOfferBinding((ConstraintLayout) rootView, btnEnableBiometric,
          btnNoThanks, iconApp, iconFingerprint, offerTitle);
    }
    // If btnNoThanks is absent, id still holds R.id.btnNoThanks here, so the message ends with its
    // full resource name, package:id/btnNoThanks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
