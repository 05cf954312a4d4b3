/*
 * Binds the fragment_camera layout to typed final fields for its camera view, close and flash
 * containers, flash icon and shutter image. Both inflate overloads create the view tree and pass
 * its root to bind. bind looks up each required child by id and builds the binding only when all
 * five are found; otherwise it throws, naming the missing id.
 */
package com.obsanix.carbmanager.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.otaliastudios.cameraview.CameraView;
import com.obsanix.carbmanager.R;

public final class FragmentCameraBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final CameraView camera;

  @NonNull
  public final RelativeLayout closeButton;

  @NonNull
  public final RelativeLayout flashButton;

  @NonNull
  public final ImageView flashButtonImage;

  @NonNull
  public final ImageView shutterButton;

  private FragmentCameraBinding(@NonNull RelativeLayout rootView, @NonNull CameraView camera,
      @NonNull RelativeLayout closeButton, @NonNull RelativeLayout flashButton,
      @NonNull ImageView flashButtonImage, @NonNull ImageView shutterButton) {
    this.rootView = rootView;
    this.camera = camera;
    this.closeButton = closeButton;
    this.flashButton = flashButton;
    this.flashButtonImage = flashButtonImage;
    this.shutterButton = shutterButton;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCameraBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the root is neither attached nor given layout params by a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCameraBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach set to false and adds the root below instead, so the view bound is the
    // layout root rather than the parent. When attachToParent is true, parent must be non-null, or
    // addView throws.
    View root = inflater.inflate(R.layout.fragment_camera, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCameraBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // The lookups run in a fixed order: camera, close, flash, flash image, shutter. If several
      // views are absent, only the first in this order is reported.
      id = R.id.camera;
      CameraView camera = ViewBindings.findChildViewById(rootView, id);
      if (camera == null) {
        break missingId;
      }

      id = R.id.close_button;
      RelativeLayout closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.flash_button;
      RelativeLayout flashButton = ViewBindings.findChildViewById(rootView, id);
      if (flashButton == null) {
        break missingId;
      }

      id = R.id.flash_button_image;
      ImageView flashButtonImage = ViewBindings.findChildViewById(rootView, id);
      if (flashButtonImage == null) {
        break missingId;
      }

      id = R.id.shutter_button;
      ImageView shutterButton = ViewBindings.findChildViewById(rootView, id);
      if (shutterButton == null) {
        break missingId;
      }

      // A root that is not a RelativeLayout fails this cast with ClassCastException, not with the
      // missing-view exception.
      return new FragmentCameraBinding((RelativeLayout) rootView, camera, closeButton, flashButton,
          flashButtonImage, shutterButton);
    }
    // getResourceName turns the numeric id into a readable package:id/name string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
