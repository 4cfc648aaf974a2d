/*
 * Search screen of a dictionary viewer. Typed keys go to a SearchField, whose text is searched in
 * the attached Dictionary, and the match positions a ListView of entries drawn below the field.
 * The constructor builds everything with no dictionary. setDictionary later swaps one in,
 * rebuilding the list reader, icon, key map and layout, and, for a non-null dictionary, the whole
 * command set. Painting goes through an off-screen image when the platform does not double buffer,
 * and commands and the fire key open entries, info, help, registration and product screens through
 * the AppMidlet, with failures shown by ErrorAlert.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas is its own CommandListener, so every command added here comes back to commandAction.
 */
public final class DictionaryCanvas extends Canvas implements CommandListener {
    private AppMidlet app;
    private Dictionary dictionary;

    /**
     * The off-screen image and its Graphics are used only when isDoubleBuffered is false;
     * otherwise both stay null and paint draws straight to the screen.
     */
    private Image backBuffer = null;
    private Graphics backGraphics = null;

    /**
     * Icon drawn left of the search field; when it is null, the field takes the full width.
     */
    private Image searchIcon;
    private SearchField searchField;
    private ListView resultView;
    private SearchListener searchListener;

    /**
     * Commands are matched by identity in commandAction; any command not created for the current
     * dictionary and registration state stays null and never matches.
     */
    private Command clearCommand;
    private Command showCommand;
    protected Command registerCommand;
    private Command aboutCommand;
    private Command aboutDictCommand;
    private Command switchDictCommand;
    protected Command buyCommand;
    private Command otherProductsCommand;
    private Command exitCommand;
    private Command helpCommand;

    public DictionaryCanvas(AppMidlet app, Dictionary dictionary) {
        try {
            // A screen-sized back buffer is allocated only without platform double buffering; a
            // failure is just printed, leaving the buffer null so sizeChanged tries again.
            if (!isDoubleBuffered()) {
                backBuffer = Image.createImage(getWidth(), getHeight());
                backGraphics = backBuffer.getGraphics();
            }
        } catch (Exception error) {
            error.printStackTrace();
        }
        // The dictionary is attached later through setDictionary
        this.dictionary = null;
        this.app = app;
        // With no dictionary yet, loadIcon falls back to a bundled search image and loadSearchData
        // does nothing.
        loadIcon();
        // The field must exist before loadSearchData and sizeChanged, which both use it.
        searchField = new SearchField(this);
        loadSearchData();
        searchListener = new SearchListener(this);
        searchField.setListener(searchListener);
        // The list must exist before sizeChanged sets its bounds; for now its reader wraps the
        // null dictionary.
        resultView = new ListView(new DictionaryReader(this.dictionary), this);
        // Called directly to lay out the field and list once both exist.
        sizeChanged(getWidth(), getHeight());
        // With no dictionary, this adds only register and buy (when unregistered), other products,
        // about, help and exit.
        createCommands();
    }

    /**
     * A null argument still rebuilds the list, icon and layout, but leaves the title and commands
     * as they were.
     */
    public final void setDictionary(Dictionary dictionary) {
        this.dictionary = dictionary;
        resultView = new ListView(new DictionaryReader(this.dictionary), this);
        loadIcon();
        loadSearchData();
        sizeChanged(getWidth(), getHeight());
        if (this.dictionary != null) {
            setTitle(this.dictionary.getDictionaryName());
            // Every current command is removed and its field nulled before createCommands, because
            // the set depends on whether a dictionary is attached; about, help and exit need no
            // null check because createCommands always makes them.
            if (clearCommand != null) {
                removeCommand(clearCommand);
            }
            if (showCommand != null) {
                removeCommand(showCommand);
            }
            if (switchDictCommand != null) {
                removeCommand(switchDictCommand);
            }
            if (buyCommand != null) {
                removeCommand(buyCommand);
            }
            if (registerCommand != null) {
                removeCommand(registerCommand);
            }
            if (aboutDictCommand != null) {
                removeCommand(aboutDictCommand);
            }
            if (otherProductsCommand != null) {
                removeCommand(otherProductsCommand);
            }
            removeCommand(aboutCommand);
            removeCommand(helpCommand);
            removeCommand(exitCommand);
            clearCommand = null;
            showCommand = null;
            switchDictCommand = null;
            registerCommand = null;
            buyCommand = null;
            otherProductsCommand = null;
            aboutDictCommand = null;
            aboutCommand = null;
            helpCommand = null;
            exitCommand = null;
            createCommands();
        }
        // Re-runs the search for the current text so the new list starts at the matching entry;
        // this does nothing while the dictionary is null.
        updateResults();
    }

    public final SearchField getSearchField() {
        return this.searchField;
    }

    public final ListView getResultView() {
        return this.resultView;
    }

    /**
     * Finds the dictionary's catalog in the app store by the dictionary source id and hands its
     * search key table and result scripts to the field; skipped until both a dictionary and the
     * field exist.
     */
    private void loadSearchData() {
        Catalog catalog;
        char[][][] searchKeyV;
        String[] searchResultScriptV;

        if ((dictionary != null) && (searchField != null)) {
            DictionaryStore store = (DictionaryStore) app.getStore();
            catalog = store.getCatalog(dictionary.getSource().getId());
            searchKeyV = catalog.getSearchKeys();
            searchResultScriptV = catalog.getResultScripts();
            searchField.setKeyMap(searchKeyV, searchResultScriptV);
        }
    }

    /**
     * Clear, show and (with several products) switch are built only with a dictionary, and
     * register and buy only while app.dictionary is unregistered; other products, about, help and
     * exit are always built. Types and priorities depend on the platform name prefix.
     */
    private void createCommands() {
        String phoneName = System.getProperty("microedition.platform");
        boolean isNokiaPlatform;
        boolean isSonyEricssonPlatform;

        // A missing platform property matches neither prefix, so the generic types and priorities
        // are used.
        isNokiaPlatform = phoneName != null && phoneName.startsWith("Nokia");
        isSonyEricssonPlatform = phoneName != null && phoneName.startsWith("SonyEricsson");
        if (dictionary != null) {
            if (isNokiaPlatform) {
                // Here clear gets the EXIT type; commandAction tests clear before treating EXIT
                // types as quit, so the command still clears.
                clearCommand = new Command(Strings.get(1002), Command.EXIT, 2);
            } else if (!isSonyEricssonPlatform) {
                clearCommand = new Command(Strings.get(1002), Command.SCREEN, 1);
            } else {
                clearCommand = new Command(Strings.get(1002), Command.SCREEN, 2);
            }
            addCommand(clearCommand);
            if (isNokiaPlatform) {
                // A short label for the soft key and a long one for menus.
                showCommand = new Command(Strings.get(1003), Strings.get(1004), Command.SCREEN, 1);
            } else if (!isSonyEricssonPlatform) {
                showCommand = new Command(Strings.get(1003), Strings.get(1004), Command.SCREEN, 2);
            } else {
                showCommand = new Command(Strings.get(1003), Strings.get(1004), Command.SCREEN, 1);
            }
            addCommand(showCommand);
            // Switching dictionaries is offered only when productCatalog holds more than one entry.
            if (app.productCatalog.size() > 1) {
                switchDictCommand = new Command(Strings.get(4000), Command.SCREEN, 9);
                addCommand(switchDictCommand);
            }
        }
        if (!app.dictionary.isRegistered()) {
            registerCommand = new Command(Strings.get(1011), Command.SCREEN, 9);
            addCommand(registerCommand);
            buyCommand = new Command(Strings.get(1013), Command.SCREEN, 9);
            addCommand(buyCommand);
        }

        otherProductsCommand = new Command(Strings.get(1014), Command.SCREEN, 9);
        addCommand(otherProductsCommand);
        if (dictionary != null) {
            aboutDictCommand = new Command(Strings.get(1006), Command.SCREEN, 9);
            addCommand(aboutDictCommand);
        }
        aboutCommand = new Command(Strings.get(1005), Command.SCREEN, 9);
        addCommand(aboutCommand);
        helpCommand = new Command(Strings.get(1009), Command.SCREEN, 9);
        addCommand(helpCommand);
        // Exit is BACK-typed on one platform prefix and EXIT-typed elsewhere; commandAction quits
        // on either type.
        if (isSonyEricssonPlatform) {
            exitCommand = new Command(Strings.get(1007), Command.BACK, 10);
        } else {
            exitCommand = new Command(Strings.get(1007), Command.EXIT, 10);
        }
        addCommand(exitCommand);
        setCommandListener(this);
    }

    protected final void sizeChanged(int w, int h) {
        // The off-screen image follows a new size; the constructor already made one for the first.
        if (!isDoubleBuffered() && (backBuffer == null || backBuffer.getWidth() != getWidth()
                || backBuffer.getHeight() != getHeight())) {
            backBuffer = Image.createImage(getWidth(), getHeight());
            backGraphics = backBuffer.getGraphics();
        }
        // Field height is one text line plus 2 pixels. Example: line height 16, an icon 20 wide
        // and a 240 by 320 canvas give searchHeight 18, the field at (23, 3) sized 214 by 18, and
        // the list at y 23 with height 297.
        int searchHeight = searchField.getLineHeight() + 2;
        // Search field on top, right of the icon; result list below it
        if (searchIcon == null) {
            searchField.setBounds(3, 3, getWidth() - 6, searchHeight);
        } else {
            searchField.setBounds(3 + searchIcon.getWidth(), 3, getWidth() - 6 - searchIcon.getWidth(), searchHeight);
        }
        try {
            // A failure setting the list bounds shows an alert, and the repaint still runs.
            resultView.setBounds(0, searchHeight + 5, getWidth(), getHeight() - (searchHeight + 5));
        } catch (Exception e) {
            ErrorAlert.showError(e, (byte) 1, this);
        }
        repaint();
    }

    protected final void updateResults() {
        MatchResult result;
        String query;
        // Null text is searched as the empty string; the match's start (block) and end (entry)
        // position the list.
        if ((dictionary != null) && (searchField != null)) {
            query = searchField.getText();
            if (query == null) {
                query = "";
            }
            try {
                result = dictionary.search(query, false);
                resultView.selectAt(result.start, result.end);
            } catch (Exception e) {
                ErrorAlert.showError(e, (byte) 1, this);
            }
        }
    }

    private void loadIcon() {
        DictionaryStore store;
        Catalog catalog;
        // The default font height serves as the size class: up to 12 picks small, up to 26 medium,
        // and above that large, so a 16-pixel font picks the medium icon.
        int screenSize;
        final int SCREEN_SMALL = 12;
        final int SCREEN_MEDIUM = 26;
        Font defaultFont;

        defaultFont = Font.getDefaultFont();
        screenSize = defaultFont.getHeight();
        searchIcon = null;
        // The dictionary catalog's icon is tried first; any exception there just falls through to
        // the bundled images.
        if (dictionary != null) {
            try {
                store = (DictionaryStore) app.getStore();
                catalog = store.getCatalog(dictionary.getSource().getId());
                if (screenSize <= SCREEN_SMALL) {
                    searchIcon = catalog.getSmallIcon();
                } else if (screenSize <= SCREEN_MEDIUM) {
                    searchIcon = catalog.getMediumIcon();
                } else {
                    searchIcon = catalog.getLargeIcon();
                }
            } catch (Exception e) {
                searchIcon = null;
            }
        }
        // Bundled images of the same size class are the fallback; if loading fails, the icon stays
        // null and the field spans the width.
        if (searchIcon == null) {
            try {
                if (screenSize <= SCREEN_SMALL) {
                    searchIcon = Image.createImage("/search12.png");
                } else if (screenSize <= SCREEN_MEDIUM) {
                    searchIcon = Image.createImage("/search.png");
                } else {
                    searchIcon = Image.createImage("/search38.png");
                }
            } catch (Exception e) {
                searchIcon = null;
            }
        }
    }

    public final void commandAction(Command command, Displayable src) {
        // Clear is tested first because on one platform it carries the EXIT type and would
        // otherwise quit.
        if (command == clearCommand) {
            searchField.clear();
            return;
        }
        // Any BACK or EXIT command quits the app, which covers the exit command on every platform.
        if (((command.getCommandType() == Command.BACK)
                || (command.getCommandType() == Command.EXIT))) {
            if (app != null) {
                app.notifyDestroyed();
            }
            return;
        }
        // The remaining commands need the app and are matched by identity, each returning once
        // handled.
        if (app != null) {
            if (command == showCommand) {
                showSelectedEntry();
                return;
            }
            if (command == aboutCommand) {
                // About the application and about the dictionary differ only in the second flag;
                // both pass registration data from app.dictionary.
                app.showInfo(dictionary, true, true, app.dictionary.isRegistered(), app.dictionary.getRegistrationInfo());
                return;
            }
            if (command == aboutDictCommand) {
                app.showInfo(dictionary, false, true, app.dictionary.isRegistered(), app.dictionary.getRegistrationInfo());
                return;
            }
            if (command == helpCommand) {
                HelpCanvas helpCanvas;
                // A new help screen is built and its text loaded on each request.
                helpCanvas = new HelpCanvas(app);
                helpCanvas.loadHelpText();
                app.showScreen(helpCanvas);
                return;
            }
            if (command == switchDictCommand) {
                app.showWordList();
                return;
            }
            if (command == exitCommand) {
                app.notifyDestroyed();
                return;
            }
            if (command == registerCommand) {
                app.showRegistration(this, this);
                return;
            }
            if (command == buyCommand) {
                try {
                    app.openProductUrl(dictionary);
                } catch (Exception error) {
                    ErrorAlert.showError(error, (byte) 1, this);
                }
                return;
            }
            if (command == otherProductsCommand) {
                try {
                    app.openProductPage();
                } catch (Exception error) {
                    ErrorAlert.showError(error, (byte) 1, this);
                }
                return;
            }
        }
    }

    protected final void paint(Graphics clientGraphics) {
        Graphics frontGraphics;
        Graphics localGraphics;
        localGraphics = frontGraphics = clientGraphics;
        boolean showIcon;

        // Without platform double buffering, drawing goes to the back buffer, which is copied to
        // the screen in one call at the end.
        if (!isDoubleBuffered()) {
            localGraphics = backGraphics;
        }
        // Only the clip area is cleared to white, so a partial repaint keeps the rest of the
        // buffer.
        localGraphics.setColor(0xffffff);
        localGraphics.fillRect(localGraphics.getClipX(),
                localGraphics.getClipY(), localGraphics.getClipWidth(),
                localGraphics.getClipHeight());
        // Skip the icon when it lies outside the clip area
        if (searchIcon == null) {
            showIcon = false;
        } else if (searchIcon.getWidth() < localGraphics.getClipX()) {
            showIcon = false;
        } else if (searchIcon.getHeight() + 3 < localGraphics.getClipY()) {
            showIcon = false;
        } else {
            showIcon = true;
        }
        if (showIcon) {
            // The icon is centred in a band of font height plus 6: with a 16-pixel font and a
            // 20-pixel icon, h is 22 and the icon top is (1 + 22 - 20) / 2 = 1.
            int h = 6 + localGraphics.getFont().getHeight();
            localGraphics.drawImage(searchIcon, 0,
                    (1 + h - searchIcon.getHeight()) / 2,
                    Graphics.TOP | Graphics.LEFT);
        }
        // The field and then the list rows are drawn over the fill and icon.
        searchField.paint(localGraphics);
        resultView.paintRows(localGraphics);
        if (!isDoubleBuffered()) {
            frontGraphics.drawImage(backBuffer, 0, 0,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    protected final void keyPressed(int keyCode) {
        int gameAction = getGameAction(keyCode);
        // Digit keys are checked by key code before game actions, so they always type into the
        // field, even where a digit maps to UP or DOWN.
        switch (keyCode) {
         case '0':
         case '1':
         case '2':
         case '3':
         case '4':
         case '5':
         case '6':
         case '7':
         case '8':
         case '9':
             searchField.keyPressed(keyCode);
             return;
         // Pound toggles the input mode when the field allows it; otherwise it falls through to
         // game-action handling and then to the field as an ordinary key.
         case KEY_POUND:
             if (searchField.canToggleMode()) {
                 searchField.toggleMode();
                 return;
             }
         default: ;
        }
        switch (gameAction) {
         case DOWN:
         case UP:
             // The field's input is finished before the list scrolls or an entry opens.
             searchField.finishInput();
             try {
                 resultView.scroll(gameAction);
                 repaint();
             } catch (Exception e) {
                 ErrorAlert.showError(e, (byte) 1, this);
             }
             break;
         case FIRE:
             searchField.finishInput();
             showSelectedEntry();
             break;
         default:
             searchField.keyPressed(keyCode);
        }
    }

    protected final void keyRepeated(int keyCode) {
        int gameAction = getGameAction(keyCode);

        // Held digits and a togglable pound key are ignored, so a repeat cannot type extra
        // characters or flip the mode. Held UP or DOWN keeps scrolling, and other keys, fire
        // included, go to the field's keyRepeated.
        switch (keyCode) {
         case '0': case '1': case '2': case '3': case '4':
         case '5': case '6': case '7': case '8': case '9':
             return;
         case KEY_POUND:
             if (searchField.canToggleMode())
                 return;
         default: ;
        }
        switch (gameAction) {
         case DOWN:
         case UP:
             searchField.finishInput();
             try {
                 resultView.scroll(gameAction);
                 repaint();
             } catch (Exception e) {
                 ErrorAlert.showError(e, (byte) 1, this);
             }
             break;
        default:
            searchField.keyRepeated(keyCode);
        }
    }

    private void showSelectedEntry() {
        try {
            if (app.dictionary.isRegistered()) {
                // When registered, the selected index and offset are located in the dictionary,
                // and the entry bytes go to showArticle.
                int index = resultView.getSelectedIndex();
                int offset = resultView.getSelectedOffset();
                Location location = dictionary.locate(index, offset);
                byte[] data = dictionary.readEntryBytes(location);
                app.showArticle(data);
            } else {
                // Unregistered: only words starting with these letters can be opened
                String firstWord;
                firstWord = resultView.getSelectedText();
                // Only a fixed set of first characters opens the entry; any other shows the
                // notice. Empty or null selected text throws, and the outer catch shows it as an
                // error alert.
                switch (firstWord.charAt(0)) {
                case 'A': case 'a':
                case 'ā': case 'à': case 'á': case 'ǎ':
                case '!': case 'А': case 'а': case 'ぁ': case 'あ':
                    int index = resultView.getSelectedIndex();
                    int offset = resultView.getSelectedOffset();
                    Location location = dictionary.locate(index, offset);
                    byte[] data = dictionary.readEntryBytes(location);
                    app.showArticle(data);
                    break;
                default:
                    app.showNotice();
                    break;
               }
            }
        } catch (Exception e) {
            ErrorAlert.showError(e, (byte) 1, this);
        }
    }
}
