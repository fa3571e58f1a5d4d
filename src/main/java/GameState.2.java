import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

public final class GameState extends Canvas implements Runnable {

  private AudioPlayer sounds;
  private static boolean sharedFlag;
  // progress indicator frames shown below a message text
  private static String[] spinnerFrames = { "%C%*-----", "%C%-*----",
      "%C%--*---", "%C%---*--", "%C%----*-", "%C%-----*" };
  private int exceptionType;
  private boolean hadPrgLastTry;
  private Command eatCommand;
  private Command exitCommand;
  private Command areYouThereCommand;
  private Command followingCommand;
  private static byte[] buffer = new byte[42];
  public static int[] cmdData = new int[99];
  private int activeProgram;
  private int totalSpinnerLength;
  private AppMessage appMessage;
  private AppScreen nextAppScreen;
  private String queryText;
  private String status;
  private int lastAction;
  private boolean programMenuShown;
  private boolean messageReady;
  private boolean messageDone;
  private boolean nextRequestStart;
  private boolean thankYouScreenNext;
  private int programMenuState;
  private int nextMessageTimeout;

  private boolean updateScreen() {
      nextAppScreen = AppMessage.session.nextScreen();
      repaint();
      serviceRepaints();
      switch (nextAppScreen.type) {
      case 0: {
        final UsernameScreen usernameMenu = (UsernameScreen) nextAppScreen;
        // nextRequestStart confirms and queues the thank-you screen. A state of -1 proceeds.
        // Otherwise the state becomes -1 and either the thank-you screen or menu 15 is shown.
        if (nextRequestStart) {
          programMenuState = 0;
          repaint();
          serviceRepaints();
          usernameMenu.confirm();
          nextRequestStart = false;
          thankYouScreenNext = true;
        }
        else if (programMenuState == -1) {
          programMenuState = 0;
          usernameMenu.proceed();
        }
        else {
          programMenuState = -1;
          if (thankYouScreenNext) {
            thankYouScreenNext = false;
            showThankYouScreen();
          }
          else {
            cmdData[3] = 52;
            Menu.currentMenu = 15;
            Menu.selectedIndex = Menu.indexOfItem(129);
            Menu.swipeMode = true;
          }
          programMenuShown = false;
          thankYouScreenNext = false;
        }
        lastAction = 0;
        break;
      }
      case 1: {
        final ChoiceScreen dataMenu = (ChoiceScreen) nextAppScreen;
        queryText = translate(dataMenu.title);
        status = "";
        if (appMessage.shownScreen != nextAppScreen) {
          if (thankYouScreenNext)
            ((ChoiceScreen) nextAppScreen).skip();
          else {
            cmdData[3] = 65;
            final String[] menuItems = ((ChoiceScreen) nextAppScreen).options;
            Menu.swipeMode = true;
            Menu.currentMenu = 20;
            // A null first option cannot be selected, so the cursor starts on the second one.
            Menu.selectedIndex = menuItems[0] != null ? 0 : 1;
            Menu.titles[20] = TextUtil.prepare(queryText);
            Menu.items[20] = new String[menuItems.length];
            for (int i = 0; i < menuItems.length; i++) {
              final String item = translate(menuItems[i]);
              Menu.items[20][i] = item;
            }
            Menu.layout();
            Menu.tapState = 0;
            Menu.showHeaderTrigger = 3;
          }
        }
        lastAction = 0;
        break;
      }
      case 2: {
        final MessageScreen messageMenu = (MessageScreen) nextAppScreen;
        queryText = translate(messageMenu.title);
        status = translate(((MessageScreen) nextAppScreen).text);
        // The text and spinner are refilled when a new screen appears, or when the low two bits of
        // cmdData[6] are zero, which happens for one value in four.
        if (appMessage.shownScreen != nextAppScreen || (cmdData[6] & 0x3) == 0) {
          // The wrapped text must fit in lines[14] minus its last eight rows. Longer text is
          // overwritten by the spinner or runs past the array.
          final String[] statusItems = TextUtil.wrap(TextUtil.prepare(status), 206);
          for (int i = 0; i < statusItems.length; i++)
            TextScreen.lines[14][i] = statusItems[i];
          final int splashLength = TextScreen.lines[14].length;
          for (int i = statusItems.length; i < splashLength - 8; i++)
            TextScreen.lines[14][i] = "";
          // the last eight lines hold the animated spinner
          for (int i = splashLength - 8; i < splashLength; i++)
            TextScreen.lines[14][i] = spinnerFrames[(cmdData[6] + i)
                % spinnerFrames.length];
        }
        if (appMessage.shownScreen != nextAppScreen) {
          TextScreen.currentPage = 14;
          cmdData[3] = 0x3C;
          TextScreen.scrollOffset = 0;
          Menu.showHeaderTrigger = 3;
        }
        messageReady = ((MessageScreen) nextAppScreen).canContinue();
        messageDone = ((MessageScreen) nextAppScreen).finished;
        if (messageDone) {
          programMenuState = 0;
          ((MessageScreen) nextAppScreen).close();
        }
        else if (nextMessageTimeout == -3 && ((MessageScreen) nextAppScreen).canContinue()) {
          ((MessageScreen) nextAppScreen).proceed();
        }
        lastAction = 0;
        break;
      }
      case 3: {
        final StatusScreen statusMenu = (StatusScreen) nextAppScreen;
        queryText = translate(((AppScreen) (statusMenu)).title);
        status = translate((statusMenu).text);
        if (appMessage.shownScreen != nextAppScreen) {
          cmdData[3] = 66;
          Menu.swipeMode = false;
          Menu.currentMenu = 21;
          Menu.titles[21] = TextUtil.prepare(queryText);
          Menu.items[21] = TextUtil.wrap(TextUtil.prepare(status), 206);
          Menu.layout();
          Menu.tapState = 0;
          Menu.selectedIndex = 0;
          Menu.showHeaderTrigger = 3;
          repaint();
          serviceRepaints();
        }
        // The status screen stays up until lastAction reaches 255 or nextMessageTimeout is -4.
        if (lastAction < 255 && nextMessageTimeout != -4) {
          break;
        }
        if (statusMenu.code != 0) {
          programMenuState = 0;
        }
        ((StatusScreen) nextAppScreen).dismiss();
        break;
      }
      default:
        break;
    }
    // Recording the shown screen makes each setup block above run only once per screen.
    appMessage.shownScreen = nextAppScreen;
    return false;
  }

  // maps a drag vector to a direction code (-1 to -4), 9999 when there is no movement
  public static int classifyDirection(final int x, final int y,
      final int imageWidth, final int imageHeight) {
    if (x == 0 && y == 0) {
      return 9999;
    }
    // Order matters: the exact diagonals x == -y and x == y meet the first test that matches. For
    // example, (3,-3) returns -4, not -1, and (-2,-2) returns -3, not -1. The eight tests cover
    // every nonzero vector.
    if (((x >= 0) && (y <= 0)) && (x >= -y)) {
      return -4;
    }
    if (((x >= 0) && (y >= 0)) && (x >= y)) {
      return -4;
    }
    // An example for this branch: (0,-4) fails the two tests above and returns -1, while (0,4)
    // falls through to return -2.
    if (((x >= 0) && (y <= 0)) && (x <= -y)) {
      return -1;
    }
    if (((x >= 0) && (y >= 0)) && (x <= y)) {
      return -2;
    }
    if (((x <= 0) && (y <= 0)) && (-x >= -y)) {
      return -3;
    }
    if (((x <= 0) && (y >= 0)) && (-x >= y)) {
      return -3;
    }
    if (((x <= 0) && (y <= 0)) && (-x <= -y)) {
      return -1;
    }
    if (((x <= 0) && (y >= 0)) && (-x <= y)) {
      return -2;
    }
    return 9999;
  }

  private void initBuffer() {
    buffer[27] = -1;
    final char[] nameBuffer = new char[7];
    for (int i = 6; i >= 0; i--) {
      nameBuffer[i] = ' ';
    }
    for (int l10 = 0; l10 < 4; l10++) {
      // This clears four 4-bit fields at offsets 1, 5, 9 and 13. The exceptionType write below
      // must come after it so it is not cleared.
      writeBits(0, buffer, 1 + (l10 << 2), 4);
    }
    if (hadPrgLastTry)
    {
      writeBits(exceptionType, buffer, 1, 4);
    }
    buffer[25] = 0;
    buffer[26] = 0;
    // The name is written as seven spaces at offset 28.
    writeName(nameBuffer, 0, buffer, 28);
  }

}
