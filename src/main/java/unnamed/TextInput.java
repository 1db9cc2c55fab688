/*
 * Shows a full-screen text box and keeps the latest box in a static field that callers poll. On
 * OK, the box's text is stored, or null when it is blank after trimming, and confirmed is set.
 * Back and Cancel only clear active. Callers wait for isActive to turn false, then read
 * isConfirmed and getText, and call close.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

final class TextInput extends TextBox implements CommandListener {
  private static TextInput instance;
  private String text;
  private boolean active;
  private boolean confirmed;
  private Command okCommand;
  private Command backCommand;
  private Command clearCommand;
  private Command cancelCommand;

  private TextInput(String title, String text, int maxLength, int constraints) {
    super(title, text, maxLength, constraints);
    // The last argument is the priority.
    this.backCommand = new Command("Назад", Command.BACK, 2);
    this.okCommand = new Command("Ок", Command.OK, 1);
    this.clearCommand = new Command("Очистить", Command.ITEM, 3);
    this.cancelCommand = new Command("Отмена", Command.ITEM, 3);
    this.addCommand(this.okCommand);
    this.addCommand(this.clearCommand);
    this.addCommand(this.backCommand);
    this.addCommand(this.cancelCommand);
    this.setCommandListener(this);
  }

  public final void commandAction(Command command, Displayable display) {
    if (command == this.okCommand) {
      // The blank check trims the text, but non-blank text is stored with its surrounding spaces.
      if (instance == null || "".equals(instance.getString().trim())) {
        this.text = null;
      } else {
        this.text = instance.getString();
      }
      this.active = false;
      this.confirmed = true;
    } else if (command == this.backCommand || command == this.cancelCommand) {
      this.active = false;
    } else if (command == this.clearCommand) {
      instance.setString(null);
    }
  }

  public static String getText() {
    return instance == null ? null : instance.text;
  }

  public static boolean isConfirmed() {
    return instance == null ? false : instance.confirmed;
  }

  public static boolean isActive() {
    return instance == null ? false : instance.active;
  }

  public static Displayable open(String title, String text, int maxLength, int constraints) {
    try {
      String initialText = text;
      // Text longer than maxLength is cut to fit. If building the box still fails, it is built
      // again with no text.
      if (initialText != null && initialText.length() > maxLength) {
        initialText = initialText.substring(0, maxLength);
      }
      instance = new TextInput(title, initialText, maxLength, constraints);
    } catch (Exception e) {
      instance = new TextInput(title, null, maxLength, constraints);
    }
    instance.active = true;
    // Holds the full text passed in, not the cut copy, so after Back or Cancel getText returns the
    // caller's original text.
    instance.text = text;
    return instance;
  }

  public static void close() {
    if (instance != null) {
      instance = null;
    }
  }
}
