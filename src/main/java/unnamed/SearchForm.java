/*
 * Builds a search form with a text field and an exclusive group of options, and keeps the latest
 * form in a static field. On OK, non-empty text is passed through UrlEncoder.encode and appended
 * to the values entry at the selected option's index, so values needs an entry for each option.
 * Callers poll isActive until it turns false, then read isConfirmed and getResult, and call close
 * to drop the form.
 */
package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class SearchForm extends Form implements CommandListener {
  /**
   * Each call to open replaces this form, so only the latest form answers the static getters.
   */
  private static SearchForm instance;
  private ChoiceGroup choices;
  private TextField input;
  /**
   * Stays null after OK with empty text, and also after Back or Cancel unless an earlier OK set
   * it.
   */
  private String result;
  private String[] values;
  private boolean active;
  private boolean confirmed;
  private Command backCommand;
  private Command okCommand;
  private Command clearCommand;
  private Command copyCommand;
  private Command pasteCommand;
  private Command cancelCommand;

  private SearchForm(String title) {
    super(title);
    // The last argument is the priority.
    this.backCommand = new Command("Назад", Command.BACK, 2);
    this.okCommand = new Command("Ок", Command.OK, 1);
    this.clearCommand = new Command("Очистить", Command.ITEM, 2);
    this.copyCommand = new Command("Копировать", Command.ITEM, 2);
    this.pasteCommand = new Command("Буфер", Command.ITEM, 2);
    this.cancelCommand = new Command("Отмена", Command.ITEM, 2);
    this.addCommand(this.okCommand);
    this.addCommand(this.backCommand);
    this.addCommand(this.clearCommand);
    this.addCommand(this.copyCommand);
    this.addCommand(this.pasteCommand);
    this.addCommand(this.cancelCommand);
    this.setCommandListener(this);
  }

  public final void commandAction(Command command, Displayable display) {
    // OK clears active and sets confirmed even when the field is empty, so a confirmed form can
    // still have a null result.
    if (command == this.okCommand) {
      if (this.input.getString() != null && !"".equals(this.input.getString())) {
        this.result = this.values[this.choices.getSelectedIndex()] + UrlEncoder.encode(this.input.getString());
      } else {
        this.result = null;
      }
      this.active = false;
      this.confirmed = true;
    } else if (command == this.backCommand || command == this.cancelCommand) {
      this.active = false;
    } else if (command == this.copyCommand) {
      // Copy and paste share App.d.clipboard as a clipboard. Paste cuts the text to the
      // field's maximum size.
      App.d.clipboard = this.input.getString();
    } else if (command == this.clearCommand) {
      this.input.setString("");
    } else if (command == this.pasteCommand) {
      this.input.setString(truncate(App.d.clipboard, this.input.getMaxSize()));
    }
  }

  public static String getResult() {
    String text = null;
    // Trims leading and trailing whitespace from the stored result; gives null when there is no
    // form or no result.
    if (instance != null && instance.result != null) {
      text = instance.result.trim();
    }
    return text;
  }

  public static boolean isConfirmed() {
    return instance == null ? false : instance.confirmed;
  }

  public static boolean isActive() {
    return instance == null ? false : instance.active;
  }

  public static Displayable open(String title, String label, int maxLength, String[] options, Image[] icons, String[] values) {
    instance = new SearchForm(title);
    // truncate(null, ...) gives "", so the field starts empty.
    instance.input = new TextField(label, truncate(null, maxLength), maxLength, TextField.ANY);
    // An exclusive group has exactly one option selected.
    instance.choices = new ChoiceGroup("Поисковик", ChoiceGroup.EXCLUSIVE, options, icons);
    instance.append(instance.input);
    instance.append(instance.choices);
    instance.values = values;
    instance.active = true;
    return instance;
  }

  public static void close() {
    instance.input = null;
    instance.choices = null;
    instance = null;
  }

  private static String truncate(String value, int max) {
    if (value == null || value.length() <= max) {
      // The host's TextField.setString throws on null, so an empty clipboard pastes as "".
      return value == null ? "" : value;
    }
    return value.substring(0, max);
  }
}
