/*
 * Runs a menu and information screen as a state machine keyed by the int state. openState builds
 * each state's title, soft-key labels, scrollable text pages and option list; onKeyPressed turns
 * commands and keys into saved settings and the next state; paintScreen draws whatever the current
 * state prepared. States 30 and 31 advance on their own in onTimer. The option list lives in
 * static fields shared by initPages, drawPages, drawPage, movePage and the setPageFlag methods, so
 * only one list exists at a time, and initPages must run before the list is drawn or moved.
 */
import javax.microedition.lcdui.Graphics;

public final class PreviewScreen extends BaseScreen {

  /**
   * Current screen id, which onTimer, paintScreen and onKeyPressed all switch on; it is set by the
   * constructor and openState, and a few openState cases overwrite it again so a list screen stays
   * open.
   */
  private int state;
  protected GameCanvas canvas = null;
  /**
   * Start of the wait in states 30 and 31; -1 means the wait has not begun, and the first onTimer
   * call then records the time.
   */
  private long stateStartTime = -1L;
  /**
   * State at the start of the last key press, taken before any transition, so the toggle states
   * can return to the list that was open and state 32 can tell it was reached from 44.
   */
  private int lastState = -1;
  /**
   * Selected slot 0..6 in states 3 and 49; it is static, so it survives between instances, and
   * only a back command resets it to 0.
   */
  public static int pageIndex = 0;
  /**
   * Pages of wrapped text lines from setPageLayout, drawn at index scrollIndex; in states 3 and 49
   * element 0 instead caches the wrapped description of the selected slot.
   */
  private byte[][][] pageImages = new byte[1][][];
  private int pageCount = 1;
  private int scrollIndex = 0;
  /**
   * The arrow positions are assigned only in state 35; other states keep whatever values are
   * already here.
   */
  private int upArrowY = 0;
  private int downArrowY = 0;
  private int textX = 0;
  private int textY = 0;
  private int textAnchor = 0;
  private int textSpacing = 0;
  private int textFontStyle = 0;
  private int textFontSize = 0;
  /**
   * Cached title of the selected slot, cleared on every key press so it is rebuilt for the newly
   * selected slot.
   */
  private byte[] levelTitle = null;
  /**
   * Set by key presses, openState and setActive(false); while it is false, paintScreen does not
   * repaint the back image.
   */
  private boolean needsRedraw = false;
  private byte[] titleText = null;
  private byte[] leftLabel = null;
  private byte[] rightLabel = null;
  /**
   * Both are computed in openState for states 3 and 49 so the panel fits the tallest title and
   * description of all seven slots.
   */
  private int contentHeight = 0;
  private int contentY = 0;
  /**
   * Chooses the background layout in drawBackground and keeps onCommand from queueing music.
   */
  private boolean isMainMenu = false;
  private int bannerY;

  // Shared state of the option list drawn by initPages()/drawPages().
  private static byte[][] msgData = null;
  /**
   * List type 0..4 as described on initPages, not a width.
   */
  private static int pageW;
  /**
   * Running y while rows are drawn; drawPages puts it back to startY when it finishes, so each
   * pass starts at the top of the list.
   */
  private static int drawY;
  /**
   * Selected row for list types 0..2, or shown page for types 3 and 4.
   */
  public static int currentPage = 1;
  /**
   * Lets drawPage draw the highlight bar only once per drawPages pass.
   */
  protected static boolean needsPageRedraw = true;
  private static int pageWidth;
  private static int pageX;
  /**
   * Read during class initialization, so GameMidlet.instance.resources must already be set when
   * this class is first used.
   */
  private static ByteHasher listRes = GameMidlet.instance.resources;
  /**
   * Top y of the list as computed by layout; openState uses it to centre a text between the header
   * and the list.
   */
  static int startY;
  public static boolean hasPages = false;
  private static int listCenterX;
  private static int pageY;
  /**
   * Wrapped texts, one per page, for type 3, or label/value cells per page for type 4.
   */
  static byte[][][] pageRows = null;
  /**
   * Rows whose text starts with byte 1, counted by measurePages for type 2; the checkbox rows come
   * first in the settings lists, so state 2 treats any row below this count as a toggle.
   */
  public static int checkboxCount = 0;
  private static int listFontStyle = 0;
  private static int listFontSize = 0;
  private static int rowSpacing = 2;
  /**
   * Number of rows shown at once, which initPages sets to the smaller of the row count and
   * maxVisible.
   */
  private static int visibleRows = 5;

  /**
   * Only stores the state, so none of openState's setup runs until a later call such as onCommand.
   */
  PreviewScreen(GameCanvas canvas, int initialState) {
    this.pendingRedraw = true;
    this.canvas = canvas;
    this.state = initialState;
  }

  /**
   * In states 30 and 31 waits 3 seconds, then moves on: state 30 picks the
   * language (asking for it in state 33 if several exist and none is saved)
   * and opens state 34; state 31 opens state 32.
   */
  protected void onTimer(long now) {
    if ( state == 30 || state == 31 )
    {
      // Starting the clock on the first tick means the three seconds count from the first timer
      // call in the state; openState(30) resets the value to -1.
      if ( stateStartTime == -1L )
        stateStartTime = System.currentTimeMillis();
      else if ( System.currentTimeMillis() - stateStartTime > 3000L )
      {
        // Reset so the next timed state begins a fresh wait.
        stateStartTime = -1L;
        if ( state == 30 )
        {
          GameCanvas.loadGroup( 7 );
          drawBackground( GameCanvas.backImage.getGraphics() );
          ByteHasher res = GameMidlet.instance.resources;
          // More than one page means several languages exist; a saved language byte of -1 means
          // none has been chosen yet.
          if ( res.getPages().length > 1 )
          {
            int language = GameStore.readSaveByte( 0 );
            if ( language == -1 )
              changeState( 33 );
            else
            {
              res.selectItem( language );
              changeState( 34 );
            }
          }
          else
          {
            res.selectItem( 0 );
            changeState( 34 );
          }
          // Drops the image that state 30 painted before group 7 is loaded again.
          GameCanvas.sceneImage = null;
          System.gc();
          GameCanvas.loadGroup( 7 );
        }
        else if ( state == 31 )
        {
          // Same steps as pressing any key in state 31 (see onKeyPressed), so skipping and waiting
          // lead to the same list.
          GameCanvas.overlayImage = null;
          System.gc();
          GameCanvas.loadGroup( 1 );
          changeState( 32 );
        }
      }
    }
  }

  protected void paintScreen(Graphics g) {
    // The timed states paint only their full-screen image, with no frame or soft keys.
    if ( state != 30 && state != 31 )
    {
      if ( needsRedraw )
        g.drawImage( GameCanvas.backImage, 0, 0, 20 );
      drawFrame( g, titleText, leftLabel, rightLabel );
    }

    ByteHasher res = GameMidlet.instance.resources;

    switch ( state )
    {
      case 3 :
      case 49 :
      {
        drawMenuPanel( g );
        hasPages = false;
        // The seven slot markers sit in one row just above the bottom bar, 16 px apart from
        // widthTable[7] + 4.
        int slotY = 130 - GameStore.volumeTable[5] - GameStore.heightTable[7];
        int slotX = GameStore.widthTable[7] + 4;
        // Centres the 7-px-high marker in the row: with heightTable[7] = 20 the offset is 10 - 3 =
        // 7.
        int markerY = slotY + ((GameStore.heightTable[7] >> 1) - 3);

        res.setFace( 0 );
        res.setStyle( 0 );

        for ( int slot = 0; slot < 7; slot++ )
        {
          // Save bytes 5..11 hold one unlock flag per slot.
          int unlocked = GameStore.readSaveByte( 5 + slot );
          if ( slot == pageIndex )
          {
            int textTop = contentY + 45 - 7;
            if ( unlocked == 1 )
            {
              // The long packs the slot's fields: bits 8-15 icon index, 16-23 badge index, 24-31
              // and 32-39 the two title text ids (joined in swapped order when reverseOrder is
              // set), and 40-51 the description text id.
              long info = GameStore.rareSpecies[slot];
              int iconIndex = (int) (info >> 8) & 0xff;
              int badgeIndex = (int) (info >> 16) & 0xff;
              // The badge is centred in an 18-px box, since the shift binds looser than the minus:
              // an advance of 10 gives an offset of (18 - 10) >> 1 = 4.
              GameCanvas.symbols.draw( g, GameStore.baselineTable[badgeIndex] + 13, GameStore.kerningTable[badgeIndex], 60, contentY + 10 + (18 - GameStore.advanceTable[badgeIndex] >> 1), 13, GameStore.advanceTable[badgeIndex] );
              GameCanvas.bars.draw( g, GameStore.scoreSlots[iconIndex] + 27, GameStore.glyphOffsets[2][iconIndex], 53, contentY + 10 + GameStore.shiftTable[iconIndex], 27, GameStore.glyphBits[2][iconIndex] );
              if ( levelTitle == null )
              {
                if ( ByteHasher.reverseOrder )
                  levelTitle = res.joinTexts( (int) (info >> 32) & 0xff, (int) (info >> 24 & 0xffL), (byte) 5 );
                else
                  levelTitle = res.joinTexts( (int) (info >> 24 & 0xffL), (int) (info >> 32) & 0xff, (byte) 5 );
              }
              // Wrapped on every paint; only the joined title and the description lines are
              // cached.
              byte[][] titleRows = res.wrapText( levelTitle, 124, 0 );
              res.drawLines( g, titleRows, 65, textTop - 1, 17, -5 );
              res.setFace( 1 );
              // The description is wrapped once per selection; onKeyPressed clears this cache in
              // these states, and the check after the switch keeps it from being drawn as
              // scrolling text.
              if ( pageImages[0] == null )
                pageImages[0] = res.wrapTextById( (int) (info >> 40) & 0xfff, 98, 1 );
              // The description starts below the title rows, each lineSpacing(0) - 5 tall, plus 5:
              // two rows with a spacing of 15 put it 2 * 10 + 5 = 25 px below textTop.
              res.drawLines( g, pageImages[0], 65, textTop + titleRows.length * (res.lineSpacing( 0 ) - 5) + 2 + 5 - 2, 17, -5 );
            }
            else
            {
              // Locked slots show a fixed sprite and text 292 centred in the content box instead
              // of the title and description.
              GameCanvas.sprites.draw( g, 44, 78, 57, contentY + 11 - 1 - 3, 22, 26 );
              res.drawText( g, 292, 65, textTop - 2 + (contentHeight >> 1), 3 );
            }
            // Highlight the selected slot.
            g.setColor( 16701696 );
            // The rectangle frames the selected slot's marker in the row below.
            g.drawRect( slotX - 3, slotY + 1, 18, GameStore.heightTable[7] - 3 );
          }
          if ( unlocked == 0 )
            GameCanvas.sprites.draw( g, 39, 115, slotX, markerY, 13, 7 );
          else
            GameCanvas.sprites.draw( g, 39, 122, slotX, markerY, 13, 7 );
          slotX += 16;
        }
        break;
      }

      case 30 :
        g.drawImage( GameCanvas.sceneImage, 0, 0, 20 );
        break;

      case 31 :
        if ( needsRedraw )
          g.drawImage( GameCanvas.overlayImage, 0, 0, 20 );
        break;

      case 35 :
        g.drawImage( GameCanvas.bannerImage, 65, bannerY, 17 );
        break;

      default :
        break;
    }

    // States 3 and 49 are excluded because they use pageImages[0] as their description cache.
    if ( pageImages[0] != null && state != 3 && state != 49 )
    {
      res.setFace( textFontStyle );
      res.setStyle( textFontSize );
      // Each arrow appears only when a page exists beyond the visible one in its direction.
      if ( scrollIndex > 0 )
        GameCanvas.sprites.draw( g, 64, 135, 63, upArrowY, 5, 4 );
      res.drawLines( g, pageImages[scrollIndex], textX, textY, textAnchor, textSpacing );
      if ( scrollIndex < pageCount - 1 )
        GameCanvas.sprites.draw( g, 59, 135, 63, downArrowY, 5, 4 );
    }

    // The list is drawn last, on top of the text pages.
    if ( hasPages && state != 3 && state != 49 )
      drawPages( g );

    needsRedraw = false;
  }

  /**
   * Reacts to a command (-1 select, -4 back) or to the last key pressed,
   * depending on the current state.
   */
  protected void onKeyPressed( int keyCode ) {
    needsRedraw = true;
    levelTitle = null;
    GameCanvas canvas = this.canvas;
    ByteHasher res = GameMidlet.instance.resources;
    // keyCode carries the commands (-1 select, -4 back), while navigation comes from
    // GameCanvas.lastKey, where 8 acts as select.
    int key = GameCanvas.lastKey;
    // The list selection moves before the switch, so selectedPage is already the row after this
    // key, or -1 when no list is shown.
    int selectedPage = movePage( key );
    lastState = state;
    // Scroll arrows for multi-page text.
    if ( pageCount > 1 )
    {
      // The same up and down keys also page the text, so on a screen with both a list and
      // multi-page text one key moves both.
      if ( key == 1 && scrollIndex > 0 )
        scrollIndex--;
      else if ( key == 6 && scrollIndex < pageCount - 1 )
        scrollIndex++;
    }
    switch ( state )
    {
      case 1 :
        if ( keyCode == -1 )
        {
          // Save byte 3 goes to 0 here and to 1 in state 36, and openState(1) and showMenuItems
          // read it to decide what to offer.
          GameStore.writeSaveByte( 0, 3 );
          GameStore.clearProgress();
          GameStore.saveGame();
          changeState( 35 );
          break;
        }
        if ( keyCode == -4 )
          openState( 32, readField( 0 ) );
        break;

      case 2 :
        if ( keyCode != -1 && key != 8 )
        {
          if ( keyCode == -4 )
            openState( 32, readField( 0 ) );
          break;
        }
        // Rows past the checkbox rows open their own screen, so the row is remembered for the
        // return; the checkbox rows go to toggle states 20 and 21, which keep state 2 open.
        if ( selectedPage > checkboxCount - 1 )
          setField( 1, selectedPage );
        // Row r opens state 20 + r: with two checkbox rows, row 2 stores field 1 = 2 and opens
        // state 22, and row 3 opens the language list 23.
        changeState( 20 + selectedPage );
        break;

      case 3 :
      case 49 :
        pageImages[0] = null;
        if ( keyCode == -4 )
        {
          pageIndex = 0;
          if ( state == 3 )
            openState( 32, readField( 0 ) );
          else
            changeState( 41 );
          GameCanvas.panelImage = null;
          System.gc();
          break;
        }
        // Keys 2 and 5 step through the slots, clamped to 0..6.
        if ( key == 2 )
        {
          if ( pageIndex > 0 )
            --pageIndex;
        }
        else if ( key == 5 && pageIndex < 6 )
          ++pageIndex;
        break;

      case 4 :
      case 5 :
      case 6 :
        if ( keyCode == -4 )
          openState( 32, readField( 0 ) );
        break;

      case 8 :
        if ( keyCode != -1 && key != 8 )
        {
          if ( keyCode == -4 )
            openState( 32, readField( 0 ) );
          break;
        }
        // State 11 only sets GameCanvas.nextScreen to 12.
        changeState( 11 );
        break;

      case 22 :
        if ( !(keyCode == -1 || key == 8 || keyCode == -4) )
          break;
        if ( keyCode != -4 )
        {
          // Save byte 1 holds 19..22, which later serves as a text id and, minus 19, as the row to
          // preselect.
          GameStore.writeSaveByte( 19 + selectedPage, 1 );
          if ( 19 + selectedPage == 22 && !GameScreen.newGame )
            canvas.screen.mode = 27;
        }
        // Always true in this case, so both select and back return to the settings list with its
        // remembered row.
        if ( state == 22 )
          openState( 2, readField( 1 ) );
        break;

      case 23 :
      {
        hasPages = true;
        // Up and down only preview the highlighted language: the texts below are reloaded from
        // that language's items so the screen reads in the candidate language.
        if ( key != 1 && key != 6 )
        {
          if ( keyCode != -1 && key != 8 && keyCode != -4 )
            break;
          // Select saves and applies the language; back leaves it unchanged.
          if ( keyCode != -4 )
          {
            GameStore.writeSaveByte( selectedPage, 0 );
            res.selectItem( selectedPage );
          }
          openState( 2, readField( 1 ) );
          break;
        }
        titleText = res.getItem( selectedPage, 3 );
        leftLabel = res.getItem( selectedPage, 0 );
        rightLabel = res.getItem( selectedPage, 2 );
        int listTop = startY;
        // Centres the text between the header and the list top, since the shift binds looser than
        // the minus: listTop 60 and heightTable[6] 20 give 60 - 20 = 40.
        setPageLayout( 130, res.getItem( selectedPage, 4 ), 65, listTop - (listTop - GameStore.heightTable[6] >> 1), 130, 3, 0, 0, 0 );
        break;
      }

      case 31 :
        // Any key skips the rest of the three-second wait and does what onTimer would do.
        stateStartTime = -1L;
        GameCanvas.overlayImage = null;
        System.gc();
        GameCanvas.loadGroup( 1 );
        changeState( 32 );
        break;

      case 32 :
        if ( keyCode != -1 && key != 8 )
        {
          if ( keyCode == -4 )
          {
            // Back remembers the row and opens state 8 with text 28.
            setField( 0, selectedPage );
            changeState( 8 );
          }
          break;
        }
        // Each row maps to state text id - 1 when every entry is present; the two steps below undo
        // the entries showMenuItems leaves out.
        setField( 0, selectedPage );
        // Menu entries 1 and 8 are optional; map the row back to its state.
        if ( GameStore.readSaveByte( 3 ) == 0 )
          selectedPage++;
        // Example: save byte 3 is 0, moreGames is false and the last row 6 (text 9) is chosen: 6
        // becomes 7, then 8, which opens state 8.
        if ( selectedPage == 7 && !GameStore.moreGames )
          selectedPage++;
        changeState( selectedPage );
        break;

      case 33 :
        if ( keyCode != -1 && key != 8 )
        {
          if ( keyCode == -4 )
          {
            // Back stores -1 as the language and exits the application.
            GameStore.writeSaveByte( -1, 0 );
            GameMidlet.instance.exit();
            break;
          }
          if ( key != 1 && key != 6 )
            break;
          titleText = res.getItem( selectedPage, 3 );
          leftLabel = res.getItem( selectedPage, 0 );
          // Unlike state 23, the right label comes from item 1 of the language.
          rightLabel = res.getItem( selectedPage, 1 );
          int listTop = startY;
          setPageLayout( 130, res.getItem( selectedPage, 4 ), 65, listTop - (listTop - GameStore.heightTable[6] >> 1), 130, 3, 0, 0, 0 );
          break;
        }
        GameStore.writeSaveByte( selectedPage, 0 );
        res.selectItem( selectedPage );
        changeState( 34 );
        break;

      case 34 :
        if ( keyCode != -1 && key != 8 && keyCode != -4 )
          break;
        // The state changes first; back leaves sound off, while select turns it on and queues
        // track 3.
        changeState( 31 );
        GameStore.soundOn = false;
        if ( keyCode != -1 && key != 8 )
          break;
        GameStore.soundOn = true;
        canvas.music.queueTrack( 3, true );
        break;

      case 35 :
        if ( keyCode != -1 && key != 8 )
          break;
        changeState( 36 );
        break;

      case 36 :
        // Only the two commands continue here; key 8 is ignored.
        if ( keyCode != -1 && keyCode != -4 )
          break;
        GameStore.writeSaveByte( 1, 3 );
        GameCanvas.nextScreen = 0;
        canvas.music.stopMusic( false );
        // Select starts a new game; back sets newGame to false.
        GameScreen.newGame = keyCode == -1;
        break;

      case 40 :
        if ( keyCode != -1 && key != 8 )
        {
          if ( keyCode == -4 )
            changeState( 41 );
          break;
        }
        setField( 0, selectedPage );
        // Row r opens state 41 + r: 41 leaves through GameCanvas.nextScreen 8, 42 settings, 43 the
        // paged texts and 44 the confirmation.
        changeState( 41 + selectedPage );
        break;

      case 42 :
        if ( keyCode != -1 && key != 8 )
        {
          if ( keyCode == -4 )
            openState( 40, readField( 0 ) );
          break;
        }
        setField( 1, selectedPage );
        // Row r opens state 45 + r; state 48 can only be reached when state 42 built the four-row
        // list, which happens when newGame is false.
        openState( 45 + selectedPage, 0 );
        break;

      case 43 :
        if ( keyCode == -4 )
          openState( 40, readField( 0 ) );
        break;

      case 44 :
        if ( keyCode != -1 && key != 8 )
        {
          if ( keyCode == -4 )
            openState( 40, readField( 0 ) );
          break;
        }
        // Turns off the play screens, clears isMainMenu and restarts track 3 before opening the
        // main list, which then redraws the background because lastState is 44.
        canvas.screen.setActive( false );
        canvas.hudScreen.setActive( false );
        isMainMenu = false;
        canvas.music.stopMusic( false );
        canvas.music.queueTrack( 3, true );
        changeState( 32 );
        break;

      case 47 :
        if ( !(keyCode == -1 || key == 8 || keyCode == -4) )
          break;
        // Only persist the choice if it changed.
        if ( keyCode != -4 && GameStore.readSaveByte( 4 ) != selectedPage )
          GameStore.writeSaveByte( selectedPage, 4 );
        openState( 42, readField( 1 ) );
        break;

      case 48 :
        if ( !(keyCode == -1 || key == 8 || keyCode == -4) )
          break;
        if ( keyCode != -4 )
        {
          // Unlike state 22, mode 27 is set whether or not newGame is set.
          GameStore.writeSaveByte( 19 + selectedPage, 1 );
          if ( 19 + selectedPage == 22 )
            canvas.screen.mode = 27;
        }
        openState( 42, readField( 1 ) );
        break;

      default :
        break;
    }
  }

  private void changeState(int newState) {
    openState(newState, 0);
  }

  /**
   * Switches to a new state and sets up its texts and lists; selId is the
   * list row to select initially.
   */
  private void openState(int newState, int selId) {
    // Clears the previous state's texts and pages, so a state that sets nothing shows an empty
    // frame; hasPages is not reset, so the old list stays drawn unless the case clears it or calls
    // initPages.
    titleText = null;
    leftLabel = null;
    rightLabel = null;
    pageImages[0] = null;
    pageCount = 0;
    scrollIndex = 0;
    needsRedraw = true;
    ByteHasher rm = GameMidlet.instance.resources;
    this.state = newState;

    switch ( state )
    {
      case 0 :
        titleText = rm.loadPackText( 156 );
        leftLabel = rm.loadPackText( 50 );
        rightLabel = rm.loadPackText( 9 );
        GameCanvas.nextScreen = 2;
        break;

      case 1 :
        hasPages = false;
        // When save byte 3 is not 1 there is nothing to confirm, and the screen moves straight on
        // to state 35.
        if ( GameStore.readSaveByte( 3 ) == 1 )
        {
          setPageLayout( 130, rm.loadPackText( 10 ), 65, 65, 130, 3, 0, 0, 0 );
          titleText = rm.loadPackText( 2 );
          leftLabel = rm.loadPackText( 47 );
          rightLabel = rm.loadPackText( 46 );
          break;
        }
        changeState( 35 );
        break;

      case 2 :
      {
        // The language entry is only offered when several languages exist.
        int lang = rm.getPages().length;
        byte[][] data;
        // A checkbox row is byte 1 followed by 2 (checked) or 3 (unchecked) before its text; the
        // third row joins text 15 with the text whose id is stored in save byte 1.
        if ( lang > 1 && state == 2 )
        {
          data = new byte[][]
          {
            rm.concat( new byte[]{1, GameStore.readSaveByte( 2 ) == 1 ? (byte) 2 : (byte) 3}, rm.loadPackText( 242 ) ),
            rm.concat( new byte[]{1, GameStore.soundOn ? (byte) 2 : (byte) 3}, rm.loadPackText( 13 ) ),
            rm.compose( rm.loadPackText( 15 ), rm.loadPackText( GameStore.readSaveByte( 1 ) ), (byte) 5 ),
            rm.concat( rm.loadPackText( -1 ), rm.getItem( GameStore.readSaveByte( 0 ), 5 ) )
          };
        }
        else
          data = new byte[][]
          {
            rm.concat( new byte[]{1, GameStore.readSaveByte( 2 ) == 1 ? (byte) 2 : (byte) 3}, rm.loadPackText( 242 ) ),
            rm.concat( new byte[]{1, GameStore.soundOn ? (byte) 2 : (byte) 3}, rm.loadPackText( 13 ) ),
            rm.compose( rm.loadPackText( 15 ), rm.loadPackText( GameStore.readSaveByte( 1 ) ), (byte) 5 )
          };
        leftLabel = rm.loadPackText( 45 );
        titleText = rm.loadPackText( 3 );
        rightLabel = rm.loadPackText( 40 );
        initPages( data, 2, selId, 65, 65, 0, 0, 2, 5 );
        break;
      }

      case 3 :
      case 49 :
      {
        GameCanvas.loadGroup( 6 );
        GameCanvas.loadGroup( 0 );
        int maxPageSize = 0;
        int maxPageLength = 0;
        for ( int slot = 0; slot < 7; slot++ )
        {
          long info = GameStore.rareSpecies[slot];
          // levelTitle is only scratch here and is cleared after the loop.
          levelTitle = rm.joinTexts( (int) (info >> 24 & 0xffL), (int) (info >> 32) & 0xff, (byte) 5 );
          byte[][] titleRows = rm.wrapText( levelTitle, 124, 0 );
          byte[][] descriptionRows = rm.wrapTextById( (int) (info >> 40) & 0xfff, 98, 1 );
          int titleRowCount = titleRows.length;
          int descriptionRowCount = descriptionRows.length;
          if ( titleRowCount >= maxPageSize )
            maxPageSize = titleRowCount;
          if ( descriptionRowCount >= maxPageLength )
            maxPageLength = descriptionRowCount;
        }
        // Example: at most 2 title rows with lineSpacing(0) = 15 and 4 description rows with
        // lineSpacing(1) = 13 give 2 * 10 + 5 + 4 * 8 + 4 + 5 = 66.
        contentHeight = maxPageSize * (rm.lineSpacing( 0 ) - 5) + 5 + maxPageLength * (rm.lineSpacing( 1 ) - 5) + 4 + 5;
        // Centres the panel image plus the content box between the header and the slot row, then
        // moves the result below the header.
        contentY = (130 - GameStore.volumeTable[5] - GameStore.heightTable[7] - GameStore.heightTable[6] >> 1) - (GameCanvas.panelImage.getHeight() + contentHeight - 9 >> 1) + GameStore.heightTable[6];
        pageImages[0] = null;
        levelTitle = null;
        titleText = rm.loadPackText( 4 );
        rightLabel = rm.loadPackText( 40 );
        if ( state == 49 )
          rightLabel = rm.loadPackText( 46 );
        break;
      }

      case 4 :
        // Thirteen label/value pairs make 26 entries; with five visible rows that is 13 pairs over
        // 3 pages.
        initPages( new byte[][]
        {
          rm.loadPackText( 264 ),
          ByteHasher.toBytes( String.valueOf( GameStore.slotValues[0] ) ),
          rm.loadPackText( 265 ),
          ByteHasher.toBytes( String.valueOf( GameStore.slotValues[1] ) ),
          rm.loadPackText( 266 ),
          ByteHasher.toBytes( String.valueOf( GameStore.slotValues[2] ) ),
          rm.loadPackText( 267 ),
          ByteHasher.toBytes( String.valueOf( GameStore.slotValues[3] ) ),
          rm.loadPackText( 268 ),
          ByteHasher.toBytes( String.valueOf( GameStore.slotValues[4] ) ),
          rm.loadPackText( 269 ),
          ByteHasher.toBytes( String.valueOf( GameStore.slotValues[5] ) ),
          rm.loadPackText( 270 ),
          ByteHasher.toBytes( String.valueOf( GameStore.slotValues[6] ) ),
          rm.loadPackText( 271 ),
          ByteHasher.toBytes( String.valueOf( GameStore.startTime == 0L ? 0L : GameStore.elapsedSeconds() / 3600L ) ),
          rm.loadPackText( 272 ),
          ByteHasher.toBytes( String.valueOf( GameStore.slotValues[8] ) ),
          rm.loadPackText( 273 ),
          ByteHasher.toBytes( String.valueOf( GameStore.slotValues[9] ) ),
          rm.loadPackText( 274 ),
          ByteHasher.toBytes( String.valueOf( GameStore.slotValues[10] ) ),
          rm.loadPackText( 275 ),
          ByteHasher.toBytes( String.valueOf( GameStore.slotValues[11] ) ),
          rm.loadPackText( 276 ),
          ByteHasher.toBytes( String.valueOf( GameStore.slotValues[12] ) )
        }, 4, 0, 65, 65, 0, 0, 0, 5 );
        titleText = rm.loadPackText( 5 );
        rightLabel = rm.loadPackText( 40 );
        break;

      case 5 :
        initPages(
        new byte[][]
        {
          rm.loadPackText( 277 ),
          rm.loadPackText( 278 ),
          rm.loadPackText( 279 ),
          rm.loadPackText( 280 ),
          rm.loadPackText( 281 ),
          rm.loadPackText( 282 )
        }, 3, 0, 65, 15, 2, 1, 2, 5 );
        titleText = rm.loadPackText( 6 );
        rightLabel = rm.loadPackText( 40 );
        break;

      case 6 :
        // The text shows the MIDlet-Version application property between texts 32 and 33.
        setPageLayout( 130, rm.concat( rm.concat( rm.loadPackText( 32 ), ByteHasher.toBytes( GameMidlet.instance.getAppProperty( "MIDlet-Version" ) ) ), rm.loadPackText( 33 ) ), 65, 65, 130, 3, 0, 0, 0 );
        hasPages = false;
        titleText = rm.loadPackText( 7 );
        rightLabel = rm.loadPackText( 40 );
        break;

      case 7 :
        try
        {
          titleText = rm.loadPackText( 156 );
          leftLabel = rm.loadPackText( 50 );
          rightLabel = rm.loadPackText( 9 );
          // The state is set without openState, so the previous list stays in place while the
          // More-Games property is requested.
          state = 32;
          GameMidlet midlet = GameMidlet.instance;
          // Under MIDP, platformRequest returns true when the MIDlet must exit before the request
          // can be served.
          if ( midlet.platformRequest( midlet.getAppProperty( "More-Games" ) ) )
            midlet.exit();
          break;
        }
        catch ( Exception ex )
        {
          break;
        }

      case 8 :
      case 44 :
        setPageLayout( 130, rm.loadPackText( 28 ), 65, 65, 130, 3, 0, 0, 0 );
        hasPages = false;
        leftLabel = rm.loadPackText( 42 );
        rightLabel = rm.loadPackText( 43 );
        titleText = rm.loadPackText( 9 );
        break;

      case 11 :
        GameCanvas.nextScreen = 12;
        break;

      case 20 :
      case 45 :
        // Save byte 2 flips between 0 and 1, and the checkbox of the selected row is updated to
        // match.
        if ( GameStore.readSaveByte( 2 ) == 1 )
          GameStore.writeSaveByte( 0, 2 );
        else
          GameStore.writeSaveByte( 1, 2 );
        setPageFlagFromInt( GameStore.readSaveByte( 2 ) );
        leftLabel = rm.loadPackText( 45 );
        titleText = rm.loadPackText( 3 );
        if ( state == 20 )
          rightLabel = rm.loadPackText( 40 );
        else
          rightLabel = rm.loadPackText( 46 );
        // Toggling keeps the list screen that was open.
        state = lastState;
        break;

      case 21 :
      case 46 :
        if ( GameStore.soundOn )
        {
          GameStore.soundOn = false;
          canvas.music.stopMusic( false );
        }
        else
        {
          GameStore.soundOn = true;
          // Only state 21 restarts track 3 when sound is turned on.
          if ( state == 21 )
            canvas.music.queueTrack( 3, true );
        }
        setPageFlag( GameStore.soundOn );
        leftLabel = rm.loadPackText( 45 );
        titleText = rm.loadPackText( 3 );
        if ( state == 21 )
          rightLabel = rm.loadPackText( 40 );
        else
          rightLabel = rm.loadPackText( 46 );
        // As in the previous case, the list screen that took the key stays open.
        state = lastState;
        break;

      case 22 :
      {
        initPages(
        new byte[][]
        {
          rm.loadPackText( 19 ),
          rm.loadPackText( 20 ),
          rm.loadPackText( 21 ),
          rm.loadPackText( 22 )
        }, 0, GameStore.readSaveByte( 1 ) - 19, 65, 65, 0, 0, 2, 5 );
        int listTop = startY;
        setPageLayout( 130, rm.loadPackText( 18 ), 65, listTop - (listTop - GameStore.heightTable[6] >> 1), 130, 3, 0, 0, 0 );
        titleText = rm.loadPackText( 17 );
        leftLabel = rm.loadPackText( 50 );
        rightLabel = rm.loadPackText( 46 );
        break;
      }

      case 23 :
      {
        int cur_language = GameStore.readSaveByte( 0 );
        // The language list is every page of the resources, with the saved language selected.
        initPages( rm.getPages(), 0, cur_language, 65, 70, 0, 0, 2, 5 );
        int listTop = startY;
        setPageLayout( 130, rm.getItem( cur_language, 4 ), 65, listTop - (listTop - GameStore.heightTable[6] >> 1), 130, 3, 0, 0, 0 );
        titleText = rm.getItem( cur_language, 3 );
        leftLabel = rm.getItem( cur_language, 0 );
        rightLabel = rm.getItem( cur_language, 2 );
        break;
      }

      case 30 :
        stateStartTime = -1L;
        break;

      case 31 :
        GameCanvas.loadGroup( 4 );
        hasPages = false;
        titleText = rm.loadPackText( 156 );
        leftLabel = rm.loadPackText( 50 );
        rightLabel = rm.loadPackText( 9 );
        break;

      case 32 :
        if ( lastState == 44 )
          drawBackground( GameCanvas.backImage.getGraphics() );
        showMenuItems( selId );
        titleText = rm.loadPackText( 156 );
        leftLabel = rm.loadPackText( 50 );
        rightLabel = rm.loadPackText( 9 );
        break;

      case 33 :
      {
        int savedLanguage = GameStore.readSaveByte( 0 );
        // With no saved language, row 0 is preselected and its texts are shown.
        int language = savedLanguage == -1 ? 0 : savedLanguage;
        initPages( rm.getPages(), 0, language, 65, 70, 0, 0, 2, 5 );
        int listTop = startY;
        setPageLayout( 130, rm.getItem( language, 4 ), 65, listTop - (listTop - GameStore.heightTable[6] >> 1), 130, 3, 0, 0, 0 );
        titleText = rm.getItem( language, 3 );
        leftLabel = rm.getItem( language, 0 );
        rightLabel = rm.getItem( language, 1 );
        break;
      }

      case 34 :
        setPageLayout( 130, rm.loadPackText( 0 ), 65, 65, 130, 17, 0, 0, 0 );
        hasPages = false;
        titleText = rm.loadPackText( 13 );
        leftLabel = rm.loadPackText( 42 );
        rightLabel = rm.loadPackText( 43 );
        break;

      case 35 :
      {
        GameCanvas.loadGroup( 5 );
        // Example: heightTable[6] = 20 gives 101 - 20 - 34 - 3 = 44 px for each page of text.
        int pageHeight = 101 - GameStore.heightTable[6] - 34 - 3;
        setPageLayout( pageHeight, rm.loadPackText( 37 ), 65, 82, 115, 17, -2, 1, 0 );
        // Center the banner and the text below it in the free area.
        int maxH = 34 + pageImages[0].length * (rm.getHeight() - 2);
        int iY = 101 - GameStore.heightTable[6] - maxH >> 1;
        bannerY = GameStore.heightTable[6] + iY;
        textY = bannerY + 34 + rm.getHeight() - 5;
        upArrowY = bannerY + 34 + 5;
        downArrowY = upArrowY + pageHeight + 5;
        titleText = rm.loadPackText( 283 );
        leftLabel = rm.loadPackText( 44 );
        // Records the start time that state 4 uses to show hours.
        GameStore.startTime = System.currentTimeMillis();
        break;
      }

      case 36 :
        GameCanvas.bannerImage = null;
        System.gc();
        setPageLayout( 130, rm.loadPackText( 34 ), 65, 65, 130, 3, 0, 0, 0 );
        titleText = rm.loadPackText( 284 );
        leftLabel = rm.loadPackText( 42 );
        rightLabel = rm.loadPackText( 43 );
        setField( -1, 0 );
        break;

      case 40 :
        isMainMenu = true;
        // Saves on every opening of this list.
        GameStore.saveGame();
        initPages( new byte[][]
        {
          rm.loadPackText( 30 ),
          rm.loadPackText( 3 ),
          rm.loadPackText( 6 ),
          rm.loadPackText( 31 )
        }, 1, selId, 65, 65, 0, 0, 2, 5 );
        leftLabel = rm.loadPackText( 50 );
        rightLabel = rm.loadPackText( 46 );
        titleText = rm.loadPackText( 40 );
        break;

      case 41 :
        hasPages = false;
        needsRedraw = false;
        leftLabel = null;
        rightLabel = null;
        titleText = rm.loadPackText( 40 );
        setField( -1, 0 );
        GameCanvas.nextScreen = 8;
        break;

      case 42 :
        // A new game leaves out the row for save byte 1.
        if ( GameScreen.newGame )
        {
          initPages(
          new byte[][]
          {
            rm.concat( new byte[]{1, GameStore.readSaveByte( 2 ) == 1 ? (byte) 2 : (byte) 3}, rm.loadPackText( 242 ) ),
            rm.concat( new byte[]{1, GameStore.soundOn ? (byte) 2 : (byte) 3}, rm.loadPackText( 13 ) ),
            rm.compose( rm.loadPackText( 14 ), rm.loadPackText( GameStore.readSaveByte( 4 ) + 24 ), (byte) 5 )
          }, 2, selId, 65, 65, 0, 0, 2, 5 );
        }
        else
        {
          initPages(
          new byte[][]
          {
            rm.concat( new byte[]{1, GameStore.readSaveByte( 2 ) == 1 ? (byte) 2 : (byte) 3}, rm.loadPackText( 242 ) ),
            rm.concat( new byte[]{1, GameStore.soundOn ? (byte) 2 : (byte) 3}, rm.loadPackText( 13 ) ),
            rm.compose( rm.loadPackText( 14 ), rm.loadPackText( GameStore.readSaveByte( 4 ) + 24 ), (byte) 5 ),
            rm.compose( rm.loadPackText( 15 ), rm.loadPackText( GameStore.readSaveByte( 1 ) ), (byte) 5 )
          }, 2, selId, 65, 65, 0, 0, 2, 5 );
        }
        leftLabel = rm.loadPackText( 45 );
        rightLabel = rm.loadPackText( 46 );
        titleText = rm.loadPackText( 3 );
        break;

      case 43 :
        initPages(
        new byte[][]
        {
          rm.loadPackText( 277 ),
          rm.loadPackText( 278 ),
          rm.loadPackText( 279 ),
          rm.loadPackText( 280 ),
          rm.loadPackText( 281 ),
          rm.loadPackText( 282 )
        }, 3, 0, 65, 15, 2, 1, 2, 5 );
        rightLabel = rm.loadPackText( 46 );
        titleText = rm.loadPackText( 6 );
        break;

      case 47 :
      {
        // The three choices match the texts 24 + save byte 4 shown in state 42.
        initPages(
        new byte[][]
        {
          rm.loadPackText( 24 ),
          rm.loadPackText( 25 ),
          rm.loadPackText( 26 )
        }, 0, GameStore.readSaveByte( 4 ), 65, 65, 0, 0, 2, 5 );
        int listTop = startY;
        setPageLayout( 130, rm.loadPackText( 23 ), 65, listTop - (listTop - GameStore.heightTable[6] >> 1), 130, 3, 0, 0, 0 );
        leftLabel = rm.loadPackText( 50 );
        rightLabel = rm.loadPackText( 46 );
        titleText = rm.loadPackText( 296 );
        break;
      }

      case 48 :
      {
        initPages(
        new byte[][]
        {
          rm.loadPackText( 19 ),
          rm.loadPackText( 20 ),
          rm.loadPackText( 21 ),
          rm.loadPackText( 22 )
        }, 0, GameStore.readSaveByte( 1 ) - 19, 65, 65, 0, 0, 2, 5 );
        int listTop = startY;
        setPageLayout( 130, rm.loadPackText( 18 ), 65, listTop - (listTop - GameStore.heightTable[6] >> 1), 130, 3, 0, 0, 0 );
        titleText = rm.loadPackText( 17 );
        leftLabel = rm.loadPackText( 50 );
        rightLabel = rm.loadPackText( 46 );
        break;
      }

      default :
        break;
    }
  }

  /**
   * Show the main game menu items, leaving out the optional ones.
   */
  private void showMenuItems(int selId) {
    ByteHasher rm = GameMidlet.instance.resources;

    byte[][] page = null;
    int menuIndex = 0;
    // Filled in order, skipping text 1 unless save byte 3 is 1 and text 8 unless moreGames;
    // onKeyPressed case 32 undoes these same gaps.
    byte[][] menu = new byte[20][];

    if ( GameStore.readSaveByte( 3 ) == 1 )
    {
      menu[menuIndex++] = rm.loadPackText( 1 );
    }
    menu[menuIndex++] = rm.loadPackText( 2 );
    menu[menuIndex++] = rm.loadPackText( 3 );
    menu[menuIndex++] = rm.loadPackText( 4 );
    menu[menuIndex++] = rm.loadPackText( 5 );
    menu[menuIndex++] = rm.loadPackText( 6 );
    menu[menuIndex++] = rm.loadPackText( 7 );
    if ( GameStore.moreGames )
      menu[menuIndex++] = rm.loadPackText( 8 );
    menu[menuIndex++] = rm.loadPackText( 9 );
    // Copied into an array of exact length because initPages takes data.length as the row count.
    page = new byte[menuIndex][];
    for ( int i = 0; i < page.length; ++i )
      page[i] = menu[i];
    initPages( page, 1, selId, 65, 65, 0, 0, 2, 5 );
  }

  protected void onCommand(int cmd) {
    if ( cmd == 40 )
      isMainMenu = true;
    // Track 3 is queued unless this is the main menu, GameCanvas.nextScreen is 9 or the canvas is
    // busy.
    if ( !isMainMenu && GameCanvas.nextScreen != 9 && !GameCanvas.busy ) {
      canvas.music.queueTrack( 3, true );
    }
    // While the screen is active, a command only deactivates it; state 2 is rebuilt at the current
    // row, and every other command leaves the state as it is.
    if ( isActive() ) {
      setActive(false);
      if ( cmd == 2 )
        openState(cmd, currentPage);
      return;
    }
    // State 30 needs group 3; every other state loads group 0 and repaints the back image first,
    // using the isMainMenu value just set.
    if ( cmd == 30 ) {
      GameCanvas.loadGroup( 3 );
    } else {
      GameCanvas.loadGroup( 0 );
      drawBackground( GameCanvas.backImage.getGraphics() );
    }
    openState(cmd, readField(0));
  }

  protected void onHide() {
    GameCanvas.sceneImage = null;
    GameCanvas.overlayImage = null;
  }

  public void drawBackground(Graphics g) {
    SpriteImage sprite = GameCanvas.sprites;
    int blockY;

    if (isMainMenu) {
      g.setColor( 2723316 );
      g.fillRect( 0, 0, 130, 130 );
      // The bands stack upward from y 118: with heights 20 and 30, top is 68, the first band
      // covers 68..98 and band 2 covers 98..118.
      int top = 118 - GameStore.volumeTable[2] - GameStore.volumeTable[3];
      g.setColor( 1125937 );
      blockY = top + GameStore.volumeTable[3];
    } else {
      g.setColor( 1604063 );
      g.fillRect( 0, 0, 130, 130 );
      int top = 118 - GameStore.volumeTable[2] - GameStore.volumeTable[1];
      GameCanvas.drawTile(g, sprite, GameStore.stepCounts[1], GameStore.pitchOffsets[1], 0, top, 130, GameStore.volumeTable[1], GameStore.durationTable[1], GameStore.volumeTable[1], GameStore.durationTable[1]);
      blockY = top + GameStore.volumeTable[1];
    }
    GameCanvas.drawTile(g, sprite, GameStore.stepCounts[2], GameStore.pitchOffsets[2], 0, blockY, 130, GameStore.volumeTable[2], GameStore.durationTable[2], GameStore.volumeTable[2], GameStore.durationTable[2]);
  }

  protected void drawFrame(Graphics g, byte[] top, byte[] leftText, byte[] rightText) {
    SpriteImage sprite = GameCanvas.sprites;
    GameCanvas.drawTile(g, sprite, 0, 0, 130, 0, 0, null);
    GameCanvas.drawTile(g, sprite, 6, 0, 118, 0, 6, null);
    // The title tile spans between two margins of 6 + widthTable[6]: a width of 10 gives x 16 and
    // a width of 130 - 32 = 98.
    GameCanvas.drawTile(g, sprite, 6 + GameStore.widthTable[6], 1, 130 - (6 + GameStore.widthTable[6] << 1), 0, 1, top);
    int blockY = 130 - GameStore.heightTable[2];
    GameCanvas.drawTile(g, sprite, GameStore.stepCounts[5], GameStore.pitchOffsets[5], 0, blockY, 130, GameStore.volumeTable[5], GameStore.durationTable[5], GameStore.volumeTable[5], GameStore.durationTable[5]);
    // Soft key labels, left and right.
    if ( leftText != null )
    {
      GameCanvas.drawTile(g, sprite, 0, 130 - GameStore.heightTable[2], 40, 0, 2, leftText, -1, 1);
    }
    if ( rightText != null )
    {
      GameCanvas.drawTile(g, sprite, 90, 130 - GameStore.heightTable[3], 40, 0, 3, rightText, 1, 1);
    }
  }

  protected void drawMenuPanel(Graphics g) {
    int tempX = contentHeight;
    int panelY = this.contentY;
    g.drawImage( GameCanvas.panelImage, 43, panelY, 20 );
    g.setColor( 8936131 );
    // Three nested rectangles, each one pixel in from the last, form the content box 36 px below
    // the panel top.
    g.fillRect( 3, panelY + 45 - 9, 124, tempX );
    g.setColor( 0 );
    g.fillRect( 4, panelY + 45 - 9 + 1, 122, tempX - 2 );
    g.setColor( 3941726 );
    g.fillRect( 5, panelY + 45 - 9 + 2, 120, tempX - 4 );

    GameCanvas.drawTile(g, GameCanvas.sprites, 0, 130 - GameStore.volumeTable[5] - GameStore.heightTable[7], 130, 0, 7, null);

    // Run on every paint of states 3 and 49, so the list stays hidden and the title and right
    // label are set again.
    hasPages = false;
    ByteHasher rm = GameMidlet.instance.resources;
    titleText = rm.loadPackText( 4 );
    if ( state == 3 )
    {
      rightLabel = rm.loadPackText( 40 );
    }
    else
    {
      rightLabel = rm.loadPackText( 46 );
    }
  }

  protected void onKeyHeld(int newLayout) {}

  public void setActive(boolean active) {
    super.setActive(active);
    // Forces a full back-image repaint after the screen is deactivated.
    if ( !active )
      needsRedraw = true;
  }

  protected int getStateId() {
    return state;
  }

  // Splits a text into pages that are drawn with the scroll arrows.
  private void setPageLayout(int pageHeight, byte[] data, int x, int y, int width, int anchor, int spacing, int fontStyle, int fontSize) {
    textX = x;
    textY = y;
    this.textAnchor = anchor;
    this.textFontStyle = fontStyle;
    textFontSize = fontSize;
    textSpacing = spacing;
    // buildPages splits the text into pages of pageHeight, and the page count follows from its
    // result; scrollIndex is left as it is.
    pageImages = GameMidlet.instance.resources.buildPages( width, pageHeight, data, fontStyle, spacing );
    pageCount = pageImages.length;
  }

  /**
   * Sets up the option list. Types: 0 centered, 1 left aligned, 2 with check
   * boxes, 3 one text per page, 4 label/value pairs in two columns.
   */
  public static void initPages(byte[][] data, int type, int commandId, int centerX, int centerY, int fontStyle, int fontSize, int spacing, int maxVisible) {
    // measurePages counts checkbox rows again, but only types 0..2 call it.
    checkboxCount = 0;
    msgData = data;
    pageW = type;
    listCenterX = centerX;
    pageY = centerY;
    rowSpacing = spacing;
    int pageCount = data.length;
    if ( pageCount < maxVisible )
      visibleRows = pageCount;
    else
      visibleRows = maxVisible;
    listFontStyle = fontStyle;
    listFontSize = fontSize;
    listRes.setFace( fontStyle );
    listRes.setStyle( fontSize );
    // layout needs visibleRows and rowSpacing, so it must run after both are set.
    layout( pageCount );
    currentPage = commandId;

    switch ( pageW )
    {
      case 0 :
        pageWidth = measurePages( pageCount ) + 26;
        pageX = centerX - (pageWidth >> 1);
        break;

      case 1 :
        pageWidth = measurePages( pageCount ) + 10;
        pageX = centerX - (pageWidth >> 1);
        break;

      case 2 :
        pageWidth = measurePages( pageCount ) + 10;
        // Text plus a 5-px gap and a 10-px box are centred together: a widest text of 80 gives
        // pageWidth 90 and pageX = 65 - (105 >> 1) = 13, so the box ends at 118.
        pageX = centerX - (pageWidth + 5 + 10 >> 1);
        break;

      case 3 :
        listRes.setFace( 1 );
        listRes.setStyle( 0 );
        pageRows = new byte[pageCount][][];
        for ( int i = 0; i < pageCount; ++i )
          pageRows[i] = listRes.wrapText( msgData[i], 130, listRes.getPageWidth() );
        break;

      case 4 :
      {
        // Pages are rounded up: 13 pairs with five visible rows give 13 / 5 + 1 = 3 pages.
        int cols = pageCount >> 1;
        int pages;
        if ( cols % visibleRows > 0 )
          pages = cols / visibleRows + 1;
        else
          pages = cols / visibleRows;

        int colCount = -1;
        int colSize = visibleRows << 1;
        pageRows = new byte[pages][colSize][];
        // Cells are filled in order until the data runs out; the null cells left on the last page
        // stop drawPages.
        for ( int i = 0; i < pages; ++i )
          for ( int j = 0; j < colSize && colCount < pageCount - 1; ++j )
            pageRows[i][j] = msgData[++colCount];
        break;
      }

      default :
        break;
    }

    hasPages = true;
  }

  public static void drawPages(Graphics g) {
    // Re-arms the highlight so drawPage draws it once in this pass.
    needsPageRedraw = true;
    int pageTotal = msgData.length;
    listRes.setFace( listFontStyle );
    listRes.setStyle( listFontSize );

    switch ( pageW )
    {
      case 0 :
      case 1 :
      case 2 :
      {
        // Keep the selected row in the middle of the visible window.
        int firstRow = currentPage - (visibleRows - 1 >> 1);
        if ( firstRow < 0 )
          firstRow = 0;
        else if ( visibleRows + firstRow > pageTotal )
        {
          firstRow = pageTotal - visibleRows;
          if ( firstRow < 0 )
            firstRow = 0;
        }

        int l = firstRow + visibleRows - 1;
        if ( l > pageTotal - 1 )
          l = pageTotal - 1;

        // The up arrow depends on the selection, not on whether rows are hidden above.
        if ( currentPage > 0 )
          GameCanvas.sprites.draw( g, 64, 135, 63, drawY - 4 - 1 + 4, 5, 4 );

        for ( int k = firstRow; k <= l; ++k )
        {
          drawPage( k, g );
          drawY += listRes.getHeight() + rowSpacing;
        }

        if ( currentPage < pageTotal - 1 )
          GameCanvas.sprites.draw( g, 59, 135, 63, drawY + 4 - 4, 5, 4 );

        drawY = startY;
        break;
      }

      case 3 :
        listRes.drawLines( g, pageRows[currentPage], 6, pageY + 9, 20, -1 );
        listRes.drawText( g, ByteHasher.toBytes( Integer.toString( currentPage + 1 ) ), 121, 103, 20 );
        if ( currentPage > 0 )
          GameCanvas.sprites.draw( g, 64, 135, 63, 21, 5, 4 );
        if ( currentPage < pageTotal - 1 )
          GameCanvas.sprites.draw( g, 59, 135, 63, 103, 5, 4 );
        break;

      case 4 :
      {
        int endReached = 0;

        listRes.setFace( 1 );
        listRes.setStyle( 0 );

        // Page number, only when there is more than one page.
        if ( pageTotal >> 1 > visibleRows )
          listRes.drawText( g, ByteHasher.toBytes( Integer.toString( currentPage + 1 ) ), 121, 103, 20 );

        listRes.setFace( listFontStyle );
        listRes.setStyle( listFontSize );

        int qLen = visibleRows << 1;

        for ( int cell = 0; cell < qLen && endReached == 0; cell++ )
        {
          byte[] label = pageRows[currentPage][cell];
          if ( label == null )
          {
            endReached = 1;
          }
          else
          {
            listRes.drawText( g, label, 10, drawY, 20 );
            // The value is the next cell, read through the pre-increment, so each pass of the loop
            // consumes one label and one value.
            listRes.drawText( g, pageRows[currentPage][++cell], 120, drawY, 24 );
            drawY += listRes.getHeight() + rowSpacing;
          }
        }

        if ( currentPage > 0 )
          GameCanvas.sprites.draw( g, 64, 135, 63, 21 + rowSpacing + 5, 5, 4 );
        if ( currentPage < pageRows.length - 1 )
          GameCanvas.sprites.draw( g, 59, 135, 63, 103, 5, 4 );

        drawY = startY;
        break;
      }

      default :
        break;
    }
  }

  private static void drawPage(int index, Graphics g) {
    // Only the selected row gets the highlight bar, and only once per pass.
    if ( needsPageRedraw && currentPage == index )
    {
      GameCanvas.drawTile(g, GameCanvas.sprites, pageX, drawY, pageWidth, 0, 8, null);
      needsPageRedraw = false;
    }

    switch ( pageW )
    {
      case 0 :
        listRes.drawText( g, msgData[index], listCenterX, drawY + (GameStore.heightTable[8] >> 1), 3 );
        break;

      case 1 :
        listRes.drawText( g, msgData[index], pageX + 5, drawY + (GameStore.heightTable[8] >> 1), 6 );
        break;

      case 2 :
        listRes.drawText( g, msgData[index], pageX + 5, drawY + (GameStore.heightTable[8] >> 1), 6 );
        // Items starting with 1 carry a check box; the second byte 2 means checked.
        if ( msgData[index][0] == 1 )
        {
          // The box sits 5 px right of the highlight bar.
          int cbX = pageX + pageWidth + 5;
          int cbY = drawY + rowSpacing;
          GameCanvas.drawTile(g, GameCanvas.sprites, cbX, cbY, 10, 0, 4, null);
          if ( msgData[index][1] == 2 )
            GameCanvas.sprites.draw( g, 50, 142, cbX + rowSpacing, cbY + 1, 10, 7 );
        }
        break;

      default :
        break;
    }
  }

  private static void layout(int pages) {
    // Centres the visible rows on pageY: 5 rows of height 14 with spacing 2 span 70 + 8 = 78, so
    // the top is 65 - 39 = 26.
    drawY = pageY - (visibleRows * listRes.getHeight() + (visibleRows - 1) * rowSpacing >> 1);
    startY = drawY;
  }

  /**
   * Moves the list selection for key 1 (up) and 6 (down) and returns the
   * selected row, or -1 when no list is shown.
   */
  protected static int movePage(int key) {
    if ( !hasPages )
      return -1;

    if ( key == 1 && currentPage > 0 )
      --currentPage;
    else if ( key == 6 )
    {
      int k = msgData.length;
      // Types 3 and 4 move by page, so the limit is the page count instead of the row count.
      if ( pageW == 4 || pageW == 3 )
        k = pageRows.length;
      if ( currentPage < k - 1 )
        ++currentPage;
    }

    // Returns the selection even when it did not move, for example up on row 0.
    return currentPage;
  }

  private static int measurePages(int pages) {
    int widest = -1;

    for ( byte i = 0; i < pages; ++i )
    {
      int testWidth = listRes.textWidth( msgData[i] );
      // Counting checkbox rows here makes measurePages the only place checkboxCount grows.
      if ( pageW == 2 && msgData[i][0] == 1 )
        checkboxCount++;
      if ( testWidth > widest )
        widest = testWidth;
    }
    // Returns -1 when there are no rows.
    return widest;
  }

  public static void setPageFlag(boolean flag) {
    int state = flag ? 2 : 3;
    // Rewrites the second byte of the selected row, which drawPage reads as the check mark; the
    // selected row must be a checkbox row, as it is when the toggle states call this.
    msgData[currentPage][1] = (byte) state;
  }

  public static void setPageFlagFromInt(int value) {
    // A value of 1 marks the box checked; any other value clears it.
    int state = value == 1 ? 2 : 3;
    msgData[currentPage][1] = (byte) state;
  }
}
