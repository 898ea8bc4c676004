/*
 * Paints a singleton one-line status bar. It draws a background, an optional left icon, centered
 * ellipsized text, a network-activity icon at the right edge, and a bottom border line. setAccount
 * loads the account's two activity frames and calls layout, which derives the bar height and the
 * icon and text positions from the small font and the first frame. setBarY moves the bar and lays
 * it out again. paint expects setAccount to have loaded the frames first. start, stop and reset
 * set the animation flags, and while animating each paint call advances the frame cycle once.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ts.im.ui.IM;

public final class StatusBar {
   private static StatusBar instance = null;
   /**
    * Larger of font height and first-frame height, plus the border line width.
    */
   public int barHeight = 0;
   public int barY = 0;
   /**
    * Screen width minus the activity icon width.
    */
   private int contentWidth = 0;
   private Font font;
   private int backColor = 0;
   private int textColor;
   private int defaultTextColor = 16777215;
   private String statusText;
   /**
    * When non-null, shown in place of statusText.
    */
   private String lastSender;
   /**
    * Index 0 holds "nw_activity2", drawn when idle; index 1 holds "nw_activity1", used as the
    * alternate frame.
    */
   private Vector iconFrames;
   private int rightInset = 0;
   public boolean animating = false;
   private int frameIndex = 0;
   private int frameCounter = 0;
   private int iconY = 0;
   private int textY = 0;
   /**
    * When true, the next drawAnimatedIcon restarts the frame cycle from zero.
    */
   private boolean restartAnimation = true;
   private int textAreaWidth = 0;
   private int borderColor = 0;
   private int lineWidth = 1;
   private int iconWidth = 0;
   private Account account;
   private int screenWidth = 0;
   private Image rightIcon;
   public Image leftIcon = null;

   private StatusBar() {
      this.iconFrames = new Vector(2);
   }

   /**
    * Replaces both frames with images under "/" plus the account's protocol and copies the
    * account's last sender, so the bar shows that account.
    */
   public final void setAccount(Account account) {
      this.account = account;
      AppStorage storage = AppController.settings;
      String iconSuffix = "/" + account.protocol;
      this.iconFrames.removeAllElements();
      this.iconFrames.addElement(storage.getImage(iconSuffix + "/nw_activity2"));
      this.iconFrames.addElement(storage.getImage(iconSuffix + "/nw_activity1"));
      this.lastSender = this.account.lastSender;
      this.layout();
   }

   public final void setRightInset(boolean rightGradient) {
      // Pixels kept free at the right: read from settings when true, otherwise 0.
      this.rightInset = rightGradient?AppController.settings.getIntAt(StatusCodes.statusBarRightInset, 10):0;
   }

   public final void layout() {
      // With no frames loaded, all geometry stays as it was and only the colors are refreshed.
      if(!this.iconFrames.isEmpty()) {
         this.iconWidth = ((Image)this.iconFrames.elementAt(0)).getWidth();
         this.screenWidth = BaseCanvas.screenWidth;
         this.contentWidth = this.screenWidth - this.iconWidth;
         this.font = AppUi.smallFont;
         int fontHeight = this.font.getHeight();
         int iconHeight = ((Image)this.iconFrames.elementAt(0)).getHeight();
         // Example: font height 14 and icon height 12 give barHeight 15, so iconY is barY+7 (the
         // bar's middle).
         this.barHeight = fontHeight > iconHeight?fontHeight:iconHeight;
         this.barHeight += this.lineWidth;
         this.iconY = this.barY + this.barHeight / 2;
         // Centers the font box vertically; the check below pushes the text down by half of any
         // larger bottom gap.
         this.textY = this.barY + (this.barHeight - fontHeight) / 2;
         int topGap = this.textY - this.barY;
         int bottomGap = this.barHeight - (this.textY + fontHeight);
         if(topGap < bottomGap) {
            this.textY += bottomGap - topGap >> 1;
         }

         // Leaves a 2-pixel margin on each side of the text area.
         this.textAreaWidth = this.contentWidth - 2 - 2;
      }

      // Colors are re-read from settings on every layout, and the text color goes back to its
      // default.
      this.backColor = AppController.settings.getHex("HCBG");
      this.defaultTextColor = AppController.settings.getHex("HCF");
      this.textColor = this.defaultTextColor;
   }

   public static StatusBar getInstance() {
      if(instance == null) {
         instance = new StatusBar();
      }

      return instance;
   }

   public final void setBarY(int barY) {
      this.barY = barY;
      this.layout();
   }

   /**
    * Only changes the visible text for the displayed account; the account keeps its own copy
    * unless its loginState is 1.
    */
   public final void setLastSender(String lastSender, Account account) {
      if(account == this.account) {
         this.lastSender = lastSender;
         this.textColor = this.defaultTextColor;
      }

      if(account.loginState != 1) {
         account.lastSender = lastSender;
      }

   }

   public final void setStatusText(String statusText, Account account) {
      if(this.account == account) {
         this.statusText = statusText;
      }

   }

   public final void paint(Graphics g) {
      // Nothing is drawn while the debug flag is set.
      if(!AppController.debug) {
         g.setColor(this.backColor);
         g.fillRect(0, this.barY, this.contentWidth - this.rightInset, this.barHeight);
         g.setFont(AppUi.smallFont);
         int offset = 2;
         if(this.leftIcon != null) {
            // Anchor 6 is LEFT|VCENTER at the bar's middle; text then starts after the icon plus a
            // 2-pixel gap.
            g.drawImage(this.leftIcon, offset, this.iconY, 6);
            offset += this.leftIcon.getWidth() + 2;
         }

         if(GraphicsUtils.isEmpty(this.statusText)) {
            this.statusText = "";
         }

         g.setColor(this.textColor);
         g.setFont(this.font);
         String text = this.lastSender != null?this.lastSender:this.statusText;
         int textWidth = this.textAreaWidth - this.rightInset - offset;
         // Anchor 17 is HCENTER|TOP, so x is the middle of the free width; e.g. textAreaWidth 200,
         // inset 0, offset 2 gives width 198 and x 103.
         int textX = offset + textWidth / 2 + 2;
         g.drawString(GraphicsUtils.ellipsize(text, this.font, textWidth), textX, this.textY, 17);
         // When idle, frame 0 is drawn right-aligned (anchor 10 is RIGHT|VCENTER) after clearing
         // the icon area.
         if(!this.animating) {
            g.setColor(this.backColor);
            g.fillRect(this.screenWidth - this.iconWidth - this.rightInset, this.barY, this.contentWidth - this.rightInset, this.barHeight);
            if(this.iconFrames.elementAt(0) != null) {
               g.drawImage((Image)this.iconFrames.elementAt(0), this.screenWidth - 2 - this.rightInset, this.iconY, 10);
            }
         } else {
            this.drawAnimatedIcon(g);
         }

         // Border color goes through two settings lookups: the account's theme index gives a color
         // index, plus a fixed offset.
         int statusIndex = StringKeys.THEME_BASE + IM.getAppContext().getThemeIndex(this.account);
         int statusColorIndex = AppController.settings.getIntAt(statusIndex, 10);
         this.borderColor = AppController.settings.getIntAt(statusColorIndex + StatusCodes.borderColorOffset, 16);
         g.setColor(this.borderColor);
         g.drawLine(0, this.barY + this.barHeight - this.lineWidth, this.screenWidth, this.barY + this.barHeight - this.lineWidth);
      }
   }

   /**
    * Leaves restartAnimation false, so the frame counter carries on from its last value.
    */
   public final void startAnimation() {
      this.animating = true;
      this.restartAnimation = false;
   }

   public final void stopAnimation() {
      this.animating = false;
      this.restartAnimation = true;
   }

   public final void resetAnimation() {
      this.restartAnimation = true;
      this.animating = false;
   }

   public final void drawAnimatedIcon(Graphics g) {
      if(this.restartAnimation) {
         this.frameIndex = 1;
         this.frameCounter = 0;
         this.restartAnimation = false;
      }

      int frame;
      // The counter can rise twice in one call; from 0, seven calls give frame 0 five times and
      // frame 1 twice, then the counter is 0 again.
      if(this.frameCounter++ > 3) {
         if(this.frameCounter++ <= 7) {
            frame = 1;
         } else {
            this.frameCounter = 0;
            frame = 0;
         }
      } else {
         frame = 0;
      }

      this.frameIndex = frame;
      g.setColor(this.backColor);
      // The fill also covers the border, so the border line is drawn again below.
      g.fillRect(this.screenWidth - this.iconWidth - this.rightInset - 2, this.barY, this.screenWidth, this.barHeight);
      if(this.iconFrames.elementAt(this.frameIndex) != null) {
         g.drawImage((Image)this.iconFrames.elementAt(this.frameIndex), this.screenWidth - 2 - this.rightInset, this.iconY, 10);
      }

      g.setColor(this.borderColor);
      g.drawLine(0, this.barY + this.barHeight - this.lineWidth, this.screenWidth, this.barY + this.barHeight - this.lineWidth);
   }

   /**
    * Clears the right end of the bar and draws rightIcon right-aligned, if it is set.
    */
   public final void drawRightIcon(Graphics g) {
      g.setColor(this.backColor);
      g.fillRect(this.screenWidth - this.iconWidth, this.barY, this.contentWidth, this.barHeight);
      if(this.rightIcon != null) {
         g.drawImage(this.rightIcon, this.screenWidth - 2, this.iconY, 10);
      }

   }
}
