/*
 * Binds the fragment_scanner layout to typed final fields for its camera view, close and flash
 * containers, and flash icon. It has no shutter view. Both inflate overloads create the tree and
 * pass the root to bind. bind returns a binding only after all four children are found, and
 * throws, naming the missing id, otherwise.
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

public final class FragmentScannerBinding implements ViewBinding {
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

  private FragmentScannerBinding(@NonNull RelativeLayout rootView, @NonNull CameraView camera,
      @NonNull RelativeLayout closeButton, @NonNull RelativeLayout flashButton,
      @NonNull ImageView flashButtonImage) {
    this.rootView = rootView;
    this.camera = camera;
    this.closeButton = closeButton;
    this.flashButton = flashButton;
    this.flashButtonImage = flashButtonImage;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentScannerBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses a null parent and no attachment, so the returned root is unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentScannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false here so the bound view is this layout's root. When attachToParent is
    // true, a null parent makes addView throw.
    View root = inflater.inflate(R.layout.fragment_scanner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentScannerBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // Checks run camera, close, flash, then flash image. Only the first absent view is reported.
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

      // The root must be a RelativeLayout, or this cast throws ClassCastException.
      return new FragmentScannerBinding((RelativeLayout) rootView, camera, closeButton, flashButton,
          flashButtonImage);
    }
    // The numeric id is converted to its resource name so the exception identifies the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
