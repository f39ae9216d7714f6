/*
 * Runs the whole game on one Canvas. When a thread runs run, each 100 ms step ticks the current
 * state under the canvas lock and then repaints. paint and keyPressed switch on the same integer
 * state and hand most screens to MenuScreen, while the farm, status, ranking, settlement and shop
 * are handled here. A tick or key that changes the state is caught by comparing with the old
 * value, and enterState then reloads that state's text bank and assets. newGame builds the game
 * data from a resource into public arrays, and exchange streams those arrays in one fixed order to
 * and from a RecordStore slot.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// The game's screen: runs the loop, paints and takes keys by state, and holds the game.
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Sizes the view to the display and makes two off-screen images of that size. screen is drawn
     * into on every paint and then copied to the display; background caches the farm scenery.
     * Stored settings restore the sound mode and level before the title assets load. The canvas is
     * made current only after all this setup.
     */
    public GameCanvas(Zzayo2 midlet) {
        this.midlet = midlet;
        // Full-screen mode is set before the size is read, so getWidth and getHeight report the
        // whole display.
        setFullScreenMode(true);
        screenWidth = viewWidth = getWidth();
        screenHeight = viewHeight = getHeight();
        // With viewX at its default 0 on a 240-pixel-wide display, centerX is 120.
        centerX = viewX + viewWidth / 2;
        centerY = viewY + viewHeight / 2;
        baseY = centerY + 40;
        panelOrigin = new int[] {viewX, centerY - 80};
        screen = Image.createImage(screenWidth, screenHeight);
        background = Image.createImage(screenWidth, screenHeight);
        renderer = new SpriteRenderer();
        menu = new MenuScreen(this);
        scorer.game = this;
        // readRecord gives null when the store or record is absent, so a first run keeps soundMode
        // 0 and levelSetting 1.
        byte[] settings = readRecord("settings", 1);
        if (settings != null) {
            soundMode = settings[0];
            levelSetting = settings[1];
        }
        menu.loadTitleAssets();
        menu.loadIntroAssets();
        Display.getDisplay(midlet).setCurrent(this);
    }

    /**
     * Ticks under the same lock that paint and keyPressed take, so a key is never handled in the
     * middle of a tick. serviceRepaints waits for the queued paint before the 100 ms sleep, which
     * gives at most about ten ticks a second. An interrupt is ignored and the loop goes on.
     */
    public final void run() {
        while (true) {
            synchronized (this) {
                tick();
            }
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
            }
        }
    }

    /**
     * Only the splash (0) and the farm (4) change over time; splashTicks simply counts splash
     * ticks. Any state change made during the tick is followed by enterState, the same check
     * keyPressed makes.
     */
    public final void tick() {
        int old = state;
        if (state == 0) {
            splashTicks++;
        } else if (state == 4) {
            tickFarm();
        }
        if (state != old) {
            enterState();
        }
    }

    /**
     * Draws the state's screen into the off-screen image and copies it to the display with anchor
     * 20 (TOP|LEFT). The renderer's effect is then drawn straight onto the display. A state with
     * no case leaves the image untouched, so the previous frame is shown again.
     */
    protected synchronized void paint(Graphics g) {
        Graphics og = screen.getGraphics();
        switch (state) {
            case 0:
                menu.paintMain(og);
                break;
            case 3:
                menu.paintInfoPopup(og);
                break;
            case 4:
                paintFarm(og);
                break;
            case 5:
                menu.paintConfirmBox(og);
                break;
            case 6:
                menu.paintListMenu(og);
                break;
            case 7:
                menu.paintPagedList(og);
                break;
            case 9:
            case 30:
                menu.paintFiveItemMenu(og);
                break;
            case 23:
                // The status screen is rebuilt only after a key or state entry has set
                // paintPending, and the flag is then cleared. Between keys the image from the last
                // rebuild is copied as it is.
                if (paintPending) {
                    og.drawImage(background, 0, 0, 20);
                    menu.paintFrame(og, panelOrigin[0], panelOrigin[1], viewWidth - 4, 156);
                    menu.paintStatusInfo(og);
                    paintPending = false;
                }
                break;
            case 25:
            case 61:
                menu.paintStoryText(og);
                break;
            case 28:
                menu.paintOptionsMenu(og);
                break;
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
                // Help states 31..36 become text pages 2..7, for example 33 gives page 4.
                menu.paintTextPage(og, state - 29);
                break;
            case 37:
                menu.paintSettingsBox(og);
                break;
            case 38:
                menu.paintTitledTextPage(og);
                break;
            case 42:
                menu.paintRanking(og);
                break;
            case 53:
                menu.paintSettlement(og);
                break;
            case 24:
            case 50:
            case 59:
                paintShop(og);
                break;
            case 56:
            case 57:
                // The two slot menus, 56 and 57, become slot-menu modes 0 and 1.
                menu.paintSlotMenu(og, state - 56);
                break;
            case 54:
            case 62:
                menu.paintTextBox(og);
                break;
        }
        g.drawImage(screen, 0, 0, 20);
        renderer.paintEffect(g);
    }

    /**
     * Sends the key to the current state's handler. paintPending is set for every key, including
     * keys no handler uses, so screens that paint only on demand are refreshed. A state with no
     * case, such as the splash 0, only marks the screen for repaint. A handler that changes state
     * gets enterState run once here.
     */
    protected synchronized void keyPressed(int key) {
        int old = state;
        switch (state) {
            case 3:
                menu.handleStartPopupKey(key);
                break;
            case 4:
                handleFarmKey(key);
                break;
            case 5:
                menu.handleConfirmKey(key);
                break;
            case 6:
                menu.handleMainMenuKey(key);
                break;
            case 7:
                menu.handleNewGameKey(key);
                break;
            case 9:
                handleGameMenuKey(key);
                break;
            case 23:
                handleStatusKey(key);
                break;
            case 25:
            case 61:
                menu.handleStoryKey(key);
                break;
            case 28:
                menu.handleOptionsKey(key);
                break;
            case 30:
                menu.handleHelpMenuKey(key);
                break;
            case 31:
                menu.handleHelpPageKey(key);
                break;
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
                menu.handleHelpTopicKey(key);
                break;
            case 37:
                menu.handleSettingsKey(key);
                break;
            case 38:
                menu.handleAboutKey(key);
                break;
            case 42:
                handleRankingKey(key);
                break;
            case 53:
                handleSettlementKey(key);
                break;
            case 24:
            case 50:
            case 59:
                handleShopKey(key);
                break;
            case 54:
                handleSaveKey(key);
                break;
            case 56:
            case 57:
                menu.handleSlotKey(key);
                break;
            case 62:
                menu.handleExitKey(key);
                break;
        }
        paintPending = true;
        if (state != old) {
            enterState();
        }
    }

    // the work of entering a state, done once where the state changes
    private void enterState() {
        // Both flags force the new screen to be drawn in full, including the cached farm
        // background.
        paintPending = true;
        redrawAll = true;
        // The bank reloads only when the state differs from the one it was last loaded for.
        // loadTexts(true, 0) also resets the page and option index and loads entry 1 as the body.
        if (textState != state) {
            loadTexts(true, 0);
        }
        switch (state) {
            case 4:
                // The world is built only while inGame is false. With continueGame set, the slot
                // index is taken from selection and that slot's record is restored; otherwise a
                // fresh game is built. Coming back from a menu finds inGame set, and the running
                // game is kept.
                if (!inGame) {
                    if (continueGame) {
                        selectedSlot = selection;
                        loadProgress();
                    } else {
                        newGame();
                    }
                }
                // A null in image slot 134 means the farm images have not been loaded yet. Each
                // loadImage call fills consecutive slots from its start index.
                if (renderer.images[134] == null) {
                    loadImage("scenery", 134);
                    loadImage("unit", 105);
                    loadImage("note", 125);
                }
                break;
            case 6:
                menu.loadMenuBar();
                break;
            case 23:
                gradeLabels = getTextList(79);
                break;
            case 24:
                // Reopens the shop dialog of the current dialogType, which resets its step, cursor
                // and page.
                openDialog(dialogType);
                break;
            case 50:
                menu.prepareItemText();
                break;
            case 56:
            case 57:
                menu.initSlots();
                break;
        }
    }

    /**
     * Fills the whole off-screen image with colour 0 (black) and requests a full redraw on the
     * next paint.
     */
    public final void resetScreen() {
        SpriteRenderer.fillRect(screen.getGraphics(), 0, 0, screenWidth, screenHeight, 0);
        redrawAll = true;
        paintPending = true;
    }

    public final void setRedraw(boolean redraw) {
        redrawAll = redraw;
    }

    // ---- texts ----

    public final void loadTexts(boolean reset, int id) {
        // Picks the text file for the state. Help states 30..36 share 28.txt, slot state 57 shares
        // 56.txt, and shop states 50 and 59 share 24.txt; any other state reads its own number, so
        // state 42 reads /txt/42.txt. Entry 0 holds the labels, and the first label is the title.
        int number = state;
        if (state >= 30 && state <= 36) {
            number = 28;
        } else if (state == 57) {
            number = 56;
        } else if (state == 50 || state == 59) {
            number = 24;
        }
        bank = readBank("/txt/" + number + ".txt");
        bankNumber = number;
        textState = state;
        labels = getTextList(0);
        titleText = labels[0];
        if (reset) {
            currentPage = 0;
            optionIndex = 0;
        }
        // Story states 25 and 61 page their text 8 lines at a time. Every other state takes entry
        // id, or entry 1 when id is 0, as its body and wraps it to 158 pixels.
        if (state == 25 || state == 61) {
            linesPerPage = 8;
            menu.prepareStoryText(linesPerPage, id == 0 ? 1 : id);
        } else {
            composedText = text = getText(id == 0 ? 1 : id);
            menu.wrapText(true, 158, 0, 7);
        }
    }

    // a bank of texts: one entry a line, written id=text
    private static String[] readBank(String name) {
        // Entries go into a fixed 100-slot array at their id, so ids must be 0..99, and a repeated
        // id keeps the later line. The '=' must fall inside the current line and after at least
        // one id character, otherwise the line is skipped. For example, "7=Hello" stores "Hello"
        // at 7. An id that is not a number throws NumberFormatException. A missing resource leaves
        // every entry null.
        String[] entries = new String[100];
        String all = readResource(name);
        int start = 0;
        while (start < all.length()) {
            int end = all.indexOf('\n', start);
            if (end < 0) {
                end = all.length();
            }
            int eq = all.indexOf('=', start);
            if (eq > start && eq < end) {
                entries[Integer.parseInt(all.substring(start, eq))] = all.substring(eq + 1, end);
            }
            start = end + 1;
        }
        return entries;
    }

    /**
     * A missing entry gives an empty array rather than null. getBytes uses the platform's default
     * encoding.
     */
    public final byte[] getText(int id) {
        return bank[id] == null ? new byte[0] : bank[id].getBytes();
    }

    public final byte[][] getTextList(int id) {
        return split(bank[id] == null ? "" : bank[id]);
    }

    /**
     * Counts the '|' separators first so the array size is exact. "a|b|" gives three items, the
     * last one empty, and an empty list gives one empty item, so getTextList never returns an
     * empty array.
     */
    public static byte[][] split(String list) {
        int count = 1;
        for (int i = list.indexOf('|'); i >= 0; i = list.indexOf('|', i + 1)) {
            count++;
        }
        byte[][] items = new byte[count][];
        int start = 0;
        for (int i = 0; i < count; i++) {
            int end = list.indexOf('|', start);
            if (end < 0) {
                end = list.length();
            }
            items[i] = list.substring(start, end).getBytes();
            start = end + 1;
        }
        return items;
    }

    /**
     * Reads byte by byte and drops every carriage return, so banks split lines on '\n' alone,
     * whichever line ending the file uses. After a read error the bytes read so far are still
     * returned.
     */
    public static String readResource(String name) {
        InputStream in = GameCanvas.class.getResourceAsStream(name);
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            for (int c = in.read(); c >= 0; c = in.read()) {
                if (c != '\r') {
                    out.write(c);
                }
            }
            in.close();
        } catch (IOException ex) {
        }
        return new String(out.toByteArray());
    }

    /**
     * Loads label id into the renderer's label slot 0 and draws it, so each call replaces whatever
     * slot 0 held.
     */
    public final void drawLabel(Graphics g, int id, int x, int y, int anchor, int font) {
        renderer.loadLabel(id, 0);
        renderer.drawText(g, renderer.getLabel(0), x, y, anchor, font);
    }

    /**
     * Loads name_0.png, name_1.png and so on into consecutive image slots from index. It stops at
     * the first file createImage cannot read or at the end of the array. For example, "unit" at
     * 105 fills 105, 106 and onward until a unit_k.png is missing.
     */
    public final void loadImage(String name, int index) {
        for (int i = 0; index + i < renderer.images.length; i++) {
            try {
                renderer.images[index + i] = Image.createImage("/img/" + name + "_" + i + ".png");
            } catch (IOException ex) {
                return;
            }
        }
    }

    /**
     * Maps a percentage to grades 0..4 by the thresholds 40, 55, 70 and 85. For example, 69 gives
     * 2, 85 gives 4, and any value under 40, negatives included, gives 0.
     */
    public static int gradeIndex(int percent) {
        if (percent >= 85) {
            return 4;
        }
        if (percent >= 70) {
            return 3;
        }
        if (percent >= 55) {
            return 2;
        }
        if (percent >= 40) {
            return 1;
        }
        return 0;
    }

    /**
     * Returns 0..n-1 from the shared generator. n must be positive, as Random.nextInt requires.
     * newGame reseeds the generator from the clock.
     */
    public final int random(int n) {
        return random.nextInt(n);
    }

    // ---- sound ----

    public final void startSound(int n, boolean loop) {
        play(soundMode, n, loop);
    }

    /**
     * The name argument is not used. The track always loops and follows the given mode rather than
     * the stored one.
     */
    public final void playMusic(int mode, String name, int n) {
        play(mode, n, true);
    }

    /**
     * Mode 0 plays track n; any other mode stops playback, whatever n is.
     */
    private void play(int mode, int n, boolean loop) {
        if (mode == 0) {
            midi.play(n, loop);
        } else {
            midi.stop();
        }
    }

    // ---- records: the settings, and one record a save slot ----

    public final void saveSettings() {
        // Record 1 of "settings" holds two bytes, sound mode then level, the order the constructor
        // reads them back in.
        writeRecord("settings", 1, new byte[] {(byte) soundMode, (byte) levelSetting});
    }

    /**
     * The start popup is needed until settings have been saved once.
     */
    public final boolean needsStartPopup() {
        return readRecord("settings", 1) == null;
    }

    /**
     * Record ids start at 1, so slot 0 is record 1. The record read stays in slotData for
     * hasValidSave. For a slot that has a Bounds object and a valid save, byte 7 (low byte of the
     * saved period) and byte 11 (low byte of the player's day count) become its top and left.
     */
    public final boolean isSlotUsed(int slot) {
        slotData = readRecord("slots", slot + 1);
        if (slotData == null) {
            return false;
        }
        if (saveSlots[slot] != null && hasValidSave()) {
            saveSlots[slot].top = slotData[7];
            saveSlots[slot].left = slotData[11];
        }
        return true;
    }

    // whether the record last read by isSlotUsed is a save of this version
    public final boolean hasValidSave() {
        // DataOutputStream writes ints big-endian, so byte 3 is the low byte of the first int
        // exchange writes, SAVE_VERSION. The length check also makes bytes 7 and 11, used by
        // isSlotUsed, readable.
        return slotData != null && slotData.length > 12 && slotData[3] == SAVE_VERSION;
    }

    /**
     * Only a running game is saved. exchange writes while saveOut is set, and clearing it
     * afterwards puts io back into read mode. An IOException is swallowed, and whatever was
     * written before it goes into the record for slot selectedSlot + 1.
     */
    public final void saveProgress() {
        if (!inGame) {
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        saveOut = new DataOutputStream(bytes);
        try {
            exchange();
        } catch (IOException ex) {
        }
        saveOut = null;
        writeRecord("slots", selectedSlot + 1, bytes.toByteArray());
    }

    /**
     * A new game is built first, so every object exists and fixed data such as prices and names
     * comes from the world file. exchange then overwrites only the saved fields from the slot's
     * record, which is expected to exist. If the record is too short, the EOFException is
     * swallowed, and the unread fields keep their new-game values.
     */
    private void loadProgress() {
        newGame();
        saveIn = new DataInputStream(new ByteArrayInputStream(readRecord("slots", selectedSlot + 1)));
        try {
            exchange();
        } catch (IOException ex) {
        }
        saveIn = null;
    }

    // writes every value of a game to saveOut, or reads it back from saveIn, in one order
    private void exchange() throws IOException {
        // When reading, the stored version is consumed and discarded; hasValidSave is where it is
        // checked.
        io(SAVE_VERSION);
        calendar.period = io(calendar.period);
        players[0].days = io(players[0].days);
        dayTicks = io(dayTicks);
        stats[0].value = io(stats[0].value);
        stats[0].count = io(stats[0].count);
        stats[0].mode = io(stats[0].mode);
        level = io(level);
        visitCount = io(visitCount);
        income = io(income);
        expenses = io(expenses);
        upkeep = io(upkeep);
        flagsState.pressed = io(flagsState.pressed ? 1 : 0) != 0;
        flagsState.locked = io(flagsState.locked ? 1 : 0) != 0;
        for (int i = 0; i < 4; i++) {
            stats[0].perLane[i] = io(stats[0].perLane[i]);
        }
        for (int i = 0; i < 25; i++) {
            keys[i].lives = io(keys[i].lives);
        }
        for (int i = 0; i < 6; i++) {
            Unit u = units[i];
            u.state = io(u.state);
            u.frame = io(u.frame);
            u.kind = io(u.kind);
            u.speed = io(u.speed);
            u.progress = io(u.progress);
        }
        Meter[] meters = {timeMeter, comboMeter};
        for (int i = 0; i < 2; i++) {
            meters[i].level = io(meters[i].level);
            meters[i].score = io(meters[i].score);
            meters[i].progress = io(meters[i].progress);
            meters[i].duration = io(meters[i].duration);
        }
        for (int i = 0; i < 3; i++) {
            Track t = businesses[i];
            t.open = io(t.open ? 1 : 0) != 0;
            t.count = io(t.count);
            t.total = io(t.total);
            t.capacity = io(t.capacity);
            t.grade = io(t.grade);
            t.streak = io(t.streak);
            t.misses = io(t.misses);
            t.weight = io(t.weight);
            t.center = io(t.center);
            t.rightEdge = io(t.rightEdge);
            notes[i].x = io(notes[i].x);
        }
        for (int i = 0; i < 10; i++) {
            Player p = players[i];
            p.cash = io(p.cash);
            p.itemCount = io(p.itemCount);
            // Counts are exchanged before their entries, so reading takes exactly as many entries
            // as were written. Items are bytes, which holds good ids 0..60.
            for (int k = 0; k < p.itemCount; k++) {
                p.items[k] = (byte) io(p.items[k]);
            }
            p.propertyCount = io(p.propertyCount);
            for (int k = 0; k < p.propertyCount; k++) {
                p.places[k] = io(p.places[k]);
            }
        }
        for (int i = 0; i < 61; i++) {
            goods[i].owner = io(goods[i].owner);
            goods[i].location = io(goods[i].location);
        }
        for (int i = 0; i < 92; i++) {
            locations[i].owner = io(locations[i].owner);
            locations[i].level = io(locations[i].level);
            locations[i].value = io(locations[i].value);
        }
    }

    /**
     * A non-null saveOut selects writing, and the value is written and returned unchanged.
     * Otherwise the argument is ignored and the next int comes from saveIn, so exactly one of the
     * two streams must be set.
     */
    private int io(int value) throws IOException {
        if (saveOut != null) {
            saveOut.writeInt(value);
            return value;
        }
        return saveIn.readInt();
    }

    /**
     * Opens the store without creating it. Only ids below getNextRecordID are fetched. Any
     * exception, such as a missing store or a deleted record, gives null.
     */
    private static byte[] readRecord(String name, int id) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = null;
            if (id < store.getNextRecordID()) {
                data = store.getRecord(id);
            }
            store.closeRecordStore();
            return data;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Creates the store if needed, then adds empty records until id exists, because RecordStore
     * hands out ids in order from 1. For example, writing id 3 into a new store adds ids 1, 2 and
     * 3 before setting 3. Failures are ignored.
     */
    private static void writeRecord(String name, int id, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            while (store.getNextRecordID() <= id) {
                store.addRecord(null, 0, 0);
            }
            store.setRecord(id, data, 0, data.length);
        } catch (Exception ex) {
        }
        try {
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    // ---- a new game, from /dat/world.txt ----

    private void newGame() {
        // Swaps in the world file as the bank while building and puts the screen texts back
        // afterwards. Each numbered entry is a '|' list: entries 1, 3, 6 and 15 hold names, and
        // the others hold numbers read through ints. An owner of -1 leaves a good or place
        // unowned; any other owner index has it appended to that player's list, so starting
        // inventories come from the data.
        String[] texts = bank;
        bank = readBank("/dat/world.txt");
        playerNames = getTextList(1);
        playerTitles = getTextList(3);
        goodsNames = getTextList(6);
        locationNames = getTextList(15);
        int[] colours = ints(2);
        int[] cash = ints(4);
        int[] active = ints(5);
        int[] prices = ints(7);
        int[] points = ints(8);
        int[] owners = ints(9);
        int[] places = ints(10);
        // Four quality lists; list k gives quality k for every good.
        int[][] qualities = {ints(11), ints(12), ints(13), ints(14)};
        int[] values = ints(16);
        int[] placeOwners = ints(25);
        int[] costs = ints(17);
        for (int i = 0; i < 10; i++) {
            players[i] = new Player();
            players[i].cash = cash[i];
            players[i].active = active[i] != 0;
            playerColors[i] = colours[i];
        }
        for (int i = 0; i < 61; i++) {
            goods[i] = new Goods();
            goods[i].price = prices[i];
            goods[i].points = points[i];
            goods[i].owner = owners[i];
            goods[i].location = places[i];
            for (int k = 0; k < 4; k++) {
                goods[i].stats[k] = qualities[k][i];
            }
            if (owners[i] != -1) {
                Player p = players[owners[i]];
                p.items[p.itemCount++] = (byte) i;
            }
        }
        for (int i = 0; i < 92; i++) {
            locations[i] = new Location();
            locations[i].value = values[i];
            locations[i].owner = placeOwners[i];
            if (placeOwners[i] != -1) {
                Player p = players[placeOwners[i]];
                p.places[p.propertyCount++] = i;
            }
        }
        // Each of the 25 actions gets a new Status and its cost from entry 17, set up through
        // ActionRules.
        for (int i = 0; i < 25; i++) {
            keys[i] = new Status();
            market.initAction(i, costs[i], this, keys[i]);
        }
        firstThresholds = ints(18);
        secondThresholds = ints(19);
        thirdThresholds = ints(20);
        taxOffice.rate = ints(21)[0];
        periodLength = ints(22)[0];
        stats[0] = new GameState();
        stats[0].value = ints(23)[0];
        stats[0].mode = 255;
        upkeepRate = ints(24)[0];
        // The screen bank is restored before the meters and units are set up, and the world data
        // is no longer needed.
        bank = texts;
        timeMeter.reset(true);
        comboMeter.reset(false);
        level = 5;
        for (int i = 0; i < 6; i++) {
            units[i] = new Unit();
            unitManager.spawn(0, this, i, false, units[i]);
        }
        for (int i = 0; i < 3; i++) {
            businesses[i] = new Track();
            notes[i] = new Note();
            investments[i] = 0;
            investResults[i] = -1;
        }
        income = expenses = upkeep = visitCount = dayTicks = 0;
        calendar.period = 1;
        // The generator is reseeded from the clock once the world is built, so each new game plays
        // differently.
        random = new Random(System.currentTimeMillis());
        inGame = true;
    }

    /**
     * Parses each trimmed '|' item as a decimal int, so "3| -1|12" gives {3, -1, 12}. An empty or
     * missing entry yields one empty item and so a NumberFormatException.
     */
    private int[] ints(int id) {
        byte[][] list = getTextList(id);
        int[] values = new int[list.length];
        for (int i = 0; i < list.length; i++) {
            values[i] = Integer.parseInt(new String(list[i]).trim());
        }
        return values;
    }

    // ---- the farm (state 4) ----

    private void tickFarm() {
        // Each tick advances the six units and moves the note of every open business 3 pixels
        // right. A note past its lane's right edge counts a miss and starts again.
        for (int i = 0; i < 6; i++) {
            unitManager.advance(units[i]);
        }
        for (int i = 0; i < 3; i++) {
            if (businesses[i].open) {
                notes[i].x += 3;
                if (notes[i].x > businesses[i].rightEdge) {
                    businesses[i].misses++;
                    restartNote(i);
                }
            }
        }
        // A day ends every DAY_TICKS (30) ticks, at least 3 seconds at the loop's 100 ms pace.
        // Upkeep of count × rate is then charged and added to the period's upkeep; count 4 at rate
        // 5 costs 20. When the day number reaches a multiple of periodLength, the settlement
        // opens.
        if (++dayTicks < DAY_TICKS) {
            return;
        }
        dayTicks = 0;
        stats[0].value -= stats[0].count * upkeepRate;
        upkeep += stats[0].count * upkeepRate;
        players[0].days++;
        if (players[0].days % periodLength == 0) {
            menu.openSettlement();
        }
    }

    /**
     * The six stalls form two rows of three, 0..2 and 3..5. -1 and -2 switch rows by adding 3
     * modulo 6. -3 or '4' steps back within the row and -4 or '6' steps forward, wrapping, so back
     * from 0 gives 2 and forward from 5 gives 3. Keys '1' to '3' sell to businesses 0 to 2. '*'
     * and '#' open status and ranking, returning to the farm.
     */
    private void handleFarmKey(int key) {
        switch (key) {
            case -1:
            case -2:
                stall = (stall + 3) % 6;
                break;
            case -3:
            case 52:
                stall = stall % 3 == 0 ? stall + 2 : stall - 1;
                break;
            case -4:
            case 54:
                stall = stall % 3 == 2 ? stall - 2 : stall + 1;
                break;
            case -5:
            case 53:
                milk(units[stall]);
                break;
            case 49:
            case 50:
            case 51:
                sell(key - 49);
                break;
            case 42:
                backState = 4;
                menu.openStatus();
                break;
            case 35:
                backState = 4;
                menu.openRanking();
                break;
            case -6:
                selection = 0;
                state = 9;
                break;
            case -7:
                menu.enterShop();
                break;
        }
    }

    // the fire key on a stall: its unit gives way and its milk goes into the tank, or the small tank
    private void milk(Unit unit) {
        // Quality rises 15 per kind from 40, so kind 2 gives 70. Milk is stored only when retreat
        // succeeds. The small tank, comboMeter, takes it only when timeMeter's addProgress returns
        // false.
        int quality = 40 + unit.kind * 15;
        if (unitManager.retreat(unit) && !timeMeter.addProgress(quality, MILK)) {
            comboMeter.addProgress(quality, MILK);
        }
    }

    // a business key scores its note with milk taken from the tank
    private void sell(int index) {
        // Nothing happens for a closed business or an empty tank. The tank gives up at most what
        // it holds: a gain of 30 with 20 in the tank consumes 20. The note restarts whatever the
        // score.
        Track track = businesses[index];
        if (!track.open || timeMeter.progress == 0) {
            return;
        }
        int gained = Scoring.evaluate(notes[index], timeMeter.getBonus(), track);
        timeMeter.consume(Math.min(gained, timeMeter.progress));
        restartNote(index);
    }

    // a business's note goes back to the start of its lane
    private void restartNote(int index) {
        // The lane starts a sixth of the view width left of the business's centre, so centre 120
        // in a 240-wide view puts the note at 80.
        notes[index].x = businesses[index].center - viewWidth / 6;
    }

    /**
     * The scenery is painted into the cached background only while redrawAll is set. That image is
     * copied on every frame before the units, lanes, meters and bars are drawn over it.
     */
    private void paintFarm(Graphics g) {
        if (redrawAll) {
            menu.paintScenery(background.getGraphics());
        }
        g.drawImage(background, 0, 0, 20);
        Image[] images = renderer.images;
        for (int i = 0; i < 6; i++) {
            Unit u = units[i];
            if (u.state != 0) {
                SpriteRenderer.drawImage(g, images[105 + u.kind], u.x, u.y, 20);
                // The bar under a present unit shrinks 2 pixels per frame from 32, so frame 5
                // gives 22. Its colour shows whether the unit's state is 1.
                SpriteRenderer.fillRect(g, u.x, u.y + 30, 32 - u.frame * 2, 3, u.state == 1 ? 3381555 : 13369344);
            }
            // Every stall gets a frame even when empty, and the selected stall's frame has its own
            // colour.
            SpriteRenderer.drawRect(g, u.x - 2, u.y - 2, 35, 37, i == stall ? 16711680 : 10066329);
        }
        for (int i = 0; i < 3; i++) {
            Track t = businesses[i];
            if (t.open) {
                int laneY = viewHeight - 48;
                SpriteRenderer.drawLine(g, t.center - viewWidth / 6, laneY + 4, t.rightEdge, laneY + 4, 6710886);
                SpriteRenderer.drawRect(g, t.center - 4, laneY - 2, 8, 12, 255);
                // Anchor 17 (TOP|HCENTER) centres the note image and the count on their x.
                SpriteRenderer.drawImage(g, images[125], notes[i].x, laneY, 17);
                renderer.drawString(g, String.valueOf(t.count), t.center, laneY + 12, 17, 0, 0);
            }
        }
        paintMeter(g, 4, 100, timeMeter);
        paintMeter(g, 16, 30, comboMeter);
        drawStatusBar(g);
        // Anchors 36 and 40 put the two key labels at the bottom-left and bottom-right corners.
        drawLabel(g, 8, 2, screenHeight - 4, 36, 1);
        drawLabel(g, 9, screenWidth - 2, screenHeight - 4, 40, 1);
    }

    /**
     * Both meters share a bottom edge at viewY + 124 and fill upward in proportion: progress 30 of
     * duration 60 in a 100-pixel meter fills 50. duration must not be 0.
     */
    private void paintMeter(Graphics g, int x, int height, Meter meter) {
        int top = viewY + 124 - height;
        SpriteRenderer.drawRect(g, x, top, 8, height, 0);
        int fill = meter.progress * height / meter.duration;
        SpriteRenderer.fillRect(g, x + 1, top + height - fill, 7, fill, 3447003);
    }

    /**
     * A 16-pixel band in colour 0 across the top of the view shows money, day and period. The
     * fixed /7 matches the seven periods closeSettlement counts.
     */
    public final void drawStatusBar(Graphics g) {
        SpriteRenderer.fillRect(g, viewX, viewY, viewWidth, 16, 0);
        renderer.drawString(g, "$" + stats[0].value + "  Day " + players[0].days + "  Period " + calendar.period + "/7",
                            viewX + 2, viewY + 2, 20, 0, 0);
    }

    // ---- the in-game menu (state 9) and the save popup (state 54) ----

    private void handleGameMenuKey(int key) {
        // Entries 0..4 are handled: 0 status, 1 save slots (56), 2 options (28), 3 settings (37),
        // 4 ranking. Backing out returns to the farm, and status and ranking come back here
        // through backState.
        menu.moveSelectionUp(key, 4, false);
        menu.moveSelectionDown(key, 4, false);
        switch (key) {
            case -8:
            case -7:
                state = 4;
                break;
            case -6:
            case -5:
            case 53:
                backState = 9;
                if (selection == 0) {
                    menu.openStatus();
                } else if (selection == 4) {
                    menu.openRanking();
                } else {
                    state = selection == 1 ? 56 : selection == 2 ? 28 : 37;
                    selection = 0;
                }
                break;
        }
    }

    /**
     * Cancelling returns to the slot menu with the chosen slot selected. Confirming writes the
     * game to that slot and returns to the in-game menu with entry 1, the save entry, selected.
     */
    private void handleSaveKey(int key) {
        switch (key) {
            case -8:
            case -7:
                popupVisible = false;
                selection = selectedSlot;
                state = 56;
                break;
            case -6:
            case -5:
            case 53:
                saveProgress();
                popupVisible = false;
                selection = 1;
                state = 9;
                break;
        }
    }

    // ---- status (23), ranking (42), settlement (53) ----

    private void handleStatusKey(int key) {
        // The index moves only on pages 1 and 2: page 1 has four rows (0..3) and page 2 one row
        // per owned good. Page 20 is a detail of the chosen good, reached from page 2 only when
        // the player owns any. Back steps 20 → 2 → 1 → 0, and from page 0 it leaves to backState.
        switch (key) {
            case -3:
            case 52:
            case -1:
            case 50:
                if (infoPage != 0 && infoIndex > 0) {
                    infoIndex--;
                }
                break;
            case -4:
            case 54:
            case -2:
            case 56:
                if (infoPage == 1 && infoIndex < 3 || infoPage == 2 && infoIndex < players[0].itemCount - 1) {
                    infoIndex++;
                }
                break;
            case -6:
            case -5:
            case 53:
                if (infoPage < 2) {
                    infoPage++;
                    infoIndex = 0;
                } else if (infoPage == 2 && players[0].itemCount > 0) {
                    infoPage = 20;
                }
                break;
            case -8:
            case -7:
                if (infoPage == 20) {
                    infoPage = 2;
                } else if (infoPage > 0) {
                    infoPage--;
                    infoIndex = 0;
                } else {
                    state = backState;
                }
                break;
        }
    }

    /**
     * Up and down move infoIndex by one. Confirm shows page 1. Back leaves page 1 for page 0, and
     * from page 0 returns to backState.
     */
    private void handleRankingKey(int key) {
        switch (key) {
            case -1:
            case 50:
                infoIndex--;
                break;
            case -2:
            case 56:
                infoIndex++;
                break;
            case -6:
            case -5:
            case 53:
                infoPage = 1;
                break;
            case -8:
            case -7:
                if (infoPage == 1) {
                    infoPage = 0;
                } else {
                    state = backState;
                }
                break;
        }
    }

    // page 0 the report, 1 the tax, 2 the investments, 3 the summary; the page paints do the sums
    private void handleSettlementKey(int key) {
        // page keeps the page as it was when the key came in, so the redraw test at the end
        // compares before and after. On page 2 the cursor wraps over the three businesses, so up
        // from 0 gives 2, and -3/'4' and -4/'6' step the investment. Confirm advances a page; on
        // page 3, confirm or -7 closes the settlement.
        int page = infoPage;
        if (page == 2) {
            switch (key) {
                case -1:
                case 50:
                    infoIndex = infoIndex == 0 ? 2 : infoIndex - 1;
                    break;
                case -2:
                case 56:
                    infoIndex = (infoIndex + 1) % 3;
                    break;
                case -3:
                case 52:
                    invest(infoIndex, -1);
                    break;
                case -4:
                case 54:
                    invest(infoIndex, 1);
                    break;
            }
        }
        if (key == -5 || key == 53 || key == -6 || page == 3 && key == -7) {
            if (page == 3) {
                closeSettlement();
                return;
            }
            infoPage++;
            infoIndex = 0;
        }
        // A full redraw is skipped only when the key leaves page 1 showing.
        redrawAll = page != 1 || infoPage != 1;
    }

    // a step of investment in a business: the threshold of its next grade first, then quarters of it
    private void invest(int index, int step) {
        // The threshold is that of the business's next grade, or entry 0 while it is closed.
        // Raising from 0 jumps to the whole threshold, and each later step adds a quarter.
        // Lowering that would fall below the threshold drops to 0. With threshold 400: 0 → 400 →
        // 500, and lowering from 400 gives 300 < 400, so 0. A step is undone when ten times the
        // total would exceed the player's money, the amount closeSettlement charges.
        Track track = businesses[index];
        int[] thresholds = index == 0 ? firstThresholds : index == 1 ? secondThresholds : thirdThresholds;
        int threshold = thresholds[track.open ? track.grade + 1 : 0];
        int before = investments[index];
        if (track.grade == 7) {
            return;
        }
        if (step > 0) {
            investments[index] = before == 0 ? threshold : before + threshold / 4;
        } else if (before - threshold / 4 < threshold) {
            investments[index] = 0;
        } else {
            investments[index] = before - threshold / 4;
        }
        if ((investments[0] + investments[1] + investments[2]) * 10 > stats[0].value) {
            investments[index] = before;
        }
    }

    // leaving the settlement: invested businesses open or rise, the period's sums clear, the calendar moves on
    private void closeSettlement() {
        // A business whose investResults entry is not -1 opens with a new track and note, or
        // advances its grade if already open. Each business is charged ten times its investment,
        // and its investResults entry goes back to -1.
        for (int i = 0; i < 3; i++) {
            if (investResults[i] != -1) {
                if (!businesses[i].open) {
                    scorer.initTrack(this, i, businesses[i]);
                    restartNote(i);
                } else {
                    Scoring.advance(businesses[i]);
                }
            }
            stats[0].value -= investments[i] * 10;
            investResults[i] = -1;
        }
        income = expenses = upkeep = 0;
        // Rivals 1..9 earn ten times each owned good's income; the player, index 0, is skipped.
        for (int p = 1; p < 10; p++) {
            for (int i = 0; i < players[p].itemCount; i++) {
                players[p].cash += pricing.incomeOf(goods[players[p].items[i]]) * 10;
            }
        }
        // Periods 1..6 go back to the farm in the next period. After period 7 the ending starts.
        // It is good only when no active rival's wealth exceeds the player's, so a tie still
        // counts as good.
        if (calendar.period < 7) {
            calendar.period++;
            state = 4;
            return;
        }
        goodEnding = true;
        scorer.updateWealth(players[0]);
        for (int p = 1; p < 10; p++) {
            scorer.updateWealth(players[p]);
            if (players[p].active && players[p].wealth > players[0].wealth) {
                goodEnding = false;
            }
        }
        menu.startEnding();
    }

    // ---- the shop (states 24, 59, 50) ----

    // the actions on sale, and those of the player that can be sold back (-1 ends the list)
    public final void prepareShop() {
        // facilityIds lists all 25 actions in order. ownedIds collects the actions 1..24 the
        // player can sell back: ActionRules decides for actions 4..7, and remaining lives decide
        // for the rest. Action 0 is never listed. With at most 24 candidates the list always fits,
        // and the rest is padded with -1.
        int owned = 0;
        for (int t = 0; t < 25; t++) {
            facilityIds[t] = t;
            if (t > 0 && (t >= 4 && t <= 7 ? market.canRevert(1, keys[t]) : keys[t].lives > 0)) {
                ownedIds[owned++] = t;
            }
        }
        while (owned < 24) {
            ownedIds[owned++] = -1;
        }
        // Five stock rows: the two tanks, then businesses 0..2, as rowText shows them.
        stockCount = 5;
    }

    // the texts of the current dialog, from the shop's bank
    public final void refreshShop() {
        // The shop file is reread only when another bank is loaded.
        if (bankNumber != 24) {
            bank = readBank("/txt/24.txt");
            bankNumber = 24;
        }
        menu.prepareShopText();
    }

    /**
     * Resets the step, cursor and page and wraps an empty text before the shop's texts for the new
     * type are prepared.
     */
    private void openDialog(int type) {
        dialogType = type;
        dialogStep = 0;
        cursor = 0;
        currentPage = 0;
        composedText = new byte[0];
        menu.wrapText(false, 124, 12, 0);
        refreshShop();
    }

    // the rows of a list dialog: indexes into its word list, or how many things it lists
    private int rowCount() {
        // List dialogs count their data: 25 actions, owned actions up to the first -1, stock rows,
        // the player's places, all 92 places, market or rival goods, owned goods, or four
        // qualities. Menu types count their word rows.
        switch (dialogType) {
            case 100:
                return 25;
            case 101:
                int n = 0;
                while (n < 24 && ownedIds[n] != -1) {
                    n++;
                }
                return n;
            case 110:
                return stockCount;
            case 111:
                return players[0].propertyCount;
            case 112:
            case 12200:
                return 92;
            case 120:
            case 121:
                return goodsRow(dialogType, -1);
            case 122:
                return players[0].itemCount;
            case 12201:
                return 4;
        }
        int[] rows = menuRows();
        // -1 marks a type with neither a list nor menu rows.
        return rows == null ? -1 : rows.length;
    }

    /**
     * Each array picks word indexes from menuWords for that type; type 12 shows words 8, 9 and 10
     * of entry 20. Types 1 and 11 share a six-row menu whose row 5 leaves the shop.
     */
    private int[] menuRows() {
        switch (dialogType) {
            case 1:
            case 11:
                return new int[] {0, 1, 2, 3, 4, 5};
            case 10:
                return new int[] {6, 7};
            case 12:
                return new int[] {8, 9, 10};
            case 13:
                return new int[] {11, 12};
            case 113:
            case 130:
            case 131:
                return new int[] {0, 1};
            case 1200:
            case 1210:
                return new int[] {0};
            case 1220:
                return new int[] {1, 2, 3, 4};
        }
        return null;
    }

    private byte[][] menuWords() {
        switch (dialogType) {
            case 113:
                return getTextList(65);
            case 130:
            case 131:
                return secondaryLabels;
            case 1200:
            case 1210:
            case 1220:
                return labels;
        }
        return getTextList(20);
    }

    // the goods of the market (120) or of the rivals (121): the id of the given row, or with -1 how many
    private int goodsRow(int type, int row) {
        // Good 0 is never listed. Market goods have no owner, and rival goods belong to an active
        // player other than 0. With row -1 nothing matches, so the count comes back. For example,
        // if only goods 3 and 8 are unowned, row 1 of type 120 gives 8 and row -1 gives 2.
        int n = 0;
        for (int i = 1; i < 61; i++) {
            int owner = goods[i].owner;
            if (type == 120 ? owner == -1 : owner > 0 && players[owner].active) {
                if (n++ == row) {
                    return i;
                }
            }
        }
        return n;
    }

    /**
     * Builds a row as a name and a figure. An action row adds " *" while it has lives left. Stock
     * rows 0 and 1 are the tanks and rows 2..4 the businesses. A place shows its price when free,
     * "*" when the player's and "-" when a rival's. Menu types fall through to a word lookup.
     */
    private String rowText(int row) {
        switch (dialogType) {
            case 100:
            case 101:
                int t = dialogType == 100 ? facilityIds[row] : ownedIds[row];
                return new String(secondaryLabels[t]) + "  $" + keys[t].cost + (keys[t].lives > 0 ? " *" : "");
            case 110:
                int amount = row == 0 ? timeMeter.progress : row == 1 ? comboMeter.progress : Scoring.getValue(businesses[row - 2]);
                return new String(getTextList(21)[row]) + "  " + amount;
            case 111:
                Location owned = locations[players[0].places[row]];
                return new String(locationNames[players[0].places[row]]) + "  L" + owned.level + " $" + owned.value;
            case 112:
            case 12200:
                return new String(locationNames[row]) + (locations[row].owner == -1 ? "  $" + locations[row].value
                        : locations[row].owner == 0 ? "  *" : "  -");
            case 120:
            case 121:
            case 122:
                int id = dialogType == 122 ? players[0].items[row] : goodsRow(dialogType, row);
                return new String(goodsNames[id]) + "  $" + pricing.priceOf(goods[id]);
            case 12201:
                return new String(labels[row]) + "  " + itemStats[row];
        }
        return new String(menuWords()[menuRows()[row]]);
    }

    private void paintShop(Graphics g) {
        // Draws only while paintPending is set and clears it, so between keys the last frame stays
        // on screen.
        if (!paintPending) {
            return;
        }
        paintPending = false;
        g.drawImage(background, 0, 0, 20);
        menu.paintPopupBox(g, viewY + 18, 224, 278);
        drawStatusBar(g);
        int y = viewY + 30;
        // Every page is full except a last page that holds a remainder: 19 lines at 8 a page leave
        // 3 on page 2.
        int shown = currentPage != pageCount - 1 || lineCount % linesPerPage == 0 ? linesPerPage : lineCount % linesPerPage;
        for (int i = 0; i < shown; i++) {
            renderer.drawText(g, lines[currentPage * linesPerPage + i], centerX, y, 17, 0);
            y += 12;
        }
        if (pageCount > 1) {
            menu.paintPagerAt(g, true, 2, centerX, y + 14, 200);
            y += 36;
        }
        // The row list shows only in dialog state 24 at step 0. Up to 11 rows appear, scrolled to
        // keep the cursor about 5 rows from the top: cursor 20 of 30 starts at row 15, and cursor
        // 28 starts at 19 (30 − 11).
        if (state == 24 && dialogStep == 0) {
            int rows = rowCount();
            int first = Math.max(0, Math.min(cursor - 5, rows - 11));
            for (int row = first; row < rows && row < first + 11; row++) {
                int rowY = y + 6 + (row - first) * 16;
                if (row == cursor) {
                    SpriteRenderer.fillRect(g, viewX + 18, rowY - 2, 204, 15, 9342630);
                }
                renderer.drawString(g, rowText(row), viewX + 22, rowY, 20, 0, 0);
            }
        }
        drawLabel(g, 2, 2, screenHeight - 4, 36, 1);
        drawLabel(g, 3, screenWidth - 2, screenHeight - 4, 40, 1);
    }

    /**
     * State 59 is a notice that confirm or back leaves for nextState, and 50 is the goods offer;
     * the remaining states drive the list dialog. The cursor moves only at step 0, while -3/'4'
     * and -4/'6' turn text pages at any step.
     */
    private void handleShopKey(int key) {
        boolean ok = key == -6 || key == -5 || key == 53;
        boolean back = key == -7 || key == -8;
        if (state == 59) {
            if (ok || back) {
                state = nextState;
            }
            return;
        }
        if (state == 50) {
            handleGoodsKey(ok, back);
            return;
        }
        int rows = rowCount();
        switch (key) {
            case -1:
            case 50:
                if (dialogStep == 0 && cursor > 0) {
                    cursor--;
                }
                return;
            case -2:
            case 56:
                if (dialogStep == 0 && cursor < rows - 1) {
                    cursor++;
                }
                return;
            case -3:
            case 52:
                if (currentPage > 0) {
                    currentPage--;
                }
                return;
            case -4:
            case 54:
                if (currentPage < pageCount - 1) {
                    currentPage++;
                }
                return;
        }
        if (back) {
            shopBack();
        } else if (ok && (dialogStep > 0 || rows != 0)) {
            shopSelect();
        }
    }

    private void shopBack() {
        // Back within a multi-step dialog returns it to step 0 and refreshes its texts. The cursor
        // stays on the same row, clamped to the list, except in two-row choice dialogs, which
        // restart at row 0. Type 1120 skips this and goes straight back to the place list.
        if (dialogStep > 0 && dialogType != 1120) {
            dialogStep = 0;
            int row = cursor;
            refreshShop();
            cursor = dialogType == 113 || dialogType == 130 || dialogType == 131 ? 0 : Math.max(0, Math.min(row, rowCount() - 1));
            return;
        }
        // Otherwise each type goes to its parent: submenus to 10, 12 or 13, and detail dialogs to
        // their list with itemCursor restored. The top menus leave the shop and count a visit.
        switch (dialogType) {
            case 0:
            case 1:
            case 11:
                visitCount++;
                state = 4;
                return;
            case 100:
            case 101:
                openDialog(10);
                return;
            case 120:
            case 121:
            case 122:
                openDialog(12);
                return;
            case 111:
            case 112:
                openDialog(13);
                return;
            case 113:
                openDialog(111);
                cursor = itemCursor;
                return;
            case 114:
            case 1120:
                openDialog(112);
                cursor = itemCursor;
                return;
            case 130:
            case 131:
                openDialog(110);
                cursor = itemCursor;
                return;
            case 1200:
            case 1210:
            case 1220:
                // 1200, 1210 and 1220 divide down to their lists 120, 121 and 122.
                openDialog(dialogType / 10);
                cursor = itemCursor;
                return;
            case 12200:
            case 12201:
                openDialog(1220);
                return;
        }
        openDialog(11);
    }

    private void shopSelect() {
        int row = cursor;
        switch (dialogType) {
            case 0:
                // The first five visits open menu 1 and later visits open menu 11.
                openDialog(visitCount < 5 ? 1 : 11);
                return;
            case 1:
            case 11:
                // Rows 0..4 of the top menu open actions, stock, goods, places and type 2; row 5
                // leaves.
                int[] next = {10, 110, 12, 13, 2};
                if (row == 5) {
                    shopBack();
                } else {
                    openDialog(next[row]);
                }
                return;
            case 10:
                prepareShop();
                openDialog(100 + row);
                return;
            case 12:
                openDialog(120 + row);
                return;
            case 13:
                openDialog(111 + row);
                return;
            case 100:
            case 101:
                selectAction();
                return;
            case 110:
                itemCursor = row;
                openDialog(row < 2 ? 130 : 131);
                return;
            case 111:
                itemCursor = row;
                // An offer comes on about a third of the visits, since random(3) gives 0..2.
                hasOffer = random(3) == 0;
                openDialog(113);
                return;
            case 112:
                if (locations[row].owner == -1) {
                    itemCursor = row;
                    openDialog(1120);
                }
                return;
            case 113:
                selectPlace(row);
                return;
            case 1120:
                if (dialogStep == 0) {
                    buyPlace(itemCursor);
                    return;
                }
                shopBack();
                return;
            case 120:
            case 121:
                itemCursor = row;
                openDialog(dialogType * 10);
                return;
            case 122:
                itemCursor = row;
                openDialog(1220);
                return;
            case 1200:
            case 1210:
                // cursor now holds the good's id for state 50 instead of a row. The buy is allowed
                // when money covers the price of a free good, or the owner's wealth, refreshed
                // just before, for an owned one.
                cursor = goodsRow(dialogType / 10, itemCursor);
                dialogStep = 0;
                state = 50;
                if (goods[cursor].owner != -1) {
                    scorer.updateWealth(players[goods[cursor].owner]);
                }
                purchaseOk = goods[cursor].owner == -1 ? stats[0].value >= goods[cursor].price
                        : stats[0].value >= players[goods[cursor].owner].wealth;
                menu.prepareItemText();
                return;
            case 130:
            case 131:
                if (dialogStep == 0) {
                    sellStock(itemCursor, row == 0);
                    return;
                }
                shopBack();
                return;
            case 1220:
                selectItem(row);
                return;
            case 12200:
                if (locations[row].owner == 0) {
                    // A good can be placed only on a place the player owns.
                    goods[players[0].items[itemCursor]].location = row;
                    shopBack();
                }
                return;
        }
        shopBack();
    }

    // buying (100) or selling back (101) an action, one at a time: its texts, then the deal
    private void selectAction() {
        // Steps run 0 → 1 → 2 → 3. Step 0 records the action and shows its texts, then goes
        // straight on for any sale or any action but 0, so only buying action 0 stops at step 1.
        // Step 2 shows the deal and checks it. Confirming at step 2 applies or reverts the action,
        // rebuilds the lists and shows a notice. Any other confirm, such as a refused deal, backs
        // out.
        if (dialogStep == 0) {
            selectedFacility = dialogType == 100 ? facilityIds[cursor] : ownedIds[cursor];
            dialogStep = 1;
            menu.prepareConfirmText();
            if (dialogType == 101 || selectedFacility != 0) {
                selectAction();
            }
            return;
        }
        int t = selectedFacility;
        if (dialogStep == 1) {
            dialogStep = 2;
            if (dialogType == 100) {
                menu.prepareBuyText();
                purchaseOk = market.canApply(1, keys[t]);
            } else {
                menu.prepareSellText();
                purchaseOk = true;
            }
            return;
        }
        if (dialogStep == 2 && purchaseOk) {
            if (dialogType == 100) {
                market.apply(1, keys[t]);
            } else {
                market.revert(1, keys[t]);
            }
            dialogStep = 3;
            menu.prepareNoticeText();
            prepareShop();
            return;
        }
        shopBack();
    }

    // milk from a tank (130) or the products of a business (131), all of it or half, for money
    private void sellStock(int row, boolean all) {
        // Tank milk sells at the meter's bonus percent, so 80 units at bonus 150 pay 120. Business
        // products pay amount × average × (grade + 2) / 50, so 10 units at average 40 and grade 3
        // pay 40. Halving uses integer division, so 1 unit halves to 0 and earns nothing.
        int money;
        if (row < 2) {
            Meter meter = row == 0 ? timeMeter : comboMeter;
            int amount = all ? meter.progress : meter.progress / 2;
            money = amount * meter.getBonus() / 100;
            if (amount > 0) {
                meter.consume(amount);
            }
        } else {
            Track track = businesses[row - 2];
            int amount = all ? Scoring.getValue(track) : Scoring.getValue(track) / 2;
            money = amount * Scoring.getAverage(track) * (track.grade + 2) / 50;
            if (amount > 0) {
                scorer.reduce(amount, track);
            }
        }
        stats[0].value += money;
        income += money;
        dialogStep = 2;
        menu.prepareNoticeText();
    }

    // a place of the player's: raise it (row 0) or sell it (row 1), to a rival when one has made an offer
    private void selectPlace(int row) {
        // Step 0 shows the upgrade or sale text and goes straight to a notice when the level is 6
        // or more. Step 1 acts. An upgrade costs half the value and adds that cost to the value,
        // so value 300 costs 150 and becomes 450; without the money only a notice shows. A sale
        // pays the value, or 1.5 times with an offer, and hands the place to a random rival 1..4
        // or frees it. Step 2 reopens the place list.
        cursor = itemCursor;
        int place = players[0].places[itemCursor];
        Location location = locations[place];
        if (dialogStep == 0) {
            dialogStep = 1;
            selectedCount = row;
            if (row == 0) {
                menu.prepareUpgradeText();
                if (location.level >= 6) {
                    dialogStep = 2;
                    menu.prepareNoticeText();
                }
            } else {
                menu.prepareConfirmText();
            }
            return;
        }
        if (dialogStep == 1) {
            dialogStep = 2;
            if (selectedCount == 0) {
                int cost = location.value / 2;
                if (stats[0].value < cost) {
                    menu.prepareNoMoneyText();
                    menu.wrapText(false, 124, 36, 0);
                    return;
                }
                stats[0].value -= cost;
                expenses += cost;
                location.level++;
                location.value += cost;
            } else {
                int price = hasOffer ? location.value * 3 / 2 : location.value;
                stats[0].value += price;
                income += price;
                location.owner = hasOffer ? 1 + random(4) : -1;
                Player player = players[0];
                // The sold place is removed by moving the last entry into its slot, so the order
                // of the player's places changes.
                player.places[itemCursor] = player.places[--player.propertyCount];
                if (location.owner != -1) {
                    Player rival = players[location.owner];
                    rival.places[rival.propertyCount++] = place;
                }
            }
            menu.prepareNoticeText();
            return;
        }
        openDialog(111);
    }

    /**
     * With too little money, notice dialog 114 opens instead. Otherwise the price is paid and
     * logged as an expense, the place is added to the player's list, and step 1 shows the notice
     * that shopSelect then backs out of.
     */
    private void buyPlace(int place) {
        Location location = locations[place];
        if (stats[0].value < location.value) {
            openDialog(114);
            return;
        }
        stats[0].value -= location.value;
        expenses += location.value;
        location.owner = 0;
        players[0].places[players[0].propertyCount++] = place;
        dialogStep = 1;
        menu.prepareNoticeText();
    }

    // one of the player's goods: sell it (row 0), read about it (1), its qualities (2), give it a place (3)
    private void selectItem(int row) {
        // Step 0 records the row: rows 2 and 3 open their list dialogs, and rows 0 and 1 show
        // texts at step 1, with good 0 always showing the inventory text. Confirming step 1 after
        // row 0 sells the good at its price, frees it and fills its slot with the last item; good
        // 0 is never sold. Any other later confirm returns to the goods list.
        cursor = itemCursor;
        int id = players[0].items[itemCursor];
        if (dialogStep > 0) {
            if (dialogStep == 1 && selectedCount == 0 && id != 0) {
                Player player = players[0];
                int price = pricing.priceOf(goods[id]);
                stats[0].value += price;
                income += price;
                goods[id].owner = -1;
                goods[id].location = -1;
                player.items[itemCursor] = player.items[--player.itemCount];
                dialogStep = 2;
                menu.prepareNoticeText();
                return;
            }
            openDialog(122);
            return;
        }
        selectedCount = row;
        if (row >= 2) {
            openDialog(row == 2 ? 12201 : 12200);
            return;
        }
        if (row == 0) {
            menu.prepareItemText();
        }
        if (row == 1 || id == 0) {
            menu.prepareInventoryText();
        }
        dialogStep = 1;
    }

    // state 50: a good from the market or a rival; step 0 the offer, step 1 the seller's answer
    private void handleGoodsKey(boolean ok, boolean back) {
        // Confirming the offer while purchaseOk holds pays pricing.priceOf for the good. Any
        // seller is credited and loses the good from its items, and the good is added to the
        // player's items. Otherwise, or at step 1, confirm or back return to the parent list,
        // since 1200 and 1210 divide down to 120 and 121.
        if (dialogStep == 0 && ok && purchaseOk) {
            Goods good = goods[cursor];
            int price = pricing.priceOf(good);
            stats[0].value -= price;
            expenses += price;
            if (good.owner != -1) {
                Player seller = players[good.owner];
                seller.cash += price;
                for (int i = 0; i < seller.itemCount; i++) {
                    if (seller.items[i] == cursor) {
                        seller.items[i] = seller.items[--seller.itemCount];
                    }
                }
            }
            dialogStep = 1;
            menu.prepareItemText();
            good.owner = 0;
            players[0].items[players[0].itemCount++] = (byte) cursor;
            return;
        }
        if (ok || back) {
            state = 24;
            openDialog(dialogType / 10);
        }
    }

    /**
     * Stamped as the first int of every save; hasValidSave compares it with byte 3 of a record.
     */
    private static final int SAVE_VERSION = 2;
    /**
     * Farm ticks per in-game day.
     */
    private static final int DAY_TICKS = 30;
    private static final int MILK = 45;
    public Zzayo2 midlet;
    public Thread gameThread;
    public MenuScreen menu;
    public SpriteRenderer renderer;
    public MidiPlayer midi = new MidiPlayer();
    public Random random = new Random();
    public Image screen;
    public Image background;
    public int screenWidth;
    public int screenHeight;
    public int viewX;
    public int viewY;
    public int viewWidth;
    public int viewHeight;
    public int centerX;
    public int centerY;
    public int baseY;
    public int[] panelOrigin;
    /**
     * The screen number that paint, keyPressed and enterState switch on: 4 is the farm, 9 the
     * in-game menu, 24 the shop dialog and 53 the settlement.
     */
    public int state;
    /**
     * The state the bank was last loaded for; -1 makes the first entry load it.
     */
    public int textState = -1;
    /**
     * The file number of the loaded bank, which refreshShop compares with 24.
     */
    public int bankNumber = -1;
    /**
     * Where status, ranking and the status screen's back key return to.
     */
    public int backState;
    /**
     * The state that notice state 59 leaves to.
     */
    public int nextState;
    public int splashTicks;
    /**
     * Set by keys and state entry; screens that redraw only on demand clear it after drawing.
     */
    public boolean paintPending;
    public boolean redrawAll;
    public boolean skipSecondLogo;
    public boolean popupVisible;
    public boolean hasExtraMenuItem;
    public boolean hasThirdSetting;
    public boolean fromNewGame;
    public boolean continueGame;
    public boolean inGame;
    public boolean goodEnding;
    public int soundMode;
    public int levelSetting = 1;
    public int selection;
    public int optionIndex;
    public int currentPage;
    public int pageCount;
    public int lineCount;
    public int linesPerPage;
    public int textOffset;
    /**
     * The current text bank, 100 entries indexed by id; newGame swaps it out while building.
     */
    public String[] bank = new String[100];
    public byte[][] labels;
    public byte[][] secondaryLabels;
    public byte[][] commandLabels;
    public byte[][] tertiaryLabels;
    public byte[][] quaternaryLabels;
    public byte[][] lines;
    public byte[][] extraLines;
    public byte[] text;
    public byte[] composedText;
    public byte[] titleText;
    public byte[] typingLine;
    public byte[] firstValue;
    public byte[] secondLabel;
    public byte[] secondValue;
    public byte[] thirdLabel;
    public byte[] thirdValue;
    public byte[] fourthLabel;
    public byte[] fourthValue;
    public byte[] fourthSuffix;
    public byte[] fourthEnd;
    public byte[] fifthLabel;
    public byte[] fifthValue;
    public byte[] sixthLabel;
    public byte[] sixthValue;
    public byte[] seventhValue;
    public byte[][] playerNames;
    public byte[][] playerTitles;
    public byte[][] goodsNames;
    public byte[][] locationNames;
    public byte[][] extraNames;
    public byte[][] gradeLabels;
    public byte[][] rankLabels;
    public byte[][] statusLabels;
    public Bounds[] saveSlots = new Bounds[3];
    public int selectedSlot;
    /**
     * The slot record last read by isSlotUsed, kept for hasValidSave.
     */
    private byte[] slotData;
    /**
     * A non-null value puts io into write mode; it is set only while saveProgress runs.
     */
    private DataOutputStream saveOut;
    private DataInputStream saveIn;
    /**
     * The 25 actions, indexed like facilityIds; the shop buys and sells them through market.
     */
    public Status[] keys = new Status[25];
    public ActionRules market = new ActionRules();
    public GameState[] stats = new GameState[1];
    public Unit[] units = new Unit[6];
    public UnitManager unitManager = new UnitManager();
    public Meter timeMeter = new Meter();
    public Meter comboMeter = new Meter();
    public Track[] businesses = new Track[3];
    public Note[] notes = new Note[3];
    public Scoring scorer = new Scoring();
    public Pricing pricing = new Pricing();
    public TaxOffice taxOffice = new TaxOffice();
    public Calendar calendar = new Calendar();
    public Flags flagsState = new Flags();
    public Player[] players = new Player[10];
    public int[] playerColors = new int[10];
    public Goods[] goods = new Goods[61];
    public Location[] locations = new Location[92];
    public byte[] mapData;
    public byte[][] layers = new byte[6][];
    public byte[][] districts = new byte[7][];
    public byte[][] corners = new byte[4][];
    public int level;
    public boolean modeChanged;
    public boolean dirtyB;
    /**
     * The selected stall, 0..5, in two rows of three.
     */
    public int stall;
    /**
     * Ticks into the current day, 0..DAY_TICKS − 1.
     */
    public int dayTicks;
    public int periodLength;
    public int upkeepRate;
    public int income;
    public int expenses;
    public int upkeep;
    /**
     * Per business, the amount being invested this settlement; closeSettlement charges ten times
     * it.
     */
    public int[] investments = new int[3];
    /**
     * -1 for a business that is not set to open or advance at settlement.
     */
    public int[] investResults = new int[3];
    public int[] firstThresholds;
    public int[] secondThresholds;
    public int[] thirdThresholds;
    public int infoPage;
    public int infoIndex;
    public int statusScroll;
    /**
     * The shop dialog's type. Children are often parent + row or parent × 10, and back divides by
     * 10.
     */
    public int dialogType;
    /**
     * The dialog's progress, from 0 (the list or menu) up to 3 (a notice).
     */
    public int dialogStep;
    public int visitCount;
    public int cursor;
    /**
     * The row a detail dialog came from, restored when it backs out.
     */
    public int itemCursor;
    public int stockCount;
    public int selectedCount;
    public int selectedFacility;
    public boolean purchaseOk;
    public boolean hasOffer;
    public int[] facilityIds = new int[25];
    /**
     * The actions the player can sell back, padded with -1 by prepareShop.
     */
    public int[] ownedIds = new int[24];
    public int[] itemStats = new int[4];
}
