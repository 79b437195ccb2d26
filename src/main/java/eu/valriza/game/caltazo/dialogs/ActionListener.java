/*
 * Callbacks that take a ColorPickerDialog: one when it opens, one passing an action code and an
 * alpha value.
 */
package eu.valriza.game.caltazo.dialogs;

public interface ActionListener
{
  void onUpdate(ColorPickerDialog picker, int action, int alpha);
  void onOpen(ColorPickerDialog picker);
}
