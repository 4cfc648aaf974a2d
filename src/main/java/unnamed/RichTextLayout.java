package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Soft-wrapped rich text renderer
 *
 * Stores formatting commands and plain text and produces wrapped
 * LineLayout entries on demand during paint.
 *
 * Create an instance, call setBounds to define the visible rectangle,
 * append text through the high-level helpers (startBold, setRunAlign, etc.),
 * then paint into a Graphics context
 *
 * Keyboard navigation moves the highlighted anchor backwards/forwards and
 * passes anchor targets to the registered LinkListener
 */
public final class RichTextLayout
{
    /**
     * Characters after which a line may break; isWhitespace compares each character against these
     * four. Wrapping keeps the break character on the line it ends, so its width counts toward
     * that line, and because the non-breaking space is in the list it is a break point here too.
     */
    private static final char[] WHITESPACE = new char[] {
        ' ',        // space
        '\n',       // line feed
        '\t',       // tab
        '\u00A0'    // non-breaking space
    };

    /**
     * All appended text in one string; every command position and every LineLayout start and end
     * is an index into it. It is null until the first append and again after clear.
     */
    private String text;
    /**
     * Formatting commands in the order the builders add them, each holding as position the text
     * length when it was created. The layout loop in paint walks it by index, findCommandIndex
     * binary-searches it by position, and paintLine and paintLineMarked receive it to draw.
     */
    private Vector commands;
    /**
     * Length of text so far; append is the only method that raises it and clear sets it back to 0,
     * so all commands created between two appends share one position.
     */
    private int offset = 0;
    /**
     * Style set (type 1) or clear (type 4) command that is not yet in commands, so that later
     * style calls at the same offset can merge into it. append commits it, and a style call of the
     * other kind commits it before starting its own.
     */
    private BaseBlock pendingCommand = null;
    /**
     * FontTag prepared by setRunAlign or setRunMetrics, or created by flushRun itself, that
     * flushRun adds to commands when text or another command follows.
     */
    private FontTag pendingRun;
    /**
     * Cleared by most builder methods; paint rebuilds lines only while it is false, and scrolling,
     * paging and the viewport bounds of anchor searches ignore lines while it is false.
     */
    private boolean layoutValid;
    /**
     * LineLayout rows from the last layout in top-to-bottom order; each records its text span, y,
     * height, style state and the command index to resume from. Only clear empties it, so paint
     * keeps these rows and lays out again only from the last one onward.
     */
    private Vector lines;
    /**
     * Viewport rectangle in Graphics coordinates, set by setBounds; width is also the wrap width
     * of every line, and height limits which lines paint draws and how far the key handlers
     * scroll.
     */
    private int left;
    private int top;
    private int height;
    private int width;
    /**
     * True between flushRun adding a FontTag and the ParagraphTag that ends that run, so at most
     * one FontTag opens each run; paint checks it to close the final run with insertBreak before
     * layout.
     */
    private boolean runOpen = false;
    /**
     * Index into lines of the topmost drawn line; paint reads lines.elementAt(firstLine) once
     * lines is not empty, so it has to stay below lines.size().
     */
    private int firstLine = 0;
    /**
     * While content is built it is true from openAnchor to closeAnchor; after a layout it is true
     * while an anchor is selected for keyboard navigation. paint sets it to false each time it
     * lays out.
     */
    private boolean inAnchor = false;
    /**
     * Text position of the open anchor while building, or of the selected anchor's LinkTag after
     * navigation; closeAnchor compares it with offset to detect an anchor that received no text.
     */
    private int anchorOffset = 0;
    /**
     * Index in commands of the selected LinkTag; activateAnchor reads that command,
     * paintLineMarked receives the index, and UP and DOWN start the next search from the command
     * beside it.
     */
    private int anchorIndex = 0;
    /**
     * Inclusive range of line indices covered by the selected anchor, set by applySelection and
     * used by paint to choose paintLineMarked for those lines.
     */
    private int selectedFirstLine = 0;
    private int selectedLastLine = 0;
    /**
     * Text position the next anchor search has to pass: forward searches accept only anchors
     * starting after it and backward searches only those starting before it. After a selection it
     * holds the anchor start, after a scroll step a viewport edge, and after a layout 0.
     */
    private int navigationOffset = 0;
    /**
     * Direction of the last UP or DOWN press: 0 after DOWN, initially and after each layout, and 1
     * after UP. handleKey uses it to decide whether navigationOffset still counts as the starting
     * point of a search.
     */
    private byte moveDirection = 0;
    private LinkListener listener = null;
    /**
     * Suppress a second list or quote start and an end without a start within one run; flushRun
     * sets both back to false whenever it opens a new run.
     */
    private boolean listOpen = false;
    private boolean quoteOpen = false;
    /**
     * Metrics for the three standard sizes, given their heights from the device proportional font
     * in the constructor; paint measures with them when the layout state selects the bitmap font
     * at a standard size.
     */
    private BitmapFont smallMetrics;
    private BitmapFont mediumMetrics;
    private BitmapFont largeMetrics;
    /**
     * Tab stop spacing in pixels; at type 13 and 14 commands layout rounds a line's width up to
     * the next multiple of it. The field is read at each such command, so a changed value applies
     * at the next layout.
     */
    public int tabStop;

    /**
     * Creates an empty renderer and primes the size metrics
     */
    public RichTextLayout()
    {
        this.text = null;
        this.pendingCommand = null;
        this.lines = new Vector();
        this.commands = new Vector();
        this.layoutValid = false;
        this.runOpen = false;
        this.firstLine = 0;
        this.inAnchor = false;
        this.anchorOffset = 0;
        this.anchorIndex = 0;
        this.selectedFirstLine = 0;
        this.selectedLastLine = 0;
        this.moveDirection = 0;
        this.listener = null;
        this.listOpen = false;
        this.quoteOpen = false;
        this.smallMetrics = new BitmapFont();
        this.mediumMetrics = new BitmapFont();
        this.largeMetrics = new BitmapFont();
        // Only the height of each device font size is copied into the matching metrics object;
        // these objects replace the device font when paint lays out bitmap-font text of that size.
        this.smallMetrics.setHeight(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight());
        this.mediumMetrics.setHeight(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight());
        this.largeMetrics.setHeight(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight());
        // The value 5 is overwritten at once by the width of four M characters in the medium
        // proportional font, so the tab spacing follows the device font.
        this.tabStop = 5;
        this.tabStop =
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).stringWidth("MMMM");
    }

    /**
     * @return true while an anchor is open or selected
     */
    public final boolean isInAnchor()
    {
        // Before paint this reports an anchor still open from openAnchor; after a layout it
        // reports whether an anchor is selected.
        return this.inAnchor;
    }

    /**
     * Returns the cached metrics object for the supplied font size
     *
     * @param fontSize Font.SIZE_* constant
     * @return cached metrics object, otherwise the medium fallback
     */
    public final BitmapFont metricsFor(int fontSize)
    {
        // paint calls this only when the layout state reports a standard size; any value other
        // than the three constants falls through to the medium object.
        switch (fontSize)
        {
            case Font.SIZE_MEDIUM:
            {
                return this.mediumMetrics;
            }

            case Font.SIZE_SMALL:
            {
                return this.smallMetrics;
            }

            case Font.SIZE_LARGE:
            {
                return this.largeMetrics;
            }
        }

        return this.mediumMetrics;
        
    }

    /**
     * Static helper that creates a new metrics object sized for the given value
     *
     * @param fontSize a size other than the three Font.SIZE_* values (those go to metricsFor),
     *        taken as the height in pixels
     * @return A new object initialized with that height
     */
    public static BitmapFont createMetrics(int fontSize)
    {
        // A new object is created on every call; nothing is cached. Font.getFont refuses any size
        // but the three standard ones, so no device font gives the height here.
        BitmapFont metrics = new SizedBitmapFont();
        // The size value itself becomes the height, which paint then uses as the line height of
        // the text set in that size; paint creates one such object each time it wraps a segment in
        // a non-standard size.
        metrics.setHeight(fontSize);

        return metrics;
        
    }

    /**
     * Attaches an interface to receive anchor triggers from the input
     *
     * @param listener Receiver of activated anchors
     */
    public final void setListener(LinkListener listener)
    {
        // Only one listener is held; a later call replaces it, and with null activateAnchor
        // returns without firing.
        this.listener = listener;
    }

    /**
     * Empties internal buffers so the next layout operation starts from scratch while
     * preserving the metrics objects
     */
    public final void clear()
    {
        // Content, commands and lines are emptied and firstLine returns to the top; bounds,
        // listener, tabStop, runOpen, pendingRun and the list, quote and selection fields are left
        // as they are.
        this.offset = 0;
        this.text = null;
        this.pendingCommand = null;
        // lines has to be emptied here because paint otherwise resumes from the rows left by the
        // previous content.
        this.lines.removeAllElements();
        this.commands.removeAllElements();
        this.layoutValid = false;
        this.firstLine = 0;
        this.inAnchor = false;
    }

    /**
     * Appends plain text to the document. Any pending command is committed first
     *
     * @param str Text to append
     */
    public final void append(String str)
    {
        // Flushing the run before committing the pending style puts the FontTag ahead of that
        // style at the same offset; paint resets the style state at each FontTag, so the reverse
        // order would erase the style.
        this.layoutValid = false;
        this.flushRun();
        if (this.pendingCommand != null)
        {
            this.commands.addElement(this.pendingCommand);
            this.pendingCommand = null;
        }

        // A null text counts as empty; str itself is read below with length(), so it cannot be
        // null.
        this.text = (this.text != null) ? new String(
            new StringBuffer(String.valueOf(this.text))
            .append(str)
            .toString()) : new String(str);
        // Keeping offset equal to the text length gives each later command the position where the
        // following text begins.
        this.offset += str.length();
        
    }

    /**
     * Adds a style flag into the pending style command
     *
     * @param style Style flag bits
     */
    private void addStyleFlag(byte style)
    {
        byte styleMask = style;
        this.layoutValid = false;
        this.flushRun();
        // Consecutive style starts with no text between them merge into one pending command,
        // because it is committed only by append or by a command of another type. Example:
        // startBold then startItalic give one command with flags 3.
        if (this.pendingCommand != null)
        {
            // A pending command of another type is committed unchanged, while a pending set
            // command is replaced by one carrying the union of both flag sets.
            if (this.pendingCommand.getType() != 1)
            {
                this.commands.addElement(this.pendingCommand);
            }
            else
            {
                styleMask = (byte)(styleMask | ((StyleFlagCommand)this.pendingCommand).getFlags());
            }
        }

        // The new command is held rather than added, so it reaches commands only when append or a
        // style call of the other kind commits it.
        this.pendingCommand = new StyleFlagCommand(this.offset, styleMask);
    }

    /**
     * Adds a style flag into the pending style clear command
     *
     * @param style Style flag bits
     */
    private void clearStyleFlag(byte style)
    {
        byte styleMask = style;
        this.layoutValid = false;
        this.flushRun();
        if (this.pendingCommand != null)
        {
            // Same merging as addStyleFlag, but for type 4: endBold followed by endItalic with no
            // text between them leaves one pending clear command with flags 3, and a pending set
            // command is committed first.
            if (this.pendingCommand.getType() != 4)
            {
                this.commands.addElement(this.pendingCommand);
            }
            else
            {
                styleMask = (byte)(styleMask | ((StyleClearCommand)this.pendingCommand).getFlags());
            }
        }

        this.pendingCommand = new StyleClearCommand(this.offset, styleMask);
    }

    /**
     * API-level helpers for toggling inline styles
     */
    public final void startBold()
    {
        // The helpers pass these bits: startBold and endBold 1, startItalic and endItalic 2,
        // startUnderline and endUnderline 8, startStrike and endStrike 16; merged bits are ORed
        // into one command.
        this.addStyleFlag((byte)1);
    }

    public final void endBold()
    {
        this.clearStyleFlag((byte)1);
    }

    public final void startItalic()
    {
        this.addStyleFlag((byte)2);
    }

    public final void endItalic()
    {
        this.clearStyleFlag((byte)2);
    }

    public final void startUnderline()
    {
        // Built inline instead of through addStyleFlag so that merging with a pending set command
        // can also drop bit 16. Example: startStrike then startUnderline with no text between
        // gives 16 | 8 = 24, masked to 8. With no pending set command the command carries bit 8
        // alone.
        byte styleMask = 8;
        this.layoutValid = false;
        this.flushRun();
        if (this.pendingCommand != null)
        {
            if (this.pendingCommand.getType() != 1)
            {
                this.commands.addElement(this.pendingCommand);
            }
            else
            {
                // Flags 8 and 16 exclude each other
                styleMask = (byte)(8 | ((StyleFlagCommand)this.pendingCommand).getFlags());
                styleMask = (byte)(styleMask & (~0x10));
            }
        }

        this.pendingCommand = new StyleFlagCommand(this.offset, styleMask);
    }

    public final void endUnderline()
    {
        this.clearStyleFlag((byte)8);
    }

    public final void startStrike()
    {
        // Mirror of startUnderline: startUnderline then startStrike with no text between leaves
        // one pending command with 8 | 16 = 24 masked to 16.
        byte styleMask = 16;
        this.layoutValid = false;
        this.flushRun();
        if (this.pendingCommand != null)
        {
            if (this.pendingCommand.getType() != 1)
            {
                this.commands.addElement(this.pendingCommand);
            }
            else
            {
                styleMask = (byte)(0x10 | ((StyleFlagCommand)this.pendingCommand).getFlags());
                styleMask = (byte)(styleMask & (~8));
            }
        }

        this.pendingCommand = new StyleFlagCommand(this.offset, styleMask);
    }

    public final void endStrike()
    {
        this.clearStyleFlag((byte)16);
    }

    /**
     * Creates a new text run at the current offset
     */
    private void beginRun()
    {
        // The run records the current offset now even when flushRun commits it later; append
        // flushes the run before it adds any text.
        this.pendingRun = new FontTag(this.offset);
    }

    /**
     * Commits the pending text run (creating one if needed) into the command vector
     */
    private void flushRun()
    {
        // A run stays open until insertBreak, setRunAlign or setRunMetrics ends it, so repeated
        // calls add only one run command.
        if (this.runOpen)
        {
            return;
        }

        // Reached only when no run is open, so the FontTag added below starts a new run.
        this.layoutValid = false;
        if (this.pendingRun == null)
        {
            // Without setRunAlign or setRunMetrics beforehand the run is a FontTag built only from
            // the offset.
            this.beginRun();
        }

        this.commands.addElement(this.pendingRun);
        this.runOpen = true;
        this.pendingRun = null;
        // Opening a run resets the list and quote flags, so beginList or beginQuote in the new run
        // always adds its command even if the previous run had no matching end call.
        this.listOpen = false;
        this.quoteOpen = false;
        
    }

    /**
     * Sets the line alignment of the pending run (1 left, 2 centred, 3 right), closing an open run
     * first
     */
    public final void setRunAlign(byte align)
    {
        // While a run is open it is closed with a ParagraphTag at once and a new pending run
        // begins; further calls before any text or command only change that one pending FontTag.
        if (this.pendingRun == null)
        {
            if (this.runOpen)
            {
                ParagraphTag tag = new ParagraphTag(this.offset);
                this.commands.addElement(tag);
                this.runOpen = false;
            }

            this.beginRun();
        }

        this.pendingRun.setAlign(align);
    }

    /**
     * Overrides horizontal metrics for the pending run
     *
     * @param indent Left padding of every line
     * @param spacing Reserved pixels at the right edge
     * @param margin Extra left padding of the first line
     */
    public final void setRunMetrics(int indent, int spacing, int margin)
    {
        // Shares setRunAlign's handling, so calling both before the text configures one FontTag.
        // paint subtracts indent and spacing from width for every line of the run, and margin as
        // well for the first line after a paragraph boundary.
        if (this.pendingRun == null)
        {
            if (this.runOpen)
            {
                ParagraphTag tag = new ParagraphTag(this.offset);
                this.commands.addElement(tag);
                this.runOpen = false;
            }

            this.beginRun();
        }

        this.pendingRun.setIndentWidth(indent);
        this.pendingRun.setSpacing(spacing);
        this.pendingRun.setMargin(margin);
    }

    /**
     * Ends the current run and inserts a logical paragraph break
     */
    public final void insertBreak()
    {
        // flushRun first makes sure a FontTag precedes the ParagraphTag even for an empty
        // paragraph; for such a paragraph paint adds a blank line of the current font height.
        // Clearing runOpen makes the next builder call open a new run.
        this.layoutValid = false;
        this.flushRun();
        ParagraphTag tag = new ParagraphTag(this.offset);
        this.commands.addElement(tag);
        this.runOpen = false;
        
    }

    /**
     * @param c Character to inspect
     * @return True for whitespace characters
     */
    private static boolean isWhitespace(char c)
    {
        // Linear scan over the break characters; a character outside the list never ends a line
        // before the wrapping falls back to breaking inside a word.
        for (int i = 0; i < WHITESPACE.length; i++)
        {
            if (c == WHITESPACE[i])
            {
                return true;
            }
        }

        return false;
        
    }

    /**
     * Sets the drawing rectangle and invalidates the layout
     */
    public final void setBounds(int left, int top, int width, int height)
    {
        // Commands are dropped while text, offset and lines stay, so formatting added before this
        // call no longer applies; the class comment orders setBounds before any text is appended.
        // firstLine returns to the top.
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.commands.removeAllElements();
        this.layoutValid = false;
        this.firstLine = 0;
    }

    /**
     * Adds a font change command
     *
     * @param font Font size in the low byte; bit 0x100 selects the bitmap font
     */
    public final void addFontChange(int font)
    {
        // As in every single-command builder below, flushRun runs first so the command lands after
        // the run's FontTag at this offset; paint hands the command to the layout state's apply
        // when layout reaches its offset.
        this.layoutValid = false;
        this.flushRun();
        IndentCommand command = new IndentCommand(this.offset, font);
        this.commands.addElement(command);
        
    }

    /**
     * Adds a newline command
     */
    public final void addNewline()
    {
        // Commits the run first so this command follows the run's FontTag; paint handles it when
        // the text before its offset has been wrapped.
        this.layoutValid = false;
        this.flushRun();
        LineBreakCommand command = new LineBreakCommand(this.offset);
        this.commands.addElement(command);
        
    }

    /**
     * Adds a text colour command
     *
     * @param color Colour as 0xRRGGBB
     */
    public final void addColor(int color)
    {
        // The colour is stored with the current offset and takes effect in layout from that point
        // of the text.
        this.layoutValid = false;
        this.flushRun();
        MarkerCommand command = new MarkerCommand(this.offset, color);
        this.commands.addElement(command);
        
    }

    /**
     * Begins an anchor command, closing any anchor still open
     *
     * @param target Target passed to the LinkListener
     * @param displayCode Value stored with the anchor
     */
    public final void openAnchor(String target, int displayCode)
    {
        // Anchors do not nest: an open one is closed first, which removes it if it received no
        // text.
        if (this.inAnchor)
        {
            this.closeAnchor();
        }

        this.layoutValid = false;
        this.flushRun();
        LinkTag tag = new LinkTag(this.offset, target, displayCode);
        this.commands.addElement(tag);
        this.inAnchor = true;
        // anchorOffset records where this anchor starts, so closeAnchor can tell whether any text
        // followed.
        this.anchorOffset = this.offset;
        
    }

    /**
     * Closes the open anchor; an anchor without text is removed
     */
    public final void closeAnchor()
    {
        // flushRun runs even when no anchor is open, so this call can open a run as a side effect.
        this.layoutValid = false;
        this.flushRun();
        if (!this.inAnchor)
        {
            return;
        }

        this.inAnchor = false;
        if (this.offset == this.anchorOffset)
        {
            // No text was added after the anchor started: drop the last anchor command
            int iterator = this.commands.size() - 1;
            // Scanning back from the end removes the most recent LinkTag, the one openAnchor added
            // at this same offset; a target set through setAnchorText is removed with it.
            do
            {
                BaseBlock block = (BaseBlock)this.commands.elementAt(iterator);
                if (block.getType() == 7)
                {
                    this.commands.removeElementAt(iterator);
                    return;
                }

                iterator--;
            }
            while (iterator >= 0);

            return;
        }

        // Anchor contains text, record its end marker
        this.anchorOffset = 0;
        LinkEndTag end = new LinkEndTag(this.offset);
        this.commands.addElement(end);
        
    }

    /**
     * Emits a separator command
     */
    public final void addSeparator()
    {
        // Commits the run first so the separator follows the run's FontTag at this offset.
        this.layoutValid = false;
        this.flushRun();
        SeparatorCommand command = new SeparatorCommand(this.offset);
        this.commands.addElement(command);

    }

    /**
     * Begins a list section
     */
    public final void beginList()
    {
        this.layoutValid = false;
        this.flushRun();
        // flushRun has already run, so in a freshly opened run listOpen is false and the command
        // is always added; within one run a second beginList adds nothing.
        if (this.listOpen)
        {
            return;
        }

        ListStartCommand command = new ListStartCommand(this.offset);
        this.commands.addElement(command);
        this.listOpen = true;
        
    }

    /**
     * Ends the current list (if open)
     */
    public final void endList()
    {
        this.layoutValid = false;
        this.flushRun();
        // Without a beginList in the current run nothing is added.
        if (!this.listOpen)
        {
            return;
        }

        ListEndCommand command = new ListEndCommand(this.offset);
        this.commands.addElement(command);
        this.listOpen = false;
        
    }

    /**
     * Begins a block quotation (if not already open)
     */
    public final void beginQuote()
    {
        this.layoutValid = false;
        this.flushRun();
        // As with lists, a second beginQuote in the same run adds nothing, while a new run always
        // accepts one.
        if (this.quoteOpen)
        {
            return;
        }

        QuoteStartCommand command = new QuoteStartCommand(this.offset);
        this.commands.addElement(command);
        this.quoteOpen = true;
        
    }

    /**
     * Ends the current quote (if open)
     */
    public final void endQuote()
    {
        this.layoutValid = false;
        this.flushRun();
        // Without a beginQuote in the current run nothing is added; the closing command is a
        // SpacerTag.
        if (!this.quoteOpen)
        {
            return;
        }

        SpacerTag command = new SpacerTag(this.offset);
        this.commands.addElement(command);
        this.quoteOpen = false;
        
    }

    /**
     * Scrolls up if possible
     */
    private void scrollUp()
    {
        // Scrolling uses lines, so nothing moves before paint has laid out the current content.
        if (!this.layoutValid)
        {
            return;
        }

        // The first line is already at the top.
        if (this.firstLine <= 0)
        {
            return;
        }

        this.firstLine--;
        
    }

    /**
     * Scrolls down if the remaining lines do not fit into the viewport
     */
    private void scrollDown()
    {
        if (!this.layoutValid)
        {
            return;
        }

        // A firstLine past the last line leaves nothing to scroll.
        if (this.firstLine > this.lines.size() - 1)
        {
            return;
        }

        LineLayout line = (LineLayout)this.lines.elementAt(this.firstLine);
        boolean canScroll = false;
        int lastindex = this.lines.size();
        int baseY = line.y;

        // Scrolls only if some line from firstLine down reaches within 5 pixels of the viewport
        // bottom, matching the 5-pixel gap paint leaves at the top. Example: height 100 and
        // 20-pixel lines at relative tops 0 to 80: the line at 80 ends at 100, which is at least
        // 95, so firstLine advances; if the content ended at 90 it would stay.
        for (int i = this.firstLine; i < lastindex; i++)
        {
            line = (LineLayout)this.lines.elementAt(i);
            if (line.y + line.getHeight() - baseY >= this.height - 5)
            {
                canScroll = true;
                break;
            }
        }

        if (canScroll)
        {
            this.firstLine++;
        }
        
    }

    /**
     * Binary-searches the command vector by text offset
     *
     * @return The first index of a command at position, otherwise the last index probed
     */
    private int findCommandIndex(int position)
    {
        // An empty vector gives 0, which callers then compare with size().
        if (this.commands.size() <= 0)
        {
            return 0;
        }

        int lo = 0;
        int hi = this.commands.size() - 1;
        BaseBlock command = null;
        int half;
        int mid;
        do
        {
            // Halving search over positions; on a hit it walks back to the first command with that
            // position. Example with positions 0, 5, 5, 9: looking for 5 probes index 1, walks
            // back and returns 1; looking for 7 probes 1, 2, 2 and returns 2, a command at 5
            // before the sought position.
            half = (hi - lo) / 2;
            mid = lo + half;
            command = (BaseBlock)this.commands.elementAt(mid);
            if (command.position < position)
            {
                lo = mid;
            }
            else
            {
                if (command.position <= position)
                {
                    // Step back to the first command at this position
                    int first = mid;
                    for (int index = mid; index >= 0 && ((BaseBlock)this.commands.elementAt(index)).position == position; index--)
                    {
                        first = index;
                    }

                    return first;
                }

                hi = mid;
            }
        }
        while (half > 0);
        // With no exact hit the result is the last probed index, which callers use only as a
        // starting point for a scan.
        return mid;
        
    }

    /**
     * Finds the LineLayout whose [start, end] span contains the given offset
     */
    private int findLineIndex(int position)
    {
        // No lines gives 0.
        if (this.lines.size() <= 0)
        {
            return 0;
        }

        int lo = 0;
        int hi = this.lines.size() - 1;
        LineLayout layout = null;
        int half;
        int mid;
        do
        {
            // With two candidates left, the later one wins unless it starts after the position.
            if (hi - lo <= 1)
            {
                layout = (LineLayout)this.lines.elementAt(hi);
                if (layout.getStart() > position)
                {
                    return lo;
                }

                return hi;
            }

            half = (hi - lo + 1) / 2;
            mid = lo + half;
            layout = (LineLayout)this.lines.elementAt(mid);
            if (layout.getStart() > position)
            {
                hi = mid;
            }
            else
            {
                if (layout.getEnd() >= position)
                {
                    return mid;
                }

                lo = mid;
            }
        }
        while (half > 0);
        return mid;
        
    }

    /**
     * Seeks the next visible anchor starting from the specified command and stores it as the selection
     */
    private void seekAnchorForward(int startIndex)
    {
        // Clearing the selection first means the caller sees inAnchor false when no anchor
        // qualifies.
        this.inAnchor = false;
        this.anchorOffset = 0;
        int commandCount = this.commands.size();
        if (startIndex >= commandCount)
        {
            return;
        }

        if (startIndex < 0)
        {
            startIndex = 0;
        }

        BaseBlock command = null;
        // Without a valid layout the search can run up to the last command's position; with one it
        // stops at the end of the last line that fits entirely within height, so only anchors
        // starting in view are found.
        int lastOffset = ((BaseBlock)this.commands.lastElement()).position;
        int lineCount = this.lines.size();

        // Calculate the visible end offset
        if (this.layoutValid && lineCount > 0)
        {
            LineLayout layout = (LineLayout)this.lines.elementAt(this.firstLine);
            int baseY = layout.y;
            for (int i = this.firstLine; i < lineCount; i++)
            {
                layout = (LineLayout)this.lines.elementAt(i);
                if (layout.y + layout.getHeight() - baseY > this.height)
                {
                    break;
                }

                lastOffset = layout.getEnd();
            }
        }

        // Commands are in position order, so the first one past lastOffset ends the scan.
        for (int i = startIndex; i < commandCount; i++)
        {
            command = (BaseBlock)this.commands.elementAt(i);
            if (command.position > lastOffset)
            {
                break;
            }

            // Only anchors starting after navigationOffset qualify, so pressing DOWN again moves past the
            // anchor just selected.
            if (command.getType() == 7 && this.navigationOffset < command.position)
            {
                // Anchor found
                this.inAnchor = true;
                this.anchorOffset = command.position;
                this.anchorIndex = i;
                return;
            }
        }
        
    }

    /**
     * Seeks the previous visible anchor starting from the specified command and stores it as the selection
     */
    private void seekAnchorBackward(int startIndex)
    {
        // As in the forward search, a failed search leaves no anchor selected.
        this.inAnchor = false;
        this.anchorOffset = 0;
        if (startIndex >= this.commands.size())
        {
            return;
        }

        // A start index of 0 or less returns at once without searching.
        if (startIndex <= 0)
        {
            return;
        }

        BaseBlock command = null;
        int minOffset = 0;
        int lineCount = this.lines.size();
        // Anchors starting before the first visible line are not considered; without a valid
        // layout the lower bound is 0.
        if (this.layoutValid && lineCount > 0)
        {
            LineLayout layout = (LineLayout)this.lines.elementAt(this.firstLine);
            minOffset = layout.getStart();
        }

        for (int i = startIndex; i >= 0; i--)
        {
            command = (BaseBlock)this.commands.elementAt(i);
            if (command.position < minOffset)
            {
                break;
            }

            // Only anchors starting before navigationOffset qualify, so pressing UP again moves past the
            // anchor just selected.
            if (command.getType() == 7 && this.navigationOffset > command.position)
            {
                // Anchor found
                this.inAnchor = true;
                this.anchorOffset = command.position;
                this.anchorIndex = i;
                return;
            }
        }
        
    }

    /**
     * @return End offset of the last line that fits into the viewport
     */
    private int visibleEndOffset()
    {
        // Cutoff uses the full height with no 5-pixel margin; without a layout or lines the result
        // is 0.
        int lineCount = this.lines.size();
        int maxOffset = 0;
        if (!this.layoutValid || lineCount <= 0)
        {
            return maxOffset;
        }

        LineLayout layout = (LineLayout)this.lines.elementAt(this.firstLine);
        int baseY = layout.y;
        for (int i = this.firstLine; i < lineCount; i++)
        {
            layout = (LineLayout)this.lines.elementAt(i);
            if (layout.y + layout.getHeight() - baseY > this.height)
            {
                break;
            }

            maxOffset = layout.getEnd();
        }

        return maxOffset;
        
    }

    /**
     * @return Smallest offset that is visible in the current viewport
     */
    private int visibleStartOffset()
    {
        // Without a layout or lines the result is 0; otherwise it is where the first visible line
        // starts.
        int lineCount = this.lines.size();
        int minOffset = 0;
        if (!this.layoutValid || lineCount <= 0)
        {
            return minOffset;
        }

        LineLayout layout = (LineLayout)this.lines.elementAt(this.firstLine);
        minOffset = layout.getStart();
        return minOffset;
        
    }

    /**
     * Highlights the currently selected anchor and scrolls the viewport to follow it
     *
     * @return True if a highlight was applied
     */
    private boolean applySelection()
    {
        if (!this.inAnchor)
        {
            return false;
        }

        // Determine start line of selection
        int startLine = this.findLineIndex(this.anchorOffset);
        int endLine = startLine;
        int startOffset = this.anchorOffset;
        int endOffset = startOffset;

        // Scan to find anchor end offset
        int commandCount = this.commands.size();
        BaseBlock command = null;
        // If no LinkEndTag follows, endOffset stays at the anchor start and the selection covers
        // one line.
        for (int i = this.anchorIndex; i < commandCount; i++)
        {
            command = (BaseBlock)this.commands.elementAt(i);
            if (command.getType() == 8)
            {
                endOffset = command.position;
                break;
            }
        }

        endLine = this.findLineIndex(endOffset);
        // An end line before the start line means the lines do not match the anchor, so the
        // selection is dropped.
        if (endLine < startLine)
        {
            this.inAnchor = false;
            return false;
        }

        int lineCount = this.lines.size();
        int bottomLine = lineCount - 1;
        LineLayout layout = (LineLayout)this.lines.elementAt(this.firstLine);
        int baseY = layout.y;
        // bottomLine becomes the first line from firstLine whose top lies height or more below the
        // first visible line's top, or the last line if there is none; the end-line correction
        // applies only to lines this loop reaches.
        for (int i = this.firstLine; i < lineCount; i++)
        {
            layout = (LineLayout)this.lines.elementAt(i);
            if (i == endLine && layout.getStart() == endOffset)
            {
                // A line starting exactly at the anchor end is not part of the anchor
                if (endLine > startLine)
                {
                    endLine--;
                }
            }

            if (layout.y - baseY >= this.height)
            {
                bottomLine = i;
                break;
            }
        }

        if (endLine < this.firstLine)
        {
            this.firstLine = startLine;
        }
        else if (startLine > bottomLine)
        {
            this.firstLine += endLine - bottomLine;
            if (startLine < this.firstLine)
            {
                this.firstLine = startLine;
            }
        }

        this.selectedFirstLine = startLine;
        this.selectedLastLine = endLine;
        // navigationOffset remembers the selected anchor start, and the next seek begins past it.
        this.navigationOffset = this.anchorOffset;
        return true;
        
    }

    /**
     * Sets the target of the last anchor, unless that anchor was already closed
     *
     * @param url Target string to associate with the anchor
     */
    public final void setAnchorText(String url)
    {
        // With no commands there is no anchor to change.
        if (this.commands.size() <= 0)
        {
            return;
        }

        BaseBlock command = null;
        boolean done = false;
        int iterator = this.commands.size() - 1;
        do
        {
            command = (BaseBlock)this.commands.elementAt(iterator);
            // Searching backwards, the first LinkTag met gets the target and a LinkEndTag met
            // first stops the search, so only an anchor that is open and not yet closed is
            // changed.
            switch (command.getType())
            {
                case 7:
                {
                    ((LinkTag)command).setTarget(url);
                    done = true;
                    break;
                }

                case 8:
                {
                    // Anchor already closed
                    done = true;
                    break;
                }

                default:
                {
                    break;
                }
            }

            iterator--;
            if (done)
            {
                break;
            }
        }
        while (iterator >= 0);

    }

    /**
     * Lays out the text if needed and renders the wrapped lines either with or without highlight
     *
     * @param g Graphics triggering the paint
     */
    public final void paint(Graphics g)
    {
        // The layout block runs once per invalidation; later paints go straight to drawing.
        if (!this.layoutValid)
        {
            if (!this.layoutValid)
            {
                // Before layout an open anchor is closed and an open run gets its closing
                // ParagraphTag, so the final paragraph's text is wrapped and its last line added.
                if (this.inAnchor)
                {
                    this.closeAnchor();
                }

                if (this.runOpen)
                {
                    this.insertBreak();
                }

                if (this.commands.size() > 0)
                {
                    // Start text layout:
                    this.layoutValid = true;
                    LayoutState state = new LayoutState();
                    // Run settings start at indent 0, spacing 0, margin 0 and align 1 and take the
                    // values of each type 5 command; when layout resumes inside a run they keep
                    // these starting values until the next type 5.
                    int indent = 0;
                    int spacing = 0;
                    int margin = 0;
                    byte align = 1;
                    LineLayout line = null;
                    int startOffset = 0;
                    int xOffset = 0;
                    int yOffset = 0;
                    BaseBlock command = null;
                    // atBoundary marks that the next line starts a paragraph and therefore also
                    // gets the run's margin; it is set again by each type 6 command.
                    boolean atBoundary = true;
                    // holder carries the pixel width of the text taken in one wrapping pass.
                    WidthHolder holder = new WidthHolder(0);
                    int firstCommand = 0;
                    // Rows from an earlier layout are extended rather than rebuilt; if the dropped
                    // last row was the only one, startOffset, yOffset and firstCommand stay 0 and
                    // layout starts from the top.
                    if (this.lines.size() > 0)
                    {
                        // Resume after the last complete line
                        line = (LineLayout)this.lines.lastElement();
                        this.lines.removeElementAt(this.lines.size() - 1);
                        if (this.lines.size() > 0)
                        {
                            // Layout continues where the dropped line began: from its start
                            // offset (the end of the line before it), style state, top edge and
                            // first command, so earlier commands are not processed again.
                            startOffset = line.getStart();
                            line.getState().copyTo(state);
                            state.setPosition(startOffset);
                            yOffset = line.y;
                            firstCommand = line.getResumeIndex();
                        }

                        line = null;
                    }

                    BitmapFont localMetrics = null;
                    int commandCount = this.commands.size();
                    // Each command is handled at its offset: when text lies between startOffset
                    // and the command, the switch only sets layOutTextFirst and the block after it
                    // wraps that text and then carries out the command's own effect.
                    for (int i = firstCommand; i < commandCount; i++)
                    {
                        boolean layOutTextFirst = false;
                        command = (BaseBlock)this.commands.elementAt(i);
                        switch (command.getType())
                        {
                            // Type 5 opens a run: its settings take effect, the style state resets
                            // to the run start, and any open line ends at this offset. The text
                            // before it is not wrapped here.
                            case 5:
                            {
                                // Run begin:
                                indent = ((FontTag)command).getIndentWidth();
                                spacing = ((FontTag)command).getSpacing();
                                margin = ((FontTag)command).getMargin();
                                align = ((FontTag)command).getAlign();
                                xOffset = 0;
                                state.reset();
                                state.setPosition(command.position);
                                if (line != null)
                                {
                                    line.setEnd(command.position);
                                    this.lines.addElement(line);
                                    line = null;
                                }

                                break;
                            }

                            case 6:
                            {
                                // Paragraph end; text before it is laid out first
                                if (startOffset < command.position)
                                {
                                    layOutTextFirst = true;
                                    break;
                                }

                                // With the text already consumed an open line just ends here; with
                                // no open line the paragraph is empty and gets a line of the
                                // current font height and zero width, added at once.
                                if (line != null)
                                {
                                    line.setEnd(command.position);
                                    this.lines.addElement(line);
                                    line = null;
                                }
                                else
                                {
                                    int lineIndent = indent;
                                    if (atBoundary)
                                    {
                                        lineIndent = margin + indent;
                                    }

                                    line = new LineLayout(this.width, lineIndent);
                                    Font font = state.getFont();
                                    int lineHeight = font.getHeight();
                                    line.trackDescent(lineHeight - font.getBaselinePosition());
                                    line.setHeight(lineHeight);
                                    line.x = xOffset;
                                    line.y = yOffset;
                                    yOffset += line.getHeight();
                                    line.copyStateTo(state);
                                    line.setStart(command.position);
                                    line.setEnd(command.position);
                                    line.setAlign(align);
                                    line.setWidth(0);
                                    line.setResumeIndex(i);
                                    this.lines.addElement(line);
                                    line = null;
                                }

                                // The next line starts a paragraph and gets the margin.
                                atBoundary = true;
                                break;
                            }

                            case 9:
                            {
                                // Item one line height wide
                                if (startOffset < command.position)
                                {
                                    layOutTextFirst = true;
                                    break;
                                }

                                // An open line grows to the font height if needed, moving all
                                // later lines down by the difference, then takes the item if its
                                // width plus lineHeight fits. Example: room 100, line width 90,
                                // lineHeight 12: 102 exceeds 100, so the line ends before the item
                                // and a new line of width 12 starts.
                                if (line != null)
                                {
                                    int effectiveWidth = this.width - indent - spacing;
                                    if (atBoundary)
                                    {
                                        effectiveWidth -= margin;
                                    }

                                    Font font = state.getFont();
                                    int lineHeight = font.getHeight();
                                    if (line.getHeight() < lineHeight)
                                    {
                                        yOffset += lineHeight - line.getHeight();
                                        line.setHeight(lineHeight);
                                    }

                                    int newWidth = line.getWidth() + lineHeight;
                                    if (newWidth > effectiveWidth)
                                    {
                                        line.setEnd(command.position);
                                        this.lines.addElement(line);
                                        line = null;
                                    }
                                    else
                                    {
                                        line.setWidth(newWidth);
                                    }
                                }

                                // With no open line, or after the one above ended, the item starts
                                // a new line exactly one line height wide.
                                if (line == null)
                                {
                                    int lineIndent = indent;
                                    if (atBoundary)
                                    {
                                        lineIndent = margin + indent;
                                    }

                                    line = new LineLayout(this.width, lineIndent);
                                    Font font = state.getFont();
                                    int lineHeight = font.getHeight();
                                    line.trackDescent(lineHeight - font.getBaselinePosition());
                                    line.setHeight(lineHeight);
                                    line.x = xOffset;
                                    line.y = yOffset;
                                    yOffset += line.getHeight();
                                    line.copyStateTo(state);
                                    line.setStart(command.position);
                                    line.setEnd(command.position);
                                    line.setAlign(align);
                                    line.setWidth(lineHeight);
                                    line.setResumeIndex(i);
                                }

                                break;
                            }

                            case 10:
                            {
                                // Ends the current line
                                if (startOffset < command.position)
                                {
                                    layOutTextFirst = true;
                                    break;
                                }

                                // With no line open nothing happens, so a second command of this
                                // type in a row adds no blank line.
                                if (line != null)
                                {
                                    line.setEnd(command.position);
                                    this.lines.addElement(line);
                                    line = null;
                                }

                                break;
                            }

                            case 13:
                            case 14:
                            {
                                // Tab stop; type 14 also indents the following lines.
                                // Text before the command is laid out first
                                if (startOffset != command.position)
                                {
                                    layOutTextFirst = true;
                                    break;
                                }

                                // The width rounds up to the next multiple of tabStop and always
                                // moves at least one stop: with tabStop 24, width 30 gives (54 /
                                // 24) * 24 = 48 and width 48 gives 72. A stop past the room is
                                // clamped to it and the line continues; for type 14 within range,
                                // xOffset takes the stop and offsets later lines.
                                if (line != null)
                                {
                                    int effectiveWidth = this.width - indent - spacing;
                                    if (atBoundary)
                                    {
                                        effectiveWidth -= margin;
                                    }

                                    int tab = this.tabStop;
                                    int tabCount = (line.getWidth() + tab) / tab;
                                    int finalWidth = tabCount * tab;
                                    if (finalWidth > effectiveWidth)
                                    {
                                        finalWidth = effectiveWidth;
                                    }
                                    else if (command.getType() == 14)
                                    {
                                        xOffset = finalWidth;
                                    }

                                    line.setWidth(finalWidth);
                                    break;
                                }

                                // With no open line a new one starts with exactly one tab stop of
                                // width, and type 14 makes that the offset of the following lines.
                                int lineIndent = indent;
                                if (atBoundary)
                                {
                                    lineIndent = margin + indent;
                                }

                                line = new LineLayout(this.width, lineIndent);
                                Font font = state.getFont();
                                int lineHeight = font.getHeight();
                                line.trackDescent(lineHeight - font.getBaselinePosition());
                                line.setHeight(lineHeight);
                                line.x = xOffset;
                                line.y = yOffset;
                                yOffset += line.getHeight();
                                line.copyStateTo(state);
                                line.setStart(command.position);
                                line.setEnd(command.position);
                                line.setAlign(align);
                                line.setWidth(this.tabStop);
                                line.setResumeIndex(i);
                                if (command.getType() == 14)
                                {
                                    xOffset = this.tabStop;
                                }

                                break;
                            }

                            // Other types, among them the style (1, 4) and anchor (7, 8) commands,
                            // only change the layout state, applied once layout reaches their
                            // offset.
                            default:
                            {
                                if (startOffset == command.position)
                                {
                                    state.apply(command);
                                    break;
                                }

                                layOutTextFirst = true;
                                break;
                            }
                        }

                        if (layOutTextFirst)
                        {
                            // Lay out the text between the current offset and this command
                            int effectiveWidth = this.width - indent - spacing - xOffset;
                            // The margin is taken only on the first line of a paragraph.
                            if (atBoundary)
                            {
                                effectiveWidth -= margin;
                            }

                            Font font = state.getFont();
                            int lineHeight;
                            // Line height comes from the device font, or for the bitmap font from
                            // the cached metrics of a standard size or from new metrics whose
                            // height is the size value itself.
                            if (!state.usesBitmapFont())
                            {
                                lineHeight = font.getHeight();
                            }
                            else
                            {
                                if (state.isStandardSize())
                                {
                                    localMetrics = this.metricsFor(state.getFontSize());
                                }
                                else
                                {
                                    localMetrics = RichTextLayout.createMetrics(state.getFontSize());
                                }

                                lineHeight = localMetrics.getHeight();
                            }

                            // Continuing an open line, the room shrinks by what the line already
                            // holds, and a taller font raises the line and pushes yOffset down by
                            // the difference. Example: a 12-pixel line receiving 16-pixel text
                            // becomes 16 high and later lines move down by 4.
                            if (line != null)
                            {
                                effectiveWidth -= line.getWidth();
                                if (line.getHeight() < lineHeight)
                                {
                                    yOffset += lineHeight - line.getHeight();
                                    line.setHeight(lineHeight);
                                }
                            }
                            else
                            {
                                // A new line at a paragraph boundary gets the margin and clears
                                // atBoundary, so only the first line of a paragraph is indented by
                                // it.
                                if (atBoundary)
                                {
                                    line = new LineLayout(this.width, indent + margin);
                                    atBoundary = false;
                                }
                                else
                                {
                                    line = new LineLayout(this.width, indent);
                                }

                                line.setResumeIndex(i);
                                line.setHeight(lineHeight);
                                line.setAlign(align);
                                line.x = xOffset;
                                line.y = yOffset;
                                yOffset += line.getHeight();
                                line.copyStateTo(state);
                                line.setStart(startOffset);
                            }
                            // trackDescent receives this font's height minus its baseline position
                            // for the line that takes the text.
                            if (!state.usesBitmapFont())
                            {
                                line.trackDescent(lineHeight - font.getBaselinePosition());
                            }
                            else
                            {
                                line.trackDescent(lineHeight - localMetrics.getBaselinePosition());
                            }

                            int lineWidth;
                            // Each pass takes the longest prefix of the remaining text before the
                            // command that fits the room and adds it to the line; if text remains,
                            // the line goes into lines and a continuation line opens. The loop
                            // ends only through the break once startOffset reaches the command.
                            do
                            {
                                String segment = this.text.substring(startOffset, command.position);
                                int segmentLength = segment.length();
                                int scan = 0;
                                int lastBreak = 0;
                                int consumed;
                                holder.width = 0;
                                // When isEmpty is false, a break is allowed only just after a
                                // whitespace character: each prefix ending in whitespace is
                                // measured, the last one that fits is kept, or the whole segment
                                // if it fits. Example: 10-pixel characters, 50 pixels of room, "ab
                                // cd ef" gives "ab " of 30 pixels, since "ab cd " needs 60.
                                if (!line.isEmpty())
                                {
                                    // Break only after whitespace
                                    if (!state.usesBitmapFont())
                                    {
                                        while (true)
                                        {
                                            if (scan >= segmentLength || RichTextLayout.isWhitespace(segment.charAt(scan)))
                                            {
                                                if (scan == segmentLength)
                                                {
                                                    int fullWidth = font.stringWidth(segment);
                                                    if (fullWidth <= effectiveWidth)
                                                    {
                                                        holder.width = fullWidth;
                                                    }

                                                    // If nothing fits, consumed is 0 and holder.width 0,
                                                    // so the line is kept unchanged and the text is
                                                    // tried again on a fresh line, where the other
                                                    // branch guarantees progress.
                                                    consumed = fullWidth > effectiveWidth ? lastBreak : segmentLength;
                                                }
                                                else
                                                {
                                                    int partWidth = font.substringWidth(segment, 0, scan + 1);
                                                    if (effectiveWidth < partWidth)
                                                    {
                                                        consumed = lastBreak;
                                                    }
                                                    else
                                                    {
                                                        scan++;
                                                        lastBreak = scan;
                                                        holder.width = partWidth;
                                                        if (scan < segmentLength)
                                                        {
                                                            continue;
                                                        }

                                                        consumed = lastBreak;
                                                    }
                                                }

                                                break;
                                            }

                                            scan++;
                                        }
                                    }
                                    else
                                    {
                                        // Same whitespace-only rule as above, measured with the
                                        // bitmap metrics.
                                        while (true)
                                        {
                                            if (scan >= segmentLength || RichTextLayout.isWhitespace(segment.charAt(scan)))
                                            {
                                                if (scan == segmentLength)
                                                {
                                                    int fullWidth = localMetrics.stringWidth(segment);
                                                    if (fullWidth <= effectiveWidth)
                                                    {
                                                        holder.width = fullWidth;
                                                    }

                                                    consumed = fullWidth > effectiveWidth ? lastBreak : segmentLength;
                                                    break;
                                                }

                                                int partWidth = localMetrics.substringWidth(segment, 0, scan + 1);
                                                if (effectiveWidth < partWidth)
                                                {
                                                    consumed = lastBreak;
                                                    break;
                                                }

                                                scan++;
                                                lastBreak = scan;
                                                holder.width = partWidth;
                                                if (scan >= segmentLength)
                                                {
                                                    consumed = lastBreak;
                                                    break;
                                                }
                                            }
                                            else
                                            {
                                                scan++;
                                            }
                                        }
                                    }
                                }
                                else
                                {
                                    // Break after whitespace, or inside a word when none fits
                                    if (!state.usesBitmapFont())
                                    {
                                        // For a line where isEmpty is true, whitespace breaks are
                                        // tried first as above, but a first word wider than the
                                        // room is split.
                                        while (true)
                                        {
                                            if (scan >= segmentLength || RichTextLayout.isWhitespace(segment.charAt(scan)))
                                            {
                                                int partWidth;
                                                if (scan == segmentLength)
                                                {
                                                    partWidth = font.stringWidth(segment);
                                                }
                                                else
                                                {
                                                    partWidth = font.substringWidth(segment, 0, scan + 1);
                                                }

                                                fit:
                                                {
                                                    if (effectiveWidth < partWidth)
                                                    {
                                                        // When not even the first word fits, characters are
                                                        // dropped from its end one at a time until a prefix
                                                        // fits, and the break goes there.
                                                        if (lastBreak == 0)
                                                        {
                                                            do
                                                            {
                                                                scan--;
                                                                int charsWidth = font.substringWidth(segment, 0, scan + 1);
                                                                if (charsWidth <= effectiveWidth)
                                                                {
                                                                    holder.width = charsWidth;
                                                                    consumed = scan;
                                                                    break fit;
                                                                }
                                                            }
                                                            while (scan > 0);

                                                            consumed = 0;
                                                        }
                                                        else
                                                        {
                                                            consumed = lastBreak;
                                                        }
                                                    }
                                                    else
                                                    {
                                                        if (scan < segmentLength)
                                                        {
                                                            scan++;
                                                        }

                                                        lastBreak = scan;
                                                        holder.width = partWidth;
                                                        if (scan < segmentLength)
                                                        {
                                                            continue;
                                                        }

                                                        consumed = lastBreak;
                                                    }
                                                }

                                                break;
                                            }

                                            scan++;
                                        }
                                    }
                                    else
                                    {
                                        // Same rule as the device-font branch above, measured with
                                        // the bitmap metrics.
                                        while (true)
                                        {
                                            if (scan >= segmentLength || RichTextLayout.isWhitespace(segment.charAt(scan)))
                                            {
                                                int partWidth;
                                                if (scan == segmentLength)
                                                {
                                                    partWidth = localMetrics.stringWidth(segment);
                                                }
                                                else
                                                {
                                                    partWidth = localMetrics.substringWidth(segment, 0, scan + 1);
                                                }

                                                fit:
                                                {
                                                    if (effectiveWidth < partWidth)
                                                    {
                                                        if (lastBreak == 0)
                                                        {
                                                            do
                                                            {
                                                                scan--;
                                                                int charsWidth = localMetrics.substringWidth(segment, 0, scan + 1);
                                                                if (charsWidth <= effectiveWidth)
                                                                {
                                                                    holder.width = charsWidth;
                                                                    consumed = scan;
                                                                    break fit;
                                                                }
                                                            }
                                                            while (scan > 0);

                                                            consumed = 0;
                                                        }
                                                        else
                                                        {
                                                            consumed = lastBreak;
                                                        }
                                                    }
                                                    else
                                                    {
                                                        if (scan < segmentLength)
                                                        {
                                                            scan++;
                                                        }

                                                        lastBreak = scan;
                                                        holder.width = partWidth;
                                                        if (scan < segmentLength)
                                                        {
                                                            continue;
                                                        }

                                                        consumed = lastBreak;
                                                    }
                                                }

                                                break;
                                            }

                                            scan++;
                                        }
                                    }

                                    // At least one character is taken, even when a single
                                    // character is wider than the room, so every pass advances
                                    // startOffset and the wrapping loop ends.
                                    if (consumed == 0)
                                    {
                                        consumed = 1;
                                    }
                                }

                                // Current segment layout
                                lineWidth = line.getWidth() + holder.width;
                                line.setWidth(lineWidth);
                                // The line's end follows startOffset, so each line ends where its
                                // text stops.
                                startOffset += consumed;
                                line.setEnd(startOffset);
                                if (startOffset == command.position)
                                {
                                    break;
                                }

                                // Text remains, so the filled line is kept and a continuation line
                                // opens at the plain indent without margin, with room of width
                                // minus indent, spacing and xOffset.
                                this.lines.addElement(line);
                                effectiveWidth = this.width - indent - spacing - xOffset;
                                atBoundary = false;
                                line = new LineLayout(this.width, indent);
                                if (!state.usesBitmapFont())
                                {
                                    line.trackDescent(lineHeight - font.getBaselinePosition());
                                }
                                else
                                {
                                    line.trackDescent(lineHeight - localMetrics.getBaselinePosition());
                                }
                                line.setResumeIndex(i);
                                line.setHeight(lineHeight);
                                line.x = xOffset;
                                line.y = yOffset;
                                // Each new line takes the running yOffset as its y, which then
                                // grows by the line's height.
                                yOffset += line.getHeight();
                                line.copyStateTo(state);
                                line.setStart(startOffset);
                                line.setAlign(align);
                            }
                            while (startOffset <= command.position);

                            // The last pass measured against the room left after the width the
                            // line had before it; from here effectiveWidth is the whole line's room,
                            // as in the switch above.
                            effectiveWidth += lineWidth - holder.width;

                            // With the text wrapped, the command's own effect follows, matching
                            // the switch case of the same type.
                            if (command.getType() == 6)
                            {
                                // Paragraph end
                                if (line != null)
                                {
                                    this.lines.addElement(line);
                                    line = null;
                                }

                                atBoundary = true;
                            }
                            else if (command.getType() == 10)
                            {
                                if (line != null)
                                {
                                    this.lines.addElement(line);
                                    line = null;
                                }
                            }
                            else if (command.getType() == 9)
                            {
                                if (line != null)
                                {
                                    // The item is measured against the whole line's room using the
                                    // height of the text just wrapped; if it does not fit, the
                                    // line ends before the item.
                                    if (lineWidth + lineHeight > effectiveWidth)
                                    {
                                        line.setEnd(command.position);
                                        this.lines.addElement(line);
                                        line = null;
                                    }
                                    else
                                    {
                                        line.setWidth(line.getWidth() + lineHeight);
                                    }
                                }

                                // The new line for the item uses the plain indent, as any line
                                // after the first of a paragraph.
                                if (line == null)
                                {
                                    line = new LineLayout(this.width, indent);
                                    if (!state.usesBitmapFont())
                                    {
                                        line.trackDescent(lineHeight - font.getBaselinePosition());
                                    }
                                    else
                                    {
                                        line.trackDescent(lineHeight - localMetrics.getBaselinePosition());
                                    }

                                    line.setHeight(lineHeight);
                                    line.x = xOffset;
                                    line.y = yOffset;
                                    yOffset += line.getHeight();
                                    line.copyStateTo(state);
                                    line.setStart(command.position);
                                    line.setEnd(command.position);
                                    line.setAlign(align);
                                    line.setWidth(lineHeight);
                                    line.setResumeIndex(i);
                                }
                            }
                            else if (command.getType() == 13 || command.getType() == 14)
                            {
                                // Here a stop past the room ends the line at the full room width,
                                // where the switch case only clamps it. Example: tabStop 24, room
                                // 80, lineWidth 75: (99 / 24) * 24 = 96 exceeds 80, so the line is
                                // set to 80 and ended.
                                if (line != null)
                                {
                                    int tab = this.tabStop;
                                    int tabCount = (lineWidth + tab) / tab;
                                    int finalWidth = tabCount * tab;
                                    if (finalWidth > effectiveWidth)
                                    {
                                        // Tab stop does not fit: end the line
                                        line.setWidth(effectiveWidth);
                                        line.setEnd(command.position);
                                        this.lines.addElement(line);
                                        line = null;
                                    }
                                    else
                                    {
                                        line.setWidth(finalWidth);
                                        if (command.getType() == 14)
                                        {
                                            xOffset = finalWidth;
                                        }
                                    }
                                }
                            }
                            else
                            {
                                // Other types take effect now, after the text before them was
                                // wrapped with the previous state.
                                state.apply(command);
                            }
                        }
                    }

                    // Selection and navigation state are cleared after each layout, so the next
                    // key press starts a fresh search with moveDirection 0.
                    this.inAnchor = false;
                    this.anchorOffset = 0;
                    this.navigationOffset = 0;
                    this.moveDirection = 0;
                }
                else
                {
                    // With no commands there is nothing to lay out; marking the layout valid keeps
                    // later paints from retrying.
                    this.layoutValid = true;
                }
            }
        }

        int lineCount = this.lines.size();
        // Drawing needs at least one line, and firstLine has to index one of them.
        if (lineCount <= 0)
        {
            return;
        }

        // The viewport is filled white within the intersection of the current clip and the
        // viewport; the previous clip is restored at the end so the caller's later drawing is
        // unaffected.
        g.setColor(0xFFFFFF);
        LineLayout line = null;
        int baseY = 0;
        int previousX = g.getClipX();
        int previousY = g.getClipY();
        int previousWidth = g.getClipWidth();
        int previousHeight = g.getClipHeight();
        g.clipRect(this.left, this.top, this.width, this.height);
        g.fillRect(this.left, this.top, this.width, this.height);
        line = (LineLayout)this.lines.elementAt(this.firstLine);
        baseY = line.y;
        // shiftY is top + 5 - baseY: with top 20 and the first visible line at y 300 it is -275,
        // and 300 - 275 = 25, 5 pixels below top.
        int shiftY = this.top + 5 - baseY;
        if (!this.inAnchor)
        {
            // Drawing stops at the first line whose top lies height - 5 or more below the first
            // visible line's top; a line starting above that and running past the bottom is cut
            // off by the clip.
            for (int i = this.firstLine; i < lineCount; i++)
            {
                line = (LineLayout)this.lines.elementAt(i);
                if (line.y - baseY >= this.height - 5)
                {
                    break;
                }

                line.paintLine(this, g, this.left, shiftY, this.text, this.commands);
            }
        }
        else
        {
            for (int i = this.firstLine; i < lineCount; i++)
            {
                line = (LineLayout)this.lines.elementAt(i);
                if (line.y - baseY >= this.height - 5)
                {
                    break;
                }

                // Lines from selectedFirstLine to selectedLastLine, set by applySelection, are drawn with the
                // selected anchor highlighted.
                if (i >= this.selectedFirstLine && i <= this.selectedLastLine)
                {
                    line.paintLineMarked(this, g, this.left, shiftY, this.text, this.commands, this.anchorIndex);
                }
                else
                {
                    line.paintLine(this, g, this.left, shiftY, this.text, this.commands);
                }
            }
        }

        g.setClip(previousX, previousY, previousWidth, previousHeight);
        
    }

    /**
     * Fires the LinkListener callback if there is an active anchor and listener registered
     */
    public final void activateAnchor()
    {
        // Without a listener or a selection nothing fires.
        if (this.listener == null)
        {
            return;
        }

        if (!this.inAnchor)
        {
            return;
        }

        // The command at anchorIndex has to be a LinkTag; otherwise nothing fires.
        BaseBlock block = (BaseBlock)this.commands.elementAt(this.anchorIndex);
        if (block.getType() != 7)
        {
            return;
        }

        LinkTag command = (LinkTag)block;
        String url = null;
        if (command == null)
        {
            url = null;
        }
        else if (command.getTarget().length() <= 0)
        {
            // No target: the anchor text itself is passed on
            int start = command.position;
            // With no target, the text from the LinkTag's position to the first LinkEndTag after
            // it is sent; findCommandIndex finds the first command at that position and the scan
            // starts past it. Without an end tag, end stays at start and the query is an empty
            // string.
            int index = this.findCommandIndex(start) + 1;
            int commandCount = this.commands.size();
            int end = start;
            BaseBlock item = null;
            for (int i = index; i < commandCount; i++)
            {
                item = (BaseBlock)this.commands.elementAt(i);
                if (item.getType() == 8)
                {
                    end = item.position;
                    break;
                }
            }

            url = this.text.substring(start, end);
        }
        else
        {
            // A non-empty target is sent as a new String with the same characters.
            url = new String(command.getTarget());
        }

        // Trigger listener
        this.listener.submitQuery(url);
        
    }

    /**
     * Handles navigation keys for cycling through anchors and scrolling the viewport
     *
     * @param gameAction Canvas game action
     */
    public final void handleKey(int gameAction)
    {
        int start = 0;
        int index = 0;
        int baseY = 0;
        LineLayout line = null;
        switch (gameAction)
        {
            case Canvas.UP:
            {
                // Anchor before
                if (this.inAnchor && (this.moveDirection == 0 || this.navigationOffset >= this.anchorOffset))
                {
                    // A LinkTag at command 0 has no command before it, so the selection is
                    // dropped.
                    if (this.anchorIndex == 0)
                    {
                        // Start of document
                        this.inAnchor = false;
                    }
                    else
                    {
                        this.seekAnchorBackward(this.anchorIndex - 1);
                    }
                }
                else
                {
                    // Seek backwards from the end of the viewport
                    start = this.visibleEndOffset();
                    if (this.moveDirection == 1 && this.navigationOffset < start)
                    {
                        start = this.navigationOffset;
                    }

                    this.seekAnchorBackward(this.findCommandIndex(start));
                }

                this.moveDirection = 1;
                if (!this.inAnchor)
                {
                    // No anchor found: navigationOffset marks the viewport start before scrolling one
                    // line, so the next search starts there.
                    this.navigationOffset = this.visibleStartOffset();
                    this.scrollUp();
                }
                else
                {
                    // A found anchor is highlighted and scrolled into view by applySelection,
                    // which also records its start in navigationOffset.
                    this.applySelection();
                }
                break;

            }

            case Canvas.DOWN:
            {
                // Anchor after
                if (this.inAnchor)
                {
                    // Searching resumes at the command after the selected LinkTag; past the last
                    // command the selection is dropped.
                    index = this.anchorIndex + 1;
                    if (index >= this.commands.size())
                    {
                        this.inAnchor = false;
                    }
                    else
                    {
                        this.seekAnchorForward(index);
                    }
                }
                else
                {
                    // Seek forwards from the start of the viewport
                    start = this.visibleStartOffset();
                    // Without a selection, the search starts at the viewport start, or at navigationOffset
                    // when an earlier DOWN stopped below it.
                    if (this.moveDirection == 0 && this.navigationOffset > start)
                    {
                        start = this.navigationOffset;
                    }

                    // findCommandIndex may return a command just before the start position; the
                    // forward scan still accepts only anchors past navigationOffset that begin
                    // within the view.
                    this.seekAnchorForward(this.findCommandIndex(start));
                }

                this.moveDirection = 0;
                if (!this.inAnchor)
                {
                    // No anchor found: navigationOffset marks the viewport end before scrolling one line.
                    this.navigationOffset = this.visibleEndOffset();
                    this.scrollDown();
                }
                else
                {
                    // As for UP, the found anchor is highlighted and brought into view, and
                    // navigationOffset moves to its start.
                    this.applySelection();
                }
                break;

            }

            case Canvas.LEFT:
            {
                // Page up
                if (!layoutValid)
                {
                    return;
                }

                // Paging needs firstLine to index an existing line.
                if (this.firstLine < 0 || this.firstLine >= this.lines.size())
                {
                    return;
                }

                line = (LineLayout)this.lines.elementAt(this.firstLine);
                baseY = line.y;
                boolean found = false;
                for (int i = this.firstLine; i >= 0; i--)
                {
                    line = (LineLayout)this.lines.elementAt(i);
                    if (baseY - line.y > this.height - 5)
                    {
                        found = true;
                        break;
                    }

                    this.firstLine = i;
                }

                if (!found)
                {
                    this.firstLine = 0;
                }
                break;

            }

            case Canvas.RIGHT:
            {
                // Page down
                if (!this.layoutValid)
                {
                    return;
                }

                if (this.firstLine > this.lines.size() - 1)
                {
                    return;
                }

                line = (LineLayout)this.lines.elementAt(this.firstLine);
                int lineCount = this.lines.size();
                baseY = line.y;
                // Page down: firstLine advances to the last line whose top lies within height - 5
                // pixels of the current first line, 4 lines for 20-pixel lines and height 100. The
                // step depends on distance alone, so repeated presses can bring the last line to
                // the top.
                for (int i = this.firstLine; i < lineCount; i++)
                {
                    line = (LineLayout)this.lines.elementAt(i);
                    if (line.y - baseY > this.height - 5)
                    {
                        break;
                    }

                    this.firstLine = i;
                }
                break;

            }

            case Canvas.FIRE:
            {
                // FIRE sends the selected anchor to the listener; without a selection nothing
                // happens.
                this.activateAnchor();
                break;

            }

            default:
            {
                break;
            }
        }

    }

    /**
     * Scrolls by one line on a key repeat
     *
     * @param gameAction Canvas game action
     */
    public final void handleKeyRepeat(int gameAction)
    {
        // Scrolls one line per repeat whether or not an anchor is selected; handleKey has already
        // acted on the press.
        switch (gameAction)
        {
            case Canvas.UP:
            {
                this.scrollUp();
                break;
            }

            case Canvas.DOWN:
            {
                this.scrollDown();
                break;
            }

            default:
                break;
        }
    }
}
