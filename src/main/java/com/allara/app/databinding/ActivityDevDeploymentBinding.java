/*
 * Binds the activity_dev_deployment layout to typed fields, so callers reach its controls without
 * their own lookups. inflate creates the tree and passes its root to bind. bind fetches six
 * children by id in a fixed order and constructs the binding only if every one exists; otherwise
 * it throws a NullPointerException naming the first absent id. The private constructor sets the
 * fields once and they never change.
 */
package com.allara.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.allara.app.R;

public final class ActivityDevDeploymentBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout deploymentControls;

  @NonNull
  public final TextView masterOption;

  @NonNull
  public final TextView qaOption;

  @NonNull
  public final LinearLayout qaUrlContainer;

  @NonNull
  public final AppCompatEditText qaUrlInput;

  /**
   * Typed as ConstraintLayout, so the view with this id must be one or a subclass of one. A view
   * of a different type makes bind fail with ClassCastException.
   */
  @NonNull
  public final ConstraintLayout saveButton;

  private ActivityDevDeploymentBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout deploymentControls, @NonNull TextView masterOption,
      @NonNull TextView qaOption, @NonNull LinearLayout qaUrlContainer,
      @NonNull AppCompatEditText qaUrlInput, @NonNull ConstraintLayout saveButton) {
    this.rootView = rootView;
    this.deploymentControls = deploymentControls;
    this.masterOption = masterOption;
    this.qaOption = qaOption;
    this.qaUrlContainer = qaUrlContainer;
    this.qaUrlInput = qaUrlInput;
    this.saveButton = saveButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDevDeploymentBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, no container generates LayoutParams for the root and the view is not
    // attached to anything.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDevDeploymentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_dev_deployment, parent, false);
    // Attaching here, instead of through inflate, means bind always receives the layout's own root
    // and not parent. A null parent with attachToParent true throws NullPointerException on this
    // call.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDevDeploymentBinding bind(@NonNull View rootView) {
    // A missing child breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.deploymentControls;
      LinearLayout deploymentControls = ViewBindings.findChildViewById(rootView, id);
      if (deploymentControls == null) {
        break missingId;
      }

      id = R.id.masterOption;
      TextView masterOption = ViewBindings.findChildViewById(rootView, id);
      if (masterOption == null) {
        break missingId;
      }

      id = R.id.qaOption;
      TextView qaOption = ViewBindings.findChildViewById(rootView, id);
      if (qaOption == null) {
        break missingId;
      }

      id = R.id.qaUrlContainer;
      LinearLayout qaUrlContainer = ViewBindings.findChildViewById(rootView, id);
      if (qaUrlContainer == null) {
        break missingId;
      }

      id = R.id.qaUrlInput;
      // The found view is cast to AppCompatEditText on assignment. A view with this id of another
      // type throws ClassCastException before the null check is reached.
      AppCompatEditText qaUrlInput = ViewBindings.findChildViewById(rootView, id);
      if (qaUrlInput == null) {
        break missingId;
      }

      id = R.id.saveButton;
      ConstraintLayout saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      // rootView was never looked up, so the cast to ConstraintLayout is the only check on its
      // type.
      return new ActivityDevDeploymentBinding((ConstraintLayout) rootView, deploymentControls,
          masterOption, qaOption, qaUrlContainer, qaUrlInput, saveButton);
    }
    // For example, with masterOption and qaUrlInput both absent, the lookup stops at masterOption,
    // so only package:id/masterOption appears in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
