/*
 * Holds typed references to the views of the activity_pin layout. These are views named btn0 to
 * btn9, delete and exit controls, four keyboard rows and their container, title and description
 * texts, a logo, a PIN display with four dot views and an indicator row, and the root again as
 * pinRoot. inflate builds the tree and passes the root to bind. bind looks up twenty-eight
 * children by id, takes pinRoot from the root itself, and constructs the binding only if every
 * lookup succeeds. The first missing id raises a NullPointerException naming it.
 */
package com.allara.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.allara.app.R;

public final class ActivityPinBinding implements ViewBinding {
  /**
   * The outermost LinearLayout, returned by getRoot. The same object is also exposed publicly as
   * pinRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * btn0 through btn9 are ten TextView fields. bind fills each one with its own id lookup, in
   * numeric order.
   */
  @NonNull
  public final TextView btn0;

  @NonNull
  public final TextView btn1;

  @NonNull
  public final TextView btn2;

  @NonNull
  public final TextView btn3;

  @NonNull
  public final TextView btn4;

  @NonNull
  public final TextView btn5;

  @NonNull
  public final TextView btn6;

  @NonNull
  public final TextView btn7;

  @NonNull
  public final TextView btn8;

  @NonNull
  public final TextView btn9;

  /**
   * Unlike the other btn fields, this one is an ImageView. bind fails with ClassCastException if
   * the view with this id is not an ImageView.
   */
  @NonNull
  public final ImageView btnDelete;

  @NonNull
  public final TextView btnExit;

  @NonNull
  public final TextView descriptionText;

  @NonNull
  public final LinearLayout keyboardContainer;

  @NonNull
  public final LinearLayout keyboardRow1;

  @NonNull
  public final LinearLayout keyboardRow2;

  @NonNull
  public final LinearLayout keyboardRow3;

  @NonNull
  public final LinearLayout keyboardRow4;

  @NonNull
  public final ImageView logoImage;

  @NonNull
  public final LinearLayout middleContentContainer;

  @NonNull
  public final TextView pinDisplay;

  @NonNull
  public final LinearLayout pinDisplayLayout;

  /**
   * The four dot fields are plain View, so their lookups involve no narrowing cast. A view of any
   * type with the right id matches, and only absence fails.
   */
  @NonNull
  public final View pinDot1;

  @NonNull
  public final View pinDot2;

  @NonNull
  public final View pinDot3;

  @NonNull
  public final View pinDot4;

  @NonNull
  public final LinearLayout pinIndicators;

  /**
   * Not a separate child: this is the same object as rootView, which bind fills by casting the
   * root rather than by a lookup.
   */
  @NonNull
  public final LinearLayout pinRoot;

  @NonNull
  public final TextView titleText;

  /**
   * Thirty parameters, many sharing the TextView or LinearLayout type. The call in bind must keep
   * this exact order, because a swapped pair still compiles.
   */
  private ActivityPinBinding(@NonNull LinearLayout rootView, @NonNull TextView btn0,
      @NonNull TextView btn1, @NonNull TextView btn2, @NonNull TextView btn3,
      @NonNull TextView btn4, @NonNull TextView btn5, @NonNull TextView btn6,
      @NonNull TextView btn7, @NonNull TextView btn8, @NonNull TextView btn9,
      @NonNull ImageView btnDelete, @NonNull TextView btnExit, @NonNull TextView descriptionText,
      @NonNull LinearLayout keyboardContainer, @NonNull LinearLayout keyboardRow1,
      @NonNull LinearLayout keyboardRow2, @NonNull LinearLayout keyboardRow3,
      @NonNull LinearLayout keyboardRow4, @NonNull ImageView logoImage,
      @NonNull LinearLayout middleContentContainer, @NonNull TextView pinDisplay,
      @NonNull LinearLayout pinDisplayLayout, @NonNull View pinDot1, @NonNull View pinDot2,
      @NonNull View pinDot3, @NonNull View pinDot4, @NonNull LinearLayout pinIndicators,
      @NonNull LinearLayout pinRoot, @NonNull TextView titleText) {
    this.rootView = rootView;
    this.btn0 = btn0;
    this.btn1 = btn1;
    this.btn2 = btn2;
    this.btn3 = btn3;
    this.btn4 = btn4;
    this.btn5 = btn5;
    this.btn6 = btn6;
    this.btn7 = btn7;
    this.btn8 = btn8;
    this.btn9 = btn9;
    this.btnDelete = btnDelete;
    this.btnExit = btnExit;
    this.descriptionText = descriptionText;
    this.keyboardContainer = keyboardContainer;
    this.keyboardRow1 = keyboardRow1;
    this.keyboardRow2 = keyboardRow2;
    this.keyboardRow3 = keyboardRow3;
    this.keyboardRow4 = keyboardRow4;
    this.logoImage = logoImage;
    this.middleContentContainer = middleContentContainer;
    this.pinDisplay = pinDisplay;
    this.pinDisplayLayout = pinDisplayLayout;
    this.pinDot1 = pinDot1;
    this.pinDot2 = pinDot2;
    this.pinDot3 = pinDot3;
    this.pinDot4 = pinDot4;
    this.pinIndicators = pinIndicators;
    this.pinRoot = pinRoot;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPinBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, no container generates LayoutParams for the root and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPinBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not forwarded, so inflate always returns the layout's own root instead of
    // parent, and parent still supplies LayoutParams. Attaching happens next, so a null parent
    // with attachToParent true throws NullPointerException there.
    View root = inflater.inflate(R.layout.activity_pin, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPinBinding bind(@NonNull View rootView) {
    // A missing child breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      // findChildViewById searches only the root's descendants. The found view is cast to TextView
      // on assignment, so a view of the wrong type with this id throws ClassCastException before
      // the null check.
      id = R.id.btn0;
      TextView btn0 = ViewBindings.findChildViewById(rootView, id);
      if (btn0 == null) {
        break missingId;
      }

      id = R.id.btn1;
      TextView btn1 = ViewBindings.findChildViewById(rootView, id);
      if (btn1 == null) {
        break missingId;
      }

      id = R.id.btn2;
      TextView btn2 = ViewBindings.findChildViewById(rootView, id);
      if (btn2 == null) {
        break missingId;
      }

      id = R.id.btn3;
      TextView btn3 = ViewBindings.findChildViewById(rootView, id);
      if (btn3 == null) {
        break missingId;
      }

      id = R.id.btn4;
      TextView btn4 = ViewBindings.findChildViewById(rootView, id);
      if (btn4 == null) {
        break missingId;
      }

      id = R.id.btn5;
      TextView btn5 = ViewBindings.findChildViewById(rootView, id);
      if (btn5 == null) {
        break missingId;
      }

      id = R.id.btn6;
      TextView btn6 = ViewBindings.findChildViewById(rootView, id);
      if (btn6 == null) {
        break missingId;
      }

      id = R.id.btn7;
      TextView btn7 = ViewBindings.findChildViewById(rootView, id);
      if (btn7 == null) {
        break missingId;
      }

      id = R.id.btn8;
      TextView btn8 = ViewBindings.findChildViewById(rootView, id);
      if (btn8 == null) {
        break missingId;
      }

      id = R.id.btn9;
      TextView btn9 = ViewBindings.findChildViewById(rootView, id);
      if (btn9 == null) {
        break missingId;
      }

      id = R.id.btnDelete;
      ImageView btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.btnExit;
      TextView btnExit = ViewBindings.findChildViewById(rootView, id);
      if (btnExit == null) {
        break missingId;
      }

      id = R.id.descriptionText;
      TextView descriptionText = ViewBindings.findChildViewById(rootView, id);
      if (descriptionText == null) {
        break missingId;
      }

      id = R.id.keyboardContainer;
      LinearLayout keyboardContainer = ViewBindings.findChildViewById(rootView, id);
      if (keyboardContainer == null) {
        break missingId;
      }

      // The four rows are fetched from rootView directly, not through keyboardContainer, so each
      // is found wherever it sits below the root. If an id is duplicated, the first match in
      // traversal order wins.
      id = R.id.keyboardRow1;
      LinearLayout keyboardRow1 = ViewBindings.findChildViewById(rootView, id);
      if (keyboardRow1 == null) {
        break missingId;
      }

      id = R.id.keyboardRow2;
      LinearLayout keyboardRow2 = ViewBindings.findChildViewById(rootView, id);
      if (keyboardRow2 == null) {
        break missingId;
      }

      id = R.id.keyboardRow3;
      LinearLayout keyboardRow3 = ViewBindings.findChildViewById(rootView, id);
      if (keyboardRow3 == null) {
        break missingId;
      }

      id = R.id.keyboardRow4;
      LinearLayout keyboardRow4 = ViewBindings.findChildViewById(rootView, id);
      if (keyboardRow4 == null) {
        break missingId;
      }

      id = R.id.logoImage;
      ImageView logoImage = ViewBindings.findChildViewById(rootView, id);
      if (logoImage == null) {
        break missingId;
      }

      id = R.id.middleContentContainer;
      LinearLayout middleContentContainer = ViewBindings.findChildViewById(rootView, id);
      if (middleContentContainer == null) {
        break missingId;
      }

      id = R.id.pinDisplay;
      TextView pinDisplay = ViewBindings.findChildViewById(rootView, id);
      if (pinDisplay == null) {
        break missingId;
      }

      id = R.id.pinDisplayLayout;
      LinearLayout pinDisplayLayout = ViewBindings.findChildViewById(rootView, id);
      if (pinDisplayLayout == null) {
        break missingId;
      }

      id = R.id.pinDot1;
      View pinDot1 = ViewBindings.findChildViewById(rootView, id);
      if (pinDot1 == null) {
        break missingId;
      }

      id = R.id.pinDot2;
      View pinDot2 = ViewBindings.findChildViewById(rootView, id);
      if (pinDot2 == null) {
        break missingId;
      }

      id = R.id.pinDot3;
      View pinDot3 = ViewBindings.findChildViewById(rootView, id);
      if (pinDot3 == null) {
        break missingId;
      }

      id = R.id.pinDot4;
      View pinDot4 = ViewBindings.findChildViewById(rootView, id);
      if (pinDot4 == null) {
        break missingId;
      }

      id = R.id.pinIndicators;
      LinearLayout pinIndicators = ViewBindings.findChildViewById(rootView, id);
      if (pinIndicators == null) {
        break missingId;
      }

      // A lookup would miss the root, because findChildViewById examines only the root's
      // descendants, so pinRoot is taken from rootView directly. id is not set for this step, and
      // no break follows it, so a missing-view error never names pinRoot.
      LinearLayout pinRoot = (LinearLayout) rootView;

      // titleText is checked last. If it and, say, btn3 are both absent, the message names btn3.
      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // rootView and pinRoot receive the same LinearLayout, once as the private root and once as
      // the public field.
      return new ActivityPinBinding((LinearLayout) rootView, btn0, btn1, btn2, btn3, btn4, btn5,
          btn6, btn7, btn8, btn9, btnDelete, btnExit, descriptionText, keyboardContainer,
          keyboardRow1, keyboardRow2, keyboardRow3, keyboardRow4, logoImage, middleContentContainer,
          pinDisplay, pinDisplayLayout, pinDot1, pinDot2, pinDot3, pinDot4, pinIndicators, pinRoot,
          titleText);
    }
    // For example, a layout without btnDelete reaches here with id equal to R.id.btnDelete, and
    // the exception message ends with package:id/btnDelete.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
