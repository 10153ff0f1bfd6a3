/*
 * Collects the views of the activity_main layout behind one object: the loading overlay and
 * progress bar, the web error views, and a FrameLayout named webView. inflate builds the tree and
 * passes its root to bind. bind resolves thirteen children by id, in declaration order, and
 * creates the binding only when all of them are present. The first missing id aborts with a
 * NullPointerException that names its resource, and no partial binding is returned.
 */
package com.allara.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.allara.app.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout loadingOverlay;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final LinearLayout webErrorCard;

  @NonNull
  public final ScrollView webErrorContentScroll;

  @NonNull
  public final TextView webErrorDescription;

  @NonNull
  public final TextView webErrorDiagnosticCode;

  @NonNull
  public final ImageView webErrorIcon;

  @NonNull
  public final ImageView webErrorLogo;

  @NonNull
  public final TextView webErrorMessage;

  @NonNull
  public final LinearLayout webErrorOverlay;

  @NonNull
  public final TextView webErrorRetryButton;

  @NonNull
  public final TextView webErrorTitle;

  /**
   * Declared as FrameLayout and not as any web view type, so bind accepts any FrameLayout that
   * carries this id.
   */
  @NonNull
  public final FrameLayout webView;

  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout loadingOverlay,
      @NonNull ProgressBar progressBar, @NonNull LinearLayout webErrorCard,
      @NonNull ScrollView webErrorContentScroll, @NonNull TextView webErrorDescription,
      @NonNull TextView webErrorDiagnosticCode, @NonNull ImageView webErrorIcon,
      @NonNull ImageView webErrorLogo, @NonNull TextView webErrorMessage,
      @NonNull LinearLayout webErrorOverlay, @NonNull TextView webErrorRetryButton,
      @NonNull TextView webErrorTitle, @NonNull FrameLayout webView) {
    this.rootView = rootView;
    this.loadingOverlay = loadingOverlay;
    this.progressBar = progressBar;
    this.webErrorCard = webErrorCard;
    this.webErrorContentScroll = webErrorContentScroll;
    this.webErrorDescription = webErrorDescription;
    this.webErrorDiagnosticCode = webErrorDiagnosticCode;
    this.webErrorIcon = webErrorIcon;
    this.webErrorLogo = webErrorLogo;
    this.webErrorMessage = webErrorMessage;
    this.webErrorOverlay = webErrorOverlay;
    this.webErrorRetryButton = webErrorRetryButton;
    this.webErrorTitle = webErrorTitle;
    this.webView = webView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, no LayoutParams are generated for the root and nothing is attached; the
    // caller decides where the root goes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not forwarded, so inflate returns the layout's root rather than parent,
    // which bind needs. A null parent with attachToParent true throws NullPointerException at
    // addView below.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // A missing child breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.loadingOverlay;
      // Each lookup casts the found view to the local's type. A type mismatch in the layout
      // therefore surfaces here as ClassCastException, not as the missing-view error.
      FrameLayout loadingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (loadingOverlay == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.webErrorCard;
      LinearLayout webErrorCard = ViewBindings.findChildViewById(rootView, id);
      if (webErrorCard == null) {
        break missingId;
      }

      id = R.id.webErrorContentScroll;
      ScrollView webErrorContentScroll = ViewBindings.findChildViewById(rootView, id);
      if (webErrorContentScroll == null) {
        break missingId;
      }

      id = R.id.webErrorDescription;
      TextView webErrorDescription = ViewBindings.findChildViewById(rootView, id);
      if (webErrorDescription == null) {
        break missingId;
      }

      id = R.id.webErrorDiagnosticCode;
      TextView webErrorDiagnosticCode = ViewBindings.findChildViewById(rootView, id);
      if (webErrorDiagnosticCode == null) {
        break missingId;
      }

      id = R.id.webErrorIcon;
      ImageView webErrorIcon = ViewBindings.findChildViewById(rootView, id);
      if (webErrorIcon == null) {
        break missingId;
      }

      id = R.id.webErrorLogo;
      ImageView webErrorLogo = ViewBindings.findChildViewById(rootView, id);
      if (webErrorLogo == null) {
        break missingId;
      }

      id = R.id.webErrorMessage;
      TextView webErrorMessage = ViewBindings.findChildViewById(rootView, id);
      if (webErrorMessage == null) {
        break missingId;
      }

      id = R.id.webErrorOverlay;
      LinearLayout webErrorOverlay = ViewBindings.findChildViewById(rootView, id);
      if (webErrorOverlay == null) {
        break missingId;
      }

      id = R.id.webErrorRetryButton;
      TextView webErrorRetryButton = ViewBindings.findChildViewById(rootView, id);
      if (webErrorRetryButton == null) {
        break missingId;
      }

      id = R.id.webErrorTitle;
      TextView webErrorTitle = ViewBindings.findChildViewById(rootView, id);
      if (webErrorTitle == null) {
        break missingId;
      }

      // Checked last, so if this child and an earlier one are both missing, the message names the
      // earlier one. For example, with webErrorTitle and webView both absent it names
      // webErrorTitle.
      id = R.id.webView;
      FrameLayout webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // The arguments must follow the constructor's parameter order. Several of them share a type,
      // such as the five TextViews, so a swapped pair would still compile but bind the wrong
      // views.
      return new ActivityMainBinding((FrameLayout) rootView, loadingOverlay, progressBar,
          webErrorCard, webErrorContentScroll, webErrorDescription, webErrorDiagnosticCode,
          webErrorIcon, webErrorLogo, webErrorMessage, webErrorOverlay, webErrorRetryButton,
          webErrorTitle, webView);
    }
    // getResourceName turns the saved id into package:type/name form. For example, when only
    // progressBar is absent, the message ends with package:id/progressBar.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
