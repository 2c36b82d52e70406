/*
 * Binds the stg_alert_dialog layout: a LinearLayout root with a title, a message and two
 * MaterialButtons for the negative and positive choices. inflate loads the layout, adds it to a
 * parent only when asked, and then calls bind. bind checks the four ids in the order message,
 * negative, positive, title, and throws on the first absent one, so a binding is either complete
 * or not created.
 */
package online.velrelin.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import online.velrelin.app.R;

public final class StgAlertDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView stgDialogMessage;

  /**
   * Both buttons are typed MaterialButton; a widget of another type under either id throws
   * ClassCastException during bind.
   */
  @NonNull
  public final MaterialButton stgDialogNegative;

  @NonNull
  public final MaterialButton stgDialogPositive;

  @NonNull
  public final TextView stgDialogTitle;

  private StgAlertDialogBinding(@NonNull LinearLayout rootView, @NonNull TextView stgDialogMessage,
      @NonNull MaterialButton stgDialogNegative, @NonNull MaterialButton stgDialogPositive,
      @NonNull TextView stgDialogTitle) {
    this.rootView = rootView;
    this.stgDialogMessage = stgDialogMessage;
    this.stgDialogNegative = stgDialogNegative;
    this.stgDialogPositive = stgDialogPositive;
    this.stgDialogTitle = stgDialogTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static StgAlertDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StgAlertDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the dialog root instead of the parent, so bind
    // starts from the right view.
    View root = inflater.inflate(R.layout.stg_alert_dialog, parent, false);
    // Calling addView here needs a non-null parent when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StgAlertDialogBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.stg_dialog_message;
      TextView stgDialogMessage = ViewBindings.findChildViewById(rootView, id);
      if (stgDialogMessage == null) {
        break missingId;
      }

      // When both buttons are absent, only stg_dialog_negative is reported because it is checked
      // first.
      id = R.id.stg_dialog_negative;
      MaterialButton stgDialogNegative = ViewBindings.findChildViewById(rootView, id);
      if (stgDialogNegative == null) {
        break missingId;
      }

      id = R.id.stg_dialog_positive;
      MaterialButton stgDialogPositive = ViewBindings.findChildViewById(rootView, id);
      if (stgDialogPositive == null) {
        break missingId;
      }

      id = R.id.stg_dialog_title;
      TextView stgDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (stgDialogTitle == null) {
        break missingId;
      }

      // Reached only once all four views are found; the root is then cast to LinearLayout.
      return new StgAlertDialogBinding((LinearLayout) rootView, stgDialogMessage, stgDialogNegative,
          stgDialogPositive, stgDialogTitle);
    }
    // Turns the failing id into its full resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
