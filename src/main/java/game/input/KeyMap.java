/*
 * Defines byte-sized key codes and a static table that sorts them into groups, one list of groups
 * per entry. The named device codes are all negative, while the digit keys use the positive
 * character codes from Canvas, so one byte array can hold both kinds side by side. The table is
 * built once in a static initializer, and entries carry no label, so only their position in the
 * outer array tells them apart. The KEY_NUM constants are int, and the initializer compiles only
 * because each is a constant inside the byte range of -128 to 127.
 */
package game.input;

import javax.microedition.lcdui.Canvas;

/**
 * Every member is static, so no instance is needed to read them.
 */
public class KeyMap {
  /**
   * In the table, this code appears only in a group that also holds KEY_NUM5.
   */
  public static final byte fireKey = -5;
  public static final byte upKey = -1;
  public static final byte downKey = -2;
  public static final byte leftKey = -3;
  public static final byte rightKey = -4;
  /**
   * In most table entries this code shares a group with keyRepeatCode, and the table never places
   * keyRepeatCode anywhere else.
   */
  public static final byte rightSoftKey = -22;
  public static final byte leftSoftKey = -21;
  public static final byte keyRepeatCode = -8;
  // One list of key groups per entry; each inner array holds key codes (device codes and digit characters) that belong together
  public static final byte[][][] keyTable;
  static {
    // Digit keys are grouped with a direction key. Every entry must fit in a byte.
    keyTable= new byte[][][] {
      { { upKey, Canvas.KEY_NUM2 }, { downKey, Canvas.KEY_NUM8 }, { leftSoftKey, Canvas.KEY_NUM5, fireKey }, { rightSoftKey, keyRepeatCode} },
      { { leftKey, Canvas.KEY_NUM4 }, { rightKey, Canvas.KEY_NUM6 }, { rightSoftKey, keyRepeatCode } },
      { { rightSoftKey, keyRepeatCode } },
      { { Canvas.KEY_NUM5, fireKey }, { Canvas.KEY_NUM7 }, { Canvas.KEY_NUM4, leftKey }, { Canvas.KEY_NUM6, rightKey }, { upKey, Canvas.KEY_NUM2 }, { downKey, Canvas.KEY_NUM8 }, { Canvas.KEY_NUM1 }, { rightSoftKey }, { leftSoftKey }, { Canvas.KEY_NUM3 } },
      { { rightSoftKey, keyRepeatCode }, { upKey, Canvas.KEY_NUM2 }, { downKey, Canvas.KEY_NUM8 }, { leftSoftKey, Canvas.KEY_NUM5, fireKey } },
      { { rightSoftKey, keyRepeatCode }, { upKey, Canvas.KEY_NUM2 }, { downKey, Canvas.KEY_NUM8 }, { leftSoftKey, Canvas.KEY_NUM5, fireKey } },
      { { leftSoftKey }, { rightSoftKey, keyRepeatCode } },
      { { upKey, Canvas.KEY_NUM2 }, { downKey, Canvas.KEY_NUM8 }, { leftSoftKey, Canvas.KEY_NUM5, fireKey }, { rightSoftKey, keyRepeatCode } },
      { { rightSoftKey, keyRepeatCode } },
      { { leftKey, Canvas.KEY_NUM4 }, { rightKey, Canvas.KEY_NUM6 }, { rightSoftKey, keyRepeatCode } },
      { { leftKey, Canvas.KEY_NUM4 }, { rightKey, Canvas.KEY_NUM6 }, { leftSoftKey, Canvas.KEY_NUM5, fireKey } },
      { { leftSoftKey }, { rightSoftKey, keyRepeatCode } },
      { { upKey, Canvas.KEY_NUM2 }, { downKey, Canvas.KEY_NUM8 }, { leftKey, Canvas.KEY_NUM4 }, { rightKey, Canvas.KEY_NUM6 }, { leftSoftKey, Canvas.KEY_NUM5, fireKey } },
      { { rightSoftKey, keyRepeatCode } },
      { { rightSoftKey, keyRepeatCode } },
      { { upKey, Canvas.KEY_NUM2 }, { downKey, Canvas.KEY_NUM8 }, { Canvas.KEY_NUM5, fireKey } },
      { { upKey, Canvas.KEY_NUM2 }, { downKey, Canvas.KEY_NUM8 }, { Canvas.KEY_NUM5, fireKey } },
      { { upKey, Canvas.KEY_NUM2 }, { downKey, Canvas.KEY_NUM8 }, { leftSoftKey, Canvas.KEY_NUM5, fireKey }, { rightSoftKey, keyRepeatCode } },
      { { upKey, Canvas.KEY_NUM2 }, { downKey, Canvas.KEY_NUM8 }, { leftSoftKey, Canvas.KEY_NUM5, fireKey }, { rightSoftKey, keyRepeatCode } }
    };
  }
}
