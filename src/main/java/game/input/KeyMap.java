package game.input;

public class KeyMap {
  /**
   * leftSoftKeyVoid, leftSoftKeyCase and leftSoftKey all equal -21, so any of them matches the
   * same key code.
   */
  public static final byte leftSoftKeyVoid = -21;
  /**
   * rightSoftKeyNull, rightSoftKeyGoto and rightSoftKey all equal -22.
   */
  public static final byte rightSoftKeyNull = -22;
  public static final byte fireKey = -5;
  public static final byte upKey = -1;
  public static final byte downKey = -2;
  public static final byte leftKey = -3;
  public static final byte rightKey = -4;
  public static final byte leftSoftKeyCase = -21;
  public static final byte rightSoftKeyGoto = -22;
  public static final byte rightSoftKey = -22;
  public static final byte leftSoftKey = -21;
  /**
   * keyRepeatCodeAlias holds the same -8, so both names test one code.
   */
  public static final byte keyRepeatCode = -8;
  public static final byte keyRepeatCodeAlias = -8;
  public static final int newLimit = 100;
  /**
   * Each limit is an offset from newLimit: ifLimit is 240, tryLimit 320 and doLimit 200, so
   * changing newLimit shifts all four.
   */
  public static final int ifLimit = newLimit + 140;
  public static final int tryLimit = newLimit + 220;
  public static final int doLimit = newLimit + 100;
  // One list of key groups per entry; each inner array holds key codes (device codes and digit characters) that belong together
  public static final byte[][][] keyTable;
  static {
    // Digit entries are character codes, for example 0x32 is '2' and 0x38 is '8', grouped with a
    // direction key. Every entry must fit in a byte.
    keyTable= new byte[][][] {
      { { upKey, 0x32 }, { downKey, 0x38 }, { leftSoftKeyVoid, 0x35, fireKey }, { rightSoftKeyNull, keyRepeatCode} },
      { { leftKey, 0x34 }, { rightKey, 0x36 }, { rightSoftKeyNull, keyRepeatCode } },
      { { rightSoftKeyNull, keyRepeatCode } },
      { { 0x35, fireKey }, { 0x37 }, { 0x34, leftKey }, { 0x36, rightKey }, { upKey, 0x32 }, { downKey, 0x38 }, { 0x31 }, { rightSoftKeyNull }, { leftSoftKeyVoid }, { 0x33 } },
      { { rightSoftKeyNull, keyRepeatCode }, { upKey, 0x32 }, { downKey, 0x38 }, { leftSoftKeyVoid, 0x35, fireKey } },
      { { rightSoftKeyNull, keyRepeatCode }, { upKey, 0x32 }, { downKey, 0x38 }, { leftSoftKeyVoid, 0x35, fireKey } },
      { { leftSoftKeyVoid }, { rightSoftKeyNull, keyRepeatCode } },
      { { upKey, 0x32 }, { downKey, 0x38 }, { leftSoftKeyVoid, 0x35, fireKey }, { rightSoftKeyNull, keyRepeatCode } },
      { { rightSoftKeyNull, keyRepeatCode } },
      { { leftKey, 0x34 }, { rightKey, 0x36 }, { rightSoftKeyNull, keyRepeatCode } },
      { { leftKey, 0x34 }, { rightKey, 0x36 }, { leftSoftKeyVoid, 0x35, fireKey } },
      { { leftSoftKeyVoid }, { rightSoftKeyNull, keyRepeatCode } },
      { { upKey, 0x32 }, { downKey, 0x38 }, { leftKey, 0x34 }, { rightKey, 0x36 }, { leftSoftKeyVoid, 0x35, fireKey } },
      { { rightSoftKeyNull, keyRepeatCode } },
      { { rightSoftKeyNull, keyRepeatCode } },
      { { upKey, 0x32 }, { downKey, 0x38 }, { 0x35, fireKey } },
      { { upKey, 0x32 }, { downKey, 0x38 }, { 0x35, fireKey } },
      { { upKey, 0x32 }, { downKey, 0x38 }, { leftSoftKeyVoid, 0x35, fireKey }, { rightSoftKeyNull, keyRepeatCode } },
      { { upKey, 0x32 }, { downKey, 0x38 }, { leftSoftKeyVoid, 0x35, fireKey }, { rightSoftKeyNull, keyRepeatCode } }
    };
  }
}
