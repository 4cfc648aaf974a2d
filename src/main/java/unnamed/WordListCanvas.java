/*
 * Builds an implicit List from the app's DictionaryStore, one row per stored dictionary in store
 * order, so a row's index is also the store index that AppMidlet.selectProduct receives.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Dictionary switcher: the installed dictionaries by name with the current one selected. Picking
 * one loads it; back returns to the search screen.
 */
public final class WordListCanvas extends List implements CommandListener {
    private AppMidlet app;
    private Command backCommand;

    public WordListCanvas(AppMidlet app, int selectedIndex) {
        super(Strings.get(4000), List.IMPLICIT);
        this.app = app;
        DictionaryStore store = (DictionaryStore) app.getStore();
        for (int i = 0; i < store.getCount(); i++) {
            String name;
            try {
                name = store.getName(i);
            } catch (Exception e) {
                // If reading a name throws, the row shows its 1-based number instead (index 0
                // becomes "1"), so the row count and indexes still match the store.
                name = String.valueOf(i + 1);
            }
            this.append(name, null);
        }
        // An index at or past the end, such as 2 with two dictionaries, is ignored and the list
        // keeps its default selection.
        if (selectedIndex < this.size()) {
            this.setSelectedIndex(selectedIndex, true);
        }
        this.backCommand = new Command(Strings.get(1001), Command.BACK, 1);
        this.addCommand(this.backCommand);
        this.setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        // An IMPLICIT list reports a pick as List.SELECT_COMMAND, and getSelectedIndex then gives
        // the row that was picked.
        if (command == List.SELECT_COMMAND) {
            this.app.selectProduct(this.getSelectedIndex());
        } else if (command == this.backCommand) {
            this.app.showMainScreen();
        }
    }
}
