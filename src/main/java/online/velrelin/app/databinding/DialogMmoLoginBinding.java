/*
 * Binds the dialog_mmo_login layout to two EditTexts, mmoLoginInput and mmoPasswordInput. inflate
 * creates the tree and passes its root to bind, which finds the login field first and then the
 * password field. bind returns a holder only when both exist; otherwise it throws a
 * NullPointerException naming the first missing id.
 */
package online.velrelin.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import online.velrelin.app.R;

public final class DialogMmoLoginBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText mmoLoginInput;

  @NonNull
  public final EditText mmoPasswordInput;

  private DialogMmoLoginBinding(@NonNull LinearLayout rootView, @NonNull EditText mmoLoginInput,
      @NonNull EditText mmoPasswordInput) {
    this.rootView = rootView;
    this.mmoLoginInput = mmoLoginInput;
    this.mmoPasswordInput = mmoPasswordInput;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogMmoLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToRoot stays false so inflate returns the new root for bind. With attachToParent true,
   * parent must be non-null because addView runs on it.
   */
  @NonNull
  public static DialogMmoLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_mmo_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogMmoLoginBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // These id names are camelCase, so a failure reports, for example,
      // online.velrelin.app:id/mmoPasswordInput when only the password field is missing.
      id = R.id.mmoLoginInput;
      EditText mmoLoginInput = ViewBindings.findChildViewById(rootView, id);
      if (mmoLoginInput == null) {
        break missingId;
      }

      id = R.id.mmoPasswordInput;
      EditText mmoPasswordInput = ViewBindings.findChildViewById(rootView, id);
      if (mmoPasswordInput == null) {
        break missingId;
      }

      return new DialogMmoLoginBinding((LinearLayout) rootView, mmoLoginInput, mmoPasswordInput);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
