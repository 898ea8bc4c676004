/*
 * Shows a 4-by-4 grid of punctuation symbols and inserts the chosen one at the caret of the form's
 * current item. Select inserts the symbol, goes back to the previous screen and notifies the
 * form's item listener. Any other command, or an item whose input type is not 1, 2, 3 or 13, just
 * goes back.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class SymbolPicker extends PagePreviewCanvas implements CommandListener {

   /**
    * Pages are added in this order and getRealIndex indexes the array directly, so a page's
    * position must match its symbol's index.
    */
   private static final char[] SYMBOLS = { '.', '?', '!', ',', ':', ';', '-', '"', '/', '(', ')', '+', '*', '=', '/', '@', '&', '%', '<', '>', '#', '_', '$', '[', ']', '{', '}', '^', '&', '!', '~', '`' };

   private FormCanvas form;

   private AppController app;
   private ScreenStack screenStack;

   public SymbolPicker(FormCanvas form) {
      this.form = form;
      buildSymbols();
   }

   private final void buildSymbols() {

      app = AppController.getInstance();
      screenStack = app.displayController;

      initialized = 1;

      setGrid(4, 4);

      for (int i = 0, n = SYMBOLS.length; i < n; i++) {
         if (SYMBOLS != null && SYMBOLS.length > 0)
            addPage(String.valueOf(SYMBOLS[i]), null);
      }

      resize(4, 4);

      setHeader(null, "Symbols");
      setTopOffset(headerHeight);
      addCommand(AppUi.selectCommand);
      addCommand(AppUi.backCommand);
      setSelectCommand(this, AppUi.selectCommand);
      BaseCanvas.setScrollIcons(AppController.settings.getImage("/downarrow"), AppController.settings.getImage("/uparrow"));
   }

   public final void commandAction(Command c, Displayable d) {

      // input types that accept symbol insertion
      switch (form.currentItem.inputType) {
         case 1:
         case 2:
         case 3:
         case 13:
            if (c == AppUi.selectCommand) {
               // The listener is notified after going back, so it sees the text with the symbol
               // already inserted.
               insertSymbol(SYMBOLS[getRealIndex()]);
               screenStack.back();
               form.itemListener.itemChanged(0, form.currentItem);
               return;
            }
            break;
      }
      screenStack.back();
   }

   private final void insertSymbol(char glyph) {

      StringBuffer buffer;

      switch (form.currentItem.inputType) {
         case 1:
         case 2:
         case 3:
         case 13:

            // Copies the text, inserts the glyph at the caret ("ab" with caret 1 and '@' gives
            // "a@b"), stores it and then moves the caret right past the glyph.
            buffer = new StringBuffer().append(form.currentItem.getTextChars());
            buffer.insert(form.currentItem.caret, glyph);
            form.currentItem.setTextAndCaret(buffer.toString(), false, false);
            form.currentItem.replaceMaskCharAtCaret();
            form.currentItem.caretRight();
            break;
      }

   }

}
