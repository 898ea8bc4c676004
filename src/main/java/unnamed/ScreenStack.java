/*
 * Keeps a history of Displayables for back navigation on a Display. navigateTo pushes the current
 * screen before switching, back pops the latest entry or falls back to the root, and switchTo
 * records currentScreen as it sets the display. The root screen is never pushed here, and setRoot
 * and reset both empty the stack. show changes the display without updating currentScreen.
 */
package unnamed;

import java.util.Stack;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 *
 * Screen navigation stack
 *      
 */
public final class ScreenStack extends Stack {
    private Displayable rootScreen;
    public  Displayable currentScreen;
    public  Display     display;

    public ScreenStack(Display display) {
        this.display = display;
    }

    /**
     * Sets the root/base screen 
     */
    public synchronized final void setRoot(Displayable root) {
        while (elementCount > 0) {
            pop();
        }
        this.rootScreen = root;
    }

    /**
     * Shows the current screen
     */

    public synchronized final void showCurrent() {
        if (this.currentScreen != null) {
            this.display.setCurrent(this.currentScreen);
        }
    }
    

    public synchronized final void show(Displayable screen) {
        display.setCurrent(screen);
    }
    

    public synchronized final void navigateTo(Displayable screen) {
        if (contains(screen)) {
            returnTo(screen);
        } else {
            // On the first navigation currentScreen may still be null, and that null is pushed.
            push(currentScreen);
            switchTo(screen);
        }
    }


    public synchronized final void pushScreen(Displayable displayable) {
        push(displayable);
    }
    

    public synchronized final void reset() {
        while (elementCount > 0) {
            pop();
        }
        if (rootScreen != null) {
            switchTo(rootScreen);
        }
    }

    /**
     * Navigates back to previous screen
     */

    public synchronized final void back() {
        switchTo(!this.empty() ? (Displayable)this.pop() : this.rootScreen);
    }
    

   
    private synchronized Displayable peekScreen() {
        if (!empty()) {
            return (Displayable)peek();
        } else {
            return null;
        }
    }


    public synchronized final void popUntil(Displayable displayable) {
        if (displayable == currentScreen) {
            showCurrent();
            return;
        }
        // Pops the entries above the target, then back pops the target itself and shows it; if the
        // target is absent, the stack empties and back shows the root.
        while (!empty() && displayable != peekScreen()) {
            pop();
        }
        back();
    }

    // Switches to the selected screen
    public final void switchTo(Displayable displayable) {
        currentScreen = displayable;
        display.setCurrent(displayable);
    }
    

    private synchronized void returnTo(Displayable screen) {
        if (screen == currentScreen) {
            showCurrent();
            return;
        }
        // navigateTo calls this only when the screen is on the stack, so the loop ends in back,
        // which pops and shows it; the final switchTo runs only if the search empties the stack.
        while (!empty()) {
            if (screen == peekScreen()) {
                back();
                return;
            }
            pop();
        }
        switchTo(screen);
    }
}
