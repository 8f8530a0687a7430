/*
 * Runs a point-and-line untangling puzzle on a full-screen canvas, where the player drags points
 * until no two edges cross. A thread calls repaint in a loop, and paint both draws and advances
 * the game through a numbered state. The key and pointer callbacks only raise or lower shared
 * input flags, which paint reads and usually clears once it acts on them. Levels come from
 * resource files or are generated at random, crossings are recomputed every play frame, and a
 * level counts as solved when no edge is marked as crossed. Progress, sound setting and best times
 * are kept in three record stores, which are loaded or created when the canvas is built.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * States used by paint: 1 and 6 are timed splash images, 7 asks about sound, 10 is the main menu,
 * 9 is play, 5 is level completed, 14 is pause, 15 confirms leaving a level, 16 is level select,
 * 17 confirms a new game, 18, 19 and 12 are scrolling text screens, 8 is settings and 13 confirms
 * exit.
 */
public final class PuzzleCanvas extends Canvas implements Runnable {
 /**
  * Number of list rows that fit in the menu window, computed once in state 1 from the screen
  * height and font height.
  */
 private int visibleItems;
 /**
  * One-based position in the main menu or level list; paint treats 0 and length + 1 as wrap-around
  * points.
  */
 private int selectedIndex;
 /**
  * Input flags. Key and pointer handlers set them, keyReleased clears them, and paint clears the
  * one-shot ones after acting so a single press is not handled twice.
  */
 private boolean down;
 private boolean up;
 private boolean left;
 private boolean right;
 private boolean fire;
 private boolean leftSoftKey;
 private boolean rightSoftKey;
 /**
  * Labels drawn in the bottom corners whenever softKeysDirty is set; each state change sets both
  * to match what that screen does with each key.
  */
 private String leftSoftLabel;
 private String rightSoftLabel;
 private int state;
 /**
  * Start time of the current splash image. drawSplash compares against it, and keyPressed
  * refreshes it outside the splash states.
  */
 long lastTransitionTime;
 /**
  * Time the last whole second was counted. On resume it is set back to pausedTime.
  */
 private long timerStart;
 private long pausedTime;
 /**
  * Play clock shown as mm:ss; minutes stop at 99 so the text always keeps the two-digit form
  * recordTime parses.
  */
 private int seconds;
 private int minutes;
 private int width;
 private int height;
 /**
  * Number of entries in textLines, set by wrapText and used for drawing and for the scroll limit.
  */
 private int lineCount;
 private Image logoImage;
 private Image dotImage;
 private Image titleImage;
 private Image splashImage;
 private Image cursorImage;
 /**
  * Vertical shift added to the text on scrolling screens; it moves by 2 pixels per frame and goes
  * negative as the text scrolls up.
  */
 private int scrollOffset;
 private String[] textLines;
 /**
  * Set when a text screen is entered so its text is wrapped once, not on every redraw.
  */
 private boolean textDirty;
 /**
  * Milliseconds each splash image stays on screen before drawSplash moves on.
  */
 private int transitionDelay;
 /**
  * Sleep in milliseconds between repaint requests in run.
  */
 private int frameDelay;
 private Font boldFont;
 private Font plainFont;
 private boolean gradientBackground;
 /**
  * Cleared only by the exit confirmation; run then leaves its loop and shuts the MIDlet down.
  */
 private boolean running;
 /**
  * Index 0 is the sound switch read before every play or stop of music; both entries are written
  * to and read from the settings store.
  */
 private boolean[] settings;
 private DataInputStream levelStream;
 /**
  * Current music player, or null when no music is playing; stopMusic sets it back to null.
  */
 private Player musicPlayer;
 private boolean canScrollDown;
 private boolean canScrollUp;
 /**
  * True from a pointer press until its release while playing, so pointerDragged only moves things
  * during a touch drag.
  */
 private boolean dragging;
 /**
  * Index into points of the point being moved, or -1 when none is held.
  */
 private int draggedIndex;
 private int pointCount;
 private int edgeCount;
 /**
  * Y position of the first list row. It starts at height / 4 and drops by one row height each time
  * the list scrolls down.
  */
 private int listTop;
 /**
  * Each entry holds two indices into points, the two ends of one line.
  */
 private short[][] edges;
 /**
  * Each entry holds an x, y pair in screen pixels once centerPoints has run.
  */
 private short[][] points;
 /**
  * 1 for the held point and its direct neighbours, else 0; paint uses it to pick the frame of the
  * dot image.
  */
 private byte[] pointSelected;
 /**
  * 1 for an edge that crosses nothing, 2 for one that crosses at least one other edge;
  * updateCrossings rewrites it each play frame.
  */
 private byte[] edgeCrossed;
 private int edgeColor;
 private int crossedColor;
 /**
  * Half the side of the square clip used to draw each dot.
  */
 private byte pointRadius;
 private short cursorX;
 private short cursorY;
 private String[] menuItems;
 private String[] levelFiles;
 private String[] levelNames;
 /**
  * One entry per level, either "-" for no time yet or an mm:ss string.
  */
 private String[] bestTimes;
 /**
  * One-based number of the level being played; bestTimes and levelFiles are indexed with
  * currentLevel - 1.
  */
 private byte currentLevel;
 /**
  * Zero-based index of the highest level the player may select; 0 means only the first level.
  */
 private byte unlockedLevels;
 private boolean solved;
 private int highlightColor;
 private int textColor;
 /**
  * Static screens draw only while this is set, and clear it after drawing; play redraws every
  * frame regardless.
  */
 private boolean needsRedraw;
 private boolean softKeysDirty;
 /**
  * Marks a generated level, which runs no clock and records no time.
  */
 private boolean randomLevel;
 private String timeText;
 private Random random;
 private final Main midlet;

 /**
  * Takes the magnitude of a random int modulo bound to get a value below bound; a bound of zero
  * makes the division throw.
  */
 private int randomInt(int bound) {
  return Math.abs(random.nextInt()) % bound;
 }

 /**
  * Proper crossing test with cross-product signs: each product is negative only when the two ends
  * of one segment lie strictly on opposite sides of the other's line. For (0,0)-(10,10) against
  * (0,10)-(10,0) the first pair gives -100 and 100, product -10000, and the second pair is also
  * negative, so it returns true. Shared endpoints, touching and collinear cases give a zero term,
  * so edges meeting at a common point are not counted as crossing.
  */
 private final boolean intersects(short x0, short y0, short x1, short y1, short x2, short y2, short x3, short y3) {
  if ((long)((x3 - x2) * (y0 - y2) - (y3 - y2) * (x0 - x2)) * ((x3 - x2) * (y1 - y2) - (y3 - y2) * (x1 - x2)) < 0 &&
      (long)((x1 - x0) * (y2 - y0) - (y1 - y0) * (x2 - x0)) * ((x1 - x0) * (y3 - y0) - (y1 - y0) * (x3 - x0)) < 0)
   return true;
  else return false;
 }

 /**
  * Marks every edge clear, then tests each pair of edges and marks both ends of any crossing pair
  * as crossed, costing edgeCount squared tests per call.
  */
 private void updateCrossings() {
  for (int i = 0; i < edgeCount; i++)
   edgeCrossed[i] = 1;
  for (int i = 0; i < edgeCount; i++) {
   // j starts at i, so each edge is also tested against itself; that gives zero products in
   // intersects and never marks anything.
   for (int j = i; j < edgeCount; j++) {
    short x0 = points[edges[j][0]][0];
    short y0 = points[edges[j][0]][1];
    short x1 = points[edges[j][1]][0];
    short y1 = points[edges[j][1]][1];
    short x2 = points[edges[i][0]][0];
    short y2 = points[edges[i][0]][1];
    short x3 = points[edges[i][1]][0];
    short y3 = points[edges[i][1]][1];

    if (intersects(x0, y0, x1, y1, x2, y2, x3, y3)) {
     edgeCrossed[j] = 2;
     edgeCrossed[i] = 2;
    }
   }
  }
 }

 /**
  * Keeps the lower of the new and the stored time for a level, compared as total seconds. Example:
  * new "01:05" is 65 seconds, stored "01:20" is 80, so the new time replaces it and the store is
  * rewritten. A level with "-" takes any first time; random levels record nothing.
  */
 private void recordTime(String time, int level) {
  if (!randomLevel) {
   if (bestTimes[level].equals("-")) {
    bestTimes[level] = time;
    saveHighscores();
   } else {
    if (Integer.parseInt(time.substring(0, 2)) * 60 + Integer.parseInt(time.substring(3, 5)) < Integer.parseInt(bestTimes[level].substring(0, 2)) * 60 + Integer.parseInt(bestTimes[level].substring(3, 5))) {
     bestTimes[level] = time;
     saveHighscores();
    }
   }
  }
 }

 /**
  * Draws either a vertical gradient of 51 bands from black to dark blue or a plain white fill,
  * then resets the clip to the full screen so later drawing is not cut off.
  */
 private void drawBackground(Graphics g) {
  if (gradientBackground) {
   int startColor = 0x000000;
   int endColor = 0x101151;
   int red1 = (startColor >> 16) & 0xFF;
   int green1 = (startColor >> 8) & 0xFF;
   int blue1 = startColor & 0xFF;
   int red2 = (endColor >> 16) & 0xFF;
   int green2 = (endColor >> 8) & 0xFF;
   int blue2 = endColor & 0xFF;

   int lines = 50;
   int dr, dg, db;
   for (int i = 0; i <= lines; i++) {
    // Linear interpolation per channel; multiplying by 100 and dividing by lines * 100 gives the
    // same result as times i over lines. Example for blue at i = 25: 81 * 2500 / 5000 = 40.
    dr = red1 + (red2 - red1) * 100 * i / (lines * 100);
    dg = green1 + (green2 - green1) * 100 * i / (lines * 100);
    db = blue1 + (blue2 - blue1) * 100 * i / (lines * 100);
    g.setColor(dr, dg, db);
    // Each band is height / 50 pixels plus one so neighbours overlap without gaps; the last band
    // fills whatever remains. With height 320, bands are 6 pixels and the last starts at 300 and
    // covers 20.
    if (i != lines) g.fillRect(0, i * (height / lines), width , height / lines + 1);
    else g.fillRect(0, i * (height / lines), width, this.height - i * (height / lines) );
   }
  } else {
   g.setColor(0xFFFFFF);
   g.fillRect(0, 0, width, height);
  }
  g.setClip(0, 0, width, height);
 }

 /**
  * Draws the text four times in black, one pixel left, up, right and down, then once in white on
  * top, leaving the bold font and white colour set on g.
  */
 private void drawOutlinedText(Graphics g, String text, int x, int y, int anchor) {
  g.setFont(boldFont);
  g.setColor(0x000000);
  g.drawString(text, x - 1, y, anchor);
  g.drawString(text, x, y - 1, anchor);
  g.drawString(text, x + 1, y, anchor);
  g.drawString(text, x, y + 1, anchor);
  g.setColor(0xFFFFFF);
  g.drawString(text, x, y, anchor);
 }

 /**
  * Loops repaint while running is true; all game logic happens inside paint, so the frame rate is
  * bounded by how fast the device services repaints.
  */
 public final void run() {
  while (this.running) {
   repaint();
   try {
    Thread.sleep(this.frameDelay);
   } catch (InterruptedException e) {
   }
  }
  this.midlet.destroyApp(true);
  this.midlet.notifyDestroyed();
 }

 /**
  * While the delay has not passed, draws the image centred once and clears needsRedraw; after it,
  * switches to nextState and restarts the timer so the next splash gets a full delay.
  */
 private void drawSplash(Graphics g, Image image, int nextState) {
  if (System.currentTimeMillis() - lastTransitionTime < transitionDelay) {
   if (needsRedraw) {
    g.setClip(width / 2 - image.getWidth() / 2, height / 2 - image.getHeight() / 2, image.getWidth(), image.getHeight());
    g.drawImage(image, width / 2 - image.getWidth() / 2, height / 2 - image.getHeight() / 2, Graphics.TOP | Graphics.LEFT );
    g.setClip(0, 0, width, height);
    needsRedraw = false;
   }
  } else {
   needsRedraw = true;
   state = nextState;
   // The sound prompt in state 7 needs Yes and No labels set before it first draws.
   if (nextState == 7) {
    rightSoftLabel = "No";
    leftSoftLabel = "Yes";
   }
   lastTransitionTime = System.currentTimeMillis();
  }
 }

 /**
  * Finds the bounding box of all points and shifts them so the box is centred on screen. Example:
  * width 240, minX 10, maxX 130 gives shiftX 120, so every x becomes 120 - 60 - 10 + x, moving the
  * box to 60..180 around 120. Needs at least one point.
  */
 private void centerPoints() {
  short maxX = points[0][0];
  short minX = points[0][0];
  short maxY = points[0][1];
  short minY = points[0][1];

  for (int i = 1; i < pointCount; i++) {
   if (points[i][0] > maxX) maxX = points[i][0];
   if (points[i][0] < minX) minX = points[i][0];
   if (points[i][1] > maxY) maxY = points[i][1];
   if (points[i][1] < minY) minY = points[i][1];
  }

  int shiftX = maxX - minX;
  int shiftY = maxY - minY;

  for (int i = 0; i < pointCount; i++) {
   points[i][0] = (short)(width / 2 - shiftX / 2 - minX + points[i][0]);
   points[i][1] = (short)(height / 2 - shiftY / 2 - minY + points[i][1]);
  }
 }

 /**
  * Each case draws its screen and then handles the input flags for that screen, so input is acted
  * on once per frame.
  */
 public final void paint(Graphics g) {
  switch (state) {
   // The first frame records the screen size from the clip and derives the menu layout. Example:
   // font height 14 and height 320 give (320 - 80 - 14 - 2) / 16 = 14 visible rows.
   case 1:
    if (needsRedraw) {
     width = g.getClipWidth();
     height = g.getClipHeight();
     listTop = height / 4;
     visibleItems = (height - height / 4 - plainFont.getHeight() - 2) / (plainFont.getHeight() + 2);
     drawBackground(g);
    }

    drawSplash(g, splashImage, 6);
    break;

   case 9:
    drawBackground(g);
    // Crossings are recomputed before the lines are drawn so the colours match the current point
    // positions.
    updateCrossings();
    if (!randomLevel) {
// timer
     if (System.currentTimeMillis() - timerStart > 1000) {
      // Counts one second whenever more than a second has passed since timerStart, then restarts
      // from now.
      timerStart = System.currentTimeMillis();
      seconds++;
      if (seconds == 60) {
       seconds = 0;
       minutes++;
       if (minutes == 100) minutes = 99;
      }
      // Example: 3 minutes 7 seconds becomes "03:07".
      timeText = (minutes < 10 ? "0" : "") + minutes + (seconds < 10 ? ":0" : ":") + seconds;
     }

     drawOutlinedText(g, timeText, width / 2, 2, Graphics.TOP | Graphics.HCENTER);
    }
// lines
    for (int i = 0; i < edgeCount; i++) {
     if (edgeCrossed[i] == 1) {
      g.setColor(edgeColor);
      g.drawLine(points[edges[i][0]][0], points[edges[i][0]][1], points[edges[i][1]][0], points[edges[i][1]][1]);
     }
    }

    for (int i = 0; i < edgeCount; i++) {
     if (edgeCrossed[i] == 2) {
      g.setColor(crossedColor);
      g.drawLine(points[edges[i][0]][0], points[edges[i][0]][1], points[edges[i][1]][0], points[edges[i][1]][1]);
     }
    }
// dots

    for (int i = 0; i < pointCount; i++) {
     // The dot image holds frames 6 pixels apart; the clip shows one 2 * pointRadius square, and
     // pointSelected shifts the image left by 6 pixels to show the highlighted frame.
     short x = points[i][0];
     short y = points[i][1];
     byte animSet = pointSelected[i];

     g.setClip(x - pointRadius, y - pointRadius, pointRadius * 2, pointRadius * 2);
     g.drawImage(dotImage, x - animSet * 6 - pointRadius, y - pointRadius, Graphics.TOP | Graphics.LEFT );
    }

    g.setClip(0, 0, width, height);
// cursor
    g.drawImage(cursorImage, cursorX, cursorY, Graphics.TOP | Graphics.LEFT );

// D-pad
    if (down && cursorY != height - 3) {
     if (draggedIndex != -1) points[draggedIndex][1]++;
     cursorY++;
    }

    if (up && cursorY != 1) {
     if (draggedIndex != -1) points[draggedIndex][1]--;
     cursorY--;
    }

    if (left && cursorX != 1) {
     if (draggedIndex != -1) points[draggedIndex][0]--;
     cursorX--;
    }

    if (right && cursorX != width - 3) {
     if (draggedIndex != -1) points[draggedIndex][0]++;
     cursorX++;
    }

    // Fire toggles between dropping the held point and picking one up under the cursor.
    if (fire) {
     if (draggedIndex != -1) {
      // Dropping clears all highlights before the win check.
      for (int i = 0; i < pointCount; i++)
       pointSelected[i] = 0;

      draggedIndex = -1;

// win
      solved = true;

      // The level is solved only when no edge is marked crossed.
      for (int i = 0; i < edgeCount; i++) {
       if (edgeCrossed[i] == 2) {
        solved = false;
        break;
       }
      }

      if (solved) {
       needsRedraw = true;
       rightSoftLabel = "Continue";
       leftSoftLabel = "";
       state = 5;
       System.gc();
       if (settings[0]) stopMusic();
// high scores
       if (!randomLevel) {
        // currentLevel is one-based while bestTimes is zero-based, hence the minus one.
        recordTime(timeText, currentLevel - 1);
        minutes = 0;
        seconds = 0;
       }
      }
     } else {
      for (int i = 0; i < pointCount; i++) {
       // Any point within 4 pixels of the cursor is grabbed; when several are that close, the last
       // one in the array becomes draggedIndex.
       if (Math.sqrt((points[i][0] - cursorX) * (points[i][0] - cursorX) + (points[i][1] - cursorY) * (points[i][1] - cursorY)) < 4) {
        draggedIndex = i;
        pointSelected[i] = 1;

        // Neighbours are found by scanning every edge for the grabbed index at either end.
        for (int j = 0; j < edgeCount; j++) {
         if (edges[j][0] == i) pointSelected[edges[j][1]] = 1;
         if (edges[j][1] == i) pointSelected[edges[j][0]] = 1;
        }
       }
      }
     }

     System.gc();
     fire = false;
    }

    // Either soft key pauses; the held point is released and music is stopped.
    if (leftSoftKey || rightSoftKey) {
// pause
     needsRedraw = true;
     rightSoftLabel = "Continue";
     leftSoftLabel = "Exit";
     state = 14;
     // Saves the moment of pausing so the clock can pick up from it on resume.
     if (!randomLevel) pausedTime = System.currentTimeMillis();
     if (settings[0]) stopMusic();
     draggedIndex = -1;
     leftSoftKey = false;
     rightSoftKey = false;
    }

    break;



   // Shows the completion message once and waits for the right soft key.
   case 5:
    if (needsRedraw) {
     drawBackground(g);
     drawOutlinedText(g, "Level completed", width / 2, height / 2, Graphics.BOTTOM | Graphics.HCENTER);
     needsRedraw = false;
     softKeysDirty = true;
    }

    if (rightSoftKey) {
     needsRedraw = true;
     if (!randomLevel) {
      // Unlocks the next level only when the player has just finished the newest unlocked one, and
      // never beyond the last level index. Example: unlockedLevels 2 and finishing level 3 (index
      // 2) raises it to 3.
      if (currentLevel - 1 == unlockedLevels) unlockedLevels++;
      if (unlockedLevels > levelFiles.length - 1) unlockedLevels = (byte)(levelFiles.length - 1);
      saveProgress();
      // Preselects the next level in the list, capped at the last level.
      selectedIndex = currentLevel + 1;
      if (selectedIndex > levelFiles.length) selectedIndex = levelFiles.length;
      rightSoftLabel = "Select";
      leftSoftLabel = "Main Menu";
      state = 16;
      rightSoftKey = false;
     } else {
      rightSoftLabel = "Select";
      leftSoftLabel = "Exit";
      state = 10;
      randomLevel = false;
      rightSoftKey = false;
     }
    }
    break;

   // Second splash; clears the screen only on its first frame before drawSplash takes over.
   case 6:
    if (needsRedraw) drawBackground(g);
    drawSplash(g, logoImage, 7);
    break;

   // Asks whether to enable sound; left (Yes) turns sound on and right (No) turns it off, because
   // settings[0] is the negation of rightSoftKey.
   case 7:
    if (needsRedraw) {
     drawBackground(g);
     drawOutlinedText(g, "Enable sounds?", width / 2, height / 2, Graphics.BOTTOM | Graphics.HCENTER);
     softKeysDirty = true;
     needsRedraw = false;
    }

    if (rightSoftKey || leftSoftKey) {
     needsRedraw = true;
     rightSoftLabel = "Select";
     leftSoftLabel = "Exit";
     state = 10;
     listTop = height / 4;
     settings[0] = !rightSoftKey;
     leftSoftKey = false;
     rightSoftKey = false;
    }
    break;

   case 10:
    if (needsRedraw) {
// main menu
     drawBackground(g);
     g.drawImage(titleImage, width / 2 - titleImage.getWidth() / 2, 3, Graphics.TOP | Graphics.LEFT );
     g.setFont(plainFont);
     g.setClip(0, 0, width, height - (boldFont.getHeight() + 7));
     g.setColor(textColor);

     for (int i = 0; i < menuItems.length; i++) {
      // Draws only rows whose top lies between height / 4 and the last visible row position; rows
      // scrolled above are skipped and the first row below ends the loop.
      if (listTop + i * (plainFont.getHeight() + 2) < height / 4 + (visibleItems - 1) * (plainFont.getHeight() + 2)) {
       if (listTop + i * (plainFont.getHeight() + 2) >= height / 4) {
        g.drawString(menuItems[i], 10, listTop + i * (plainFont.getHeight() + 2), Graphics.TOP | Graphics.LEFT );
       }
      }
      else break;
     }

     // Redraws the selected row in the highlight colour over its normal rendering.
     for (int i = 0; i < menuItems.length; i++) {
      if (selectedIndex == i + 1) {
       g.setColor(highlightColor);
       g.drawString(menuItems[i], 10, listTop + i * (plainFont.getHeight() + 2), Graphics.TOP | Graphics.LEFT );
       break;
      }
     }

     needsRedraw = false;
     softKeysDirty = true;
    }

    if (down) {
     needsRedraw = true;

     selectedIndex++;

     // Moving past the last item wraps to the first and scrolls the list back to its start.
     if (selectedIndex == menuItems.length + 1) {
      selectedIndex = 1;
      listTop = height / 4;
     }

     // Scrolls one row when the selection reaches the bottom of the visible window.
     if (listTop + (selectedIndex - 1) * (plainFont.getHeight() + 2) >= height / 4 + (visibleItems - 1) * (plainFont.getHeight() + 2)) listTop -= plainFont.getHeight() + 2;

     down = false;
    }

    if (up) {
     needsRedraw = true;

     selectedIndex--;

     // Moving above the first item wraps to the last and scrolls until that row is inside the
     // window.
     if (selectedIndex == 0) {
      selectedIndex = menuItems.length;
      while (listTop + (selectedIndex - 1) * (plainFont.getHeight() + 2) >= height / 4 + (visibleItems - 1) * (plainFont.getHeight() + 2)) {
       listTop -= plainFont.getHeight() + 2;
      }
     }

     // Scrolls one row back when the selection moves above the window.
     if (listTop + (selectedIndex - 1) * (plainFont.getHeight() + 2) < height / 4) listTop += plainFont.getHeight() + 2;

     up = false;
    }

    // Fire or the right soft key activates the selected item; selectedIndex 1 to 8 follow the
    // order of menuItems.
    if (fire && selectedIndex == 1 || rightSoftKey && selectedIndex == 1) {
// Continue
     needsRedraw = true;
     rightSoftLabel = "Select";
     leftSoftLabel = "Main Menu";
     state = 16;
     fire = false;
     rightSoftKey = false;
     selectedIndex = 1;
     System.gc();
     randomLevel = false;
    }

    if (fire && selectedIndex == 2 || rightSoftKey && selectedIndex == 2) {
// New
     needsRedraw = true;
     rightSoftLabel = "No";
     leftSoftLabel = "Yes";
     state = 17;
     fire = false;
     rightSoftKey = false;
     selectedIndex = 1;
     randomLevel = false;
    }

    if (fire && selectedIndex == 3 || rightSoftKey && selectedIndex == 3) {
// Random
     generateRandomLevel();
     centerPoints();
     cursorX = (short)(width / 2);
     cursorY = (short)(height / 2);
     state = 9;
     timerStart = System.currentTimeMillis();
     if (settings[0]) playMusic("1.mid");
     fire = false;
     rightSoftKey = false;
     randomLevel = true;
    }

    if (fire && selectedIndex == 4 || rightSoftKey && selectedIndex == 4) {
// Settings
     needsRedraw = true;
     rightSoftLabel = "Change";
     leftSoftLabel = "Back";
     state = 8;
     fire = false;
     rightSoftKey = false;
     selectedIndex = 1;
    }

    if (fire && selectedIndex == 5 || rightSoftKey && selectedIndex == 5) {
     rightSoftLabel = "";
     leftSoftLabel = "Back";
     needsRedraw = true;
     state = 18;
     textDirty = true;
     fire = false;
     rightSoftKey = false;
     selectedIndex = 1;
    }

    if (fire && selectedIndex == 6 || rightSoftKey && selectedIndex == 6) {
     rightSoftLabel = "";
     leftSoftLabel = "Back";
     needsRedraw = true;
     state = 19;
     textDirty = true;
     fire = false;
     rightSoftKey = false;
     selectedIndex = 1;
    }

    if (fire && selectedIndex == 7 || rightSoftKey && selectedIndex == 7) {
     rightSoftLabel = "";
     leftSoftLabel = "Back";
     needsRedraw = true;
     state = 12;
     textDirty = true;
     fire = false;
     rightSoftKey = false;
     selectedIndex = 1;
    }

    if (fire && selectedIndex == 8 || rightSoftKey && selectedIndex == 8) {
// Exit
     rightSoftLabel = "No";
     leftSoftLabel = "Yes";
     needsRedraw = true;
     state = 13;
     fire = false;
     rightSoftKey = false;
    }

    // The left soft key on the main menu goes straight to the exit prompt.
    if (leftSoftKey) {
     rightSoftLabel = "No";
     leftSoftLabel = "Yes";
     needsRedraw = true;
     state = 13;
     leftSoftKey = false;
    }
    break;

   case 12:
    if (needsRedraw) {
// credits
     drawBackground(g);
     // Wraps the text to the screen width less a 10-pixel margin on each side.
     if (textDirty) {
      wrapText("Untangle\nDeveloper: Alex Example\nVersion: 1.0", width - 20, boldFont);
      textDirty = false;
     }

     // Up is allowed while the offset is zero or below, and down until the last line reaches the
     // top. Example: 3 lines of 16-pixel rows stop scrolling down once the offset passes -32, at
     // -34 with 2-pixel steps.
     canScrollDown = true;
     canScrollUp = true;
     if (scrollOffset > 0) canScrollUp = false;
     if (scrollOffset < -(lineCount - 1) * (boldFont.getHeight() + 2)) canScrollDown = false;

     if (canScrollUp) g.setColor(highlightColor);
     else g.setColor(textColor);
     // Top arrow, drawn in the highlight colour while scrolling up is possible.
     g.fillTriangle(width / 2 - 3, 7, width / 2 + 3, 7, width / 2, 2);

     if (canScrollDown) g.setColor(highlightColor);
     else g.setColor(textColor);
     // Bottom arrow placed just above the soft key labels.
     g.fillTriangle(width / 2 - 3, height - 2 * (boldFont.getHeight() + 2) + 10, width / 2 + 3, height - 2 * (boldFont.getHeight() + 2) + 10, width / 2, height - 2 * (boldFont.getHeight() + 2) + 15);

     // Clips the text to the area between the arrows and above the labels.
     g.setClip(8, 8, width - 16, height - 2 * (boldFont.getHeight() + 2));
     drawTextLines(g, 12, 12 + scrollOffset, highlightColor, boldFont);
     needsRedraw = false;
     softKeysDirty = true;
    }

    if (leftSoftKey) {
     needsRedraw = true;
     rightSoftLabel = "Select";
     leftSoftLabel = "Exit";
     System.gc();
     listTop = height / 4;
     state = 10;
     leftSoftKey = false;
     scrollOffset = 0;
    }

    // Direction flags are not cleared here, so holding a key keeps scrolling 2 pixels per frame.
    if (down && canScrollDown) {
     needsRedraw = true;
     scrollOffset -= 2;
    }

    if (up && canScrollUp) {
     needsRedraw = true;
     scrollOffset += 2;
    }
    break;

   // Settings has one item, so up and down are consumed without moving the selection.
   case 8:
    if (needsRedraw) {
// Settings
     drawBackground(g);
     g.drawImage(titleImage, width / 2 - titleImage.getWidth() / 2, 3, Graphics.TOP | Graphics.LEFT );
     g.setFont(plainFont);
     g.setColor(highlightColor);
     g.drawString("Sound " + (settings[0] ? "On" : "Off"), 10, height / 4, Graphics.TOP | Graphics.LEFT );
     needsRedraw = false;
     softKeysDirty = true;
    }

    if (down) {
     down = false;
    }

    if (up) {
     up = false;
    }

    if (fire && selectedIndex == 1 || rightSoftKey && selectedIndex == 1) {
// toggle
     needsRedraw = true;
     settings[0] = !settings[0];
     fire = false;
     rightSoftKey = false;
    }

    // Leaving settings writes them to the store.
    if (leftSoftKey) {
     needsRedraw = true;
     rightSoftLabel = "Select";
     leftSoftLabel = "Exit";
     state = 10;
     listTop = height / 4;
     leftSoftKey = false;
     selectedIndex = 1;
     saveSettings();
    }
    break;

   case 13:
    if (needsRedraw) {
// exit
     drawBackground(g);
     drawOutlinedText(g, "Exit Game?", width / 2, height / 2, Graphics.BOTTOM | Graphics.HCENTER);
     needsRedraw = false;
     softKeysDirty = true;
    }

    // Right (No) returns to the main menu; left (Yes) stops the run loop, which then destroys the
    // MIDlet.
    if (rightSoftKey) {
     needsRedraw = true;
     rightSoftLabel = "Select";
     leftSoftLabel = "Exit";
     rightSoftKey = false;
     state = 10;
     listTop = height / 4;
     selectedIndex = 1;
    }

    if (leftSoftKey) {
     running = false;
     leftSoftKey = false;
    }
    break;

   case 14:
    if (needsRedraw) {
// pause
     drawBackground(g);
     drawOutlinedText(g, "Pause", width / 2, height / 2, Graphics.BOTTOM | Graphics.HCENTER);
     needsRedraw = false;
     softKeysDirty = true;
    }

    // Resuming sets no needsRedraw because play redraws fully every frame; the clock restarts from
    // the pause moment.
    if (rightSoftKey) {
// resume
     state = 9;
     if (!randomLevel) timerStart = pausedTime;
     if (settings[0]) playMusic("1.mid");
     rightSoftKey = false;
    }

    if (leftSoftKey) {
     rightSoftLabel = "No";
     leftSoftLabel = "Yes";
     needsRedraw = true;
     state = 15;
     leftSoftKey = false;
    }
    break;

   case 15:
    if (needsRedraw) {
// confirm
     drawBackground(g);
     drawOutlinedText(g, "Are you sure?", width / 2, height / 2, Graphics.BOTTOM | Graphics.HCENTER);
     needsRedraw = false;
     softKeysDirty = true;
    }

    // Right (No) goes back to the pause screen; left (Yes) abandons the level and resets the
    // clock.
    if (rightSoftKey) {
     needsRedraw = true;
     rightSoftLabel = "Continue";
     leftSoftLabel = "Exit";
     state = 14;
     rightSoftKey = false;
    }

    if (leftSoftKey) {
// exit
     minutes = 0;
     seconds = 0;
     needsRedraw = true;
     rightSoftLabel = "Select";
     leftSoftLabel = "Exit";
     state = 10;
     listTop = height / 4;
     selectedIndex = 1;
     leftSoftKey = false;
    }
    break;

   case 16:
// level select
    if (needsRedraw) {
     drawBackground(g);
     g.drawImage(titleImage, width / 2 - titleImage.getWidth() / 2, 3, Graphics.TOP | Graphics.LEFT );
     g.setFont(plainFont);
     g.setClip(0, 0, width, height - (boldFont.getHeight() + 7));
     g.setColor(textColor);

     for (int i = 0; i < levelFiles.length; i++) {
      if (listTop + i * (plainFont.getHeight() + 2) < height / 4 + (visibleItems - 1) * (plainFont.getHeight() + 2)) {
       if (listTop + i * (plainFont.getHeight() + 2) >= height / 4) {
        g.drawString(levelNames[i], 10, listTop + i * (plainFont.getHeight() + 2), Graphics.TOP | Graphics.LEFT );
       }
      }
      else break;
     }

     for (int i = 0; i < levelFiles.length; i++) {
      if (selectedIndex == i + 1) {
       g.setColor(highlightColor);
       g.drawString(levelNames[i], 10, listTop + i * (plainFont.getHeight() + 2), Graphics.TOP | Graphics.LEFT );
       break;
      }
     }

     needsRedraw = false;
     softKeysDirty = true;
    }

    if (down) {
     needsRedraw = true;
     selectedIndex++;

     // Moving down wraps to the first level after the last unlocked level as well as after the
     // last level. Example: with unlockedLevels 2 the selection cycles through 1, 2, 3.
     if (selectedIndex == levelFiles.length + 1 || selectedIndex > unlockedLevels + 1) {
      selectedIndex = 1;
      listTop = height / 4;
     }

     if (listTop + (selectedIndex - 1) * (plainFont.getHeight() + 2) >= height / 4 + (visibleItems - 1) * (plainFont.getHeight() + 2)) listTop -= plainFont.getHeight() + 2;
     down = false;
    }

    if (up) {
     needsRedraw = true;
     selectedIndex--;

     if (selectedIndex == 0) {
      // Moving up from the first level jumps to the highest unlocked level and scrolls it into
      // view.
      selectedIndex = unlockedLevels + 1;

      while (listTop + (selectedIndex - 1) * (plainFont.getHeight() + 2) >= height / 4 + (visibleItems - 1) * (plainFont.getHeight() + 2)) listTop -= plainFont.getHeight() + 2;
     }

     if (listTop + (selectedIndex - 1) * (plainFont.getHeight() + 2) < height / 4) listTop += plainFont.getHeight() + 2;
     up = false;
    }

    if (fire || rightSoftKey) {
     // Loads the file matching the one-based selection and starts play on it with a fresh clock
     // and centred points.
     for (byte i = 0; i < levelFiles.length; i++) {
      if (selectedIndex == i + 1) {
       currentLevel = (byte)(i + 1);
       loadLevel(levelFiles[i]);
       centerPoints();
       cursorX = (short)(width / 2);
       cursorY = (short)(height / 2);
       state = 9;
       randomLevel = false;
       timerStart = System.currentTimeMillis();
       if (settings[0]) playMusic("1.mid");
       fire = false;
       rightSoftKey = false;
       selectedIndex = 1;
       timeText = "00:00";
      }
     }
    }

    if (leftSoftKey) {
     needsRedraw = true;
     rightSoftLabel = "Select";
     leftSoftLabel = "Exit";
     state = 10;
     listTop = height / 4;
     selectedIndex = 1;
     leftSoftKey = false;
    }
    break;

   case 17:
// new game confirm
    if (needsRedraw) {
     drawBackground(g);
     drawOutlinedText(g, "Are you sure?", width / 2, height / 2, Graphics.BOTTOM | Graphics.HCENTER);
     needsRedraw = false;
     softKeysDirty = true;
    }

    if (rightSoftKey) {
     needsRedraw = true;
     rightSoftLabel = "Select";
     leftSoftLabel = "Exit";
     state = 10;
     listTop = height / 4;
     rightSoftKey = false;
    }

    // Yes wipes saved progress back to the first level, stores that, and starts level 1 at once.
    if (leftSoftKey) {
// start new game
     currentLevel = 1;
     unlockedLevels = 0;
     saveProgress();
     loadLevel(levelFiles[0]);
     centerPoints();
     cursorX = (short)(width / 2);
     cursorY = (short)(height / 2);
     state = 9;
     randomLevel = false;
     timerStart = System.currentTimeMillis();
     timeText = "00:00";
     if (settings[0]) playMusic("1.mid");
     leftSoftKey = false;
     selectedIndex = 1;
    }
    break;

   case 18:
// high scores
    if (needsRedraw) {
     drawBackground(g);

     if (textDirty) {
      // Each level contributes a line of name and best time with an empty line before it, because
      // of the surrounding newlines.
      String text = "";
      for (int i = 0; i < levelFiles.length; i++) {
       text = text + "\n" + levelNames[i] + "  " + bestTimes[i] + "\n";
      }
      wrapText(text, width - 20, boldFont);
      textDirty = false;
     }

     canScrollDown = true;
     canScrollUp = true;
     if (scrollOffset > 0) canScrollUp = false;
     if (scrollOffset < -(lineCount - 1) * (boldFont.getHeight() + 2)) canScrollDown = false;

     if (canScrollUp) g.setColor(highlightColor);
     else g.setColor(textColor);
     g.fillTriangle(width / 2 - 3, 7, width / 2 + 3, 7, width / 2, 2);

     if (canScrollDown) g.setColor(highlightColor);
     else g.setColor(textColor);
     g.fillTriangle(width / 2 - 3, height - 2 * (boldFont.getHeight() + 2) + 10, width / 2 + 3, height - 2 * (boldFont.getHeight() + 2) + 10, width / 2, height - 2 * (boldFont.getHeight() + 2) + 15);

     g.setClip(8, 8, width - 16, height - 2 * (boldFont.getHeight() + 2));
     drawTextLines(g, 12, 12 + scrollOffset, highlightColor, boldFont);
     needsRedraw = false;
     softKeysDirty = true;
    }

    if (leftSoftKey) {
// back
     needsRedraw = true;
     rightSoftLabel = "Select";
     leftSoftLabel = "Exit";
     state = 10;
     listTop = height / 4;
     System.gc();
     leftSoftKey = false;
     scrollOffset = 0;
    }

    if (down && canScrollDown) {
     needsRedraw = true;
     scrollOffset -= 2;
    }

    if (up && canScrollUp) {
     needsRedraw = true;
     scrollOffset += 2;
    }
    break;

   case 19:
// instructions
    if (needsRedraw) {
     drawBackground(g);
     if (textDirty) {
      wrapText("Instructions\n\nThe aim is to untangle a figure so that lines won't cross.", width - 20, boldFont);
      textDirty = false;
     }

     canScrollDown = true;
     canScrollUp = true;
     if (scrollOffset > 0) canScrollUp = false;
     if (scrollOffset < -(lineCount - 1) * (boldFont.getHeight() + 2)) canScrollDown = false;

     if (canScrollUp) g.setColor(highlightColor);
     else g.setColor(textColor);
     g.fillTriangle(width / 2 - 3, 7, width / 2 + 3, 7, width / 2, 2);

     if (canScrollDown) g.setColor(highlightColor);
     else g.setColor(textColor);
     g.fillTriangle(width / 2 - 3, height - 2 * (boldFont.getHeight() + 2) + 10, width / 2 + 3, height - 2 * (boldFont.getHeight() + 2) + 10, width / 2, height - 2 * (boldFont.getHeight() + 2) + 15);

     g.setClip(8, 8, width - 16, height - 2 * (boldFont.getHeight() + 2));
     drawTextLines(g, 12, 12 + scrollOffset, highlightColor, boldFont);
     needsRedraw = false;
     softKeysDirty = true;
    }

    if (leftSoftKey) {
// back
     needsRedraw = true;
     rightSoftLabel = "Select";
     leftSoftLabel = "Exit";
     listTop = height / 4;
     state = 10;
     System.gc();
     leftSoftKey = false;
     scrollOffset = 0;
    }

    if (down && canScrollDown) {
     needsRedraw = true;
     scrollOffset -= 2;
    }

    if (up && canScrollUp) {
     needsRedraw = true;
     scrollOffset += 2;
    }
    break;
  }

// indicators

  if (softKeysDirty) {
   g.setClip(0, 0, width, height);
   drawOutlinedText(g, rightSoftLabel, width - 2, height - 2, Graphics.BOTTOM | Graphics.RIGHT );
   drawOutlinedText(g, leftSoftLabel, 2, height - 2, Graphics.BOTTOM | Graphics.LEFT );
   softKeysDirty = false;
  }
 }

 /**
  * Greedy word wrap into textLines: the prefix grows one character at a time until it is wider
  * than maxWidth or a newline is found. On overflow it backs up to just after the last space
  * beyond position 1, leaving the space at the end of the line; with no such space it breaks
  * mid-word. A newline ends the line and is dropped, so "\n\n" yields an empty line.
  */
 private void wrapText(String text, int maxWidth, Font font) {
  Vector lines = new Vector();
  String remaining = text;

  while (remaining.length() > 0) {
   int i;
   for (i = 0; i < remaining.length(); i++) {
    if (font.stringWidth(remaining.substring(0, i + 1)) > maxWidth) {
     int lastSpace = i;

     while (lastSpace > 1 && remaining.charAt(lastSpace - 1) != ' ') {
      lastSpace--;
     }

     if (lastSpace > 1) i = lastSpace;
     break;
    } else if (remaining.charAt(i) == '\n') {
     break;
    }
   }

   String line = remaining.substring(0, i);
   remaining = remaining.substring(i);

   // Drops the newline that ended the line so it does not start the next one.
   if (remaining.length() > 0 && remaining.charAt(0) == '\n') {
    remaining = remaining.substring(1);
   }

   lines.addElement(line);
  }

  textLines = new String[lines.size()];
  lineCount = lines.size();
  lines.copyInto(textLines);
 }

 /**
  * Ending a touch in play drops the held point and runs the same win check as the fire key.
  */
 public final void pointerReleased(int x, int y) {
  if (state == 9) { // win
   dragging = false;

   for (int i = 0; i < pointCount; i++)
    pointSelected[i] = 0;

   draggedIndex = -1;
   solved = true;

   for (int i = 0; i < edgeCount; i++) {
    if (edgeCrossed[i] == 2) {
     solved = false;
     break;
    }
   }

   if (solved) {
    if (!randomLevel) {
     recordTime(timeText, currentLevel - 1);
     minutes = 0;
     seconds = 0;
    }
    needsRedraw = true;
    rightSoftLabel = "Продолжить";
    leftSoftLabel = "";
    state = 5;
    System.gc();
    if (settings[0]) stopMusic();
   }
  }
 }

 /**
  * Moves the cursor and any held point straight to the pointer.
  */
 public final void pointerDragged(int x, int y) {
  if (state == 9) {
   if (dragging) {
    cursorX = (short)x;
    cursorY = (short)y;

    if (draggedIndex != -1) {
     points[draggedIndex][1] = (short)y;
     points[draggedIndex][0] = (short)x;
    }
   }
  }
 }

 /**
  * In play a press grabs any point within 4 pixels and highlights its neighbours; elsewhere the
  * bottom strip, one bold line tall plus 2 pixels, acts as the left and right soft keys split at
  * mid-width.
  */
 public final void pointerPressed(int x, int y) {
  if (state == 9) {
   dragging = true;
   cursorX = (short)x;
   cursorY = (short)y;

   for (int i = 0; i < pointCount; i++) {
    if (Math.sqrt((points[i][0] - x) * (points[i][0] - x) + (points[i][1] - y) * (points[i][1] - y)) < 4) {
     draggedIndex = i;
     pointSelected[i] = 1;

     for (int j = 0; j < edgeCount; j++) {
      if (edges[j][0] == i) pointSelected[edges[j][1]] = 1;
      if (edges[j][1] == i) pointSelected[edges[j][0]] = 1;
     }
    }
   }
  } else {
// soft key areas
   if (x >= 0 && x < width / 2 && y <= height && y > height - 2 - boldFont.getHeight()) leftSoftKey = true;
   if (x <= width && x >= width / 2 && y <= height && y > height - 2 - boldFont.getHeight()) rightSoftKey = true;
  }
 }

 /**
  * Draws textLines at rows of font height plus 2, skipping lines whose top is off the screen; the
  * caller's clip trims the rest.
  */
 private void drawTextLines(Graphics g, int startX, int startY, int color, Font font) {
  g.setColor(color);
  g.setFont(font);
  for (int i = 0; i < lineCount; i++) {
   if (startY + i * (font.getHeight() + 2) < getHeight() && startY + i * (font.getHeight() + 2) > 0) {
    g.drawString(textLines[i], startX, startY + i * (font.getHeight() + 2), Graphics.TOP | Graphics.LEFT );
   }
  }
 }

 /**
  * Maps two key sets to the same flags: the negative codes for directions, fire and soft keys, and
  * the keypad with 2, 4, 6, 8 as directions, 5 as fire and star and pound as the soft keys.
  */
 public final void keyPressed(int keyCode) {
  switch (keyCode) {
   case -1:
    up = true;
    return;
   case -2:
    down = true;
    return;
   case -3:
    left = true;
    return;
   case -4:
    right = true;
    return;
   case -5:
    fire = true;
    // Not refreshed during states 1 and 6, so pressing keys cannot stretch a splash.
    if (state != 1 && state != 6) lastTransitionTime = System.currentTimeMillis();
    break;
   case -6:
    leftSoftKey = true;
    if (state != 1 && state != 6) lastTransitionTime = System.currentTimeMillis();
    break;
   case -7:
    rightSoftKey = true;
    if (state != 1 && state != 6) lastTransitionTime = System.currentTimeMillis();
    break;
   case KEY_POUND:
    rightSoftKey = true;
    if (state != 1 && state != 6) lastTransitionTime = System.currentTimeMillis();
    break;
   case KEY_STAR:
    leftSoftKey = true;
    if (state != 1 && state != 6) lastTransitionTime = System.currentTimeMillis();
    break;
   case KEY_NUM8:
    down = true;
    return;
   case KEY_NUM2:
    up = true;
    return;
   case KEY_NUM4:
    left = true;
    return;
   case KEY_NUM6:
    right = true;
    return;
   case KEY_NUM5:
    fire = true;
    if (state != 1 && state != 6) lastTransitionTime = System.currentTimeMillis();
    break;
  }
 }

 /**
  * Lowers the flag raised by the matching keyPressed case, so held directions stop on release.
  */
 public final void keyReleased(int keyCode) {
  switch (keyCode) {
   case -1:
    up = false;
    return;
   case -2:
    down = false;
    return;
   case -3:
    left = false;
    return;
   case -4:
    right = false;
    return;
   case -5:
    fire = false;
    break;
   case -6:
    leftSoftKey = false;
    break;
   case -7:
    rightSoftKey = false;
    break;
   case KEY_POUND:
    rightSoftKey = false;
    break;
   case KEY_STAR:
    leftSoftKey = false;
    break;
   case KEY_NUM8:
    down = false;
    return;
   case KEY_NUM2:
    up = false;
    return;
   case KEY_NUM4:
    left = false;
    return;
   case KEY_NUM6:
    right = false;
    return;
   case KEY_NUM5:
    fire = false;
    break;
  }
 }

//saves
 private boolean createHighscores() {
// existence
  try {
   // Opens the store without creating it; if that throws, the method returns false and nothing is
   // written.
   RecordStore.openRecordStore("UHighscores", false).closeRecordStore();
  } catch (Exception e) {
   return false;
  }

  System.out.print("create");
  try {
   // Writes every best time as a UTF string in level order, the layout loadHighscores reads back.
   ByteArrayOutputStream bArrayStrm = new ByteArrayOutputStream();
   DataOutputStream dataStrm = new DataOutputStream(bArrayStrm);

   for (int i = 0; i < levelFiles.length; i++) {
    dataStrm.writeUTF(bestTimes[i]);
   }

   byte[] data = bArrayStrm.toByteArray();
   dataStrm.close();
   // In a newly created store the first added record gets id 1, which save and load address
   // directly.
   RecordStore rStore = RecordStore.openRecordStore("UHighscores", true);
   rStore.addRecord(data, 0, data.length );
   rStore.closeRecordStore();
  } catch (Exception e) {
   return false;
  }
  return true;
 }

 /**
  * Serialises all best times and overwrites record 1 of the high score store.
  */
 private boolean saveHighscores() {
  byte[] data = null;
  try {
   ByteArrayOutputStream bArrayStrm = new ByteArrayOutputStream();
   DataOutputStream dataStrm = new DataOutputStream(bArrayStrm);

   for (int i = 0; i < levelFiles.length; i++) {
    dataStrm.writeUTF(bestTimes[i]);
   }

   data = bArrayStrm.toByteArray();
   dataStrm.close();

   if (data == null) return false;
  } catch (Exception e) {
   return false;
  }

  try {
   RecordStore rStore = RecordStore.openRecordStore("UHighscores", true);

   rStore.setRecord(1, data, 0, data.length );
   rStore.closeRecordStore();
  } catch (Exception e) {
   return false;
  }
  return true;
 }

 /**
  * Reads every best time from record 1; any failure closes the store and returns false, which
  * makes the constructor call createHighscores.
  */
 private boolean loadHighscores() {
  RecordStore rStore = null;
  try {
   rStore = RecordStore.openRecordStore("UHighscores", true);
   byte[] data = rStore.getRecord(1);
   ByteArrayInputStream bArrayStrm = new ByteArrayInputStream(data);
   DataInputStream dataStrm = new DataInputStream(bArrayStrm);

   for (int i = 0; i < levelFiles.length; i++) {
    bestTimes[i] = dataStrm.readUTF();
   }

   rStore.closeRecordStore();
  } catch (Exception e) {
   try {
    if (rStore != null) rStore.closeRecordStore();
   } catch (Exception closeFailed) {
   }
   return false;
  }
  System.out.print("load");
  return true;
 }

//progress
 private boolean createSave() {
// existence
  try {
   // Same existence probe as for the high scores, on the progress store.
   RecordStore.openRecordStore("Save", false).closeRecordStore();
  } catch (Exception e) {
   return false;
  }

  System.out.print("create");

  try {
   ByteArrayOutputStream bArrayStrm = new ByteArrayOutputStream();
   DataOutputStream dataStrm = new DataOutputStream(bArrayStrm);

   // A single byte 0 means only the first level is unlocked.
   dataStrm.writeByte(0);

   byte[] data = bArrayStrm.toByteArray();
   dataStrm.close();
   RecordStore rStore = RecordStore.openRecordStore("Save", true);
   rStore.addRecord(data, 0, data.length );
   rStore.closeRecordStore();

   unlockedLevels = 0;
  } catch (Exception e) {
   return false;
  }
  return true;
 }

 /**
  * Stores unlockedLevels as one byte in record 1 of the progress store.
  */
 private boolean saveProgress() {
  byte[] data = null;
  try {
   ByteArrayOutputStream bArrayStrm = new ByteArrayOutputStream();
   DataOutputStream dataStrm = new DataOutputStream(bArrayStrm);

   dataStrm.writeByte(unlockedLevels);

   data = bArrayStrm.toByteArray();
   dataStrm.close();

   if (data == null) return false;
  } catch (Exception e) {
   return false;
  }

  try {
   RecordStore rStore = RecordStore.openRecordStore("Save", true);

   rStore.setRecord(1, data, 0, data.length );
   rStore.closeRecordStore();
  } catch (Exception e) {
   return false;
  }
  return true;
 }

 /**
  * Reads unlockedLevels back from record 1; on failure the store is closed and false is returned.
  */
 private boolean loadProgress() {
  RecordStore rStore = null;
  try {
   rStore = RecordStore.openRecordStore("Save", true);
   byte[] data = rStore.getRecord(1);
   ByteArrayInputStream bArrayStrm = new ByteArrayInputStream(data);
   DataInputStream dataStrm = new DataInputStream(bArrayStrm);

   unlockedLevels = dataStrm.readByte();

   rStore.closeRecordStore();
  } catch (Exception e) {
   try {
    if (rStore != null) rStore.closeRecordStore();
   } catch (Exception closeFailed) {
   }
   return false;
  }
  System.out.print("load");
  return true;
 }

//settings
 private boolean createSettings() {
// existence
  try {
   // Same existence probe, on the settings store.
   RecordStore.openRecordStore("Setting", false).closeRecordStore();
  } catch (Exception e) {
   return false;
  }

  System.out.print("create");

  try {
   ByteArrayOutputStream bArrayStrm = new ByteArrayOutputStream();
   DataOutputStream dataStrm = new DataOutputStream(bArrayStrm);

   // Settings are stored as two booleans in index order.
   dataStrm.writeBoolean(settings[0]);
   dataStrm.writeBoolean(settings[1]);

   byte[] data = bArrayStrm.toByteArray();
   dataStrm.close();
   RecordStore rStore = RecordStore.openRecordStore("Setting", true);
   rStore.addRecord(data, 0, data.length );
   rStore.closeRecordStore();
  } catch (Exception e) {
   return false;
  }
  return true;
 }

 /**
  * Overwrites record 1 of the settings store with both settings.
  */
 private boolean saveSettings() {
  byte[] data = null;
  try {
   ByteArrayOutputStream bArrayStrm = new ByteArrayOutputStream();
   DataOutputStream dataStrm = new DataOutputStream(bArrayStrm);

   dataStrm.writeBoolean(settings[0]);
   dataStrm.writeBoolean(settings[1]);

   data = bArrayStrm.toByteArray();
   dataStrm.close();

   if (data == null) return false;
  } catch (Exception e) {
   return false;
  }

  try {
   RecordStore rStore = RecordStore.openRecordStore("Setting", true);

   rStore.setRecord(1, data, 0, data.length );
   rStore.closeRecordStore();
  } catch (Exception e) {
   return false;
  }
  return true;
 }

 /**
  * Reads both settings from record 1, replacing the defaults set in the constructor.
  */
 private boolean loadSettings() {
  RecordStore rStore = null;
  try {
   rStore = RecordStore.openRecordStore("Setting", true);
   byte[] data = rStore.getRecord(1);
   ByteArrayInputStream bArrayStrm = new ByteArrayInputStream(data);
   DataInputStream dataStrm = new DataInputStream(bArrayStrm);

   settings[0] = dataStrm.readBoolean();
   settings[1] = dataStrm.readBoolean();
   rStore.closeRecordStore();
  } catch (Exception e) {
   try {
    if (rStore != null) rStore.closeRecordStore();
   } catch (Exception closeFailed) {
   }
   return false;
  }
  System.out.print("load");
  return true;
 }

 /**
  * Level file layout: a short point count, that many x, y short pairs, a short edge count, then
  * that many pairs of point indices. Any exception is swallowed, so a bad file leaves the arrays
  * as far as they were filled.
  */
 private void loadLevel(String file) {
  try {
   levelStream = new DataInputStream(getClass().getResourceAsStream("/" + file));
   pointCount = levelStream.readShort();
   points = new short[pointCount][];
   pointSelected = new byte[pointCount];

   for (int i = 0; i < pointCount; i++) {
    points[i] = new short[2];
    points[i][0] = levelStream.readShort();
    points[i][1] = levelStream.readShort();
    pointSelected[i] = 0;
   }

   edgeCount = levelStream.readShort();
   edges = new short[edgeCount][];
   edgeCrossed = new byte[edgeCount];

   for (int i = 0; i < edgeCount; i++) {
    edges[i] = new short[2];
    edges[i][0] = levelStream.readShort();
    edges[i][1] = levelStream.readShort();
    edgeCrossed[i] = 1;
   }

   levelStream.close();
  } catch (Exception e) {
  }
 }

 /**
  * Builds 5 to 29 points inside a 130 by 130 square and pointCount + 5 to pointCount + 19 edges.
  * The first pointCount edges start at each point in turn, so each point has at least one line;
  * the rest join random points.
  */
 private void generateRandomLevel() {
  pointCount = 5 + randomInt(25);
  points = new short[pointCount][];
  pointSelected = new byte[pointCount];
  for (int i = 0; i < pointCount; i++) {
   points[i] = new short[2];
   points[i][0] = (short)randomInt(130);
   points[i][1] = (short)randomInt(130);
   pointSelected[i] = 0;
  }

  edgeCount = pointCount + 5 + randomInt(15);
  edges = new short[edgeCount][];
  edgeCrossed = new byte[edgeCount];
  for (int i = 0; i < pointCount; i++) {
   edges[i] = new short[2];
   edges[i][0] = (short)i;
   edges[i][1] = (short)randomInt(pointCount - 1);
   edgeCrossed[i] = 1;
  }
  for (int i = pointCount; i < edgeCount; i++) {
   edges[i] = new short[2];
   edges[i][0] = (short)randomInt(pointCount - 1);
   edges[i][1] = (short)randomInt(pointCount - 1);
   edgeCrossed[i] = 1;
  }
 }

 /**
  * Stops any current player first so only one plays, loops the resource forever, sets volume 75
  * when a volume control exists, and swallows any error, which leaves no music playing.
  */
 private final void playMusic(String filename) {
  stopMusic();

  try {
   musicPlayer = Manager.createPlayer(getClass().getResourceAsStream(filename), "audio/midi");

   musicPlayer.setLoopCount(-1);
   musicPlayer.realize();

   try {
    VolumeControl vc = (VolumeControl)musicPlayer.getControl("VolumeControl");

    if (vc != null) vc.setLevel(75);
   } catch (Exception e) {
   }

   musicPlayer.prefetch();
   musicPlayer.start();
  } catch (Exception e) {
  }
 }

 /**
  * Stops, releases and closes the player, ignoring errors, and always clears the reference.
  */
 private final void stopMusic() {
  if (musicPlayer != null) {
   try {
    musicPlayer.stop();
    musicPlayer.deallocate();
    musicPlayer.close();
   } catch (Exception e) {
   }
   musicPlayer = null;
  }
 }

 /**
  * Sets all defaults, loads images and fonts, then loads each record store or creates it, so saved
  * values override the defaults.
  */
 public PuzzleCanvas(Main midlet) {
  this.midlet = midlet;
  this.draggedIndex = -1;
  this.pointRadius = 3;
  this.cursorX = 0;
  this.cursorY = 0;
  this.menuItems = new String[] {"Continue", "New Game", "Random level", "Settings", "High Scores", "Instructions", "About", "Exit"};
  this.levelFiles = new String[] {"1.map", "2.map", "3.map", "4.map", "5.map", "6.map", "7.map", "8.map", "9.map", "10.map", "11.map", "12.map", "13.map", "14.map", "15.map"};
  this.levelNames = new String[] {"1 level", "2 level", "3 level", "4 level", "5 level", "6 level", "7 level", "8 level", "9 level", "10 level", "11 level", "12 level", "13 level", "14 level", "15 level"};
  this.bestTimes = new String[] {"-", "-", "-", "-", "-", "-", "-", "-", "-", "-", "-", "-", "-", "-", "-"};
  this.currentLevel = 0;
  this.unlockedLevels = 0;
  this.solved = false;
  this.highlightColor = 0xFFFFFF;
  this.textColor = 0x333366;
  this.needsRedraw = true;
  this.softKeysDirty = true;
  this.randomLevel = false;
  this.timeText = "00:00";
  this.random = new Random();
  this.edgeColor = 0x333346;
  this.crossedColor = 0xCCCCCC;
  this.minutes = 0;
  this.seconds = 0;
  this.leftSoftLabel = "";
  this.rightSoftLabel = "";
  this.settings = new boolean[2];
  this.down = false;
  this.up = false;
  this.left = false;
  this.right = false;
  this.fire = false;
  this.leftSoftKey = false;
  this.rightSoftKey = false;
  this.state = 1;
  this.selectedIndex = 1;
  this.gradientBackground = true;
  // Full screen mode is set before any paint, so the clip read in state 1 covers the whole
  // display.
  this.setFullScreenMode(true);
  this.frameDelay = 1;
  this.transitionDelay = 1500;
  this.running = true;

  try {
   this.logoImage = Image.createImage("/logo.png");
   this.titleImage = Image.createImage("/unt.png");
   this.splashImage = Image.createImage("/logo1.png");
   this.dotImage = Image.createImage("/dot.png");
   this.cursorImage = Image.createImage("/cur.png");
  } catch (Exception e) {
  }

  this.plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  this.boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
  // Defaults used when no settings are stored: sound off.
  settings[0] = false;
  settings[1] = true;

//saves
  if (!loadProgress()) createSave();
  // Each store is loaded first and only created when loading fails.
  if (!loadSettings()) createSettings();
  if (!loadHighscores()) createHighscores();

  this.musicPlayer = null;
  this.dragging = false;
 }
}
