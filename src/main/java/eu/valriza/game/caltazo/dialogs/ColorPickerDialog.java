/*
 * Shows a dialog with red, green and blue sliders and a preview swatch that start at the colour
 * passed to newInstance. Every slider move rebuilds the colour from all three bars into the color
 * field and repaints the preview. OK passes that field, with the id given to setCallback, to the
 * listener's onUpdate, and Cancel does nothing. setCallback must be called before the dialog is
 * created, because onOpen fires while it is being built.
 */
package eu.valriza.game.caltazo.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import eu.valriza.game.caltazo.R;

/**
 * Picks a colour with red, green and blue sliders, starting from the colour given; OK hands the
 * (opaque) colour to the ActionListener with the id the caller set.
 */
public class ColorPickerDialog extends DialogFragment
{
  private ActionListener listener;
  private int id;
  private int color;

  /**
   * The start colour goes into the arguments bundle, and onCreateDialog reads it back under the
   * same "color" key.
   */
  public static ColorPickerDialog newInstance(int color)
  {
    ColorPickerDialog dialog = new ColorPickerDialog();
    Bundle args = new Bundle();
    args.putInt("color", color);
    dialog.setArguments(args);
    return dialog;
  }

  /**
   * The id is handed back unchanged in onUpdate, so one listener can tell several pickers apart.
   */
  public void setCallback(ActionListener listener, int id)
  {
    this.listener = listener;
    this.id = id;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    int start = getArguments().getInt("color");
    // Only the colour channels are kept and alpha becomes full, so 0x80FF0000 starts the dialog as
    // 0xFFFF0000.
    color = Color.rgb(Color.red(start), Color.green(start), Color.blue(start));
    final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_color_picker, null);
    final View preview = view.findViewById(R.id.color_preview);
    final SeekBar red = (SeekBar) view.findViewById(R.id.color_red);
    final SeekBar green = (SeekBar) view.findViewById(R.id.color_green);
    final SeekBar blue = (SeekBar) view.findViewById(R.id.color_blue);
    // The bars are set before the listener is attached below, so these calls do not fire it; that
    // is why the preview is painted by hand next.
    red.setProgress(Color.red(color));
    green.setProgress(Color.green(color));
    blue.setProgress(Color.blue(color));
    preview.setBackgroundColor(color);

    SeekBar.OnSeekBarChangeListener change = new SeekBar.OnSeekBarChangeListener()
    {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
      {
        // The colour is rebuilt from all three bars rather than only the one that moved, so the
        // field always matches what the sliders show.
        color = Color.rgb(red.getProgress(), green.getProgress(), blue.getProgress());
        preview.setBackgroundColor(color);
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {}

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {}
    };
    red.setOnSeekBarChangeListener(change);
    green.setOnSeekBarChangeListener(change);
    blue.setOnSeekBarChangeListener(change);

    // This runs while the dialog is being built, before it is shown.
    if (listener != null) listener.onOpen(this);

    return new AlertDialog.Builder(getActivity())
        .setTitle(R.string.color_title)
        .setView(view)
        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
          // Sends whatever the sliders last produced, or the opening colour if none was moved.
          if (listener != null) listener.onUpdate(ColorPickerDialog.this, id, color);
        })
        .setNegativeButton(android.R.string.cancel, null)
        .create();
  }
}
